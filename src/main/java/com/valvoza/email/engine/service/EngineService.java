/*
 * Hosts the mail engine as an Android service: onCreate starts a LoadEngineTask and the
 * EngineFeeder over one shared EngineTaskQueue, and intents arriving through onStartCommand, many
 * of them from alarms, wake the service, stop it or remove an account. Two ConditionVariables pace
 * shutdown: m_conditionVariable is closed while the engine loads or an account is removed and
 * reopened by the state callback, while m_conditionEngineFeederStopped is opened by the feeder's
 * stop callback. onDestroy waits on each for at most five seconds. Binding cancels the pending
 * standard-wakeup and stop alarms, and unbinding schedules a stop check two minutes later. The
 * static m_shutdownSyncObject serialises notification shutdown, connection release and alarm
 * rescheduling between onDestroy and the violent-stop path, which ends the process.
 */
package com.valvoza.email.engine.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.valvoza.email.engine.database.connection.SqlLiteConnectionSourceFactory;
import com.valvoza.email.provider.EmailContentResolver;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.exception.UnCaughtException;
import com.valvoza.emailcommon.logging.ConfigureLog4J;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.utility.ProcessTypeUtility;
import com.valvoza.engine.EngineDigestTaskAdder;
import com.valvoza.engine.EngineFeeder;
import com.valvoza.engine.EngineTaskQueue;
import com.valvoza.engine.PceManager;
import com.valvoza.engine.SharedEnginePreferences;
import com.valvoza.engine.callback.OnStopCallback;
import com.valvoza.engine.common.EngineStateCallback;
import com.valvoza.engine.db.DBManager;
import com.valvoza.engine.db.NativeDBManager;
import com.valvoza.engine.observers.EmailNotificationManager;
import com.valvoza.engine.service.GroupStatisticsUpgradeService;
import com.valvoza.engine.tasks.LoadEngineTask;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EngineService extends Service {
    
    /**
     * Actions routed by handleCommand; createAlarmIntent always uses request code 0, so the action
     * string is what keeps the PendingIntents of different alarms apart.
     */
    private static final String ACTION_START_BACKGROUND =
        "com.valvoza.email.engine.service.intent.action.ACTION_START_BACKGROUND";
    private static final String ACTION_REMOVE_ACCOUNT =
        "com.valvoza.email.engine.service.intent.action.ACTION_REMOVE_ACCOUNT";
    private static final String ACTION_CLEAR_DB = 
        "com.valvoza.email.engine.service.intent.action.ACTION_CLEAR_DB";

    /**
     * Extra key for the account id; an intent without it reads as 0 in handleCommand.
     */
    private static final String ACCOUNT_ID = "accountId";

    private static final String ACTION_STOP_SERVICE = 
        "com.valvoza.email.engine.service.intent.action.ACTION_STOP_SERVICE";

    private static final String ACTION_WAKEUP_STANDARD = 
        "com.valvoza.email.engine.service.intent.action.ACTION_WAKEUP_STANDARD";
    private static final String ACTION_WAKEUP_IMMIDIATE = 
        "com.valvoza.email.engine.service.intent.action.ACTION_WAKEUP_IMMIDIATE";
        
    private static Logger log = Logger.getLogger(EngineService.class);
    
    /**
     * Static, so it outlives one service instance within the process: set in onLoaded, cleared in
     * onDestroy and when onCreate fails, and checked by onCreate to skip a second load.
     */
    private static boolean m_isEngineLoaded = false;
    
    private final IBinder m_binder = new EngineServiceBinder();
    /**
     * A new ConditionVariable starts closed; it is opened only by the state callback or by
     * removeAccount's finally, otherwise onDestroy waits the full five seconds on it.
     */
    private final ConditionVariable m_conditionVariable = new ConditionVariable();
    /**
     * Opened only by m_engineFeederStopCallback, so onDestroy's wait on it ends early only when
     * the feeder reports its stop.
     */
    private final ConditionVariable m_conditionEngineFeederStopped = new ConditionVariable();
    /**
     * Shared with EngineFeeder and EngineDigestTaskAdder; whether it is empty decides both the
     * stop check and the wakeup scheduled before destroy.
     */
    private final EngineTaskQueue m_engineTaskQueue = new EngineTaskQueue();
    
    private Context m_context;
    
    /**
     * Elapsed-realtime milliseconds, which keep counting through deep sleep; used only to log
     * working time in whole minutes.
     */
    private long m_serviceCreationTime;
    
    private LoadEngineTask m_loadEngineTask;
    
    private static final int MINUTE = 60 * 1000;
    private static final int HOUR = 60 * MINUTE;
    /**
     * 500 ms delay used for immediate wakeups and for scheduleAction alarms.
     */
    private static int SERVICE_WAKEUP_IMMIDATE_TIME = 500; // the time needed for quick back engine feeding
    /**
     * 4 * 60 * 60000 = 14,400,000 ms, which still fits an int.
     */
    private static int SERVICE_WAKEUP_STANDARD_INTERVAL_TIME = 4 * HOUR;

    /**
     * 2 * 60000 = 120,000 ms between an unbind or immediate wakeup and the stop check it triggers.
     */
    private static long SERVICE_STOP_SERVICE_TIME = 2 * MINUTE;
    
    /**
     * True between onBind or onRebind and onUnbind; a bound service is never stopped by
     * checkIfNeedKeepAlive.
     */
    private boolean m_isServiceBounded = false;
    
    private SqlLiteConnectionSourceFactory m_connectionSourceFactory;
    
    /**
     * Static, so onDestroy and onViolentStop contend for the same lock across instances.
     */
    private static final Object m_shutdownSyncObject = new Object();
    
    /** {@inheritDoc} */
    @Override
    public void onCreate() {
	ProcessTypeUtility.notifyOnServiceExistence(ProcessTypeUtility.ServiceType.ENGINE_APPLICATION);
	
	// Replaces the default handler for every thread of the process, not only this service's
	// threads.
	Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(
		this, false));
	
	// When configuration fails, the Android log is the only channel used for the warning.
	boolean isLog4JConfigured = ConfigureLog4J.configure();
	if (!isLog4JConfigured) {
	    // Since we can NOT configure log4j - do NOT use it or assume that
	    // it works - bad things will happen.
	    // At least I can print message to Android system log.
	    Log.e("MailService", "can not configure log4j in MailService !!");
	}
		
	// Recorded before the early return below, so the working-time logs cover every instance.
	this.m_serviceCreationTime = SystemClock.elapsedRealtime();
		
	String appVersion = ReportUtil.getApplicationVersion(this);

	if (log.isInfoEnabled()) {
	    LogMF.info(log, "onCreate() - The service have been created , version : {0}!!",
		    appVersion);
	}
	
	// Set before the early return; onLoaded treats a null m_context as a destroyed service.
	this.m_context = this;
	// When the flag is already set, no loader or feeder is started and m_connectionSourceFactory
	// stays null, which onDestroy checks for.
	if (m_isEngineLoaded) {
	    return; // the engine have been loaded all ready.
	}
	
	try {
	    // Handed to LoadEngineTask; runs onViolentStop, which ends the whole process.
	    Runnable violentStopCallback = new Runnable() {
                
                @Override
                public void run() {
                    EngineService.this.onViolentStop();                    
                }
            };
	    
	    // Created first so the load task can use it; released later by onDestroy or onViolentStop.
	    this.m_connectionSourceFactory = new SqlLiteConnectionSourceFactory(this);
	    // The native DB manager has to be initialised with a content resolver before the load task
	    // starts.
	    NativeDBManager.getInstance().initialize(new EmailContentResolver(this));
	    this.m_loadEngineTask = new LoadEngineTask(this, m_callback,violentStopCallback);
	    this.m_loadEngineTask.setConnectionSourceFactory(this.m_connectionSourceFactory);
	    // Closed before the task starts. The state callback opens it again when loading ends, stops
	    // or fails.
	    this.m_conditionVariable.close();
	    this.m_loadEngineTask.start();
	    
	    // The feeder must hold the queue before start, or it has nothing to pull tasks from.
	    EngineFeeder.getInstance().setEngineQueue(m_engineTaskQueue);
	    EngineFeeder.getInstance().start();
	    // Closed so that onDestroy's wait lasts until the stop callback opens it again.
	    this.m_conditionEngineFeederStopped.close();
	    
	    // The digest adder writes to the same queue, so its tasks reach the same feeder.
	    EngineDigestTaskAdder digestTaskAdder = EngineDigestTaskAdder.getInstance();
	    digestTaskAdder.setEngineTaskQueue(m_engineTaskQueue);
	    
	} catch (Exception e) {
	    // The failure only logs; the service stays alive, and conditions that never open make
	    // onDestroy wait out both timeouts.
	    log.error("onCreate() - error while loading engine", e);
	    m_isEngineLoaded = false;
	}
        
	if (log.isInfoEnabled()) {
		LogMF.info(log, "onCreate() - The service is created now, version : {0}!!",
			appVersion);
	}
    }
    
    public static Intent getIntent(Context context){
    	
    	return new Intent(context, EngineService.class);
    }
    
    /**
     * A null action gives an action-less intent.
     */
    public static Intent getIntent(Context context, String action) {

	    // Explicit component intent, so delivery never depends on intent-filter matching.
	    Intent intent = new Intent(context, EngineService.class);
	    if (action != null ) {
	        intent.setAction(action);
	    }
	    return intent;
	}
    
    /** {@inheritDoc} */
    @Override
    public IBinder onBind(Intent intent) {
    	if (log.isDebugEnabled()){
    		log.debug("onBind() - Return the communication channel to the service");
    	}
    	
    	// Read by handleCommand and checkIfNeedKeepAlive to skip stop scheduling while a client
    	// holds the service.
    	this.m_isServiceBounded = true;
    	
        // A bound client keeps the service alive, so pending standard wake-up and stop alarms are
        // cancelled.
        EngineService.cancelAnySchedule(this);
    	return m_binder;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onUnbind(Intent intent) {
    	if (log.isDebugEnabled()){
    		log.debug("onUnbind() - All clients have disconnected from the service.");
    	}

    	this.m_isServiceBounded = false;
    	// Returning true makes a later bind go through onRebind, which cancels this stop
    	// check.
    	scheduleStop(this);
    	super.onUnbind(intent);
    	return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onRebind(Intent intent) {
    	// Mirrors onBind for clients that rebind after onUnbind returned true.
    	this.m_isServiceBounded = true;
    	EngineService.cancelAnySchedule(this);
    	super.onRebind(intent);
    }
   
    @Override
    public void onLowMemory() {
        log.warn("onLowMemory() - need to reduce memory here !!!");
        // Dropping PceManager's static cache is the only relief attempted; the result is only
        // logged.
        final PceManager pceManager = PceManager.getInstance();
        if (pceManager.clearStaticCache()) {
            log.info("onLowMemory() - PceManager.clearStaticCache success!!");
        } else {
            log.warn("onLowMemory() - PceManager.clearStaticCache failed!!");
        }
       super.onLowMemory();
    }
    
    @Override
    public void onTrimMemory(int level) {
        if (log.isTraceEnabled()) {
            log.trace("onTrimMemory() - Called when the operating system has determined that it is a good time for a process to trim unneeded memory  !!!");
        }
        // The cache is cleared for every trim level, since level is only passed on to the
        // superclass.
        final PceManager pceManager = PceManager.getInstance();
        if (pceManager.clearStaticCache()) {
            log.info("onTrimMemory() - PceManager.clearStaticCache success!!");
        } else {
            log.warn("onTrimMemory() - PceManager.clearStaticCache failed!!");
        }
        super.onTrimMemory(level);
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (log.isDebugEnabled()) {
            log.debug("onStartCommand()");
        }
        super.onStartCommand(intent, flags, startId);
        handleCommand(intent);
        // START_STICKY makes the system recreate the service after killing it; a restart of that
        // kind can bring a null intent, which handleCommand ignores.
        return START_STICKY;
    }
   
    private void handleCommand(Intent intent) {
        // Null intents and action-less intents are ignored, so restarts and plain getIntent starts
        // do nothing here.
        if (intent == null) {
            return;
        }
        
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("handleCommand() - action =" + action);
        }
        
        // An immediate wakeup drops the standard and stop alarms, then for an unbound service arms
        // a fresh stop check two minutes ahead, so the service lives at least that long.
        if (ACTION_WAKEUP_IMMIDIATE.equals(action)) {
            
            // cancel any existing/future scheduling 
            cancelAnySchedule(this);
             
            if (!this.m_isServiceBounded) {
                scheduleStop(this);                
            }
            
        } else if (ACTION_STOP_SERVICE.equals(action)) {
            checkIfNeedKeepAlive();
        } else if (ACTION_CLEAR_DB.equals(action)) {
            clearDb();
        } else if (ACTION_REMOVE_ACCOUNT.equals(action)) {
            // A missing extra yields 0, which is passed on unchanged.
            long accountId = intent.getLongExtra(ACCOUNT_ID, 0);
            removeAccount(accountId);            
        } else if (ACTION_START_BACKGROUND.equals(action)) {
            startIfNeededBackgroundWorker();
        }
        
        
        
    }

    public void startIfNeededBackgroundWorker() {
        if (log.isDebugEnabled()) {
            log.debug("startIfNeededBackgroundWorker()");
        }
        // Watching follows the preference: on starts watching for emails, off stops the manager.
        EmailNotificationManager notificationManager = EmailNotificationManager.getInstance(this.m_context);
        Preferences prefs = Preferences.getPreferences(m_context);
        // In case that the back end notifications were turned on = schedule back end task
        if (prefs.getEnableValvozaBackgroundWorker()) {
            notificationManager.watchForEmails();
        } else {
            notificationManager.stop();
        }
    }

    void removeAccount(long accountId) {
        log.warn("removeAccount()");
        try {
            // Closed for the whole removal so onDestroy waits, up to five seconds, until the outer
            // finally opens it on every path, including exceptions.
            this.m_conditionVariable.close();

            final EmailNotificationManager emailNotificationManager = EmailNotificationManager.getInstance(this.m_context);
            emailNotificationManager.stop();
            
            // The feeder is halted and its waiting tasks dropped before the account is removed
            // from the database.
            EngineFeeder.getInstance().stopAndClearWaitingTasks();
            try {
                DBManager.getInstance().removeAccount(accountId);
            } finally {
                // Restarted even when the removal throws, and only once.
                EngineFeeder.getInstance().setEngineQueue(m_engineTaskQueue);
                // The feeder is rewired with the queue and PceManager and restarted in the inner
                // finally, so a failed removal still leaves a running feeder.
                EngineFeeder.getInstance().setPceManager(PceManager.getInstance());
                EngineFeeder.getInstance().start();
                
                startIfNeededBackgroundWorker();
            }
        } catch (Exception e) {
            // this should NOT happen !!
            log.error("clearDb() - error", e);
            // Returns after logging; the outer finally still opens the condition, but the finished
            // message is skipped.
            return;
        } finally {
            this.m_conditionVariable.open();
        }
        
        if (log.isDebugEnabled()){
            log.debug("clearDb()  - finished");
        }
    }
    
    public void clearDb() {        
        // Only logs an error; scheduleClearDb's alarm leads here and nothing more happens.
        log.error("clearDb() - does not work any more !!");
    }

    private void checkIfNeedKeepAlive() {

		// Reached from the ACTION_STOP_SERVICE alarm; the elapsed time only feeds the log, where
		// integer division rounds down to whole minutes.
		long timeFromCreation =  SystemClock.elapsedRealtime() - this.m_serviceCreationTime;
    	if (log.isDebugEnabled()){
    		log.debug(String.format("checkIfNeedKeepAlive() service working time is %d minutes", timeFromCreation / MINUTE));
    	}

        
        // A bound service is left running with no new stop alarm; onUnbind will schedule one when
        // the last client leaves.
        if (this.m_isServiceBounded) {
            if (log.isDebugEnabled()) {
                log.debug("checkIfNeedKeepAlive() service is already bounded");
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("checkIfNeedKeepAlive() check if Need To Stop Service");
            }
            
            final SharedEnginePreferences sharedPrefs = SharedEnginePreferences.getInstance(this);
            final boolean isUpgradeServiceRunning = sharedPrefs.isGroupStatisticsUpgradeServiceRunning(); 
            
            // Stops only when all three hold; for example, a non-empty queue keeps it alive and
            // re-arms the check, so an unbound busy service is polled every two minutes.
            boolean isNeedToStopService = isEngineTaskQueueEmpty() && !hasNewEmailsNotification() && 
                    !isUpgradeServiceRunning ;
            if (isNeedToStopService) {
                log.info("checkIfNeedKeepAlive() Need to stop service !!!");
                // stopSelf leads to onDestroy, which does the feeder and engine shutdown.
                this.stopSelf(); // no bounded client
            } else {
                cancelAnySchedule(this);
                // TODO : might be too soon ??? 
                this.scheduleStop(this);
            }
        }
    }


    private boolean hasNewEmailsNotification() {
        return EmailNotificationManager.getInstance(this.m_context).hasEmailChangesInLastMinute();
    }


    private boolean isEngineTaskQueueEmpty() {
        // A null queue counts as empty, which allows stopping.
        if (this.m_engineTaskQueue == null) {
            return true;
        }
        return this.m_engineTaskQueue.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (log.isDebugEnabled()){
    		log.debug("onConfigurationChanged() - the device configuration changes while your component is running ");
    	}
    	super.onConfigurationChanged(newConfig);
    }
 
    
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        try {

            if (log.isInfoEnabled()) {
                log.info("onDestroy() - Start to destroy !!");
            }
            // before that we would like to schedule new wake up if there are items in process in the service 
            final boolean shouldScheduleWakeUpBeforeDestroy = !EngineService.this.isEngineTaskQueueEmpty();
            if (shouldScheduleWakeUpBeforeDestroy) {
                EngineService.scheduleWakeupFromSystemStop(this);
            }

            // block until stopped - but do NOT block forever !
            synchronized (m_shutdownSyncObject) {
                final EmailNotificationManager emailNotificationManager = EmailNotificationManager.getInstance(this);
                emailNotificationManager.stop();
                if (log.isDebugEnabled()) {
                    log.debug("onDestroy() - before condition block - maximum 5 seconds block if engine not loaded");
                }
            }

            // The callback opens m_conditionEngineFeederStopped once the feeder has stopped.
            EngineFeeder.getInstance().stop(m_engineFeederStopCallback);

            // Waits at most 5000 ms and continues whether or not the feeder reported its stop.
            this.m_conditionEngineFeederStopped.block(5000);

            // Release happens after the feeder wait, so a feeder that stops in time no longer uses
            // the connections.
            synchronized (m_shutdownSyncObject) {
                if (this.m_connectionSourceFactory != null) {
                    this.m_connectionSourceFactory.release();
                }
            }
            // Open unless loading or an account removal is in progress; with the feeder wait, the
            // destroy can block about ten seconds at worst.
            this.m_conditionVariable.block(5000);

            if (log.isDebugEnabled()){
                log.debug("onDestroy() - after condition block ");
            }
            m_isEngineLoaded = false;
            synchronized (m_shutdownSyncObject) {
                // Pending standard and stop alarms are cancelled, then a standard wakeup is set
                // four hours out, so a destroyed service comes back later.
                EngineService.cancelAnySchedule(this);
                EngineService.scheduleWakeup(this, false);
            }

            // Cleared so that an onLoaded arriving after destroy returns early instead of starting
            // watchers.
            this.m_context = null;

            if (log.isInfoEnabled()) {
                long  totalServiceTime = (SystemClock.elapsedRealtime() - this.m_serviceCreationTime) / MINUTE;
                log.info("onDestroy() - The service have been destroyed ! total working time in minutes = " +totalServiceTime);
            }
            
        } catch (Exception e) {
            // Any exception is only logged; the system still completes the destroy.
            log.error("Encountered a problem while shutting down EngineService", e);
        }

    }

    
	public boolean isEngineLoaded() {
		return m_isEngineLoaded;
	}
	
	/**
	 * Driven by LoadEngineTask; every terminal state opens m_conditionVariable so waiters in
	 * onDestroy are released.
	 */
	private final EngineStateCallback m_callback = new EngineStateCallback() {

	        @Override
	        public void onStopped() {
	            if (log.isDebugEnabled()){
	                log.debug("EngineStateCallback - onStopped()");
	            }
	            EngineService.this.m_conditionVariable.open();
	        }

	        @Override
	        public void onLoadingFailed() {
	            if (log.isDebugEnabled()){
	                log.debug("EngineStateCallback - onLoadingFailed()");
	            }
	            EngineService.this.m_conditionVariable.open();
	        }

	        @Override
	        public void onLoaded() {
	            if (log.isDebugEnabled()) {
	                log.debug("EngineStateCallback - onLoaded()");
	            }
	            // The load finished after onDestroy cleared the context, so no watchers are
	            // started and the condition stays as it is.
	            if (EngineService.this.m_context == null ) {
	                log.warn("EngineStateCallback - onLoaded() - the EngineService context is NULL !!");
	                return;               
	            }		    
	            // Set before watchers start, so a later onCreate in this process skips loading.
	            m_isEngineLoaded = true;
	            Preferences prefs = Preferences.getPreferences(EngineService.this.m_context);
	            // In case that the back end notifications were turned on = schedule back end task
	            if (prefs.getEnableValvozaBackgroundWorker()) {
	                EmailNotificationManager emailNotificationManager = EmailNotificationManager.getInstance(EngineService.this.m_context);
	                emailNotificationManager.watchForEmails();
	            } else {
	                log.warn("onLoaded() - Valvoza background worker is currrenty not working - configured by debug setting.");
	            }
	            if (log.isDebugEnabled()) {
	                log.debug("onLoaded() - condition open - Open the condition, and release all threads that are blocked.");
	            }
	            final SharedEnginePreferences prefs2 = SharedEnginePreferences.getInstance(EngineService.this.m_context);
	            // While the upgrade service runs, checkIfNeedKeepAlive keeps this service alive.
	            boolean needStartUpgradeStatisticsService = prefs2.isNeedStartGroupStatisticsUpgradeService();
	            if (needStartUpgradeStatisticsService) {
	                GroupStatisticsUpgradeService.triggerService(EngineService.this.m_context);
	            }
	            // Opened last, after watchers and the upgrade trigger, so a waiting onDestroy sees
	            // a fully loaded engine.
	            EngineService.this.m_conditionVariable.open();
	        }

	        @Override
	        public void onInitializing() {
	            if (log.isDebugEnabled()){
	                log.debug("EngineStateCallback - onInitializing()");
	                log.debug("onLoaded() - condition close -Reset the condition to the closed state.");
	            }
	            // Closing here makes onDestroy wait again while the engine is initialising.
	            EngineService.this.m_conditionVariable.close();
	        }

	    };

	    private final OnStopCallback m_engineFeederStopCallback = new OnStopCallback() {
	        @Override
	        public void onStop() {
	            // The field is final and set at construction; the check only guards the open call.
	            if (EngineService.this.m_conditionEngineFeederStopped != null) { 
	                EngineService.this.m_conditionEngineFeederStopped.open();
	            }
	        }
	    }; 
	    
    
    public static void scheduleClearDb(Context context) {
    	// Delivered by alarm 500 ms later, not by a direct start.
    	EngineService.scheduleAction(context, EngineService.ACTION_CLEAR_DB);
    }

    public static void scheduleRemoveAccount(Context context, long accountId) {

        Intent immediateRemove = EngineService.getIntent(context, EngineService.ACTION_REMOVE_ACCOUNT);
        immediateRemove.putExtra(EngineService.ACCOUNT_ID, accountId);
        // Unlike the other schedule methods, removal starts the service directly, carrying the
        // account id extra.
        context.startService(immediateRemove);
    }

    public static void scheduleStartIfNeededBackgroundWorker(Context context) {

        EngineService.scheduleAction(context, EngineService.ACTION_START_BACKGROUND);
    }

    private void onViolentStop() {

        try {
            // Runs from the load task's violent-stop callback; under the shared lock it stops
            // notifications, releases connections and re-arms alarms before the process ends.
            synchronized (m_shutdownSyncObject) {
                final EmailNotificationManager emailNotificationManager = EmailNotificationManager.getInstance(this);
                emailNotificationManager.stop();
                if (log.isDebugEnabled()) {
                    log.debug("onViolentStop() - before condition block - maximum 5 seconds block if engine not loaded");
                }

                if (this.m_connectionSourceFactory != null) {
                    this.m_connectionSourceFactory.release();
                }

                EngineService.cancelAnySchedule(this);
                // An immediate wakeup alarm is set so the system restarts the service 500 ms after
                // the exit below.
                EngineService.scheduleWakeupFromSystemStop(this);
            }

        } catch (Exception e) {
            log.error("Problem with executing violent stop - we'll simply kill the process immediately.", e);
        } finally {
            // In finally, so the process exits even if the steps above throw.
            System.exit(0);
        }
    }
    
    

	public class EngineServiceBinder extends Binder {
    	
		/**
		 * Package-private, so only classes in this package can reach the service through the
		 * binder.
		 */
		EngineService getService() {
            // Return this instance so clients can call public methods
            return EngineService.this;
        }
    }

    
    // ---- static methods for service scheduling ----
    
    private static void scheduleAction(Context context, String action) {
        
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = SERVICE_WAKEUP_IMMIDATE_TIME;
       
        // Same request code and action as an earlier call yields the same PendingIntent, so a new
        // set replaces the pending alarm.
        PendingIntent pi = createAlarmIntent(context, action);
        long nextCheckTime = SystemClock.elapsedRealtime() + interval;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextCheckTime, pi);

        if (log.isDebugEnabled()) {
            // Integer division logs the 500 ms delay as 0 minutes.
            log.debug(String.format("scheduleStart() in %d minutes.", interval  / MINUTE));
        }
    }
    
    
    public static void scheduleWakeup(Context context, boolean immediate) {
        // TODO: think if background wakes can be scheduled as alarm !!!
        
        try {
            if (immediate) {
                // Returns early for a null context or for either listed package name, so no start
                // is attempted.
                if (context == null || context.getPackageName().equals("!")
                        || context.getPackageName().equals("!!")) {
                    log.warn("scheduleWakeup() - can not schedule wake-up since BAD context !! ");
                    return;

                }                
                Intent immediateIntent = EngineService.getIntent(context, EngineService.ACTION_WAKEUP_IMMIDIATE);
                // Immediate means a direct startService, not an alarm.
                context.startService(immediateIntent);
            } else {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Non-immediate sets the four-hour standard alarm.
                scheduleStart(context, alarmMgr, immediate);
            }
        } catch (Exception e) {
            // Any exception from the context or alarm calls is logged and not thrown.
            log.error("scheduleWakeup() - can not schedule wake-up since BAD context !! ", e);
        }
    }

    public static void scheduleWakeupFromSystemStop(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Always immediate, through an alarm 500 ms out rather than startService, so the wakeup
        // survives the stopping service or process.
        boolean immediate = true;
        scheduleStart(context, alarmMgr, immediate);
    }

    
    public static void scheduleStop(Context context) {
        // Two minutes from now; a repeated call replaces the pending stop alarm because the
        // PendingIntent matches.
        long stopTime = SystemClock.elapsedRealtime() + SERVICE_STOP_SERVICE_TIME;

        PendingIntent pi = createAlarmIntent(context, ACTION_STOP_SERVICE);
       
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, stopTime, pi);
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("scheduleStop() in %d minutes.", SERVICE_STOP_SERVICE_TIME  / MINUTE));
        }
    }

    private static void scheduleStart(Context context, AlarmManager alarmMgr, boolean immediate) {
        long interval;  // TODO: what time to check for new mails in server ???
        PendingIntent pi;
        // Immediate gives 500 ms with ACTION_WAKEUP_IMMIDIATE; otherwise 14,400,000 ms with
        // ACTION_WAKEUP_STANDARD.
        if (immediate) {
            interval = SERVICE_WAKEUP_IMMIDATE_TIME;
            pi = EngineService.createAlarmIntent(context, EngineService.ACTION_WAKEUP_IMMIDIATE);
        }  else {
            interval = SERVICE_WAKEUP_STANDARD_INTERVAL_TIME; // TODO: handle standard interval
            pi = EngineService.createAlarmIntent(context, EngineService.ACTION_WAKEUP_STANDARD);
        }
        long nextCheckTime = SystemClock.elapsedRealtime() + interval;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextCheckTime, pi);
    }
    
    /**
     * Cancels the pending standard wake-up and stop alarms of this service, request code 0.
     */
    private static void cancelAnySchedule(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The cancel matches only PendingIntents built with the same action and request code; the
        // immediate-wakeup alarm is not cancelled.
        alarmMgr.cancel(createAlarmIntent(context, ACTION_WAKEUP_STANDARD));
        alarmMgr.cancel(createAlarmIntent(context, ACTION_STOP_SERVICE));
    }


    private static PendingIntent createAlarmIntent(Context context, String action) {
    	
        Intent intent = EngineService.getIntent(context, action);
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes each action map to one reusable
        // PendingIntent, which set replaces and cancel matches.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
