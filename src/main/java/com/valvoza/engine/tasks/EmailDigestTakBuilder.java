/*
 * Builds a digest task for one stored email only when asked. The constructor just records the
 * email id, priority, timestamp and callback. buildTask later reads the message, its body and its
 * mailbox, converts them to engine input and wraps that in a PceTaskRunner. The builder's id is
 * the email id as text and is also the runner's id, so a builder and its task share one id.
 */
package com.valvoza.engine.tasks;

import android.content.Context;

import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.engine.EngineDigestionResult;
import com.valvoza.engine.common.Callback;
import com.valvoza.engine.common.PceTaskType;
import com.valvoza.engine.data.EmailDataBuilder;
import com.valvoza.engine.db.DBManager;

import org.apache.log4j.Logger;

public class EmailDigestTakBuilder implements
		IPceTaskBuilder<PCEEmailData, EngineDigestionResult> {

	private final long m_emailId;
	private final Context m_context;
	private final int m_priority;
	
	private final long m_timestamp;
	
	private final Callback<EngineDigestionResult> m_callback;

	private static Logger LOG = Logger.getLogger(EmailDigestTakBuilder.class);

	/**
	 * Computed once from the email id, so 42 gives "42" and getId always matches the id handed to
	 * the built runner.
	 */
	private final String m_strId;

	public EmailDigestTakBuilder(Context context, long emailId, int priority,
			long timestamp, Callback<EngineDigestionResult> callback) {
		super();
		m_emailId = emailId;
		m_context = context;
		m_priority = priority;
		m_timestamp = timestamp;
		m_callback = callback;
		m_strId = Long.toString(m_emailId);
	}

	@Override
	public PceTaskRunner<PCEEmailData, EngineDigestionResult> buildTask() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("buildTask() - start building email digest task - prepare the email data for engine ");
		}
		EmailContent.Message mailItem = EmailContent.Message.restoreMessageWithId(m_context, m_emailId);
		EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(m_context, m_emailId);

		// Both rows are required, and if either cannot be read no task is built and null is
		// returned, so callers must check for it.
		if ((mailItem != null) && (body != null) ) {

			Mailbox mailbox = Mailbox.restoreMailboxWithId(m_context,
					mailItem.mMailboxKey);

			EmailDataBuilder emailDataBuilder = new EmailDataBuilder(mailItem,
					body, mailbox);

			// The conversion uses DBManager's input adaptation engine, fetched when the task is
			// built rather than when the builder is created.
			PCEEmailData emailData = emailDataBuilder
					.mailItemToEmailData(DBManager.getInstance()
							.getInputAdaptationEngine());

			return new PceTaskRunner<PCEEmailData, EngineDigestionResult>(
					emailData, PceTaskType.DIGEST_PCE_TASK, m_priority,
					getId(), m_timestamp, m_callback);
		} else {
			LOG.warn(String
					.format("buildTask() - message / body id = %d are empty ,so the building task return NULL ,.  ",
							m_emailId));
		}

		return null;
	}

	@Override
	public String getId() {
		return m_strId;
	}

	public long getTimestamp() {
		return m_timestamp;
	}
	
	@Override 
	public String toString(){
		return String.format("[priority=%s, emailId=%s, timestamp=%s]", m_priority, m_emailId, m_timestamp);
	}
}
