/*
 * Declares the header metadata stored for an email as a data model element: message id, thread
 * topic, in-reply-to, thread index, references and hash.
 */
package com.valvoza.commons.dataModel;

import java.util.List;

public interface IEmailMetadata extends IDataModelElement  {
	String getMessageId();

	void setMessageId(final String newMessageId);

	String getThreadTopic();

	void setThreadTopic(final String threadTopic);

	String getInReplyTo();

	void setInReplyTo(final String inReplyTo);

	String getThreadIndex();

	void setThreadIndex(final String threadIndex);

	List<String> getReferences();

	void setReferences(final List<String> references);

	/**
	 * Read-only here, as no matching setter is declared.
	 */
	boolean isMessageIdCertain();

	String getEmailHash();

	void setEmailHash(final String emailHash);

}
