/*
 * Runs book work on the IntentService worker thread, one intent at a time: static helpers start
 * the service with an action and an extra, and onHandleIntent dispatches by action. Alarms arrive
 * as enum ordinals and go to the timer client; small messages travel serialized inside the intent,
 * while big ones are written to a file first and only its uri is sent. Both message paths end in
 * the MsgExecutor that BookManager supplies. Before any action, stored message files are trimmed
 * at most once per day, tracked by a timestamp in Preferences.
 */
package com.valvoza.booklib.pubsub;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valvoza.booklib.BookManager;
import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.ErrorAnalyticsAgent;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class BookIntentService extends IntentService {

    private static final Logger LOG = Logger.getLogger(BookIntentService.class);

    private static final String ACTION_ALARM = "BookIntentService.Alarm";
    private static final String ACTION_MSG = "BookIntentService.Msg";
    private static final String ACTION_BIG_MSG = "BookIntentService.BigMsg";
    private static final String ACTION_INIT = "BookIntentService.Init";
    
    private static final String ALARM_EXTRA = "AlarmExtra.BookIntentService";
    private static final String MSG_EXTRA = "MsgExtra.BookIntentService";
    private static final String BIG_MSG_EXTRA_URI = "BigMsgExtra.BookIntentService";
    
    private static final long CACHE_CLEAN_INTERVAL = 24 * 60 * 60 * 1000;   // 24 hrs. in milliseconds

    public BookIntentService() {
        super("BookIntentService");
    }

    /**
     * Lets subclasses pick the name passed to IntentService for its worker thread.
     */
    public BookIntentService(String name) {
        super(name);   
    }

    /**
     * Starts the service with no extras; handleInit then asks BookManager to start its process if
     * needed.
     */
    public static void actionInit(Context context) {
        Intent intent = new Intent(context, BookIntentService.class);
        intent.setAction(ACTION_INIT);
        context.startService(intent);
    }
    

    public static void onAlarm(Context context, BookAlarmType alarmType) {
        Intent i = new Intent(context, BookIntentService.class);
        i.setAction(ACTION_ALARM);
        // Only the ordinal is sent; onHandleIntent maps it back through values(), so both ends
        // depend on the enum's declaration order.
        i.putExtra(ALARM_EXTRA, alarmType.ordinal());
        context.startService(i);
    }
    
    public static void enqueueMsg(Context context, SystemMsg msg) {
        Intent i = new Intent(context, BookIntentService.class);
        i.setAction(ACTION_MSG);
        // The message goes in as a Serializable extra, so it must be serializable and small enough
        // for an intent; larger ones go through enqueueBigMsg.
        i.putExtra(MSG_EXTRA,msg);
        context.startService(i);
    }
    
    public static void enqueueBigMsg(Context context, BigSystemMsg msg) {
        // The file is written before the intent is sent, so the worker can read it back by uri;
        // files left unread are removed later by the daily trim.
        String uri = BookIntentServiceSerializeUtil.storeMessage(context,msg);
        Intent i = new Intent(context, BookIntentService.class);
        i.setAction(ACTION_BIG_MSG);
        i.putExtra(BIG_MSG_EXTRA_URI,uri);
        context.startService(i);        
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null ) {
            LOG.error("onHandleIntent() - failed, no intent");
            return;
        }
        // Runs on every intent that is not null, unknown actions included, before dispatch.
        cleanUpCacheIfNeeded();

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        
        if ( ACTION_INIT.equals(action)) {
            handleInit();
        }
        else if (ACTION_ALARM.equals(action)) {
            if (extras == null) {
                LOG.error("Received null extras from intent in book service");
                return;
            }
            // A missing ALARM_EXTRA reads as 0, which maps to WorkFlowManager.
            int alarmtype = extras.getInt(ALARM_EXTRA);
            handleAlarm(BookAlarmType.values()[alarmtype]);
        }
        else if (ACTION_MSG.equals(action)) {
            if (extras == null) {
                LOG.error("Received null extras from intent in book service");
                return;
            }
            SystemMsg msg = (SystemMsg) (extras.getSerializable(MSG_EXTRA));
            onPubSubMessage(msg);
        }
        else if ( ACTION_BIG_MSG.equals(action)) {
            if (extras == null) {
                LOG.error("Received null extras from intent in book service");
                return;
            }
            String uri = extras.getString(BIG_MSG_EXTRA_URI);
            // getMessageFromStore returns null when the stored object is not a BigSystemMsg, and
            // onPubSubMessage logs and drops a null message.
            BigSystemMsg msg = BookIntentServiceSerializeUtil.getMessageFromStore(uri);
            onPubSubMessage(msg);
        }
        else {
            LOG.error("onHandleIntent() - failed, unknown action " + action);
            return;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogMF.debug(LOG, "BookIntentService created",null);
    }

    @Override
    public void onDestroy() {
        LogMF.debug(LOG, "BookIntentService is destroyed",null);
        super.onDestroy();
    }
    
    private void handleAlarm(BookAlarmType alarmType) {
        LogMF.debug(LOG, "About to handle alarm {0}", alarmType);
        TimerClient client = BookManager.getInstance(getApplicationContext()).getTimerClient();
        client.timer(alarmType);
    }
    
    private void handleInit() {
        BookManager.getInstance(getApplicationContext()).startBookManagerProcessIfNeded();
    }

    /**
     * Delegate the incoming message to the message executor, that will look for executor to handle the type of the
     * incoming mesage
     * @param msg
     */
    private void onPubSubMessage(SystemMsg msg) {
        
        if ( msg == null ) {
            LogMF.error(LOG, "Received null message",null);
            return;
        }
        LogMF.debug(LOG, "Received message = {0}", msg.toString());
        //now lets execute the logic
        MsgExecutor msgExecutor = BookManager.getInstance(getApplicationContext()).getMessageExecutor();
        
        // Catching Throwable means any failure in the executor, errors included, ends here: it is
        // logged through log4j and Android Log, reported to analytics with the stack trace and
        // message text, and the intent then counts as handled.
        try {
            msgExecutor.run(msg);
        } catch (Throwable e) {
            LOG.error("Command execution failed", e);
            //I would like, in all circumstances, to catch the error and report a failure
            //on the service, as I have no life support here. therefore we use androids direct log mechanism here
            Log.e("pending issuance", "onHandleIntent failed", e);
            
            //I also want to report it to analytics:
            String crashStackTrace = Log.getStackTraceString(e);
            new ErrorAnalyticsAgent(getApplicationContext()).reportError("ERR_pub_sub_service_exception",crashStackTrace + " Msg Exec:" + msg.toString(), 
                    BookIntentService.class.getName(), false);
        } 
        
    }
    
    /**
     * Example: with the last clean at time 0, a call 23 hours later returns early, and one at 24
     * hours or more runs; the new timestamp is saved before trimming, so a trim that throws is not
     * tried again until the next interval.
     */
    private void cleanUpCacheIfNeeded() {
        // Cleaning the cache on every call would be too expensive, so the clean operation
        // runs at most once per CACHE_CLEAN_INTERVAL.
        long cleanTime = Preferences.getPreferences(this).getLastBookIntentServiceCleanTime();
        long now = System.currentTimeMillis();
        
        if ((now - cleanTime) < CACHE_CLEAN_INTERVAL) {
            return;
        }
        
        // Do the clean ops
        Preferences.getPreferences(this).setLastBookIntentServiceCleanTime(now);
        
        // Delete stored message files older than 24 hours (should be short-lived)
        BookIntentServiceSerializeUtil.cleanUpCache(this);
        
    }

}
