package com.valvoza.emailcommon.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.EmailContent.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Where attachment contents live and how they are found. An attachment's content is read from its
 * contentUri: a downloaded attachment is kept in the file getAttachmentFilename gives, a picked
 * one stays where the user picked it or is copied into the cache.
 */
public class AttachmentUtilities {

	private static final Logger LOG = Logger.getLogger(AttachmentUtilities.class);

	public static final String AUTHORITY = "com.valvoza.email.attachmentprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Attachment flag: the content must be downloaded before the message that forwards it is sent.
	 */
	public static final int FLAG_DOWNLOAD_FORWARD = 1 << 1;

	/**
	 * The types the user may pick as attachments.
	 */
	public static final String[] ACCEPTABLE_ATTACHMENT_VIEW_TYPES = new String[] { "*/*" };

	/**
	 * The uri naming an attachment of an account: content://AUTHORITY/account/attachment/RAW.
	 */
	public static Uri getAttachmentUri(long accountId, long id) {
		return CONTENT_URI.buildUpon().appendPath(Long.toString(accountId))
				.appendPath(Long.toString(id)).appendPath("RAW").build();
	}

	/**
	 * The uri the content of the attachment named by attachmentUri is read from: its contentUri,
	 * or attachmentUri itself when the attachment has none.
	 */
	public static Uri resolveAttachmentIdToContentUri(ContentResolver resolver, Uri attachmentUri) {
		long attachmentId = Long.parseLong(attachmentUri.getPathSegments().get(1));
		Cursor c = resolver.query(ContentUris.withAppendedId(Attachment.CONTENT_URI, attachmentId),
				new String[] { "contentUri" }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst() && c.getString(0) != null) {
					return Uri.parse(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return attachmentUri;
	}

	public static File getAttachmentDirectory(Context context, long accountId) {
		return context.getDatabasePath(accountId + ".db_att");
	}

	/**
	 * The file a downloaded attachment of the account is kept in.
	 */
	public static File getAttachmentFilename(Context context, long accountId, long attachmentId) {
		return new File(getAttachmentDirectory(context, accountId), Long.toString(attachmentId));
	}

	/**
	 * The type the content resolver gives for uri, else the type of its file name extension, else
	 * "application/octet-stream".
	 */
	public static String inferMimeTypeForUri(Context context, Uri uri) {
		String type = context.getContentResolver().getType(uri);
		if (type == null) {
			String extension = getFilenameExtension(Utility.getContentFileName(context, uri));
			if (extension != null) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
		}
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * The lower case extension of fileName without the dot, or null when it has none.
	 */
	public static String getFilenameExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot < 0 || lastDot == fileName.length() - 1) {
			return null;
		}
		return fileName.substring(lastDot + 1).toLowerCase();
	}

	/**
	 * Copies the content from in to a new file in the cache folder, and points the attachment's
	 * contentUri and size at that copy.
	 */
	public static void saveAttachmentToCache(Context context, InputStream in, Attachment attachment)
			throws IOException {
		File file = new File(context.getCacheDir(), "attachment-" + UUID.randomUUID());
		OutputStream out = new FileOutputStream(file);
		try {
			attachment.mSize = IOUtils.copyLarge(in, out);
		} finally {
			out.close();
		}
		attachment.mContentUri = Uri.fromFile(file).toString();
	}

	/**
	 * Deletes the downloaded files of the attachments of a message.
	 */
	public static void deleteAllAttachmentFiles(Context context, long accountId, long messageId) {
		for (Attachment attachment : Attachment.restoreAttachmentsWithMessageId(context, messageId)) {
			File file = getAttachmentFilename(context, accountId, attachment.mId);
			if (file.exists() && !file.delete()) {
				LOG.warn("deleteAllAttachmentFiles() - could not delete " + file);
			}
		}
	}

	/**
	 * Deletes the downloaded files of the attachments of every message in a mailbox.
	 */
	public static void deleteAllMailboxAttachmentFiles(Context context, long accountId, long mailboxId) {
		Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
				EmailContent.Message.ID_PROJECTION, "mailboxKey=?",
				new String[] { Long.toString(mailboxId) }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				deleteAllAttachmentFiles(context, accountId, c.getLong(0));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Marks the attachments whose content is not here but on the server with FLAG_DOWNLOAD_FORWARD,
	 * and clears the flag from the others. Only the objects change; they are saved with the draft.
	 */
	public static void updateAttachmentsForwardDownloadFlagsOnMessage(Context context,
			ArrayList<Attachment> attachments, long accountId) {
		if (attachments == null) {
			return;
		}
		for (Attachment attachment : attachments) {
			if (attachment.mLocation != null && !Utility.attachmentExists(context, attachment)) {
				attachment.mFlags |= FLAG_DOWNLOAD_FORWARD;
			} else {
				attachment.mFlags &= ~FLAG_DOWNLOAD_FORWARD;
			}
		}
	}
}
