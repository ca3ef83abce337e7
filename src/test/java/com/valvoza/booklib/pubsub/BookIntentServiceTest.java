package com.valvoza.booklib.pubsub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valvoza.email.AppStarted;
import com.valvoza.emailcommon.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Book's start as the app does it (BookIntentService.actionInit from Email.onCreate): where Book may run,
 * the init subscribes the workflow and report managers to their daily alarms; where it may not, it sets none.
 */
@RunWith(RobolectricTestRunner.class)
public class BookIntentServiceTest {

    private Application mApp;

    @Before
    public void appStarted() throws InterruptedException {
        mApp = RuntimeEnvironment.getApplication();
        AppStarted.settle(mApp);
    }

    private int alarmsAfterInit() {
        BookIntentService.actionInit(mApp);
        Intent init = shadowOf(mApp).getNextStartedService();
        assertEquals(BookIntentService.class.getName(), init.getComponent().getClassName());
        Robolectric.buildService(BookIntentService.class, init).create().get().onHandleIntent(init);
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void initSetsTheWorkflowAndReportAlarmsWhereBookMayRun() {
        Preferences.getPreferences(mApp).setEnableBookCapability(true);
        int before = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
        assertEquals(before + 2, alarmsAfterInit());
    }
}
