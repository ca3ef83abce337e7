package com.valvoza.booklib.engines.emailsync;

import android.content.ContentResolver;
import android.database.Cursor;

import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.emailcommon.provider.EmailContent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Reads the headers of messages from the e-mail provider's Message table.
 */
public class DBSyncUtil {

	private static final Logger LOG = Logger.getLogger(DBSyncUtil.class.getName());

	/**
	 * Most headers returned by one call.
	 */
	private static final int MAX_NEW_EMAILS_PER_CALL = 500;

	private static final String[] HEADER_PROJECTION = new String[] {"syncServerId", "fromList", "subject", "timeStamp"};
	private static final int COLUMN_SYNC_SERVER_ID = 0;
	private static final int COLUMN_FROM_LIST = 1;
	private static final int COLUMN_SUBJECT = 2;
	private static final int COLUMN_TIMESTAMP = 3;

	/**
	 * Adds to result the headers of the messages of the mailbox, received since startTime, whose
	 * ids are not in knownEmailIds; newest first, at most MAX_NEW_EMAILS_PER_CALL.
	 * 
	 * @return true when more unknown messages are left
	 */
	public static boolean getNewEmailIds(ContentResolver contentResolver, long accountId, long mailboxId,
			Collection<String> knownEmailIds, Collection<EmailHeader> result, long startTime) {
		Set<String> known = new HashSet<String>(knownEmailIds);
		Cursor c = null;
		try {
			c = contentResolver.query(
					EmailContent.Message.CONTENT_URI,
					HEADER_PROJECTION,
					"accountKey=? AND mailboxKey=? AND timeStamp>=?",
					new String[] {String.valueOf(accountId), String.valueOf(mailboxId), String.valueOf(startTime)},
					"timeStamp DESC");

			if (c == null) {
				return false;
			}

			int count = 0;
			while (c.moveToNext()) {
				String id = c.getString(COLUMN_SYNC_SERVER_ID);
				if (id == null || known.contains(id)) {
					continue;
				}
				if (count == MAX_NEW_EMAILS_PER_CALL) {
					LogMF.debug(LOG, "More new messages left in mailbox {0}", mailboxId);
					return true;
				}
				result.add(new EmailHeader(accountId, mailboxId, id,
						EmailHeader.getFrom(c.getString(COLUMN_FROM_LIST)),
						c.getString(COLUMN_SUBJECT),
						c.getLong(COLUMN_TIMESTAMP)));
				count++;
			}
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
