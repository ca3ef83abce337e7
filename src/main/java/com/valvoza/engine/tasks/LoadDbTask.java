/*
 * Loads the database layer on its own background thread, which start launches at most once. run
 * builds an IOC container from the spring_db_loading.xml asset, takes the DB interface getter and
 * users manager beans, and hands both to DBManager. A non-null state callback hears onInitializing
 * first, then either onLoaded or onLoadingFailed. Exceptions while reading the asset or creating
 * beans are only logged, so they show up later as a null getter and a reported failure.
 */
package com.valvoza.engine.tasks;

import android.content.Context;

import com.socialize.android.ioc.AndroidIOC;
import com.valvoza.commons.interfaces.IUsersManagerActions;
import com.valvoza.db.dbProxy.Connection.IConnectionSourceFactory;
import com.valvoza.engine.common.EngineStateCallback;
import com.valvoza.engine.db.DBManager;
import com.valvoza.loading.DbInterfaceGetter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class LoadDbTask implements Runnable{

	private static Logger LOG = Logger.getLogger(LoadDbTask.class);
	
	/**
	 * Volatile and checked inside synchronized start, so a second start call does nothing instead
	 * of calling Thread.start twice, which would throw.
	 */
	private volatile boolean m_isLoadingStarted = false;

	private Context m_context;
	private EngineStateCallback m_engineStateCallback;

	Hashtable<String, Object> m_externalBeans = null;
	IConnectionSourceFactory m_connectionSourceFactory = null;

	DbInterfaceGetter m_dbManagerInterfaceGetter = null;
	
	private IUsersManagerActions m_usersManager = null;
	private Thread m_loadingThread;

	public LoadDbTask(Context context,
			EngineStateCallback callback) {
		m_context = context;
		m_engineStateCallback = callback;
		// The thread runs this object's run method, and it is created here but not started until
		// start is called.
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

		// The thread reference is dropped once running, and start never uses it again because the
		// started flag is already set.
		m_loadingThread = null;
		if (LOG.isInfoEnabled()){
			LOG.info("run() - STARTED!");
		}
		if (null != m_engineStateCallback) {
			m_engineStateCallback.onInitializing();
		}

		
		AndroidIOC ioc = new AndroidIOC();

		// Fills m_dbManagerInterfaceGetter and m_usersManager as a side effect. If the getter bean
		// cannot be created it stays null, and loadDbManager then reports failure.
		loadDbGetter(ioc, m_connectionSourceFactory);


		boolean initResult = loadDbManager(m_dbManagerInterfaceGetter,m_usersManager);
		

		if (!initResult) {
			LOG.error("DBManager initialize And Start failed!!");
			notifyEngineLoadFailed();
			return;
		}
				
		if (null != m_engineStateCallback) {
			m_engineStateCallback.onLoaded();
		}

	}

	private boolean loadDbManager(DbInterfaceGetter dbManagerInterfaceGetter, IUsersManagerActions usersManager) {
		// A null getter means IOC loading did not produce it, and it becomes a false result so run
		// reports onLoadingFailed.
		if (null == dbManagerInterfaceGetter) {
			return false;
		}
		return DBManager.getInstance().initialize(dbManagerInterfaceGetter,usersManager);
	}

	private void notifyEngineLoadFailed() {
		if (null != m_engineStateCallback) {
			m_engineStateCallback.onLoadingFailed();
		}
	}

	/**
	 * load the DB interface getter and the users manager by IOC
	 * 
	 * @param androidIoc
	 * @param connectionSource
	 */
	private void loadDbGetter(AndroidIOC androidIoc,
			IConnectionSourceFactory connectionSource) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("loadEngine() - start loading DB getter");
		}

		InputStream is = null;
		BufferedInputStream bis = null;
		try {

			is = m_context.getAssets().open("spring_db_loading.xml");
			bis = new BufferedInputStream(is, 8192);

			InputSource inputSource;
			inputSource = new InputSource(bis);
			inputSource.setEncoding("UTF-8");

			// The only external bean supplied is the factory from setConnectionSourceFactory,
			// under the name connectionSourceFactory. It is read on the loading thread, so it
			// needs to be set before start.
			androidIoc.init(m_context, getExternalBeans(connectionSource),
					inputSource);

			m_dbManagerInterfaceGetter = (DbInterfaceGetter) androidIoc
					.getBean("dbInterfaceGetter");
			
			
			m_usersManager = (IUsersManagerActions) androidIoc
					.getBean("useresManagerForExternalUse");
			
			// The container is destroyed right after the two beans are taken, and only those bean
			// references are kept afterwards.
			androidIoc.destroy();

			if (LOG.isDebugEnabled()) {
				LOG.debug("End loading DB by IOC !!");
			}

		} catch (Exception e) {
			LOG.error("error while loading DB interface getter by IOC !!", e);

		} finally {
			// Closing the buffered stream also closes the asset stream it wraps. If buffering was
			// never set up, the raw stream is closed instead, and close errors are only logged.
			IOUtils.closeQuietly(null != bis ? bis : is, e -> LOG.warn("error while closing DB loading asset stream", e));
		}
	}

	private Hashtable<String, Object> getExternalBeans(
			IConnectionSourceFactory connectionSource) {
		Hashtable<String, Object> externalBeans = new Hashtable<String, Object>();
		externalBeans.put("connectionSourceFactory", connectionSource);

		return externalBeans;
	}

}
