/*
 * Runs the hands-free reading session as a started and bound service. The static helpers at the
 * bottom wrap each command in an intent action and deliver it with startService. onStartCommand
 * then runs the matching handler on a serial background task, under a lock shared by all
 * instances. INIT must come first: it builds the AutoReadingController that the other handlers
 * drive, and SHUTDOWN clears it again. Events from the controller pass through CONTROLLER_LISTENER
 * into mCallbacks, which fans them out to every client registered through mBinder. The binder
 * methods run outside the lock, so they read the volatile controller field once and fall back to
 * defaults when it is null.
 */
package com.valvoza.ui.texttospeach.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.ui.R;
import com.valvoza.ui.activity.AutoReadingActivity;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeContext;

public class TTSService extends Service {
    /**
     * Holds the clients registered through mBinder. RemoteCallbackList drops a client's entry when
     * its process dies.
     */
    private final RemoteCallbackList<ITTSServiceCallback> mCallbackList = new RemoteCallbackList<ITTSServiceCallback>();

    /**
     * The id passed to startForeground. Posting again with the same id replaces the shown
     * notification rather than adding another.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1048321;

    //TTS Actions:
    private static final String INIT_ACTION = "TTSService.INIT";
    /**
     * Each helper method below stamps one of these strings on its intent, and onStartCommand
     * compares it to choose the handler.
     */
    private static final String START_ACTION = "TTSService.START";
    private static final String PAUSE_ACTION = "TTSService.PAUSE";
    private static final String SHUTDOWN_ACTION = "TTSService.SHUTDOWN";
    private static final String LEFT_ACTION = "TTSService.LEFT";
    private static final String RIGHT_ACTION = "TTSService.RIGHT";
    private static final String DOWN_ACTION = "TTSService.DOWN";
    private static final String STOP_ACTION = "TTSService.STOP";
    private static final String UP_ACTION = "TTSService.UP";
    private static final String SHUTDOWN_NOTIFICATION_ACTION = "TTSService.SHUTDOWN_NOTIFICATION";

    //Call Actions:
    private static final String INCOMING_CALL = "TTSService.INCOMING_CALL";
    /**
     * Both call actions log a session event and then pause reading.
     */
    private static final String OUTGOING_CALL = "TTSService.OUTGOING_CALL";


    /**
     * It is volatile because binder threads read it without holding sLock while the command task
     * sets and clears it.
     */
    private volatile AutoReadingController mReadingController;

    //in order to create notification:
    private AutoReadingModeContext mReadingModeContext;


    /**
     * Static, so command handlers never overlap.
     */
    private static final Object sLock = new Object();

    /**
     * Relays each controller event to mCallbacks, which broadcasts it to every registered client.
     * broadcastCallback already catches each client's failure, so these empty catches only satisfy
     * the declared exception.
     */
    AutoReadingController.Callback CONTROLLER_LISTENER = new AutoReadingController.Callback() {


        public void onConversationLoaded() {
            try {
                mCallbacks.onCoversationLoaded();
            } catch (RemoteException e) {
            }
        }

        public void onActionButtonChanged(int index, boolean shouldPause) {
            try {
                mCallbacks.onActionButtonChanged(index, shouldPause);
            } catch (RemoteException e) {
            }
        }

        public void onInitialized(boolean isOK) {
            try {
                mCallbacks.onInitialized(isOK);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onModeChanged(int newMode) {
            try {
                mCallbacks.onModeChanged(newMode);
            } catch (RemoteException e) {
            }
        }
    };



    public TTSService() {
    }




    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a query and registration interface here. Commands still arrive only as
        // intents.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent myIntent, int flags, int startId) {
        // With no intent there is no action to run, so the service stops itself instead of idling.
        if (myIntent == null) {
            (TTSService.this).stopSelf();
            return Service.START_NOT_STICKY;
        }
        // The action is read here and captured by the task, which needs the intent only for INIT.
        final String action = myIntent.getAction();
        // Tasks run one after another on a serial executor, so commands are handled in the
        // order their intents arrived.
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // Holding sLock keeps a handler from overlapping one running in another instance
                // or thread.
                synchronized (sLock) {
                    if (INIT_ACTION.equals(action)) {
                        // A repeated INIT while a controller exists is ignored, so the first
                        // reading context stays in use until shutdown.
                        if (mReadingController == null) {
                            handleInitAction(myIntent);
                        }
                    }
                    else if (START_ACTION.equals(action)) {
                        handleStartAction();
                    }
                    else if (PAUSE_ACTION.equals(action)) {
                        handlePauseAction();
                    }
                    else if (LEFT_ACTION.equals(action)) {
                        handleLeftActoin();
                    }
                    else if (RIGHT_ACTION.equals(action)) {
                        handleRightAction();
                    }
                    else if (UP_ACTION.equals(action)) {
                        handleUpAction();
                    }
                    else if (DOWN_ACTION.equals(action)) {
                        handleDownAction();
                    }
                    else if (STOP_ACTION.equals(action)) {
                        handleStopAction();
                    }
                    else if (SHUTDOWN_ACTION.equals(action)) {
                        handleShutdownAction();
                    }
                    else if (SHUTDOWN_NOTIFICATION_ACTION.equals(action)) {
                        handleShutdownNotificationAction();
                    }
                    else if (INCOMING_CALL.equals(action)) {
                        handleIncomingCall();
                    }
                    else if (OUTGOING_CALL.equals(action)) {
                        handleOutgoingCall();
                    }
                }
                return null;
            }
        }.executeSerial();
        // If the process is killed, the service is not recreated; a new INIT intent is needed to
        // start over.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs the same teardown as SHUTDOWN. Because that teardown checks for null, it does
        // no harm if SHUTDOWN already cleared the controller.
        handleShutdownAction();
    }

    private void handleInitAction(Intent myIntent) {
        // Reads the extras that initAction wrote into the intent.
        mReadingModeContext = AutoReadingModeContext.createContextByIntent(myIntent);
        mReadingController = new AutoReadingController(this, mReadingModeContext, CONTROLLER_LISTENER);
        // The speech engine is set up before loading starts; progress is reported back through
        // CONTROLLER_LISTENER.
        mReadingController.initTextToSpeachController();
        mReadingController.startLoading();
    }

    private void handleIncomingCall() {
        // A call during a time with no reading session just ends the service that this intent
        // started.
        if (mReadingController == null) {
            stopSelf();
            return;
        }
        // Logs the session event (206 for incoming, 208 for outgoing) before pausing, so the pause
        // follows the call in the action list.
        mReadingController.reportSessionEvent(TTSSessionAnalytics.SessionReportId.CallEnter.getValue());
        handlePauseAction();
    }

    private void handleOutgoingCall(){
        if (mReadingController == null) {
            stopSelf();
            return;
        }
        mReadingController.reportSessionEvent(TTSSessionAnalytics.SessionReportId.CallOutgoing.getValue());
        handlePauseAction();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification getForegroundNotification(){
        // Tapping the notification reopens AutoReadingActivity for the current reading context.
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already exists.
        Intent showTaskIntent = AutoReadingActivity.createAutoReadingModeIntent(this, mReadingModeContext);
        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, showTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle(getString(R.string.text_to_speech_notification_title))
                .setSmallIcon(R.drawable.tts_notification_white)
                .setContentIntent(contentIntent);

        Intent shutdownActionIntent = new Intent(this, TTSService.class);
        shutdownActionIntent.setAction(SHUTDOWN_NOTIFICATION_ACTION);
        // Request code 1 keeps this pending intent apart from the content intent, which uses 0. It
        // sends SHUTDOWN_NOTIFICATION_ACTION back into onStartCommand.
        PendingIntent shutdownPendingIntent = PendingIntent.getService(this.getApplicationContext(), 1,
                shutdownActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(android.R.drawable.ic_lock_power_off,
                getString(R.string.tts_eula_shutdown_action),
                shutdownPendingIntent);

        // setPriority and build exist only from API 16, so older systems use the deprecated
        // getNotification.
        if (isRunningJellybeanOrLater()) {
            builder.setPriority(Notification.PRIORITY_MAX);
            return builder.build();
        }else{
            return builder.getNotification();
        }
    }

    private void handleShutdownNotificationAction() {
        try {
            // Clients are told first so they can close their screens, then the session is torn
            // down.
            mCallbacks.onServiceShutdown();
        } catch (RemoteException e) {
            //no need to pass a message
        }
        handleShutdownAction();
    }

    private void handleShutdownAction(){
        // The null check lets teardown run again after the controller is cleared, for example
        // SHUTDOWN followed by onDestroy.
        if (mReadingController != null){
            mReadingController.shutdown();
        }
        mReadingController = null;
        mReadingModeContext = null;

        // true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    private void handleRightAction() {
        mReadingController.onRightClicked();
    }

    private void handleLeftActoin() {
        mReadingController.onLeftClicked();
    }

    private void handleStartAction() {
        // Reading starts first, then the service is promoted to foreground. Each START posts the
        // notification again under the same id.
        mReadingController.onStartClicked();

        //update notification to make it foreground:
        Notification notification = getForegroundNotification();
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    private void handlePauseAction() {
        if (mReadingController != null){
            mReadingController.onPauseClicked();
        } else {
            //handlePause was called after shutdown was called
            stopSelf();
        }
    }

    private void handleStopAction(){
        mReadingController.onStopClicked();
        // false leaves the notification showing while the service leaves the foreground state.
        stopForeground(false);
    }

    private void handleUpAction() {
        mReadingController.onUpClicked();
    }

    private void handleDownAction() {
        mReadingController.onDownClicked();
    }

    private static boolean isRunningJellybeanOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        return false;
    }

    /**
     * Runs on binder threads. Each method copies mReadingController into a local so a shutdown
     * between the check and the call cannot leave it null. With no controller it answers with
     * defaults: a null subject, paused true, initialized false and state -1.
     */
    ITTSService.Stub mBinder = new ITTSService.Stub() {

        @Override
        public String getCurrentConversationSubject() throws RemoteException {
            final AutoReadingController controller = mReadingController;
            if (controller != null){
                return controller.getConversationSubject();
            }
            return null;
        }

        @Override
        public void registerCallback(ITTSServiceCallback cb) throws RemoteException {
            mCallbackList.register(cb);
        }

        @Override
        public void unregisterCallback(ITTSServiceCallback cb) throws RemoteException {
            mCallbackList.unregister(cb);
        }

        @Override
        public boolean getModeIsPaused(int mode) throws RemoteException {
            final AutoReadingController controller = mReadingController;
            if (controller != null){
                return controller.getModeIsPaused(mode);
            }
            return true;
        }

        @Override
        public void reportSessionEvent(int id) throws RemoteException {
            final AutoReadingController controller = mReadingController;
            if (controller != null){
                controller.reportSessionEvent(id);
            }
        }

        @Override
        public boolean isInitialized() throws RemoteException {
            final AutoReadingController controller = mReadingController;
            if (controller != null){
                return controller.isInitialized();
            }
            return false;
        }

        @Override
        public int getCurrentState() throws RemoteException {
            final AutoReadingController controller = mReadingController;
            if (controller != null){
                return controller.getCurrentMode();
            }
            return -1;
        }
    };

    ITTSServiceCallback.Stub mCallbacks = new ITTSServiceCallback.Stub() {

        // It is synchronized because RemoteCallbackList allows only one broadcast at a time, and
        // events may arrive from several threads.
        private synchronized void broadcastCallback(ServiceCallbackWrapper callback) {
            final RemoteCallbackList<ITTSServiceCallback> callbackList = mCallbackList;

            if (callbackList != null) {
                // count is a snapshot of the registered clients. finishBroadcast in the finally
                // block must run so that a later beginBroadcast can succeed.
                final int count = callbackList.beginBroadcast();
                try {
                    for (int i = 0;  i < count; i++) {
                        try {
                            final ITTSServiceCallback cb = callbackList.getBroadcastItem(i);
                            callback.call(cb);
                        } catch (RemoteException | RuntimeException e) {
                            // a failing callback must not stop the broadcast
                        }
                    }
                } finally {
                    callbackList.finishBroadcast();
                }
            }
        }


        @Override
        public void onInitialized(final boolean isOK) throws RemoteException {
            broadcastCallback(new ServiceCallbackWrapper() {
                @Override
                public void call(final ITTSServiceCallback cb) throws RemoteException {
                    cb.onInitialized(isOK);
                }
            });
        }

        @Override
        public void onCoversationLoaded() throws RemoteException {
            broadcastCallback(new ServiceCallbackWrapper() {
                @Override
                public void call(final ITTSServiceCallback cb) throws RemoteException {
                    cb.onCoversationLoaded();
                }
            });
        }

        @Override
        public void onActionButtonChanged(final int index, final boolean shouldPause) throws RemoteException {
            broadcastCallback(new ServiceCallbackWrapper() {
                @Override
                public void call(final ITTSServiceCallback cb) throws RemoteException {
                    cb.onActionButtonChanged(index, shouldPause);
                }
            });
        }

        @Override
        public void onModeChanged(final int newMode) throws RemoteException {
            broadcastCallback(new ServiceCallbackWrapper() {
                @Override
                public void call(final ITTSServiceCallback cb) throws RemoteException {
                    cb.onModeChanged(newMode);
                }
            });
        }
        @Override
        public void onServiceShutdown() throws RemoteException {
            broadcastCallback(new ServiceCallbackWrapper() {
                @Override
                public void call(final ITTSServiceCallback cb) throws RemoteException {
                    cb.onServiceShutdown();
                }
            });
        }
    };

    /**
     * Builds an INIT intent without the reading-context extras that initAction adds.
     */
    public static Intent getProxyIntent(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(INIT_ACTION);
        return i;
    }


    /**
     * The reading context must be in the extras, since handleInitAction rebuilds it from this
     * intent.
     */
    public static void initAction(Context context, AutoReadingModeContext readingModeContext) {
        Intent i = new Intent(context, TTSService.class);
        AutoReadingModeContext.ininializeIntentWithReadingContext(i, readingModeContext);
        i.setAction(INIT_ACTION);
        context.startService(i);
    }

    /**
     * Every helper below goes through startService, so commands queue into onStartCommand in call
     * order and run there one at a time.
     */
    public static void startAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(START_ACTION);
        context.startService(i);
    }

    public static void pauseAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(PAUSE_ACTION);
        context.startService(i);
    }

    public static void leftAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(LEFT_ACTION);
        context.startService(i);
    }

    public static void rightAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(RIGHT_ACTION);
        context.startService(i);
    }

    public static void downAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(DOWN_ACTION);
        context.startService(i);
    }

    public static void upAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(UP_ACTION);
        context.startService(i);
    }

    public static void stopAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(STOP_ACTION);
        context.startService(i);
    }

    public static void shutdownAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(SHUTDOWN_ACTION);
        context.startService(i);
    }

    /**
     * These two call helpers can be sent when no session exists; the handlers then just stop the
     * service.
     */
    public static void incomingCallAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(INCOMING_CALL);
        context.startService(i);
    }

    public static void outgoingCallAction(Context context) {
        Intent i = new Intent(context, TTSService.class);
        i.setAction(OUTGOING_CALL);
        context.startService(i);
    }

    /**
     * One client call, applied in turn to each registered callback by broadcastCallback.
     */
    private interface ServiceCallbackWrapper {
        void call(ITTSServiceCallback cb) throws RemoteException;
    }

}
