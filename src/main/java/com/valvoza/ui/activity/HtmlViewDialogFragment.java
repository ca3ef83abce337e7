/*
 * Dialog that shows one email message's subject and HTML body. Once the activity is created, it
 * starts a background task that fetches both through the getter methods of the implemented
 * interfaces. Back on the main thread, the task hides the progress view, loads the HTML into the
 * web view and puts the subject in place of the placeholder title, or shows an error toast if
 * fetching threw. The web view is destroyed and dropped in onDestroy, so a late result skips
 * loading it.
 */
package com.valvoza.ui.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvoza.ui.R;
import com.valvoza.ui.activity.utils.IEmailContentGetter;
import com.valvoza.ui.activity.utils.IUtility;

import org.apache.log4j.Logger;

/**
 * Dialog fragment for viewing the HTML content of specific email message
 */
public abstract class HtmlViewDialogFragment extends DialogFragment implements IEmailContentGetter, IUtility {
	
	private WebView m_messageContentView;
	private long m_messageId;
	private View m_loadingProgress;
	private static Logger LOG = Logger.getLogger(HtmlViewDialogFragment.class);
	
	public HtmlViewDialogFragment(){}
	
	public HtmlViewDialogFragment(long messageId) {
		
		m_messageId = messageId;
		LOG.debug("HtmlViewDialogFragment () create dialog for message id = " + m_messageId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Placeholder title; onPostExecute replaces it with the subject when one is loaded.
	    getDialog().setTitle("Loading..");
	    LOG.debug("onCreateView () view being created");
	    View v = inflater.inflate(R.layout.html_view_dialog_fragment, container, false);
	    m_messageContentView = (WebView) v.findViewById(R.id.message_html_content);
	    m_loadingProgress = v.findViewById(R.id.loading_progress_html);
	    // Stays visible until the load task succeeds; on failure it is never hidden.
	    m_loadingProgress.setVisibility(View.VISIBLE);
	    return v;
	}
	
	private void cleanupDetachedView() {
		
		// Nulling the reference after destroy makes onPostExecute skip the web view if the task
		// finishes after this.
		if (m_messageContentView != null) {
			m_messageContentView.destroy();
			m_messageContentView = null;
		}
	}
	
	@Override
	public void onDestroy() {
		
		LOG.debug("onDestroy");
		cleanupDetachedView();
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		LOG.debug("onPause");
		
		super.onPause();
		
		//clean stale fragments in case they still exist in the manager and we are back from background
		DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag(HtmlViewDialogFragment.class.getName());
		
		// Only a dialog shown with this class's name as its tag is found; with no such tag,
		// nothing is dismissed.
		if (df != null) {
			df.dismiss();
		}
		
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        LOG.debug("onActivityCreated ()");
        // Runs after attachment, so the getActivity() used by doInBackground has an activity when
        // the task starts.
        new LoadEmailTask( m_messageId, true ).execute();
    }
	
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
	
	/**
	 * load the email content (subject and message's body) in the background
	 */
	private class LoadEmailTask extends AsyncTask<Void, Void, String[]> {
		private final long m_messageId;
		private final boolean m_autoShowPictures;
		private boolean m_errorLoadingMessageBody;

		public LoadEmailTask(long messageId, boolean autoShowPictures) {
			
			m_messageId = messageId;
			m_autoShowPictures = autoShowPictures;
			
			LOG.debug("LoadEmailTask () for message id =" + m_messageId);
		}
		
		@Override
		protected String[] doInBackground(Void... params) {
			
			try {
				
				String subject = getEmailSubject(getActivity(), m_messageId);
				
				String htmlBody = getEmailBody(getActivity(), m_messageId);
				
				// Order matters: onPostExecute reads the subject from index 0 and the body from
				// index 1.
				return new String[] {subject, htmlBody};
				
			} catch (Exception re) { //handle all types of exceptions while loading the email, should never fail
				
				LOG.error("LoadEmailTask () doInBackground Exception while loading message body  id =" + m_messageId, re);
				// Set on the worker thread and read in onPostExecute; AsyncTask makes the write
				// visible there.
				m_errorLoadingMessageBody =  true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] results) {
			LOG.debug("LoadEmailTask - onPostExecute() ");
			
			if( results == null ) {
				
				// The fragment may be detached by the time the task ends, so the toast needs a
				// live activity.
				if (m_errorLoadingMessageBody && getActivity() != null) {
					
					LOG.error("LoadEmailTask - onPostExecute() - show error toast ");
					showToast( getActivity(), getErrorMessageResourceId() );
				}
				
				return;
			}
			
			final String subject = results[0];
			final String html = results[1];

			m_loadingProgress.setVisibility(View.GONE);
			
			if ( m_messageContentView != null ) {
				
				LOG.debug("LoadEmailTask - onPostExecute() load data to web view");
			    m_messageContentView.loadDataWithBaseURL("email://", html , "text/html", "utf-8", null);
			}
			
			if (subject != null && getDialog() != null) {
				getDialog().setTitle(subject);
			}
			
			m_loadingProgress.setVisibility(View.GONE);
		}
	}
}
