package com.valvoza.booklib;

import android.content.Context;

import com.valvoza.booklib.clients.BookManagerHelperClient;
import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil;
import com.valvoza.booklib.engines.emailsync.ImapSyncUtil;
import com.valvoza.booklib.init.ObjectGraphManager;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.pubsub.MsgExecutor;
import com.valvoza.booklib.systemvalidation.AndroidStateGetter;
import com.valvoza.booklib.systemvalidation.AndroidStateValidator;
import com.valvoza.booklib.systemvalidation.EmailDiscoverValidationConfig;
import com.valvoza.booklib.systemvalidation.IAndroidStateGetter;
import com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig;

import org.apache.log4j.Logger;

/**
 * Provides access to all relevant Book modules that client should work against.
 * Might be initiated as singleton
 *
 */
public class BookManager {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product stays below the int limit, so it
     * is exact before it widens to long.
     */
    private static long MANAGERS_RUNNING_INTERVALS = 24 * 60 * 60 * 1000;
    private static final Logger LOG = Logger.getLogger(BookManager.class);

    /**
     * This holds the one instance for the process. It keeps the context passed on the first
     * getInstance call.
     */
    private static BookManager sInstace;

    private MsgExecutor mMsgExecutor;
    private TimerClient mTimerClient;
    private BookManagerHelperClient mBookManagerHelperClient;
    private ImapSyncUtil mImapSyncClient;
    private ExchangeSyncUtil mExchangeSyncUtil;
    private Context mContext;

    private AndroidStateValidator mAndroidStateValidator;

    private BookManager(Context context){
        mContext = context;
        init();
    }

    /**
     * The state getter and validator are given the application context, not the context passed to
     * the constructor.
     */
    private void init(){
        IAndroidStateGetter androidStateGetter = new AndroidStateGetter(mContext.getApplicationContext());
        IAndroidStateValidationConfig androidStatevalidationConfig = new EmailDiscoverValidationConfig();
        mAndroidStateValidator = new AndroidStateValidator(androidStateGetter, androidStatevalidationConfig, mContext.getApplicationContext());

    }

    /**
     * Singletone - created on first use with the given context.
     */
    public static synchronized BookManager getInstance(Context context) {
        // Because the method is synchronized, concurrent first calls still create only one
        // instance. On later calls the context argument is ignored.
        if(sInstace == null){
            sInstace = new BookManager(context);
        }
        return sInstace;
    }

    /**
     * The helper is fetched from the object graph on first use and then cached.
     */
    public void wipe(){
        if(mBookManagerHelperClient == null){
            mBookManagerHelperClient = ObjectGraphManager.getInstance(mContext).getBookManagerHelperClient();
        }
        mBookManagerHelperClient.wipe();
    }


    /**
     * The lazy getters are not synchronized. Each caches whatever the object graph returns on its
     * first call.
     */
    public TimerClient getTimerClient(){
        if(mTimerClient == null) {
            mTimerClient = ObjectGraphManager.getInstance(mContext).getTimerClient();
        }
        return mTimerClient;
    }

    public MsgExecutor getMessageExecutor(){
        if(mMsgExecutor == null) {
            mMsgExecutor = ObjectGraphManager.getInstance(mContext).getMessageExecutor();
        }
        return mMsgExecutor;
    }

    public ImapSyncUtil getImapSyncUtilClient(){
        if(mImapSyncClient == null) {
            mImapSyncClient = ObjectGraphManager.getInstance(mContext).getImapSyncUtilClient();
        }
        return mImapSyncClient;
    }

    public ExchangeSyncUtil getExchangeSyncUtilClient(){
        if(mExchangeSyncUtil == null) {
            mExchangeSyncUtil = ObjectGraphManager.getInstance(mContext).getExchangeSyncUtilClient();
        }
        return mExchangeSyncUtil;
    }

    /**
     * Both WorkFlowManager and ReportManager get one-day interval alarms, but only when the
     * validator reports Book enabled. CNCManager is not subscribed here. The return value is the
     * validator result.
     */
    public boolean startBookManagerProcessIfNeded() {
        boolean canRun = mAndroidStateValidator.isBookEnabled();
        if (canRun) {
		      LOG.info("Start daily alarm for managers");
		      getTimerClient().subscribeToIntervalAlarm(MANAGERS_RUNNING_INTERVALS, BookAlarmType.WorkFlowManager);
		      getTimerClient().subscribeToIntervalAlarm(MANAGERS_RUNNING_INTERVALS, BookAlarmType.ReportManager);

        }
        else {
        	// canRun is always false in this branch.
        	LOG.info("Skiping Book daily alarm, LocationFlag = " + canRun);
        }

        return canRun;
    }

}
