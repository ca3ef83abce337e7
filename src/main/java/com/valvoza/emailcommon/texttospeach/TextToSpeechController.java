package com.valvoza.emailcommon.texttospeach;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation")
public class TextToSpeechController extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    /**
     * 0.75 times the engine's normal rate.
     */
    private static final float TTS_SPEECH_RATE = 0.75F; // 3/4th normal speed..
    public static final String BEEP = "[beep-valvoza]";
    public static final String SLEEP_1500 = "[sleep_1500]";
	private static final boolean sDebug = false;

	private TextToSpeech mTTS;
	private Context mContext;
    private InitializedCallback mInitializeCallback;
    /**
     * null while the engine initializes, then the result that onInit reported.
     */
    private Boolean mInitResult;
    private String mCurrentUtteranceId;
    private List<WorkflowCallback> mListeners = new CopyOnWriteArrayList<WorkflowCallback>();
	/**
	 * Keeps the Context from the first getInstance call; contexts passed later are ignored.
	 */
	private static TextToSpeechController sInstance;
	
    // Private constructor to prevent instantiation
	private TextToSpeechController(Context context) {
        mContext = context;
	}

    /**
     * @return an instance of {@link TextToSpeechController} that serve as Facade class that will manage the TTS process and will 
     * ensure all requests will queue up with same TTS
     */
	public static synchronized TextToSpeechController getInstance(Context context){
		if (sInstance == null){
			sInstance = new TextToSpeechController(context);
		}
		return sInstance;
	}
    
	/**
	 * Init internal TTS instance if not initializer already.
	 */
	public synchronized void initIfNeeded(final InitializedCallback callback){
        final InitializedCallback earlier = this.mInitializeCallback;
        this.mInitializeCallback = callback;
	    if (mTTS == null){
	        mInitResult = null;
	        // mTTS is assigned before onInit can use it, since the engine initializes
	        // asynchronously.
	        mTTS = new TextToSpeech(mContext, this);
            String name = mTTS.getDefaultEngine();       
            // Engines whose default name contains this substring keep their own rate.
            boolean doesntSupportRateChange = (name != null && name.contains("samsung"));			
            if (!doesntSupportRateChange){
                mTTS.setSpeechRate(TTS_SPEECH_RATE);
            }
		} else if (mInitResult == null) {
            // Still initializing: onInit reports to the earlier caller and to this one.
            this.mInitializeCallback = new InitializedCallback() {
                @Override
                public void onInitialized(boolean successful) {
                    if (earlier != null){
                        earlier.onInitialized(successful);
                    }
                    if (callback != null){
                        callback.onInitialized(successful);
                    }
                }
            };
		} else {
            // Already initialized: reports the engine's result right away without initializing again.
            if (this.mInitializeCallback != null){
                this.mInitializeCallback.onInitialized(mInitResult);
            }
		}
	}

	@Override
	public synchronized void onInit(int status) {
	    mInitResult = false;
		if (status == TextToSpeech.SUCCESS) {
	        // Set only on success; otherwise no progress callbacks reach the listeners.
	        mTTS.setOnUtteranceProgressListener(this);
	        // Saved before setLanguage(Locale.US) replaces the engine's own language.
	        saveDefaultTTSLang();
            try {
		        int engineAvailable = mTTS.setLanguage(Locale.US);
		        // Only LANG_NOT_SUPPORTED counts as failure; other results, including missing
		        // data, pass.
		        if (engineAvailable == TextToSpeech.LANG_NOT_SUPPORTED){
		            if (this.mInitializeCallback != null){	                
		                this.mInitializeCallback.onInitialized(false);
		            }		            
		        } else {
		            // The earcon must be registered before speak() can play BEEP.
		            completeInitialization();
		            mInitResult = true;
		            if ( this.mInitializeCallback != null){
		                this.mInitializeCallback.onInitialized(true);
		            }
		         }
            } catch (Exception e){
                if ( this.mInitializeCallback != null){                 
                    this.mInitializeCallback.onInitialized(false);
                }   
            }
		} else if (status == TextToSpeech.ERROR) {
		    if ( this.mInitializeCallback != null){                    
		        this.mInitializeCallback.onInitialized(false);
		    }
			Toast.makeText(mContext, "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * saving default locale for future use..
	 */
	private void saveDefaultTTSLang(){
	    Locale lang = mTTS.getLanguage();
	    if (lang != null){
	        Preferences.getPreferences(mContext).setDefaultTTSLang(lang.toString());
	    }
	}
	
	private void completeInitialization(){
	    
	    int res = mTTS.addEarcon(BEEP,mContext.getPackageName(),R.raw.beep);
	    log("init eracon = " + res);
	}
	
	/**
	 * Speak TTS for requested utterance with given id that will be reported to the registered listeners.
	 */
	public synchronized void speak (String utterance, String id) {
        validateTTSInitialization();
        HashMap<String,String> params = new HashMap<String,String>();
        // The id comes back in onStart/onDone/onError, which is how the manager matches progress
        // to its speech.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        
        mCurrentUtteranceId = id;
        log("About to say: " + utterance + " id = " + id);
        if (BEEP.equals(utterance)){
            // QUEUE_FLUSH drops anything queued or playing, so one utterance runs at a time and
            // the manager chains the next one from onDone.
            mTTS.playEarcon(BEEP, TextToSpeech.QUEUE_FLUSH, params);
        } else if (SLEEP_1500.equals(utterance)) {
            // Silence still reports progress under the id, so chaining continues past it.
            mTTS.playSilence(1500, TextToSpeech.QUEUE_FLUSH, params);

        } else {
            mTTS.speak(utterance, TextToSpeech.QUEUE_FLUSH, params);       
        }
    
	}

	/**
	 * Stops TTS process.
	 */
	public void stopAll(){
        validateTTSInitialization();
	    log("stop all");
		mTTS.stop();    	 
	}
	
	/**
	 * Shutdown the TTS 
	 */
	public void shutdown(){
		if(mTTS == null){
			return;
		}
	    mTTS.shutdown();
	    // Nulled so the next initIfNeeded builds a fresh engine and the validation check rejects
	    // use until then.
	    mTTS = null;
	}

	/**
	 * Register callback for TTS workflow.
	 * @param listener
	 */
    public void registerListener(WorkflowCallback listener) {
        mListeners.add(listener);
    }

    /**
     * Unregister callback for TTS workflow.
     * @param listener
     */
    public void unregisterListener(WorkflowCallback listener) {
        mListeners.remove(listener);
    }

    /**
     * Throws before initIfNeeded or after shutdown.
     */
    private void validateTTSInitialization() {
        if (mTTS == null){
            throw new IllegalStateException("TTS Is not initialized!");
        }
    }

    @Override
    public void onDone(String id) {
        log("OnDone id = " + id);
        for (WorkflowCallback listener : mListeners) {
            listener.onDone(id);
        }
        mCurrentUtteranceId = null;
    }

    @Override
    public void onError(String id) {
        log("onError id = " + id);
        for (WorkflowCallback listener : mListeners) {
            listener.onError(id);
        }
        mCurrentUtteranceId = null;
    }

    @Override
    public void onStart(String id) {
        log("onStart id = " + id);
        for (WorkflowCallback listener : mListeners) {
            listener.onStart(id);
        }

    }

    /**
     * Interface to expose callbacks for TTS workflow
     */
    public interface WorkflowCallback {
        public void onError(String id);
        public void onDone(String id);
        public void onStart(String id);
    }
    
    /**
     * Interface to expose init TTS process finish state notification to client
     */
    public interface InitializedCallback {
        public void onInitialized(boolean successful);
    }
	
	static void log(String msg){
		if (sDebug){
			Log.i(TextToSpeechController.class.getName(), msg);
		}
	}
}
