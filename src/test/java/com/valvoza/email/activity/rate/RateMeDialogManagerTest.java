package com.valvoza.email.activity.rate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RatingBar;

import com.valvoza.email.R;
import com.valvoza.email.activity.view.MailwiseAboutDialog;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rate-me timing rule: enough app starts, days since install and messages in the
 * conversation; at least 5 days since the last popup (12 within the same version); no 5-star
 * rating yet; at most two popups. The popup rated below five stars asks for feedback by mail; the
 * about dialog opens with the device id.
 */
@RunWith(RobolectricTestRunner.class)
public class RateMeDialogManagerTest {
    private static final long DAY = 86400000L;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Preferences mPrefs;
    private int mCurrentVersion;

    @Before
    public void setUp() throws Exception {
        // A fresh Preferences over this test's own settings file.
        Field instance = Preferences.class.getDeclaredField("sPreferences");
        instance.setAccessible(true);
        instance.set(null, null);
        mPrefs = Preferences.getPreferences(mContext);
        mCurrentVersion = ReportUtil.getApplicationVersionCode(mContext);
    }

    private void startApp(int times) {
        for (int i = 0; i < times; i++) {
            mPrefs.increaseStartedFromLauncherCounter();
        }
    }

    /** Last shown daysAgo days ago in another version, closed without a rating, shown once. */
    private void lastShown(int daysAgo) {
        mPrefs.setRateMeLastTimeShown(System.currentTimeMillis() - daysAgo * DAY);
        mPrefs.setRateMeLastRatingVersion(mCurrentVersion + 1);
        mPrefs.setRateMeLastRating(-1);
        mPrefs.setRateMeShownCount(1);
    }

    private boolean shouldDisplay(int amsInConversation) {
        return RateMeDialogManager.shouldDisplayDialog(mContext, new EmailAsyncTask.Tracker(), amsInConversation);
    }

    @Test
    public void timingRule() {
        startApp(10);
        lastShown(6);
        assertTrue(shouldDisplay(2));
        assertFalse("one message is too few", shouldDisplay(1));

        lastShown(4);
        assertFalse("shown 4 days ago", shouldDisplay(2));

        lastShown(6);
        mPrefs.setRateMeLastRatingVersion(mCurrentVersion);
        assertFalse("same version needs 12 days", shouldDisplay(2));
        lastShown(13);
        mPrefs.setRateMeLastRatingVersion(mCurrentVersion);
        assertTrue(shouldDisplay(2));

        lastShown(6);
        mPrefs.setRateMeLastRating(5);
        assertFalse("already rated 5 stars", shouldDisplay(2));
        mPrefs.setRateMeLastRating(4);
        assertTrue(shouldDisplay(2));

        lastShown(6);
        mPrefs.setRateMeShownCount(2);
        assertFalse("shown twice already", shouldDisplay(2));
    }

    @Test
    public void tooFewStartsOrTooNewInstallShowsNothing() {
        startApp(9);
        lastShown(6);
        assertFalse("9 starts", shouldDisplay(2));

        startApp(1);
        assertTrue(shouldDisplay(2));
        mPrefs.setFirstRunTimer();
        assertFalse("installed today", shouldDisplay(2));
    }

    @Test
    public void aLowRatingAsksForFeedbackByMailAndTheAboutDialogOpens() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateMeDialogManager.displayDialog(activity, activity.getFragmentManager());
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment rateMe = (DialogFragment) activity.getFragmentManager().findFragmentByTag("RateMe");
        assertNotNull(rateMe);
        ((RatingBar) rateMe.getView().findViewById(R.id.rating_bar)).setRating(3);
        rateMe.getView().findViewById(R.id.rate_button).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(3, mPrefs.getRateMeLastRating());

        DialogFragment feedback = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
        ((AlertDialog) feedback.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("3"));

        MailwiseAboutDialog.newInstance().show(activity.getFragmentManager(), "about");
        activity.getFragmentManager().executePendingTransactions();
        ListView rows = (ListView) activity.getFragmentManager().findFragmentByTag("about").getView().findViewById(android.R.id.list);
        String deviceId = com.valvoza.emailcommon.Device.getDeviceId(activity);
        boolean deviceIdShown = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            deviceIdShown |= rows.getAdapter().getItem(i).toString().contains(deviceId);
        }
        assertTrue(deviceIdShown);
        // the manifest's versionName
        assertTrue(rows.getAdapter().getItem(0).toString().contains("Version 1.0"));
    }
}
