package com.valvoza.ui.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.report.DeviceInfoExtraInfo;
import com.valvoza.emailcommon.report.IReportExtraInfo;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.ui.R;
import com.valvoza.ui.texttospeach.service.ITTSService;
import com.valvoza.ui.texttospeach.service.ITTSServiceCallback;
import com.valvoza.ui.texttospeach.service.TTSService;
import com.valvoza.ui.texttospeach.service.TTSSessionAnalytics;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeContext;
import com.valvoza.ui.texttospeach.statemachine.TTSModeFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This activity is the main activity of the auto reading module. It installs the main UI and creates a connection to the TTSService, and maintains
 * touch gestures, which translates to commands to the TTSService. Service changes, corresponding to the active UI mode is then used to manage 
 * change in the UI, by replacing the UI fragment.
 */
public class AutoReadingActivity extends BaseActivity implements ReadingModeActivityCallback {

	private ActionBar mActionBar;

	private GestureDetectorCompat mDetector;

	//Holds the current connection to the TTS service.
	private ITTSService mService;
	private AutoReadingModeContext mReadingModeContext;
	/**
	 * Not deduplicated: a listener registered twice is notified twice, and each unregister removes
	 * only one entry.
	 */
	private List<ReadingFragmentListener> mCallbackList = new LinkedList<ReadingFragmentListener>();
	/**
	 * Starts at -1 so the first changeFragmentIfNeeded(0) in onCreate always installs a fragment.
	 * Negative service states are filtered out before they reach that method.
	 */
	private int mCurrentModeId = -1;
	private boolean mIsTTSInitialized = false;
	
	/**
	 * Create an intent that can be used with this activity, to start the auto reading module with the given environment parameters.
	 * @param accountId - Generating account
	 * @param mailboxId - Generating mailbox
	 * @param isGroupingModeEnabled - Determines whether grouping mode is enabled.
	 * @param groupConvId - Group conversation id
	 * @return
	 */
	public static Intent createAutoReadingModeIntent( Context startingContext, long accountId, long mailboxId, boolean isGroupingModeEnabled, long groupConvId ) {
		Intent intent = createBaseIntent(startingContext);
		AutoReadingModeContext.initializeIntentWithParameters(intent, accountId, mailboxId, isGroupingModeEnabled, groupConvId);
		return intent; 
	}
		
	/**
	 * Create an intent that can be used with this activity, to start the auto reading module with the given environment parameters and filter.
	 * @param accountId - Generating account
	 * @param mailboxId - Generating mailbox
	 * @param isGroupingModeEnabled - Determines whether grouping mode is enabled.
	 * @param groupConvId - Group conversation id
	 * @param filter - optional Filter
	 * @return
	 */
	public static Intent createAutoReadingModeIntent( Context startingContext, long accountId, long mailboxId, boolean isGroupingModeEnabled, long groupConvId, Mailbox.Filter filter  ) {
		Intent intent = createBaseIntent(startingContext);
		AutoReadingModeContext.initializeIntentWithParameters(intent, accountId, mailboxId, isGroupingModeEnabled, groupConvId, filter);
		return intent;
	}
	
	/**
	 * Create intent for this class instance with the given reading context.
	 * @param context - the reading context to start auto reading with.
	 * @return
	 */
	public static Intent createAutoReadingModeIntent( Context startingContext, AutoReadingModeContext context ) {
		Intent intent = createBaseIntent(startingContext);
		AutoReadingModeContext.ininializeIntentWithReadingContext(intent, context);
		return intent;
	}

	/**
	 * Create base intent properly initialized for this activity.
	 * @return
	 */
	private static Intent createBaseIntent(Context startingContext) {
		Intent intent = new Intent( startingContext, AutoReadingActivity.class );
		// SINGLE_TOP with CLEAR_TOP reuses an existing instance at the top of the task instead of
		// stacking a second auto reading screen.
		intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP  );
		intent.setAction( Intent.ACTION_MAIN);
		return intent;
	}

	/**
	 * Register a UI callback to get UI updates.
	 * @param callback
	 */
	@Override
	public void registerCallback( ReadingFragmentListener callback )
	{
		mCallbackList.add( callback );
	}

	/**
	 * Unregister a UI callback from UI updates. 
	 * @param callback
	 */
	@Override
	public void unregisterCallback( ReadingFragmentListener callback )
	{
		mCallbackList.remove( callback );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initActionBar();

		setContentView(R.layout.auto_reading_activity);

		//Retrieve the reading mode context from the intent.
		mReadingModeContext = AutoReadingModeContext.createContextByIntent(getIntent());

		//Initialize touch gesture detection.
		mDetector = new GestureDetectorCompat(this, new GestureListener());

		//Set the fragment to be displayed.
		changeFragmentIfNeeded( 0 );
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance takes the new start's reading context, which the next onStart sends.
		setIntent(intent);
		mReadingModeContext = AutoReadingModeContext.createContextByIntent(intent);
	}

	/**
	 * Runs on every service connection, and a bind happens in each onStart. So until the EULA is
	 * accepted, the dialog is offered again each time the screen returns.
	 */
	private void displayEulaIfNeeded() {
		Preferences prefs = Preferences.getPreferences(this);

		if (prefs.isTTSEulaAccepted() == false) {
			TTSEulaDialog newFragment = TTSEulaDialog.newInstance();
			
			newFragment.setOnNegativeClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					reportSessionEvent(TTSSessionAnalytics.SessionReportId.EulaRejected);
					finish();
					//Note: this one will cause also the session to close as it should
					TTSService.shutdownAction(AutoReadingActivity.this);
				}
			});
			
			newFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reportSessionEvent(TTSSessionAnalytics.SessionReportId.EulaAccepted);
					
				}
			});
		    
			newFragment.show(getFragmentManager(), "Dialog");
			
		    reportSessionEvent(TTSSessionAnalytics.SessionReportId.EulaShown);
		}
	}
	
	/**
	 * The connection to the service, should be doen upon starting the activity.
	 */
	private final ServiceConnection mServiceConnection = 
			new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name,
				IBinder boundService) {
			// Must be assigned before reportSessionEvent, which silently does nothing while
			// mService is null.
			mService = ITTSService.Stub.asInterface(boundService);

			reportSessionEvent(TTSSessionAnalytics.SessionReportId.GoingToForeground);
			displayEulaIfNeeded();
			
			try {
				// Each remote call has its own try block, so a failure in one does not skip the
				// later steps.
				mService.registerCallback( SERVICE_CALLBACK );
			} catch (RemoteException e) {
				//CRASH_SUPPORT: we never know what can cause this remote exception, catch it...
			}

			//Query the TTS service for the TTS status.
			try {
				// Read before the state query below so a fragment installed there is built with
				// the current flag.
				mIsTTSInitialized = mService.isInitialized();
			} catch (RemoteException e) {
				//CRASH_SUPPORT: we never know what can cause this remote exception, catch it...
			}
				
			//Check if the current UI mode, should be read at this time.
			try {
				int remoteMode = mService.getCurrentState();
				if( remoteMode >= 0 ) //The service can return -1, if not initialized / uninitializing etc...
				{
					changeFragmentIfNeeded( remoteMode );
				}
			} catch (RemoteException e) {
				//CRASH_SUPPORT: we never know what can cause this remote exception, catch it...
			}

			// Runs last. showFragment executes its transaction synchronously, so a fragment
			// swapped in above is already attached.
			for( ReadingFragmentListener callback : mCallbackList )
			{
				callback.onConnected();
			}
		}
	};

	/**
	 * Callback that the service uses, to notify the UI.
	 */
	private ITTSServiceCallback.Stub SERVICE_CALLBACK = new ITTSServiceCallback.Stub() {

		public void onActionButtonChanged(final int mode, final boolean mIsPaused) {

			log( "onActionButtonChanged" );
			// Called on a binder thread: the listeners, registered on the main thread, run there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for( ReadingFragmentListener callback : mCallbackList )
					{
						callback.onActionButtonChanged( mode, mIsPaused );
					}
				}
			});
		}

		@Override
		public void onInitialized(final boolean succeeded) throws RemoteException {
			log( "onInitialized" );
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsTTSInitialized  = succeeded;
					
					for( ReadingFragmentListener callback : mCallbackList )
					{
						callback.onInitialized( succeeded );
					}
				}
			});
		}

		@Override
		public void onCoversationLoaded() throws RemoteException {
			// Nothing to do when the conversation was loaded.
		}

		@Override
		public void onModeChanged(final int modeId) throws RemoteException {
			log( "onModeChanged" );
			
			// Called on a binder thread: the fragment transaction runs on the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeFragmentIfNeeded( modeId );
				}
			});
		}

		@Override
		public void onServiceShutdown() throws RemoteException {
			//The service is shutting down, just close the UI.
			finish();
		}
	};

	/**
	 * Reports an event outcome, in a "fire and forget" fashion.
	 * @param event - the event id.
	 * @see TTSSessionAnalytics.SessionReportId
	 */
	private void reportSessionEvent(TTSSessionAnalytics.SessionReportId event) {
		try {
			if (mService != null) {
				mService.reportSessionEvent(event.getValue());
			}
		} catch (RemoteException e) {
			//CRASH_SUPPORT: we never know what can cause a remote exception, catch it...
		}
	}

	@Override 
	protected void onStart() {
		super.onStart();

		//On Start, connect to the service and initialize the TTS.
		Intent serviceIntent = TTSService.getProxyIntent( getApplicationContext() );
		// Binding is asynchronous, so initAction below is sent without waiting for
		// onServiceConnected. bindService here is paired with unbindService in onStop.
		bindService(serviceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		onTTSLoadedSuccessfuly();
	}

	@Override 
	protected void onStop() {
		super.onStop();

		if (mService != null ) {
			try {
				// Unregistered first so no service callbacks reach the activity while it is
				// stopped. GoingToBackground is still reported while bound.
				mService.unregisterCallback( SERVICE_CALLBACK );
			} catch (RemoteException e) {
				//CRASH_SUPPORT: we never know what can cause this remote exception, catch it...
			}
		}
		reportSessionEvent(TTSSessionAnalytics.SessionReportId.GoingToBackground);

		unbindService(mServiceConnection);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		if (itemId ==android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == R.id.send_feedback) {
			ArrayList<IReportExtraInfo> extraInfo = new ArrayList<IReportExtraInfo>( 1 );
			extraInfo.add( new DeviceInfoExtraInfo( this ) );
			ReportUtil.sendAutoReadingReport( this, null, -1, -1, extraInfo, true, true );
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void initActionBar() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Issue the init service action by passing to it the reading context, retrieved from the activity parameters.
	 */
	private void onTTSLoadedSuccessfuly() {
		TTSService.initAction( this, mReadingModeContext );
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; the report and shutdown follow.
		super.onBackPressed();
		
		reportSessionEvent(TTSSessionAnalytics.SessionReportId.BackToExit);
		//When the "back" button is pressed lets issue an exit reading mode intent.
		TTSService.shutdownAction( this );
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){ 
		// The detector sees every touch, while the return value still comes from the default
		// handling.
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * View swipe left action.
	 */
	private void onLeftSwipe() {
		TTSService.leftAction(this);
	}

	/**
	 * Listener of touch gestures (single tap, fling etc...)
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distances are in MotionEvent pixels and velocities in pixels per second, as
		 * GestureDetector reports them.
		 */
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_MAX_Y_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 150;

		@Override
		public boolean onDown(MotionEvent e) {
			//we need this EMPTY implementation of onDown for the other event to work...
			return true;//default
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event){
			handleActionButtonClick();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent lineStart, MotionEvent lineEnd, float velocityX, float velocityY) {
			try {
				float diffAbs = Math.abs(lineStart.getY() - lineEnd.getY());
				float diff = lineStart.getX() - lineEnd.getX();
				float xDiffAbs = Math.abs(lineStart.getX() - lineEnd.getX());
				float yDiff = lineStart.getY() - lineEnd.getY();
				Log.d("DEBUG", diffAbs + " " + diff + " " + velocityX+ " " +  xDiffAbs  + " " +  yDiff + " " +  velocityY);
				// The horizontal and vertical checks are independent, so a diagonal fling can fire
				// both. Start (400,600), end (550,450) at high speed: vertical drift 150 < 200 and
				// diff -150 gives Right. Horizontal drift 150 < 250 and yDiff 150 gives Up.
				if (diffAbs < SWIPE_MAX_OFF_PATH) {
					// diff > 0 means the finger moved left. Start x=500, end x=350 gives 150 >
					// 100, so Left fires if |velocityX| > 150.
					if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						Log.d("DEBUG", "Left");
						onLeftSwipe();
					} else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						Log.d("DEBUG", "Right");
						onRightSwipe();
					}
				}

				 if (xDiffAbs < SWIPE_MAX_Y_OFF_PATH) {
					if (yDiff > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						Log.d("DEBUG", "Up");
						onUpSwipe();
					} else if (-yDiff > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						Log.d("DEBUG", "Down");
						onDownSwipe();
					}
				}
			} catch (Exception e) {}
			// Always false, whether or not a swipe action was sent.
			return false;
		}
	}


	/**
	 * View swipe right action.
	 */
	private void onRightSwipe() {
		TTSService.rightAction(this);
	}

	/**
	 * View swipe down action.
	 */
	private void onDownSwipe() {
		TTSService.downAction(this);
	}

	/**
	 * View swipe up action.
	 */
	private void onUpSwipe() {
		TTSService.upAction(this);
	}

	/**
	 * Handle the action button click.
	 */
	private void handleActionButtonClick() {
		//just pass through to current UI the click.
		for( ReadingFragmentListener callback : mCallbackList )
		{
			// The tap is only forwarded; the fragments decide and call back through
			// handleActionButton.
			callback.onActionButtonPress();
		}
	}

	/**
	 * Handle the action button, by issuing the play/stop action to the service.
	 */
	@Override
	public void handleActionButton(boolean mIsPaused) {
		// Toggles playback: a paused mode is started, a playing one is paused.
		if (mIsPaused)
		{
			TTSService.startAction(this);
		} 
		else
		{
			TTSService.pauseAction(this);
		} 	
	}

	/**
	 * Change the active UI mode as needed, which corresponds with a change in the UI fragment.
	 * @param modeId - automatic reading mode id
	 */
	private void changeFragmentIfNeeded( int modeId ) {
		//Ensure that we really changing the fragment.
		if( modeId == mCurrentModeId )
		{
			return;
		}
		//Remember last fragment commit.
		mCurrentModeId = modeId;
		
		//Install proper fragment for the given mode.
		if( modeId == TTSModeFactory.READING_MODE )
		{
			installReadingModeFragment();
		}
		else if( modeId == TTSModeFactory.ACTIONS_MODE ) {
			installActionsModeFragment();
		}
	}

	private void installActionsModeFragment() {
		showFragment(ActionsModeFragment.newActionsModeInstance(mIsTTSInitialized ) );
	}

	private void installReadingModeFragment() {
		showFragment( ReadingModeFragment.newInstance( mIsTTSInitialized ) );
	}

	/**
	 * Impose fragment and commit it.
	 * @param fragment
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_placeholder, fragment, "ReadingMode");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Mode changes can arrive after the activity state was saved. Committing without state
		// loss checks avoids an exception, but the change may not survive recreation.
		ft.commitAllowingStateLoss();
		// Makes the replace synchronous, so the new fragment is attached before the caller
		// continues.
		getFragmentManager().executePendingTransactions();
	}

	private static void log(String msg) {
		Log.d("StateMachineUI", msg);
	}

	/**
	 * Returns the pause state of the given mode id.
	 * @param modeId - Id of the mode to hold the pause state.
	 * @return paused state for the mode.
	 */
	public boolean getModeIsPaused( int modeId )
	{
		// Without a service, or on a remote failure, callers get "paused" (true).
		if( mService != null )
		{
			try {
				return mService.getModeIsPaused( modeId );
			} catch (RemoteException e) {
				return true; //The default state is paused, so if in error, lets fall back to that state.
			}
		}
		//If we don't have a service return a default paused state.
		return true;
	}
	
	@Override //android
	/**
	 * Inflate the UI menu for this activity.
	 */
	public boolean onCreateOptionsMenu( Menu menu ) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate( R.menu.reading_mode_menu, menu );
	    return true;
	}

	@Override
	public boolean isInitialized() {
		// Asks the service each time instead of using mIsTTSInitialized. Returns false when
		// unbound or on a remote failure.
		boolean result = false;
		if( mService != null ) {
			//The service holds the single "source of truth" for the initialized flag.
			try {
				return mService.isInitialized();
			} catch (RemoteException e) {
			}
		}
		
		return result;
	}

	@Override
	public String getBaseReportId() {
		return "tts_main_SCR";
	}
	
}
