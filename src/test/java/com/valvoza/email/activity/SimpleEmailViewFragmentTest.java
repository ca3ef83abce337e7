package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvoza.email.AppStarted;
import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The original-message view shows the message from the provider: subject, sender, body and the
 * attachments in its attachments drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleEmailViewFragmentTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppStarted.settle(mContext);
    }

    @Test
    public void showsTheOriginalMessageWithItsBodyAndAttachments() throws Exception {
        Account account = new Account();
        account.mEmailAddress = "dana@example.com";
        account.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mServerId = "INBOX";
        inbox.save(mContext);
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = account.mId;
        message.mMailboxKey = inbox.mId;
        message.mFrom = "Bob Stone <bob@example.com>";
        message.mTo = "dana@example.com";
        message.mSubject = "Quarterly report";
        message.mTimeStamp = System.currentTimeMillis();
        message.mFlagLoaded = 1;
        message.mFlagAttachment = true;
        message.mHtml = "<p>The <b>report</b> is attached.</p>";
        message.save(mContext);
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.mMessageKey = message.mId;
        attachment.mFileName = "report.pdf";
        attachment.mMimeType = "application/pdf";
        attachment.mSize = 2048;
        attachment.save(mContext);

        final SimpleEmailViewFragment fragment = SimpleEmailViewFragment.newInstance(message.mId);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final WebView body = (WebView) fragment.getView().findViewById(R.id.message_content);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(body).getLastLoadDataWithBaseURL() != null
                        && fragment.getView().findViewById(R.id.email_message_attachment).getLayoutParams().width > 0;
            }
        });

        View view = fragment.getView();
        assertEquals("Quarterly report", ((TextView) view.findViewById(R.id.subject)).getText().toString());
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<b>report</b> is attached."));
        TextView sender = (TextView) view.findViewById(message.mFlagRead
                ? R.id.email_message_from_name_read : R.id.email_message_from_name_unread);
        assertTrue(sender.getText().toString(), sender.getText().toString().contains("Bob Stone"));

        view.findViewById(R.id.email_message_attachment).performClick();
        ViewGroup attachments = (ViewGroup) view.findViewById(R.id.valvoza_attachments);
        assertEquals(View.VISIBLE, view.findViewById(R.id.valvoza_attachments_layout).getVisibility());
        assertEquals(1, attachments.getChildCount());
        assertEquals("report.pdf", ((TextView) attachments.getChildAt(0).findViewById(R.id.valvoza_attachment_name)).getText().toString());
        // Not loaded yet: it offers to load it from the server.
        assertEquals(View.VISIBLE, attachments.getChildAt(0).findViewById(R.id.valvoza_attachment_load).getVisibility());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
