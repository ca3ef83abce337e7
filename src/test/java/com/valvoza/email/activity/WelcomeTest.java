package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.valvoza.email.R;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.IntentUtilities;
import com.valvoza.emailcommon.report.context.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher routes to the tutorial on a fresh install, to the account selection after the
 * tutorial while there is no account, and to the inbox of the given or default account, and each
 * of these screens comes up with its content; the read-aloud and inbox shortcuts open what they name.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // a fresh install: the settings loaded by an earlier test of this JVM are forgotten
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
    }

    private Intent route(Intent intent) {
        final Welcome welcome = Robolectric.buildActivity(Welcome.class, intent).setup().get();
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }

    private long saveAccount(String address) {
        final Account account = new Account();
        account.mEmailAddress = address;
        account.mDisplayName = address;
        account.save(mApp);
        return account.mId;
    }

    /** Opens the screen the intent names, as Android does. */
    private static Activity open(Intent intent) throws Exception {
        final Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int conversationCount(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void routesToTutorialThenAccountSelectionThenInbox() throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Intent tutorial = route(launcher);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(4, ((ViewPager) open(tutorial).findViewById(R.id.pager)).getAdapter().getCount());

        Preferences.getPreferences(mApp).setTutorialAsDone();
        final Intent selection = route(launcher);
        assertEquals("com.valvoza.email.activity.setup.accountselect.AccountSelectionActivity",
                selection.getComponent().getClassName());
        // the providers to add an account with
        final RecyclerView providers = open(selection).findViewById(R.id.providers);
        assertTrue(providers.getAdapter().getItemCount() > 0);
        assertTrue(providers.getChildCount() > 0);

        final long first = saveAccount("a@example.com");
        final long second = saveAccount("b@example.com");
        Intent inbox = route(launcher);
        assertEquals(EmailActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(first, inbox.getLongExtra(Welcome.EXTRA_ACCOUNT_ID, -1));
        final Mailbox mailbox = EmailProviderTest.saveMailbox(mApp, first, Mailbox.TYPE_INBOX, "INBOX");
        EmailProviderTest.saveMessage(mApp, Account.restoreAccountWithId(mApp, first), mailbox, "Lunch", "hi", 1000L);
        final ListView conversations = open(inbox).findViewById(android.R.id.list);
        for (int i = 0; i < 100 && conversationCount(conversations) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, conversationCount(conversations));

        inbox = route(Welcome.createOpenAccountInboxIntent(mApp, second));
        assertEquals(second, inbox.getLongExtra(Welcome.EXTRA_ACCOUNT_ID, -1));
        // A deleted account falls back to the default one.
        inbox = route(Welcome.createOpenAccountInboxIntent(mApp, second + 100));
        assertEquals(first, inbox.getLongExtra(Welcome.EXTRA_ACCOUNT_ID, -1));
    }

    @Test
    public void shortcutPickersReturnShortcutsToTheInboxAndToReadAloud() {
        Preferences.getPreferences(mApp).setTutorialAsDone();
        final long accountId = saveAccount("a@example.com");
        final ShortcutPicker picker = Robolectric.buildActivity(ShortcutPicker.class).setup().get();
        shadowOf(picker.getListView()).performItemClick(0);
        Intent target = shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(BaseActivity.SOURCE_SHORTCUT, IntentUtilities.getActionSource(target));
        final Intent inbox = route(target);
        assertEquals(EmailActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(accountId, inbox.getLongExtra(Welcome.EXTRA_ACCOUNT_ID, -1));

        final ShortcutPickerTTS tts = Robolectric.buildActivity(ShortcutPickerTTS.class).setup().get();
        shadowOf(tts.getListView()).performItemClick(0);
        target = shadowOf(tts).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.valvoza.ui.activity.AutoReadingActivity", target.getComponent().getClassName());
    }
}
