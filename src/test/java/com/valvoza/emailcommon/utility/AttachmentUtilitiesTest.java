package com.valvoza.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Attachment contents through the provider: a picked attachment copied to the cache can be read,
 * a message waits to be sent while an attachment cannot, forwarded attachments not here are marked
 * for download, and the attachment uri resolves to the content.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUtilitiesTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	private EmailContent.Message saveMessageWithAttachment(EmailContent.Attachment attachment) {
		Account account = EmailProviderTest.saveAccount(mContext, "dana@example.com");
		Mailbox outbox = EmailProviderTest.saveMailbox(mContext, account.mId, 4, "Outbox");
		EmailContent.Message message = EmailProviderTest.saveMessage(mContext, account, outbox, "s", "t", 1000L);
		attachment.mMessageKey = message.mId;
		attachment.save(mContext);
		return message;
	}

	@Test
	public void attachmentCopiedToCacheExistsAndResolves() throws Exception {
		EmailContent.Attachment attachment = new EmailContent.Attachment();
		attachment.mFileName = "notes.txt";
		assertFalse(Utility.attachmentExists(mContext, attachment));

		AttachmentUtilities.saveAttachmentToCache(mContext,
				new ByteArrayInputStream("hello".getBytes("UTF-8")), attachment);
		assertEquals(5, attachment.mSize);
		assertTrue(Utility.attachmentExists(mContext, attachment));

		EmailContent.Message message = saveMessageWithAttachment(attachment);
		assertFalse(Utility.hasUnloadedAttachments(mContext, message.mId));
		Uri contentUri = AttachmentUtilities.resolveAttachmentIdToContentUri(mContext.getContentResolver(),
				AttachmentUtilities.getAttachmentUri(message.mAccountKey, attachment.mId));
		InputStream in = mContext.getContentResolver().openInputStream(contentUri);
		assertEquals("hello", IOUtils.toString(in, "UTF-8"));
		in.close();
	}

	@Test
	public void messageWithAnUnreadableAttachmentHasUnloadedAttachments() {
		EmailContent.Attachment attachment = new EmailContent.Attachment();
		attachment.mFileName = "gone.pdf";
		attachment.mContentUri = Uri.fromFile(new File(mContext.getCacheDir(), "missing")).toString();
		EmailContent.Message message = saveMessageWithAttachment(attachment);

		assertTrue(Utility.hasUnloadedAttachments(mContext, message.mId));
	}

	@Test
	public void forwardedAttachmentsNotHereAreMarkedForDownload() throws Exception {
		EmailContent.Attachment onServer = new EmailContent.Attachment();
		onServer.mLocation = "2";
		EmailContent.Attachment here = new EmailContent.Attachment();
		here.mLocation = "3";
		here.mFlags = AttachmentUtilities.FLAG_DOWNLOAD_FORWARD;
		AttachmentUtilities.saveAttachmentToCache(mContext, new ByteArrayInputStream(new byte[] { 1 }), here);
		ArrayList<EmailContent.Attachment> attachments = new ArrayList<EmailContent.Attachment>();
		attachments.add(onServer);
		attachments.add(here);

		AttachmentUtilities.updateAttachmentsForwardDownloadFlagsOnMessage(mContext, attachments, 1);

		assertEquals(AttachmentUtilities.FLAG_DOWNLOAD_FORWARD, onServer.mFlags);
		assertEquals(0, here.mFlags);
	}

	@Test
	public void deletingMailboxAttachmentsRemovesTheDownloadedFiles() throws Exception {
		EmailContent.Attachment attachment = new EmailContent.Attachment();
		EmailContent.Message message = saveMessageWithAttachment(attachment);
		File file = AttachmentUtilities.getAttachmentFilename(mContext, message.mAccountKey, attachment.mId);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext, message.mAccountKey, message.mMailboxKey);

		assertFalse(file.exists());
	}

	@Test
	public void mimeTypeAndExtensionComeFromTheFileName() {
		assertEquals("pdf", AttachmentUtilities.getFilenameExtension("Report.Final.PDF"));
		assertEquals(null, AttachmentUtilities.getFilenameExtension("README"));
		File file = new File(mContext.getCacheDir(), "photo.png");
		assertEquals("image/png", AttachmentUtilities.inferMimeTypeForUri(mContext, Uri.fromFile(file)));
		assertEquals("application/octet-stream",
				AttachmentUtilities.inferMimeTypeForUri(mContext, Uri.fromFile(new File("/x/data"))));
	}
}
