package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.utils.ContactData;

import java.util.List;

/**
 * Convenience class to store all the atomic message metadata and content data in one convenient handle
 *
 */
public interface IAtomicMessageMetadataAndContactDataEx {

	List<ContactData> getToContactDatas();

	List<ContactData> getCcContactDatas();

	List<ContactData> getBccContactDatas();

	ContactData getFromContactData();

	ContactData getViaContactData();

	String getInReplyTo();

	List<String> getReferences();

	/**
	 * Certainty flags exist only for the message id and the thread index, not for in-reply-to,
	 * references or topic.
	 */
	boolean isMessageIdCertain();

	String getMessageId();

	boolean isThreadIndexCertain();

	String getThreadIndex();

	String getThreadTopic();
}
