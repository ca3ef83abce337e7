package com.valvoza.engine.db;

import android.database.Cursor;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.IEmailContentResolver;
import com.valvoza.emailcommon.provider.Mailbox;

import org.apache.log4j.Logger;

/**
 * a container for the client's implementation of the IEmailContentResolver
 * interface used to wrap calls to native client's db
 * 
 */
public class NativeDBManager implements IEmailContentResolver {
	/**
	 * Every IEmailContentResolver call is forwarded unchanged to the resolver given to initialize.
	 * Calling any of them before a successful initialize throws NullPointerException.
	 */
	private static Logger LOG = Logger
			.getLogger(NativeDBManager.class);

	private static NativeDBManager s_instance = null;
	private IEmailContentResolver m_emailContentResolver = null;

	private NativeDBManager() {
	}

	public synchronized static NativeDBManager getInstance() {
		if (s_instance == null) {
			s_instance = new NativeDBManager();
		}
		return s_instance;
	}

	/**
	 * initialize the module
	 * 
	 * @param emailContentResolver
	 * @return true if succeeded, false if the resolver is null
	 */
	public boolean initialize(IEmailContentResolver emailContentResolver) {
		// A null resolver is rejected and leaves any earlier resolver in place.
		if (emailContentResolver == null) {
			return false;
		}

		LOG.debug("initialize()");
		// A later call with a non-null resolver replaces the previous one.
		m_emailContentResolver = emailContentResolver;
		return true;
	}

	/**
	 * the calls will be delegated to the client native DB
	 */
	/* 
	 * (non-Javadoc)
	 * @see com.valvoza.emailcommon.provider.IEmailContentResolver#restoreMessageWithId(long)
	 */
	@Override
	public EmailContent.Message restoreMessageWithId(long id) {
		return m_emailContentResolver.restoreMessageWithId(id);
	} 

	/* 
	 * (non-Javadoc)
	 * @see com.valvoza.emailcommon.provider.IEmailContentResolver#restoreBodyWithMessageId(long)
	 */
	@Override
	public EmailContent.Body restoreBodyWithMessageId(long messageId) {
		return m_emailContentResolver.restoreBodyWithMessageId(messageId);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.valvoza.emailcommon.provider.IEmailContentResolver#restoreMailboxWithId(long)
	 */
	@Override
	public Mailbox restoreMailboxWithId(long mailboxId) {
		return m_emailContentResolver.restoreMailboxWithId(mailboxId);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.valvoza.emailcommon.provider.IEmailContentResolver#restoreAccountWithId(long)
	 */
	@Override
	public Account restoreAccountWithId(long accountId) {
		return m_emailContentResolver.restoreAccountWithId(accountId);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.valvoza.emailcommon.provider.IEmailContentResolver#queryMessages(java.lang.String[], java.lang.String, java.lang.String[], java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Cursor queryMessages(String[] projection, String selection,
			String[] selectionArgs, String groupBy, String having,
			String sortOrder, String limit) {
		// All seven query arguments pass through unchanged and in the same order.
		return m_emailContentResolver.queryMessages(projection, selection,
				selectionArgs, groupBy, having, sortOrder, limit);
	}

	/* (non-Javadoc)
	 * @see IEmailContentResolver#isEmailFedByEngine(long, long)
	 */
	@Override
	public boolean isEmailFedByEngine(long messageId , long accountId) {
		// Note the argument order: message id first, then account id.
		return m_emailContentResolver.isEmailFedByEngine(messageId, accountId);
	}
	
	
}
