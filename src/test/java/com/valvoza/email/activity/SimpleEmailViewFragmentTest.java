package com.valvoza.email.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.AppStarted;
import com.valvoza.email.Controller;
import com.valvoza.email.LoopbackAccount;
import com.valvoza.email.MainLooper;
import com.valvoza.email.R;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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
        message.mHtml = "<p>The <b>report</b> is attached.</p><table width=\"1200\"><tr><td>Q1</td><td>Q2</td></tr></table>";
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
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>report</b> is attached.") && html.contains("<table width=\"1200\">"));
        // fitted to the web view: the viewport meta, the message CSS and the rescaling script
        assertTrue(html, html.contains("id=\"meta-viewport\"") && html.contains("table.munged")
                && html.contains("WEBVIEW_WIDTH = 320;") && html.contains("src=\"file:///android_asset/script.js\""));
        mContext.getAssets().open("script.js").close();
        assertTrue("the scripts run", body.getSettings().getJavaScriptEnabled());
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

    @Test
    public void theViewportScaleAndTheScriptsWidthKeepTheirDigitsAndDotInAnyLocale() throws Exception {
        Locale before = Locale.getDefault();
        Account account = EmailProviderTest.saveAccount(mContext, "dana@example.com");
        Mailbox inbox = EmailProviderTest.saveMailbox(mContext, account.mId, Mailbox.TYPE_INBOX, "INBOX");
        EmailContent.Message message = EmailProviderTest.saveMessage(mContext, account, inbox, "Lunch", "At noon.", 1000L);
        // a decimal comma, and digits of another script
        for (Locale locale : new Locale[] { Locale.GERMANY, new Locale("fa") }) {
            Locale.setDefault(locale);
            try {
                SimpleEmailViewFragment fragment = SimpleEmailViewFragment.newInstance(message.mId);
                Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment).commitNow();
                final WebView body = (WebView) fragment.getView().findViewById(R.id.message_content);
                waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
                String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
                assertTrue(html, html.contains("initial-scale=1.0 ,") && html.contains("WEBVIEW_WIDTH = 320;"));
            } finally {
                Locale.setDefault(before);
            }
        }
    }

    @Test
    public void anAttachmentLeftOnTheServerIsLoadedThenViewedAndSaved() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        try {
            GreenMailUser user = greenMail.setUser("dana@example.test", "dana@example.test", "secret");
            MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
            mime.setFrom(new InternetAddress("lee@example.test", "Lee Park"));
            mime.setRecipients(javax.mail.Message.RecipientType.TO, "dana@example.test");
            mime.setSubject("Quarterly report");
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart text = new MimeBodyPart();
            text.setText("See the numbers attached.", "UTF-8");
            mixed.addBodyPart(text);
            // over 25 KB: the sync leaves the attachment on the server
            byte[] numbers = new byte[30000];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = (byte) i;
            }
            MimeBodyPart pdf = new MimeBodyPart();
            pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(numbers, "application/pdf")));
            pdf.setFileName("numbers.pdf");
            mixed.addBodyPart(pdf);
            mime.setContent(mixed);
            mime.saveChanges();
            user.deliver(mime);

            final Account account = LoopbackAccount.imap(mContext, "dana@example.test", "secret",
                    greenMail.getImap().getPort(), greenMail.getSmtp().getPort());
            account.save(mContext);
            Controller.getInstance(mContext).updateMailboxList(account.mId);
            waitFor(() -> Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX) != Mailbox.NO_MAILBOX);
            final long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
            Controller.getInstance(mContext).updateMailbox(account.mId, inboxId);
            final long[] messageId = { -1 };
            waitFor(() -> {
                Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                        EmailContent.ID_PROJECTION, "mailboxKey=? and flagLoaded=1", new String[] { String.valueOf(inboxId) }, null);
                try {
                    messageId[0] = c.moveToFirst() ? c.getLong(0) : -1;
                } finally {
                    c.close();
                }
                return messageId[0] != -1
                        && EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, messageId[0]).length == 1;
            });

            // the device has a PDF viewer
            ResolveInfo viewer = new ResolveInfo();
            viewer.activityInfo = new ActivityInfo();
            viewer.activityInfo.packageName = "org.example.pdf";
            viewer.activityInfo.name = "org.example.pdf.Viewer";
            shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
            final SimpleEmailViewFragment fragment = SimpleEmailViewFragment.newInstance(messageId[0]);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            waitFor(() -> fragment.getView().findViewById(R.id.email_message_attachment).getLayoutParams().width > 0);
            // a plain-text body shows as text
            WebView body = (WebView) fragment.getView().findViewById(R.id.message_content);
            waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.startsWith("<pre>See the numbers attached."));
            fragment.getView().findViewById(R.id.email_message_attachment).performClick();
            final ViewGroup attachments = (ViewGroup) fragment.getView().findViewById(R.id.valvoza_attachments);
            assertEquals(1, attachments.getChildCount());

            // load: the download queue's service brings it from the server
            shadowOf(mContext).clearStartedServices();
            attachments.getChildAt(0).findViewById(R.id.valvoza_attachment_load).performClick();
            Intent started = shadowOf(mContext).getNextStartedService();
            assertEquals(AttachmentDownloadService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(AttachmentDownloadService.class, started).create().startCommand(0, 1);
            waitFor(() -> attachments.getChildAt(0).findViewById(R.id.valvoza_attachment_view_button).getVisibility() == View.VISIBLE);
            View row = attachments.getChildAt(0);
            assertEquals(View.GONE, row.findViewById(R.id.valvoza_attachment_load).getVisibility());

            // view: an app for the type opens the loaded content
            row.findViewById(R.id.valvoza_attachment_view_button).performClick();
            Intent view = shadowOf(host).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertArrayEquals(numbers, IOUtils.toByteArray(mContext.getContentResolver().openInputStream(view.getData())));

            // save: a copy in the downloads of the mounted storage
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            row.findViewById(R.id.valvoza_attachment_save_button).performClick();
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "numbers.pdf");
            assertArrayEquals(numbers, FileUtils.readFileToByteArray(saved));
        } finally {
            greenMail.stop();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor("the condition", 10000, condition);
    }
}
