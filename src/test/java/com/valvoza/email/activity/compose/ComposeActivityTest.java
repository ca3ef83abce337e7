package com.valvoza.email.activity.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.LoopbackAccount;
import com.valvoza.email.MainLooper;
import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The compose screen as the app starts it: a mailto: link fills it, a new message with an
 * attachment goes through the outbox to GreenMail's SMTP server on loopback, reply, reply all and
 * forward fill recipients, subject and quote, a draft saved from the menu or on leaving lands in
 * Drafts and reopens, the From spinner switches account (and, for pro users, signature), a quick
 * response is inserted, and bad recipients stop the send.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {
    private static final String ADDRESS = "dana@example.test";
    private static final String PASSWORD = "secret";

    private Context mContext;
    private GreenMail mGreenMail;
    private ActivityController<ComposeActivity> mController;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
    }

    private Account saveAccount(int smtpPort, int imapPort) {
        Account account = LoopbackAccount.imap(mContext, ADDRESS, PASSWORD, imapPort, smtpPort);
        account.mDisplayName = "Work";
        account.mSenderName = "Dana Ray";
        account.mIsDefault = true;
        account.save(mContext);
        return Account.restoreAccountWithId(mContext, account.mId);
    }

    /** The app opens the compose screen from one of its own screens, so an Activity launches it. */
    private static Activity launcher() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ComposeActivity open(Intent intent) {
        mController = Robolectric.buildActivity(ComposeActivity.class, intent).setup();
        return mController.get();
    }

    /** Runs the main looper until the condition holds; the app's tasks run on real threads. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor(what, 10000, condition);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long messageInMailbox(long accountId, int mailboxType, String subject) {
        long mailboxId = Mailbox.findMailboxOfType(mContext, accountId, mailboxType);
        if (mailboxId == Mailbox.NO_MAILBOX) {
            return -1;
        }
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=? and subject=?",
                new String[] { Long.toString(mailboxId), subject }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void mailtoLinkFillsRecipientsSubjectAndBody() throws Exception {
        saveAccount(25, 143);
        com.valvoza.email.Email.setServicesEnabledSync(mContext);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:ann@example.test?to=bob@example.test&subject=Lunch&body=At%20noon"));
        // the system hands the link to the compose screen
        assertEquals(ComposeActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        final ComposeActivity activity = open(link);

        waitFor("the subject", () -> "Lunch".equals(text(activity, R.id.subject)));
        String to = text(activity, R.id.to);
        assertTrue(to, to.contains("ann@example.test"));
        assertTrue(to, to.contains("bob@example.test"));
        assertTrue(text(activity, R.id.body_text).startsWith("At noon"));
        assertEquals(View.GONE, activity.findViewById(R.id.quoted_text_area).getVisibility());
    }

    @Test
    public void sendGoesThroughTheOutboxToTheSmtpServer() throws Exception {
        mGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mGreenMail.start();
        mGreenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        final Account account = saveAccount(mGreenMail.getSmtp().getPort(), mGreenMail.getImap().getPort());
        File file = new File(mContext.getExternalCacheDir(), "notes.txt");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("meeting notes".getBytes("UTF-8"));
        out.close();

        ComposeActivity.actionCompose(launcher(), account.mId);
        final ComposeActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the accounts", () -> activity.getViewModel().getModel().getCurrentSlectedAccount() != null);
        type(activity, R.id.to, "ann@example.test, bob@example.test");
        type(activity, R.id.subject, "Agenda");
        type(activity, R.id.body_text, "See the notes.");

        // the attachment comes back from the picker the screen starts
        shadowOf(activity).clickMenuItem(R.id.add_attachment);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("the attachment row",
                () -> ((android.view.ViewGroup) activity.findViewById(R.id.attachments)).getChildCount() == 1);

        shadowOf(activity).clickMenuItem(R.id.send);
        waitFor("the two deliveries", () -> mGreenMail.getReceivedMessages().length == 2);
        assertTrue(activity.isFinishing());
        assertTrue(Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX) != Mailbox.NO_MAILBOX);

        MimeMessage received = mGreenMail.getReceivedMessages()[0];
        assertEquals("Agenda", received.getSubject());
        assertEquals(ADDRESS, ((javax.mail.internet.InternetAddress) received.getFrom()[0]).getAddress());
        assertEquals(2, received.getRecipients(javax.mail.Message.RecipientType.TO).length);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        received.writeTo(raw);
        String mime = raw.toString("UTF-8");
        assertTrue(mime, mime.contains("See the notes."));
        Multipart parts = (Multipart) received.getContent();
        boolean attached = false;
        for (int i = 0; i < parts.getCount(); i++) {
            BodyPart part = parts.getBodyPart(i);
            attached |= "notes.txt".equals(part.getFileName());
        }
        assertTrue(mime, attached);
    }

    @Test
    public void replyQuotesTheSourceAndForwardTabSwitchesToForward() throws Exception {
        Account account = saveAccount(25, 143);
        EmailContent.Message source = new EmailContent.Message();
        source.mAccountKey = account.mId;
        source.mFrom = "Lee Park <lee@example.test>";
        source.mTo = ADDRESS;
        source.mSubject = "Quarterly report";
        source.mText = "The numbers are in.";
        source.mMessageId = "<q1@example.test>";
        source.mTimeStamp = System.currentTimeMillis();
        source.save(mContext);

        ComposeActivity.actionReply(launcher(), source.mId, false);
        final ComposeActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        waitFor("the reply subject", () -> "Re: Quarterly report".equals(text(activity, R.id.subject)));
        assertTrue(text(activity, R.id.to).contains("lee@example.test"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quoted_text_area).getVisibility());
        assertTrue(((CheckBox) activity.findViewById(R.id.include_quoted_text)).isChecked());
        EmailContent.Message reply = activity.getViewModel().getModel().getMessageForPersist(mContext);
        assertEquals("The numbers are in.", reply.mTextReply);
        assertEquals("<q1@example.test>", reply.mInReplyTo);
        assertTrue(reply.mIntroText, reply.mIntroText.contains("Lee Park"));

        // the Forward tab of the action bar turns the reply into a forward
        android.app.ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        actionBar.selectTab(actionBar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fwd: Quarterly report", text(activity, R.id.subject));
        // the To field is cleared, and the model keeps the forward's empty To: the field's clear is
        // not handed back to it
        assertEquals("", text(activity, R.id.to));
        assertNull(activity.getViewModel().getModel().getToSenders());
    }

    @Test
    public void replyAllAndForwardFillRecipientsSubjectAndQuote() throws Exception {
        Account account = saveAccount(25, 143);
        EmailContent.Message source = new EmailContent.Message();
        source.mAccountKey = account.mId;
        source.mFrom = "Lee Park <lee@example.test>";
        source.mTo = ADDRESS + ", ann@example.test";
        source.mCc = "bob@example.test, " + ADDRESS;
        source.mSubject = "Budget";
        source.mText = "Figures attached.";
        source.mMessageId = "<b1@example.test>";
        source.mTimeStamp = System.currentTimeMillis();
        source.save(mContext);
        EmailContent.Attachment sheet = new EmailContent.Attachment();
        sheet.mFileName = "budget.csv";
        sheet.mMimeType = "text/csv";
        sheet.mSize = 20;
        sheet.mMessageKey = source.mId;
        sheet.save(mContext);

        // reply all: everyone but us, the source's Cc in Cc, no attachment
        ComposeActivity.actionReply(launcher(), source.mId, true);
        final ComposeActivity replyAll = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the reply-all subject", () -> "Re: Budget".equals(text(replyAll, R.id.subject)));
        String to = text(replyAll, R.id.to);
        assertTrue(to, to.contains("lee@example.test") && to.contains("ann@example.test") && !to.contains(ADDRESS));
        String cc = text(replyAll, R.id.cc);
        assertTrue(cc, cc.contains("bob@example.test") && !cc.contains(ADDRESS));
        assertEquals(View.VISIBLE, replyAll.findViewById(R.id.cc_bcc_wrapper).getVisibility());
        assertEquals(View.VISIBLE, replyAll.findViewById(R.id.quoted_text_area).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) replyAll.findViewById(R.id.attachments)).getChildCount());
        assertEquals("Figures attached.", replyAll.getViewModel().getModel().getMessageForPersist(mContext).mTextReply);
        mController.pause().stop().destroy();

        // forward: no recipients, the quote and the source's attachment come along
        ComposeActivity.actionForward(launcher(), source.mId);
        final ComposeActivity forward = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the forward subject", () -> "Fwd: Budget".equals(text(forward, R.id.subject)));
        assertEquals("", text(forward, R.id.to));
        assertEquals(View.VISIBLE, forward.findViewById(R.id.quoted_text_area).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) forward.findViewById(R.id.attachments)).getChildCount());
        EmailContent.Message fwd = forward.getViewModel().getModel().getMessageForPersist(mContext);
        assertEquals("Figures attached.", fwd.mTextReply);
        assertTrue(fwd.mIntroText, fwd.mIntroText.contains("Budget") && fwd.mIntroText.contains("bob@example.test"));
    }

    @Test
    public void draftSavedByMenuOrOnLeavingReopensWithItsContent() throws Exception {
        final Account account = saveAccount(25, 143);
        ComposeActivity.actionCompose(launcher(), account.mId);
        final ComposeActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the accounts", () -> activity.getViewModel().getModel().getCurrentSlectedAccount() != null);
        type(activity, R.id.to, "ann@example.test");
        type(activity, R.id.subject, "Plans");
        type(activity, R.id.body_text, "First draft of the plans.");

        shadowOf(activity).clickMenuItem(R.id.save);
        long draftId = messageInMailbox(account.mId, Mailbox.TYPE_DRAFTS, "Plans");
        assertTrue(draftId != -1);
        mController.pause().stop().destroy();

        Intent edit = new Intent(mContext, ComposeActivity.class);
        edit.setAction(ComposeActivityCostants.ACTION_EDIT_DRAFT);
        edit.putExtra(ComposeActivityCostants.EXTRA_MESSAGE_ID, draftId);
        final ComposeActivity reopened = open(edit);
        waitFor("the draft's subject", () -> "Plans".equals(text(reopened, R.id.subject)));
        assertTrue(text(reopened, R.id.to).contains("ann@example.test"));
        assertTrue(text(reopened, R.id.body_text).startsWith("First draft of the plans."));

        // leaving with Back saves the edit into the same draft
        type(reopened, R.id.body_text, "Second draft of the plans.");
        reopened.onBackPressed();
        assertTrue(reopened.isFinishing());
        mController.pause().stop().destroy();
        assertEquals(draftId, messageInMailbox(account.mId, Mailbox.TYPE_DRAFTS, "Plans"));
        final ComposeActivity again = open(edit);
        waitFor("the draft's subject", () -> "Plans".equals(text(again, R.id.subject)));
        assertTrue(text(again, R.id.body_text), text(again, R.id.body_text).startsWith("Second draft of the plans."));
    }

    /** Opens compose for the account, picks the spinner's second address; returns the screen. */
    private ComposeActivity composeAndPickSecondAccount(long accountId) throws Exception {
        ComposeActivity.actionCompose(launcher(), accountId);
        final ComposeActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the accounts", () -> activity.getViewModel().getModel().getCurrentSlectedAccount() != null);
        android.widget.Spinner from = (android.widget.Spinner) activity.findViewById(R.id.from);
        assertEquals(ADDRESS, String.valueOf(from.getSelectedItem()));
        from.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dana@home.test", String.valueOf(from.getSelectedItem()));
        return activity;
    }

    @Test
    public void fromSpinnerSwitchesAccountAndForProUsersTheSignature() throws Exception {
        Account work = saveAccount(25, 143);
        work.mSignature = "Dana at work";
        work.update(mContext, work.toContentValues());
        Account home = new Account();
        home.mEmailAddress = "dana@home.test";
        home.mSenderName = "Dana";
        home.mSignature = "Dana at home";
        home.save(mContext);
        com.valvoza.emailcommon.Preferences.getPreferences(mContext).setDefaultSignatureString("Sent by Dana");
        freshBilling();
        try {
            // unpaid: the From switches, the body keeps the app's default signature (custom ones are pro)
            ComposeActivity activity = composeAndPickSecondAccount(work.mId);
            assertEquals(home.mId, activity.getViewModel().getModel().getMessageForPersist(mContext).mAccountKey);
            assertTrue(text(activity, R.id.body_text), text(activity, R.id.body_text).endsWith("Sent by Dana"));
            mController.pause().stop().destroy();

            // pro (a purchase this test makes on the Play stand-in): each account's own signature
            android.app.Application app = RuntimeEnvironment.getApplication();
            com.valvoza.emailcommon.parseimpl.LocalParseServer.start(app.getString(com.valvoza.emailcommon.R.string.parse_app_id),
                    app.getString(com.valvoza.emailcommon.R.string.parse_client_key));
            com.valvoza.emailcommon.parseimpl.LocalParseServer.create(
                    com.valvoza.emailcommon.parseimpl.ParseTestoptionsMap.CLASS_NAME, new org.json.JSONObject()
                    .put("testoption", "compose_pro_option").put("productID", "compose_pro_product")
                    .put("feature", "IS_PRO_USER").put("itemType", "inapp"));
            com.valvoza.emailcommon.billingmanager.BillingManager bm =
                    com.valvoza.emailcommon.billingmanager.BillingManager.getInstance(app);
            bm.initIfNeeded(app, null, null);
            waitFor("the product map", () -> com.valvoza.emailcommon.parseimpl.ParseTestoptionsMap.getInst(app)
                    .getTestoptionObjByTestoptionID("compose_pro_option") != null);
            com.valvoza.emailcommon.billingmanager.IabHelper.setOwnedPurchasesForTest(
                    new com.valvoza.emailcommon.billingmanager.Purchase("inapp",
                            "{\"productId\":\"compose_pro_product\",\"purchaseState\":0}", ""));
            bm.refreshPlaystorOwnedItems();
            assertTrue(com.valvoza.email.activity.ProFeaturesHelper.isCustomSignatureEnabled(app));

            activity = composeAndPickSecondAccount(work.mId);
            String body = text(activity, R.id.body_text);
            assertTrue(body, body.endsWith("Dana at home") && !body.contains("Dana at work"));
            assertEquals(home.mId, activity.getViewModel().getModel().getMessageForPersist(mContext).mAccountKey);
        } finally {
            freshBilling();
        }
    }

    /** The billing singletons outlive a test: start and leave a fresh install. */
    private static void freshBilling() {
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.valvoza.emailcommon.billingmanager.BillingManager.class, "s_BillingManager", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.valvoza.emailcommon.billingmanager.BillingGracePeriodManager.class, "s_BillingGracePeriodManager", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.valvoza.emailcommon.billingmanager.AuditAndStateTracker.class, "s_auditAndStateTracker", null);
        com.valvoza.emailcommon.billingmanager.IabHelper.setOwnedPurchasesForTest();
    }

    @Test
    public void emptyOrMalformedRecipientsStopTheSend() throws Exception {
        final Account account = saveAccount(25, 143);
        ComposeActivity.actionCompose(launcher(), account.mId);
        final ComposeActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the accounts", () -> activity.getViewModel().getModel().getCurrentSlectedAccount() != null);
        type(activity, R.id.subject, "Nobody");

        shadowOf(activity).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Add at least one recipient", shadowOf(dialog).getMessage().toString());
        assertTrue(!activity.isFinishing());

        ShadowAlertDialog.reset();
        type(activity, R.id.to, "ann.example.test");
        shadowOf(activity).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Add at least one valid email address", shadowOf(dialog).getMessage().toString());
        assertEquals("The email address that you entered is not valid",
                String.valueOf(((TextView) activity.findViewById(R.id.to)).getError()));
        assertTrue(!activity.isFinishing());
        assertEquals(Mailbox.NO_MAILBOX, Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX));
    }

    @Test
    public void quickResponseOfTheAccountIsInsertedAtTheCursor() throws Exception {
        final Account account = saveAccount(25, 143);
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("quickResponse", "Thanks, will do.");
        cv.put("accountKey", account.mId);
        mContext.getContentResolver().insert(com.valvoza.emailcommon.provider.QuickResponse.CONTENT_URI, cv);
        ComposeActivity.actionCompose(launcher(), account.mId);
        final ComposeActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the quick response check",
                () -> Boolean.TRUE.equals(activity.getViewModel().getModel().isQuickResponseAvailble()));
        type(activity, R.id.body_text, "Hi Ann,\n");
        android.widget.EditText body = (android.widget.EditText) activity.findViewById(R.id.body_text);
        body.setSelection("Hi Ann,\n".length());

        shadowOf(activity).clickMenuItem(R.id.show_quick_text_list_dialog);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.body_text), text(activity, R.id.body_text).startsWith("Hi Ann,\nThanks, will do."));
    }
}
