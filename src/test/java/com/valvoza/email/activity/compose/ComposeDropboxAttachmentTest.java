package com.valvoza.email.activity.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.LoopbackAccount;
import com.valvoza.email.MainLooper;
import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * An attachment over the account's size limit goes, once the user agrees, to the Dropbox
 * stand-in (a store on this machine) and is sent as a link in the body that serves the file.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeDropboxAttachmentTest {
    private static final String ADDRESS = "dana@example.test";
    private static final String PASSWORD = "secret";

    private Context mContext;
    private GreenMail mGreenMail;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mGreenMail.start();
        mGreenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        System.setProperty("dropbox.local.dir", new File(mContext.getCacheDir(), "dropbox-store").getPath());
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
        System.clearProperty("dropbox.local.dir");
    }

    private Account saveAccount() {
        Account account = LoopbackAccount.imap(mContext, ADDRESS, PASSWORD, mGreenMail.getImap().getPort(),
                mGreenMail.getSmtp().getPort());
        account.mSenderName = "Dana Ray";
        account.save(mContext);
        return account;
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor(what, 20000, condition);
    }

    /** The text parts of a message, joined. */
    private static String textOf(javax.mail.Part part) throws Exception {
        if (part.isMimeType("text/*")) {
            return String.valueOf(part.getContent());
        }
        StringBuilder sb = new StringBuilder();
        if (part.isMimeType("multipart/*")) {
            javax.mail.Multipart multipart = (javax.mail.Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                sb.append(textOf(multipart.getBodyPart(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void attachmentOverTheLimitIsSentAsADropboxLink() throws Exception {
        Account account = saveAccount();
        File big = new File(mContext.getExternalCacheDir(), "video.bin");
        big.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        raf.setLength(11L * 1024 * 1024);
        raf.close();

        // the app opens the compose screen from one of its own screens
        ComposeActivity.actionCompose(Robolectric.buildActivity(Activity.class).setup().get(), account.mId);
        ActivityController<ComposeActivity> controller = Robolectric.buildActivity(ComposeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        final ComposeActivity activity = controller.get();
        waitFor("the accounts", () -> activity.getViewModel().getModel().getCurrentSlectedAccount() != null);
        ((TextView) activity.findViewById(R.id.to)).setText("ann@example.test");
        ((TextView) activity.findViewById(R.id.subject)).setText("The video");
        ((TextView) activity.findViewById(R.id.body_text)).setText("Here it is.");

        activity.addAttachment(Uri.fromFile(big));
        waitFor("the Dropbox question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // linking passes through the stand-in's AuthActivity and completes when compose resumes
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertNotNull(auth);
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        controller.pause().resume();
        waitFor("the upload", () -> {
            EmailContent.DropboxAttachment[] attachments = activity.getViewModel().getModel().getDropboxAttachmnets();
            return attachments.length == 1 && attachments[0].mDropboxLink != null;
        });
        assertEquals(0, activity.getViewModel().getModel().getAllAttachmnetsSize());

        shadowOf(activity).clickMenuItem(R.id.send);
        waitFor("the delivery", () -> mGreenMail.getReceivedMessages().length == 1);
        MimeMessage received = mGreenMail.getReceivedMessages()[0];
        String text = textOf(received);
        Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/files/video\\.bin\\?dl=1").matcher(text);
        assertTrue(text, link.find());
        InputStream served = new URL(link.group()).openStream();
        try {
            assertEquals(big.length(), IOUtils.toByteArray(served).length);
        } finally {
            served.close();
        }
    }
}
