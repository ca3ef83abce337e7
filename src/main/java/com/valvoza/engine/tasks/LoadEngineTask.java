/*
 * Loads the processing engine on a background thread, which start launches at most once. run
 * builds an IOC container from the spring_loading.xml asset, takes the pce interface getter bean,
 * initializes DBManager and then starts PceManager with that same getter. EngineFeeder gets the
 * violent-stop callback and the PceManager instance, and the state callback hears onLoaded, only
 * after both steps succeed. A failure at either step ends run with onLoadingFailed. IOC exceptions
 * are only logged and surface as a null getter, which both steps treat as failure.
 */
package com.valvoza.engine.tasks;

import android.content.Context;

import com.socialize.android.ioc.AndroidIOC;
import com.valvoza.db.dbProxy.Connection.IConnectionSourceFactory;
import com.valvoza.engine.EngineFeeder;
import com.valvoza.engine.PceManager;
import com.valvoza.engine.common.EngineStateCallback;
import com.valvoza.engine.db.DBManager;
import com.valvoza.loading.PceInterfaceGetter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class LoadEngineTask implements Runnable{

	private static Logger LOG = Logger.getLogger(LoadEngineTask.class);
	
	/**
	 * Volatile and checked inside synchronized start, so repeated start calls launch the loading
	 * thread only once.
	 */
	private volatile boolean m_isLoadingStarted = false;

	private Context m_context;
	private EngineStateCallback m_engineStateCallback;

	Hashtable<String, Object> m_externalBeans = null;
	IConnectionSourceFactory m_connectionSourceFactory = null;

	PceInterfaceGetter m_pceInterfaceGetter = null;
	/**
	 * Kept untouched here and passed to EngineFeeder only after loading has fully succeeded.
	 */
	private Runnable m_violentStopCallback;
	private Thread m_loadingThread;

	public LoadEngineTask(Context context,
			EngineStateCallback callback, Runnable violentStopCallback) {
		m_context = context;
		m_engineStateCallback = callback;
		m_violentStopCallback = violentStopCallback;
		m_loadingThread = new Thread(this);
		m_loadingThread.setName("Engine Loading thread");
	}

	public void setConnectionSourceFactory(
			IConnectionSourceFactory connectionSourceFactory) {
		m_connectionSourceFactory = connectionSourceFactory;
	}

	

	public synchronized void start() {
		if (!m_isLoadingStarted) {
			m_isLoadingStarted = true;
			m_loadingThread.start();
		}
	}

	@Override
	public void run() {

		// The thread reference is dropped once running, and the started flag keeps start from
		// touching it again.
		m_loadingThread = null;
		
		if (null != m_engineStateCallback) {
			m_engineStateCallback.onInitializing();
		}

		
		AndroidIOC ioc = new AndroidIOC();

		loadEngine(ioc, m_connectionSourceFactory);


		// DBManager is initialized before PceManager, so if this step fails PceManager is never
		// started.
		boolean initResult = loadDbManager(m_pceInterfaceGetter);
		
		if (!initResult) {
			LOG.error("DBManager initialize And Start failed!!");
			notifyEngineLoadFailed();
			return;
		}

		// Runs only after DBManager initialization succeeded, and a false result here also stops
		// run before EngineFeeder is wired.
		boolean loadPceResult = loadPceManager(m_pceInterfaceGetter);
		
		if (!loadPceResult) {
			LOG.error("PceManager initialize And Start failed!!");
			notifyEngineLoadFailed();
			return;
		}
		
		// EngineFeeder is wired only after both managers succeeded, so it never receives a
		// PceManager whose initializeAndStart returned false.
		EngineFeeder.getInstance().setViolentStopCallback(m_violentStopCallback);
		
		EngineFeeder.getInstance().setPceManager(PceManager.getInstance());
        
		if (null != m_engineStateCallback) {
			m_engineStateCallback.onLoaded();
		}

	}

	private boolean loadPceManager(PceInterfaceGetter pceInterfaceGetter) {
		
		// A null getter means the IOC step failed, and it becomes a false result so run reports
		// onLoadingFailed.
		if (null == pceInterfaceGetter) {
			return false;
		}
		
		return PceManager.getInstance().initializeAndStart(pceInterfaceGetter);
	}

	private boolean loadDbManager(PceInterfaceGetter dbManagerInterfaceGetter) {
		if (null == dbManagerInterfaceGetter) {
			return false;
		}
		// The same getter object serves DBManager here and PceManager in loadPceManager.
		return DBManager.getInstance().initialize(dbManagerInterfaceGetter);
	}

	private void notifyEngineLoadFailed() {
		if (null != m_engineStateCallback) {
			m_engineStateCallback.onLoadingFailed();
		}
	}

	/**
	 * load the pce interface getter by IOC
	 * 
	 * @param androidIoc
	 * @param connectionSource
	 */
	private void loadEngine(AndroidIOC androidIoc,
			IConnectionSourceFactory connectionSource) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("loadEngine() - start loading PCE");
		}

		InputStream is = null;
		BufferedInputStream bis = null;
		try {

			is = m_context.getAssets().open("spring_loading.xml");
			bis = new BufferedInputStream(is, 8192);

			InputSource inputSource;
			inputSource = new InputSource(bis);
			inputSource.setEncoding("UTF-8");

			// The only external bean supplied is the factory from setConnectionSourceFactory,
			// under the name connectionSourceFactory. It is read on the loading thread, so it
			// needs to be set before start.
			androidIoc.init(m_context, getExternalBeans(connectionSource),
					inputSource);

			m_pceInterfaceGetter = (PceInterfaceGetter) androidIoc
					.getBean("pceInterfaceGetter");

			// The container is destroyed as soon as the getter bean is taken, and only that
			// reference is kept.
			androidIoc.destroy();

			if (LOG.isDebugEnabled()) {
				LOG.debug("End loading Engine by IOC !!");
			}

		} catch (Exception e) {
			LOG.error("error while loading Engine by IOC !!", e);

		} finally {
			// Closing the buffered stream also closes the asset stream it wraps. If buffering was
			// never set up, the raw stream is closed instead, and close errors are only logged.
			IOUtils.closeQuietly(null != bis ? bis : is, e -> LOG.error("error while closing spring_loading.xml", e));
		}
	}

	private Hashtable<String, Object> getExternalBeans(
			IConnectionSourceFactory connectionSource) {
		Hashtable<String, Object> externalBeans = new Hashtable<String, Object>();
		externalBeans.put("connectionSourceFactory", connectionSource);

		return externalBeans;
	}

}
