package com.valvoza.email.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.service.LauncherUnreadCountReceiver;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The two home-screen widgets: configured for an account, each shows that account's inbox data
 * and follows new and read messages; a tap opens the account's inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherWidgetsTest {
    private Application mApp;
    private ShadowAppWidgetManager mWidgets;
    private Account mOther;
    private Account mAccount;
    private Mailbox mInbox;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
        mOther = saveAccount("Home");
        saveMessage(saveInbox(mOther), false, "Other");
        mAccount = saveAccount("Work");
        mInbox = saveInbox(mAccount);
        saveMessage(mInbox, false, "Lunch");
        saveMessage(mInbox, true, "Report");
    }

    /** The watch lasts for the process; each test has a fresh application to watch. */
    @After
    public void tearDown() throws Exception {
        final Field observer = LauncherUnreadCountReceiver.class.getDeclaredField("sMessageObserver");
        observer.setAccessible(true);
        observer.set(null, null);
    }

    private Account saveAccount(String name) {
        final Account account = new Account();
        account.mEmailAddress = name.toLowerCase() + "@example.com";
        account.mDisplayName = name;
        account.save(mApp);
        return account;
    }

    private Mailbox saveInbox(Account account) {
        final Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = account.mId;
        mailbox.mType = Mailbox.TYPE_INBOX;
        mailbox.mServerId = "INBOX";
        mailbox.save(mApp);
        return mailbox;
    }

    private EmailContent.Message saveMessage(Mailbox mailbox, boolean read, String subject) {
        final EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = mailbox.mAccountKey;
        message.mMailboxKey = mailbox.mId;
        message.mDisplayName = "Bob";
        message.mSubject = subject;
        message.mFlagRead = read;
        message.mTimeStamp = System.currentTimeMillis();
        message.save(mApp);
        return message;
    }

    /** Configures the widget for the second account listed, as the user would. */
    private void configure(Class<? extends WidgetConfiguration> configuration, int widgetId) {
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        final WidgetConfiguration activity = Robolectric.buildActivity(configuration, intent).setup().get();
        shadowOf(activity.getListView()).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void assertOpensInbox(int widgetId, int viewId) {
        mWidgets.getViewFor(widgetId).findViewById(viewId).performClick();
        final Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), started.getComponent().getClassName());
        assertEquals(mAccount.mId, started.getLongExtra(Welcome.EXTRA_ACCOUNT_ID, -1));
    }

    @Test
    public void mailboxWidgetShowsTheAccountsInboxAndFollowsIt() {
        final int widgetId = mWidgets.createWidget(EmailWidgetProvider.class, R.layout.widget_email);
        configure(WidgetConfiguration.class, widgetId);
        assertEquals("Work", text(widgetId, R.id.widget_account_name));
        assertEquals("1 unread", text(widgetId, R.id.widget_unread_count));
        assertEquals("Bob: Report", text(widgetId, R.id.widget_message_1));
        assertEquals("Bob: Lunch", text(widgetId, R.id.widget_message_2));
        assertEquals("", text(widgetId, R.id.widget_message_3));

        final EmailContent.Message arrived = saveMessage(mInbox, false, "Party");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 unread", text(widgetId, R.id.widget_unread_count));
        assertEquals("Bob: Party", text(widgetId, R.id.widget_message_1));

        final ContentValues cv = new ContentValues();
        cv.put("flagRead", 1);
        arrived.update(mApp, cv);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 unread", text(widgetId, R.id.widget_unread_count));

        assertOpensInbox(widgetId, R.id.widget_email);
    }

    @Test
    public void unreadCountWidgetShowsTheCountInTheSettingsSizeAndColour() {
        Preferences.getPreferences(mApp).setUnreadWidgetTextSize(30);
        Preferences.getPreferences(mApp).setUnreadWidgetTextColorIndex(2);
        final int widgetId = mWidgets.createWidget(UnreadCountWidgetProvider.class,
                R.layout.widget_unread_count);
        configure(WidgetUnreadCountConfiguration.class, widgetId);
        final TextView count = mWidgets.getViewFor(widgetId).findViewById(R.id.widget_unread_count_text);
        assertEquals("1", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(30f, count.getTextSize(), 0.01f);
        assertEquals(Color.RED, count.getCurrentTextColor());

        final EmailContent.Message arrived = saveMessage(mInbox, false, "Party");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(widgetId, R.id.widget_unread_count_text));

        final ContentValues cv = new ContentValues();
        cv.put("flagRead", 1);
        mApp.getContentResolver().update(EmailContent.Message.CONTENT_URI, cv, "mailboxKey=?",
                new String[] { Long.toString(mInbox.mId) });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mWidgets.getViewFor(widgetId)
                .findViewById(R.id.widget_unread_count_text).getVisibility());

        assertOpensInbox(widgetId, R.id.widget_unread_count);
    }

    @Test
    public void unconfiguredWidgetIsDroppedWhenNoAccountIsPicked() {
        final int widgetId = mWidgets.createWidget(EmailWidgetProvider.class, R.layout.widget_email);
        final WidgetConfiguration activity = Robolectric.buildActivity(WidgetConfiguration.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(-1, EmailWidgetProvider.getAccountId(mApp, widgetId));
    }
}
