package com.valvoza.booklib.engines.emailsync;

import android.os.Bundle;
import android.util.Pair;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.utils.CommonUtils;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * A wrapper that takes the raw sync results, translates them to email headers / bodies
 * and passes them on to the email sync manager.
 */
public class ImapSyncUtilCallbackWrapper {
	
	private IEmailSyncMgr mEmailSyncMgr;

	@Inject
	public ImapSyncUtilCallbackWrapper(@Proxy IEmailSyncMgr callback) {
		super();
		this.mEmailSyncMgr = callback;
	}

	/**
	 * The call returned a list of message ids. Create headers w/o from, subject and time
	 * and call email sync mgr's callback.
	 */
	public void getRangeOfMessagesIdFinished(long accountId, long mailboxId,
			List<String> emailIds, Bundle bundle) {
		// Success is always reported as NoMoreEmailsInWindow; the headers carry only the uid, with
		// null from and subject and a time of 0.
		List<EmailHeader> emailsData = idsToEmailHeaders(emailIds, accountId, mailboxId);
		this.mEmailSyncMgr.emailSyncUtilDiscoverIdsCallback(accountId, mailboxId, emailsData, CommonUtils.getSyncContextFromBundle(bundle), 
												CommonUtils.getSyncCommandFromBundle(bundle), EmailSyncUtilReturnValues.NoMoreEmailsInWindow);
	}

	/**
	 * Call the callback with the error code
	 */
	public void getRangeOfMessagesIdFailed(long accountId,
			long mailboxId, Bundle bundle) {
		// A failure passes a null list rather than an empty one, so the manager has to tell the
		// two apart by the return value.
		this.mEmailSyncMgr.emailSyncUtilDiscoverIdsCallback(accountId, mailboxId, null, 
				CommonUtils.getSyncContextFromBundle(bundle), CommonUtils.getSyncCommandFromBundle(bundle),EmailSyncUtilReturnValues.UnknownError);
	}
	
	/**
	 * Convert the list of messages to list of headers and return the result
	 */
	public void downloadPendingHeadersFinished(long accountId, long mailboxId,
			Collection<Message> messages, Bundle bundle) {
		// An entry is null for each message whose subject or date could not be read, so the list
		// keeps one slot per message.
		List<EmailHeader> emailsData = messagesToEmailHeaders(messages, accountId, mailboxId);
		this.mEmailSyncMgr.emailSyncUtilGetEmailHeadersCallback(accountId, mailboxId, emailsData, CommonUtils.getSyncContextFromBundle(bundle), 
										CommonUtils.getSyncCommandFromBundle(bundle), EmailSyncUtilReturnValues.NoMoreEmailsInWindow);
	}

	/**
	 * Call the callback with the error code
	 */
	public void downloadPendingHeadersFailed(long accountId, long mailboxId, Bundle bundle) {
		// Same callback as the success path, but with a null list and UnknownError.
		this.mEmailSyncMgr.emailSyncUtilGetEmailHeadersCallback(accountId, mailboxId, null, CommonUtils.getSyncContextFromBundle(bundle), 
				CommonUtils.getSyncCommandFromBundle(bundle), EmailSyncUtilReturnValues.UnknownError);
	}
	
	/**
	 * Translate the collection of uid-content pairs to email bodies and return.
	 */
	public void fullyDownloadPendingEmailsFinished(long accountId,
			long mailboxId, Collection<Pair<String, String>> emailDatas, Bundle bundle) {
		List<EmailBodyModel> localEmailDatas = pairsToLocalEmailDatas(emailDatas, accountId, mailboxId);
		mEmailSyncMgr.emailSyncUtilDowloadFullEmailCallback(accountId, mailboxId, localEmailDatas, 
								CommonUtils.getSyncContextFromBundle(bundle), CommonUtils.getSyncCommandFromBundle(bundle), EmailSyncUtilReturnValues.NoMoreEmailsInWindow);
	}
	
	/**
	 * Error in download
	 */
	public void fullyDownloadPendingEmailsFailed(long accountId, long mailboxId, Bundle bundle) {
		this.mEmailSyncMgr.emailSyncUtilDowloadFullEmailCallback(accountId, mailboxId, null, 
				CommonUtils.getSyncContextFromBundle(bundle), CommonUtils.getSyncCommandFromBundle(bundle), EmailSyncUtilReturnValues.UnknownError);
	}

	/**
	 * Create an email header for every uid, with null from & subject
	 */
	private static List<EmailHeader> idsToEmailHeaders(List<String> uids,
			long accountId, long mailboxId) {
		List<EmailHeader> emailsData = new ArrayList<EmailHeader>();
		// An empty id list gives an empty header list; a null list throws NullPointerException.
		for (String uid: uids) {
			EmailHeader emailData = new EmailHeader(accountId, mailboxId, 
						/*lUid*/uid, /*from*/null, /*subject*/null, /*received time*/0);
			emailsData.add(emailData);
		}
		return emailsData;
	}
	
	/**
	 * for every pair, create an email body
	 */
	private List<EmailBodyModel> 
						pairsToLocalEmailDatas(
							Collection<Pair<String,  String>> uidsToText, 
							long accountId, long mailboxId) {
		List<EmailBodyModel> emailDatas = new ArrayList<EmailBodyModel>();
		// Bodies are built in the collection's iteration order, one per pair.
		for (Pair<String,  String> uidToText: uidsToText) {
			emailDatas.add(pairToLocalEmailData(uidToText, accountId, mailboxId));
		}
		return emailDatas;
	}

	/**
	 * Create a single email body from a string pair
	 */
	private EmailBodyModel pairToLocalEmailData(Pair<String, String> uidToText,
												long accountId, long mailboxId) {
		return new EmailBodyModel(accountId, mailboxId, 
				/*uid*/uidToText.first, /*body*/uidToText.second);
	}
	
	/**
	 * Create an email header for every message
	 */
	private static List<EmailHeader> messagesToEmailHeaders(Collection<Message> emails,
			long accountId, long mailboxId) {
		List<EmailHeader> emailsData = new ArrayList<EmailHeader>();
		for (Message email: emails) {
			emailsData.add(messageToEmailHeader(email, accountId, mailboxId));
		}
		return emailsData;
	}

	/**
	 * Create the header from the email; null if the email can't be read
	 */
	private static EmailHeader messageToEmailHeader(Message email, long accountId,
			long mailboxId) {
			String subject = null;
			long timestamp = 0;
			
			try {
				 // The subject is read before the date; a MessagingException from either drops the
				 // whole header, not just that field.
				 subject = email.getSubject();
				 Date serverDate = email.getInternalDate();
				 // A missing internal date leaves the timestamp at 0, the same value used for
				 // id-only headers.
				 if (serverDate!=null) {
					 timestamp = serverDate.getTime();
				 }
			} catch (MessagingException e) {
				return null;
			}
			// The uid and sender are read outside the try; getFrom handles its own parse failure
			// and returns "".
			return new EmailHeader(accountId, mailboxId, 
							/*lUid*/email.getUid(), 
							/*from*/getFrom(email), 
							subject, 
							/*received time*/timestamp);
	}
	
	/**
	 * return the first from address, or an empty string
	 */
	private static String getFrom(Message message) {
		Address[] from;
		try {
			from = message.getFrom();
		}
		catch (MessagingException e) {
			// Handle messages with unparsable from addresses in a more friendly
			// way
			return "";
		}
		// Only the first sender's address part is kept. An unparsable, null or empty from yields
		// "", unlike the null from of id-only headers.
		return (from != null && from.length != 0) ? from[0].getAddress() : "";
	}

	/**
	 * Get header downloading is not defined
	 */
	public void downloadHeadersNotSupported(long accountId, long mailboxId,
			Bundle bundle) {
		// This shares the headers callback and also passes a null list; only HeadersNotFoundError
		// distinguishes it from a download failure.
		this.mEmailSyncMgr.emailSyncUtilGetEmailHeadersCallback(accountId, mailboxId, null, 
				CommonUtils.getSyncContextFromBundle(bundle), CommonUtils.getSyncCommandFromBundle(bundle), 
				EmailSyncUtilReturnValues.HeadersNotFoundError);
	}
}
