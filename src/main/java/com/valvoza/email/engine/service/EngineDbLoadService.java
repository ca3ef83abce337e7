package com.valvoza.email.engine.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.valvoza.email.engine.database.connection.SqlLiteConnectionSourceFactory;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.engine.common.EngineStateCallback;
import com.valvoza.engine.db.DBManager;
import com.valvoza.engine.tasks.LoadDbTask;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The {@link EngineDbLoadService} is used to load the Engine DB and initialize the {@link DBManager} instance
 * on a background thread, stopping itself once loading is done.
 */
public class EngineDbLoadService extends Service implements Runnable 
{

	private static Logger LOG = Logger.getLogger(EngineDbLoadService.class);
	private static final int MINUTE = 1000*60;

	protected static EngineDbLoadService s_instance;

	private static Thread s_serviceThread = null;

	/**
	 * Volatile because it is written on the main thread and tested in later start commands.
	 */
	private static volatile boolean sStartingUp = false;

	private static final Object s_loadLock = new Object();

	private SqlLiteConnectionSourceFactory m_connectionSourceFactory;

	private LoadDbTask m_loadDbTask;

	private long m_serviceCreationTime;

	/**
	 * Volatile because the load thread and the LoadDbTask callback set it, while onStartCommand
	 * reads it on the main thread.
	 */
	private volatile boolean m_isEngineDbLoaded = false;

	/**
	 * The {@link EngineStateCallback} is used by the {@link LoadDbTask} in order to receive state report.
	 * Once the db is loaded, {@link EngineStateCallback#onLoaded()} is called and the service stops itself.
	 */
	private final EngineStateCallback m_callback = new EngineStateCallback() {

		@Override
		public void onStopped() {
			if (LOG.isDebugEnabled()) {
				LOG.debug("EngineStateCallback - onStopped()");
			}
		}

		@Override
		public void onLoadingFailed() {
			if (LOG.isDebugEnabled()) {
				LOG.debug("EngineStateCallback - onLoadingFailed()");
			}
		}

		@Override
		public void onLoaded() {
			if (LOG.isDebugEnabled()) {
				LOG.debug("EngineStateCallback - onLoaded()");
			}

			// If the service was destroyed before loading finished, the loaded flag is not set and
			// nothing is stopped.
			if (s_instance == null) {
				LOG.warn("EngineStateCallback - onLoaded() - the EngineService context is NULL !!");
			} else {
				m_isEngineDbLoaded = true;
				if (s_instance != null) {
					s_instance.stopSelf();
				}
			}
		}

		@Override
		public void onInitializing() {
			if (LOG.isDebugEnabled()) {
				LOG.debug("EngineStateCallback - onInitializing()");
				LOG.debug("onLoaded() - condition close -Reset the condition to the closed state.");
			}
		}
	};

	/**
	 *@see Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("onStartCommand()");
		}
		super.onStartCommand(intent, flags, startId);
		// Only the first start command launches the load thread. Both flags are cleared in
		// onDestroy, so a later service instance can load again.
		if(!sStartingUp && s_instance == null){ 
			//We should load engine if those condition all true
			sStartingUp = true;
			maybeStartThread();
		}
		// Stop if the service already loaded or the engine context is initialized
		if(m_isEngineDbLoaded || DBManager.getInstance().isInitialize()){
			LOG.info("onStartCommand() - engine db already loaded - STOP SELF");
			stopSelf();
		}
		return Service.START_STICKY;
	}

	/**
	 * Start the service thread if not started
	 */
	void maybeStartThread() {
		if (s_serviceThread == null || !s_serviceThread.isAlive()) {
			LOG.info("maybeStartThread() " + (s_serviceThread == null ? "Starting thread..." : "Restarting thread..."));
			s_serviceThread = new Thread(this, "Engine Db Load Service");
			// s_instance must be set before the thread starts, because run() reads its application
			// context.
			s_instance = this;
			s_serviceThread.start();
		}
	}

	/**
	 *@see Service#onCreate()
	 */
	@Override
	public void onCreate() {
		m_serviceCreationTime = SystemClock.elapsedRealtime();
		String appVersion = ReportUtil.getApplicationVersion(this);
		if (LOG.isInfoEnabled()) {
			LogMF.info(LOG, "onCreate() - The service have been created , version : {0}!!", appVersion);
		}
		if (LOG.isInfoEnabled()) {
			LogMF.info(LOG, "onCreate() - The service is created now, version : {0}!!", appVersion);
		}
	}

	public EngineDbLoadService(){
	}

	/**
	 * @return {@link Intent} represent the {@link EngineDbLoadService}. 
	 */
	public static Intent getIntent(final Context context){
		return new Intent(context, EngineDbLoadService.class);
	}

	/**
	 *@see Service#onBind(Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		 return null;
	}

	/**
	 *This is called when the OS is getting close to being out of memory.
	 */
	@Override
	public void onLowMemory() {
		LOG.warn("onLowMemory() - need to reduce memory here !!!");
		super.onLowMemory();
	}

	/**
	 *Called when the operating system has determined that it is a good time for a process to trim unneeded memory 
	 * from its process
	 */
	@Override
	public void onTrimMemory(int level) {
		LOG.info("onTrimMemory() - Called when the operating system has determined that it is a good time for a process to trim unneeded memory  !!!");
		super.onTrimMemory(level);
	}

	/**
	 *@see Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if(LOG.isInfoEnabled()){
			LOG.info("onDestroy() - Start to destroy !!");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("onDestroy() - before condition block - maximum 5 seconds block if engine not loaded");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("onDestroy() - after condition block ");
		}
		// Resets the static state so the next onStartCommand, on a new instance, starts a fresh
		// thread.
		m_isEngineDbLoaded = false;
		s_instance = null;
		s_serviceThread = null;
		sStartingUp = false;
		if(LOG.isInfoEnabled()){
			// Integer division truncates. For example, 150000 ms gives 2 minutes.
			long totalServiceTime = (SystemClock.elapsedRealtime() - m_serviceCreationTime)/MINUTE;
			LOG.info("onDestroy() - The service have been destroyed ! total working time in minutes = "+totalServiceTime);	
		}
	}

	/**
	 *@see Runnable#run()
	 */
	@Override
	public void run() {
		try{
			// The lock is static, so load threads from different service instances run one at a
			// time. A thread that waits here finds DBManager initialized if the earlier load
			// completed synchronously.
			synchronized (s_loadLock) {
				//When Email engine First time load we should init and open the DBManager
				if(DBManager.getInstance().isInitialize()){
					m_isEngineDbLoaded = true;
					if (LOG.isInfoEnabled()) {
						LOG.info("run() - DBManager already initialize!!");
					}
					return;
				}
				LOG.info("run() - START loading DBManager!!");
				m_connectionSourceFactory = new SqlLiteConnectionSourceFactory(
						s_instance.getApplicationContext());
				m_loadDbTask = new LoadDbTask(s_instance.getApplicationContext(), m_callback);
				m_loadDbTask.setConnectionSourceFactory(m_connectionSourceFactory);
				// Loading continues in LoadDbTask. Completion is reported through m_callback,
				// whose onLoaded stops the service.
				m_loadDbTask.start();

			}
		}catch (Exception e) {
			// The flag is cleared, and the service stays started because no stopSelf is issued
			// here.
			LOG.error("onCreate() - error while loading engine", e);
			m_isEngineDbLoaded = false;
		}
	}

	/**
	 *  Binder giving access to this service.
	 */
	public class EngineDbLoadServiceBinder extends Binder {
		EngineDbLoadService getService() {
			return EngineDbLoadService.this;
		}
	}

}
