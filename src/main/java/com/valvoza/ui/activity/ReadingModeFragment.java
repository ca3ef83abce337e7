package com.valvoza.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.ui.R;
import com.valvoza.ui.texttospeach.statemachine.TTSModeFactory;

/**
 * Reading-mode fragment with a single play/pause button. It registers itself with the host
 * activity in onAttach and unregisters in onDetach. Subclasses override getModeId so that each
 * fragment reacts only to events for its own mode.
 */
public class ReadingModeFragment extends Fragment implements ReadingFragmentListener {
    
    protected final static String IS_TTS_INITIALIZED = "IsInitialized_ARG";

    /**
     * START means the button shows the play icon, the action bar is visible and the system
     * brightness is used. PAUSE shows the pause icon, hides the action bar and dims the screen.
     */
    enum ActionButtonState {START,PAUSE};
    
    private ActionBar mActionBar;

    protected ReadingModeActivityCallback mActivityCallback;
    private ImageView mActionButton;
    private ActionButtonState mActionButtonState = ActionButtonState.START;
    /**
     * Defines if the action button is enabled or not 
     * 
     */
    private boolean mIsActionButtonEnabled = false;

    public static ReadingModeFragment newInstance(boolean isTTSInitialized) {
        ReadingModeFragment result = new ReadingModeFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_TTS_INITIALIZED, isTTSInitialized);
        result.setArguments(args);
        
        return result;
     }
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View root = inflater.inflate(R.layout.reading_mode_fragment, container, false);
        initUIControlls(root);
        
        // This is only the initial value from the arguments. onStart, onConnected and
        // onInitialized can later overwrite it from the service state.
        mIsActionButtonEnabled = getArguments().getBoolean(IS_TTS_INITIALIZED);
        
        return root;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The service state is read again on every start, because it may have changed while the
        // fragment was stopped.
        initializeUiByServiceState();
    }

    /**
     * Initializes the first UI states according to the service (since we may have connected after the 
     * service has changed it's state)
     */
    protected void initializeUiByServiceState() {
        mIsActionButtonEnabled = mActivityCallback.isInitialized();
        boolean isPaused = mActivityCallback.getModeIsPaused(getModeId());
        // A paused service maps to START, so the button offers play. A running service maps to
        // PAUSE.
        setActionButtonValue(isPaused ? ActionButtonState.START : ActionButtonState.PAUSE);
    }

    private void initUIControlls(View root) {
        
        mActionButton = (ImageView) root.findViewById(R.id.action_button);
        // The action bar is cached here. setActionButtonValue uses it, so it should be called only
        // after onCreateView has run.
        mActionBar = getActivity().getActionBar();
        
        setActionButtonImage();
    }
    
    private void setActionButtonImage(){
        if (mActionButtonState == ActionButtonState.START)
            mActionButton.setImageResource(R.drawable.auto_reading_mode_play);
        else
            mActionButton.setImageResource(R.drawable.auto_reading_mode_pause);
    }
    
    private void toggleActionButtonState(){
        if (mActionButtonState == ActionButtonState.START)
            setActionButtonValue(ActionButtonState.PAUSE);
        else
            setActionButtonValue(ActionButtonState.START);
    }

    /**
     * FLAG_KEEP_SCREEN_ON is added on both paths and never cleared here, so the screen stays on at
     * 0.01 brightness while in PAUSE.
     */
    protected void setActionButtonValue(ActionButtonState state) {
        if (state == ActionButtonState.START) {
            mActionBar.show();
            //restore default system brightness
            setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE); 
        } else {
            mActionBar.hide();
            //set very low screen brightness
            setScreenBrightness((float) 0.01); 
        }
        mActionButtonState = state;
        setActionButtonImage();
    }
    
    private void setScreenBrightness(float value) {
        
        // only if the activity is attached
        if (getActivity() != null){
            Window window = getActivity().getWindow();
            
            if (window == null)
                return;
            
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = value;
            getActivity().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented 
        // the callback interface. If not, it throws an exception
        mActivityCallback = (ReadingModeActivityCallback) activity;
        mActivityCallback.registerCallback(this);
     }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        //Unregister ourself
        mActivityCallback.unregisterCallback(this);
    }
    
    /**
     * Make sure the fragment's UI is still alive
     * @return true if the fragment's UI should be manipulated
     */
    public boolean isFragmentUIActive() {
        // All three checks are needed: isAdded alone stays true while the fragment is being
        // removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    
    /*
     * (non-Javadoc)
     * @see com.valvoza.ui.activity.ReadingFragmentListener#onActionButtonChanged(int, boolean)
     */
    @Override
    public void onActionButtonChanged(int modeId, final boolean isPaused) {
        // Events for other mode ids are dropped. The id comes from getModeId, which subclasses
        // override.
        if (getModeId() != modeId) {
            return;
        }

        // Post to the handler just to make sure the fragment UI is still alive
        Utility.getMainThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                // This is checked again inside the posted runnable, because the fragment may have
                // been removed between the callback and its run on the main thread.
                if (!isFragmentUIActive()) {
                    return;
                }
                // The state changes only when it disagrees with the service. This avoids repeated
                // action-bar and brightness updates for the same state.
                if (!isPaused && mActionButtonState == ActionButtonState.START) {
                    setActionButtonValue(ActionButtonState.PAUSE);
                } else if (isPaused && mActionButtonState == ActionButtonState.PAUSE) {
                    setActionButtonValue(ActionButtonState.START);
                }
            }
        });
    }
    
    /*
     * (non-Javadoc)
     * @see com.valvoza.ui.activity.ReadingFragmentListener#onInitialized(boolean)
     */
    @Override
    public void onInitialized(boolean isSuccess) {
        if (isSuccess) {
            mIsActionButtonEnabled = true;
        } else {
            // On failure the button stays disabled, so onActionButtonPress keeps ignoring presses.
            Toast.makeText(getActivity(), "Failed to initialize TTS",
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Function called by the ReadingModeActivity when there is a press action on the 
     * action button. For each mode action may change according to the current state
     */
    @Override
    public void onActionButtonPress() {
        // Presses are ignored until TTS is reported as initialized.
        if (!mIsActionButtonEnabled) {
            return;
        }
        
        if (mActionButtonState == ActionButtonState.START) {
            // true is passed while the button shows START and false while it shows PAUSE. The
            // callback decides what each value does.
            mActivityCallback.handleActionButton(true);
        } else {
            mActivityCallback.handleActionButton(false);
        }        
    }

    /**
     * Gets the current mode id. By default it's 0
     * @return the current mode id
     */
    protected int getModeId() {
        // Subclasses return their own id. onActionButtonChanged compares against it.
        return TTSModeFactory.READING_MODE;
    }

    /*
     * (non-Javadoc)
     * @see com.valvoza.ui.activity.ReadingFragmentListener#onConnected()
     */
    @Override
    public void onConnected() {
        // Initialize UI at this stage (for now at least it's easier than initializing the fragment creation 
        // at later time since the UI hasn't been allocated & the fragments still weren't initialized
        initializeUiByServiceState();
    }

}
