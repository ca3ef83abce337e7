package com.valvoza.email.activity.rate;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;
import com.valvoza.emailcommon.utility.Utility;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The UI component encapsulating the Rate Me Dialog:<br/>
 * - Rate We Dialog<br/>
 * - Please rate me 1-5 stars<br/>
 * - Ask the user to redirect to the Play Store if he rated with 5 stars
 */
public class RateMeDialog extends BaseDialogFragment implements View.OnClickListener,RatingBar.OnRatingBarChangeListener{
	private static final int MIN_STARS_FOR_PLAYSTORE = 5;
	private static Logger LOG = Logger.getLogger(RateMeDialog.class);
		
	private Button mRateMeButton;
	private ImageView mCloseButton;
	private RatingBar mRatingBar;
	
	/**
	 * Should be at least 1000ms (1 sec) to make sure it was presented on the screen
	 */
	private final int MINIMUM_VISUAL_TIME = 1000;
	private long mStartDisplayTime = 0;
	private boolean m_isMarkAsShown = false;
		
	/**
	 * Create a fragment for the Rate Me Dialog
	 * @return the rate me dialog fragment
	 */
	public static RateMeDialog newInstance(){
		RateMeDialog dialog = new RateMeDialog();
		// No frame, so the window shows only the inflated layout with its own close button.
		dialog.setStyle(DialogFragment.STYLE_NO_FRAME,0);
	    return dialog;
	}
	
    	/**
    	 * Creates the Rate me Dialog View
    	 * @return Returns the View for the rating screen
    	 */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.rate_me_dialog, container, false);
                
                //Find the rate me buttion
                mRateMeButton = (Button) view.findViewById(R.id.rate_button);
                mRateMeButton.setOnClickListener(this);
                
                //Find the Close button
                mCloseButton = (ImageView) view.findViewById(R.id.close_button);
				mCloseButton.setOnClickListener(this);
                
                //Find the rating bar
                mRatingBar = (RatingBar) view.findViewById(R.id.rating_bar);
                mRatingBar.setOnRatingBarChangeListener(this);
                
                
                return view;
        }

    	/**
    	 * Returns the base report Id
    	 * @return the base report id
    	 */
	@Override
	public String getBaseReportId() {
		return "rate_popup_SCR";
	}

	/**
	 * Handle display time
	 */
	@Override 
	public void onStart() {
		// elapsedRealtime is monotonic, so clock changes don't distort the display time. The flag
		// is reset so each display records at most once.
		mStartDisplayTime = SystemClock.elapsedRealtime();
		m_isMarkAsShown = false;
		LOG.info("onStart() - rate me Dialog start display !!! ");
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		LOG.info("onStart() - rate me Dialog start display !!! ");

		// Under 1000 ms on screen, no time, rating or version is stored and the popup may come
		// back. The shown count was already incremented when the manager added the dialog.
		if (SystemClock.elapsedRealtime() - mStartDisplayTime < MINIMUM_VISUAL_TIME) {
			LOG.warn("onStop() - total displayed time is less than minimum - will displayed again to user Next time");
			// keep m_isMarkAsShown member unchanged
		}
		else {	
			// Records an unrated display (-1) only if no button click already recorded one.
			setRateMeDialogShown(false);
		}
		
		super.onStop();
	}

	/**
	 * Stores the time, version, and amount of stars of the last "Rate Me" popup shown to the user
	 * @param isRated true if the user pressed on one of the star, false if didn't touch the screen at all
	 */
	private void setRateMeDialogShown(boolean isRated) {
		// The first record wins. After the rate button stores the rating, the later onStop cannot
		// overwrite it with -1.
		if(m_isMarkAsShown) {
			LOG.info("setRateMeDialogShown() - rate me Dialog already set as shown !!! ");
			return;
		}
		//Sets the m_isMarkAsShown to be true because now the rate me Dialog is shown
		LogMF.info(LOG, "setRateMeDialogShown() - set the rate me Dialog as shown !!! isRated = {0}",isRated);
		m_isMarkAsShown = true;
		
		// -1 means shown but not rated. The manager only blocks ratings above 4, so -1 never
		// blocks a later popup.
		int userRating = -1;
		if(isRated) {
			userRating = (int) mRatingBar.getRating();
		}
		// Wall-clock time, because the manager compares it with System.currentTimeMillis() in
		// later sessions.
		long timeRateMeShown = System.currentTimeMillis();
		int currentVersionRateMeShown = ReportUtil.getApplicationVersionCode(getActivity());
		
		Preferences preferences = Preferences.getPreferences(getActivity());
		preferences.setRateMeLastTimeShown(timeRateMeShown);
		preferences.setRateMeLastRating(userRating);
		preferences.setRateMeLastRatingVersion(currentVersionRateMeShown);

	}	
	
	
	
	@Override
	public void onClick(View view) {
		// Clicks from any other view are ignored.
		switch (view.getId()) {
			case R.id.rate_button:
				handleRateMeButtonClick();
				break;				
			
			case R.id.close_button:
				handleCloseButtonClick();
				break;
		}
	}
	
	/**
	 * User pressed the X button in rate dialog
	 */
	private void handleCloseButtonClick() {
		LogMF.info(LOG, "User closed the rating window without rating", (Object) null);
	    
		logEvent("rate_popup_SCR_PAR","closed_rating_BTN");
		// Mark as done
		setRateMeDialogShown(false);
		// Allowing state loss avoids an exception when the click arrives after the activity saved
		// its state.
		dismissAllowingStateLoss();
	}

	
	/**
	 * Handle the click on the ok button in the Rate Me screen. <br/>
	 * The method is opening the play store or asking for feedback according to the stars
	 */
	private void handleRateMeButtonClick() {
        // The cast truncates: a 4.5 rating becomes 4 and takes the feedback path, not the store.
        int userMarkStars = (int) mRatingBar.getRating();
        LogMF.info(LOG, "User rated the application: {0} stars", userMarkStars);

		logEvent("rate_popup_SCR_PAR","rate_BTN",String.valueOf(userMarkStars));
        
		// Stored before dismissing, so the onStop that follows finds the flag set.
		setRateMeDialogShown(true);
		
		//Only the top rating leads to the play store
        if(userMarkStars >= MIN_STARS_FOR_PLAYSTORE) {
            openMarket();
        }
        else {
            // Shown while this fragment is still attached, since getFragmentManager() is needed
            // before dismissal.
            RateMeDialog.this.showSendFeedbackDialog(userMarkStars);
        }
        
        dismissAllowingStateLoss();
    
	}

	/**
	 * Shows the Send Feedback Dialog
	 * @param stars the amount of stars the user rated 
	 */
	private void showSendFeedbackDialog(int stars) {
		AskForFeedbackDialog feedbackDialog = AskForFeedbackDialog.newInstance(stars);
	    feedbackDialog.show(getFragmentManager(), "");
	}

	
	
	/**
	 * Opens the play store for app review and shows a thank you toast
	 */
    private void openMarket() {
		Uri uri = Uri.parse("market://details?id="+getActivity().getPackageName());
	    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// Create a thank you toast customized view
			final View rateMeToastLayout = LayoutInflater.from(getActivity()).inflate(R.layout.rate_me_toast, null);
			final Toast rateMeToast = new Toast(getActivity());
			rateMeToast.setView(rateMeToastLayout);			
			int toastGravityYHieght = getActivity().getResources().getInteger(R.integer.rate_me_toast_y_height);
            rateMeToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, toastGravityYHieght);
			rateMeToast.setDuration(Toast.LENGTH_LONG);
			
			
			
			// The toast is built first but only scheduled after startActivity succeeds, so a
			// failure shows the error toast only.
			getActivity().startActivity(myAppLinkToMarket);
			//Display the toast after 3 seconds
			Utility.getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   rateMeToast.show();
                }
            }, 3000);
			
			
			return;
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(getActivity(), "There is no play store on your device", Toast.LENGTH_LONG).show();
			LOG.error("openMarket() - There is no play store on your device",anfe);
		}
		catch (Exception e) {
        	LOG.error("openMarket() - error",e);
        }
    }
	@Override
	public void onRatingChanged(RatingBar rateBar, float rating, boolean fromUser) {
		// Any rating change makes the rate button visible; nothing here hides it again.
		mRateMeButton.setVisibility(View.VISIBLE);
	}

}
