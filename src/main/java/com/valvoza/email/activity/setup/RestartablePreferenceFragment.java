/*
 * Lets a preference fragment ask its host activity to restart. The host is captured on attach and
 * must implement IRestartableActivityCallback; before attach, setShouldRestart does nothing.
 */
package com.valvoza.email.activity.setup;

import android.app.Activity;

import com.valvoza.emailcommon.report.context.BasePreferenceFragment;

/**
 * A Preference fragment that can tell its activity that it should restart.
 */
public abstract class RestartablePreferenceFragment extends BasePreferenceFragment {
    private IRestartableActivityCallback mCallback;

    public void setShouldRestart(){
        if ( mCallback != null )
            mCallback.setShouldRestart();
    }
    public interface IRestartableActivityCallback{
        public void setShouldRestart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement the callback
        // interface.
        mCallback = (IRestartableActivityCallback)activity;
    }
}
