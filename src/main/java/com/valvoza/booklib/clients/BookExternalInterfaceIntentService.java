package com.valvoza.booklib.clients;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.valvoza.booklib.init.ObjectGraphManager;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.systemvalidation.AndroidStateGetter;
import com.valvoza.booklib.systemvalidation.AndroidStateValidator;
import com.valvoza.booklib.systemvalidation.EmailDiscoverValidationConfig;
import com.valvoza.booklib.systemvalidation.IAndroidStateGetter;
import com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;

import org.apache.log4j.Logger;

/**
 * An {@link IntentService} subclass for handling Book logic.
 *
 */
public class BookExternalInterfaceIntentService extends IntentService {
	/**
	 * This is the delay in ms for the one-shot WorkFlowManager alarm set after a charger or Wi-Fi
	 * event, so the workflow runs about 5 seconds later.
	 */
	private static final long EVENT_REPETIOTION_SAFETY_INTERVAL = 5000;
	    /**
	     * These action strings tie the static starters to onHandleIntent, so both sides must use
	     * the same constants.
	     */
	    private static final String ACTION_HANDLE_CONNECTED_TO_CHARGER = "BookIntentService.HANDLE_CONNECTED_TO_CHARGER";
	    private static final String ACTION_HANDLE_CONNECTED_TO_WIFI = "BookIntentService.HANDLE_CONNECTED_TO_WIFI";
	    private final static Logger LOG = Logger.getLogger(BookExternalInterfaceIntentService.class);

	    private TimerClient mTimerClient;
	    private ISystemStateValidator mAndroidStateValidatior = null;

	    /**
	     * An IntentService must always have a constructor that calls the super constructor. The
	     * super constructor takes a string to name the worker thread.
	     */
	    public BookExternalInterfaceIntentService() {
	        // Android creates the service through this public no-argument constructor.
	        super("BookExternalInterfaceIntentService");
	    }

	    /**
	     * An IntentService must always have a constructor that calls the super constructor. The
	     * super constructor takes a string to name the worker thread.
	     */
	    public BookExternalInterfaceIntentService(String name) {
	        super(name);
	    }

	    /**
	     * Used to point service to connected to charger
	     * @see IntentService
	     */
	    public static void actionConnectedToCharger(Context context) {
	        LOG.info("Connected to Charger - Checking if we can start");
	        Intent intent = new Intent(context, BookExternalInterfaceIntentService.class);
	        intent.setAction(ACTION_HANDLE_CONNECTED_TO_CHARGER);
	        context.startService(intent);
	    }


	    /**
	     * Used to point service detected WIFI connection.
	     * @see IntentService
	     */
	    public static void actionConnectedToWIFI(Context context) {
	        LOG.info("Connected to WIFI - Checking if we can start");
	        Intent intent = new Intent(context, BookExternalInterfaceIntentService.class);
	        intent.setAction(ACTION_HANDLE_CONNECTED_TO_WIFI);
	        context.startService(intent);
	    }

	    /**
	     * @see IntentService
	     */
	    @Override
	    protected void onHandleIntent(Intent intent) {
	        // A null intent is logged and dropped, and no alarm is set.
	        if (intent == null) {
	            LOG.error("onHandleIntent() - failed, no intent");
	            return;
	        }
	        final String action = intent.getAction();
	        if (ACTION_HANDLE_CONNECTED_TO_CHARGER.equals(action)) {
	            LOG.info("Recived Connnected Charger State intent");
	            // The charger check is skipped because this event itself reports charging. Every
	            // other device-state check still has to pass before the alarm is set.
	            if(getStateValidator().checkDeviceStateForExecutionSkipChargerCheck().isValidToExecute()){
	                //Set WF alarm to be fire in a couple of seconds
	            	LOG.debug("Setting workflow alarm");
	                setWorkflowAlarm();
	            }
	        }
	        else if(ACTION_HANDLE_CONNECTED_TO_WIFI.equals(action)){
	            LOG.info("Recived Connecet WIFI State intent");
	            // The Wi-Fi check is skipped because this event itself reports the connection. The
	            // remaining checks must still pass.
	            if(getStateValidator().checkDeviceStateForExecutionSkipWifiCheck().isValidToExecute()){
	                //Set WF alarm to be fire in a couple of seconds
	            	LOG.debug("Setting workflow alarm");
	                setWorkflowAlarm();
	            }
	        }
	        else {
	             // An unknown or null action is only logged, and no alarm is set.
	             LOG.error("onHandleIntent() - failed, unknown action " + action);
	        }
	    }

	    private void setWorkflowAlarm(){
	    	LOG.info("Schdualing Workflow alarm to run in a few sec");
	        TimerClient timerClient = getTimerClientInstance();
	        // This is a one-shot alarm, not an interval one. A new event therefore schedules a
	        // single workflow run rather than a repeating one.
	        timerClient.subscribeToAlarm(EVENT_REPETIOTION_SAFETY_INTERVAL, BookAlarmType.WorkFlowManager);
	    }

	    /**
	     * IntentService handles intents one at a time on a single worker thread, so this lazy
	     * cache needs no lock.
	     */
	    private TimerClient getTimerClientInstance(){
	        if(mTimerClient != null){
	            return mTimerClient;
	        }
	        mTimerClient = ObjectGraphManager.getInstance(getApplicationContext()).getTimerClient();
	        return mTimerClient;
	    }

	    /**
	     * Get the state validator, created using the application context on first use.
	     */
	    private ISystemStateValidator getStateValidator(){
	        if(mAndroidStateValidatior != null){
	            return mAndroidStateValidatior;
	        }

	        IAndroidStateGetter androidStateGetter = new AndroidStateGetter(getApplicationContext());
	        IAndroidStateValidationConfig androidStatevalidationConfig = new EmailDiscoverValidationConfig();
	        mAndroidStateValidatior = new AndroidStateValidator(androidStateGetter, androidStatevalidationConfig, getApplicationContext());
	         return mAndroidStateValidatior;
	    }


}
