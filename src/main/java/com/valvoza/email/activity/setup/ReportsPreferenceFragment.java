/*
 * Preference screen loaded from R.xml.reports_preferences whose three clickable entries send a
 * general report, a grouping statistics report or feedback. onPreferenceTreeClick routes each
 * click by preference key, and the two report sends share mTaskTracker.
 */
package com.valvoza.email.activity.setup;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.valvoza.email.R;
import com.valvoza.emailcommon.report.GroupStatisticReportUtil;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.engine.group.GroupReportExtraInfo;
import com.valvoza.ui.activity.feedback.FeedbackUtil;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ReportsPreferenceFragment extends PreferenceFragment {
    private static final String PREFERENCE_KEY_SEND_REPORT = "send_report";
    private static final String PREFERENCE_KEY_SEND_GROUPING_REPORT = "send_grouping_report";
    private static final String PREFERENCE_KEY_SEND_FEEDBACK = "send_feedback";
    private static Logger LOG = Logger.getLogger(ReportsPreferenceFragment.class);    
    /**
     * Passed to both report sends, which take it for their asynchronous work.
     */
    final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogMF.debug(LOG, "onCreate() - start creating reports perfrences screen.", null);
        addPreferencesFromResource(R.xml.reports_preferences);
        
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	// Every action needs the activity as its context, so clicks that arrive before the
    	// fragment is attached are left unhandled.
    	if (getActivity() == null) {
    		//Not initialized yet - don't handle
    		return false;
    	}
        String key = preference.getKey();
		if (key.equals(PREFERENCE_KEY_SEND_REPORT)) {
			ReportUtil.sendReport(getActivity(), mTaskTracker, -1, -1, null, true, false);
			// Returning true marks the click as consumed, so no further handling runs.
			return true;
		}
		
		if (key.equals(PREFERENCE_KEY_SEND_GROUPING_REPORT)) {
			GroupStatisticReportUtil.sendReport(getActivity(), mTaskTracker, new GroupReportExtraInfo(getActivity(), -1));
			return true;
		}
		
		if (key.equals(PREFERENCE_KEY_SEND_FEEDBACK)) {
			FeedbackUtil.sendFeedback(getActivity(), -1);
			return true;
		}
        // Keys other than the three above fall back to default handling by returning false.
        return false;
    }

}
