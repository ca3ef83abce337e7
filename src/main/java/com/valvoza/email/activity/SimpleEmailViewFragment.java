package com.valvoza.email.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import org.apache.log4j.Logger;

/**
 * A message view with its options menu turned off.
 */
public class SimpleEmailViewFragment extends MessageViewFragment {

	private static Logger LOG = Logger.getLogger(SimpleEmailViewFragment.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if( LOG.isDebugEnabled() ) {
            LOG.debug("onCreate()");
        }
        // With no options menu, the two menu overrides below only log.
        setHasOptionsMenu(false);
	}
	
    /**
     * We wrap the creation of the fragment with a static method, so that we can check incoming 
     * arguments.
     */
    public static SimpleEmailViewFragment newInstance(long initialMessageId){
        // Only -1 is rejected. Any other id, including other negatives, is stored under
        // "messageId".
        if( initialMessageId == -1 ) {
            throw new IllegalArgumentException();
        }
        
        SimpleEmailViewFragment instance = new SimpleEmailViewFragment();
        Bundle args = new Bundle();
        args.putLong( "messageId", initialMessageId );
        instance.setArguments( args );
        return instance;
    }

    @Override
    public String getBaseReportId() {
        return "original_view_user_selected_SCR";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu ,
                                    MenuInflater inflater) {
        if( LOG.isDebugEnabled() ) {
            LOG.debug("onCreateOptionsMenu()");
        }
        //nothing to do (options menu is disabled in onCreate)
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if( LOG.isDebugEnabled() ) {
            LOG.debug("onPrepareOptionsMenu()");
        }
        //nothing to do (options menu is disabled in onCreate)
    }

}
