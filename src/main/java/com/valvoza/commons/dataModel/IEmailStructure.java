package com.valvoza.commons.dataModel;

import java.util.List;

/**
 * an object that maintains the relevant information for the structure of the messages in an email
 *
 */
public interface IEmailStructure {

	// getters that tell the structure of the parent email

	/**
	 * @return the message count, of all non-outer messages
	 */
	int getCurrentRelatedCount();

	/**
	 * @return total number of messages
	 */
	int getTotalRelatedCount();

	/**
	 * @return the number of messages past / in the back of the lead message.
	 */
	int getPastRelatedCount();

	/**
	 * @return the direct number of messages past/in the back of the lead message
	 */
	int getPastDirectCount();

	/**
	 * @return the number of messages in the future of the lead message
	 */
	int getFutureRelatedCount();

	/**
	 * @return the number of direct future messages
	 */
	int getFutureDirectCount();

	/**
	 * @return Whether this email has more messages that were not included in the structure
	 */
	boolean hasAdditionalMessages();

	/**
	 * @return The number of additional messages in the email
	 */
	int getAllAdditionalMessagesCount();

	/**
	 * @return the number of messages that were identified in the thread. However, these need not be completely in one blob. See getLastMsgInEmailId
	 */
	int getEmailMsgCount();

	/**
	 * @return the id of the last message we digested in the email
	 */
	int getLastMsgInEmailId();

	/**
	 * @return all the current messages
	 */
	List<IAtomicMessage> getCurrentMessages();

	/**
	 * @return all the past messages
	 */
	List<IAtomicMessage> getPastMessages();

	/**
	 * @return all the future messages
	 */
	List<IAtomicMessage> getFutureMessages();

	/**
	 * @return all the messages
	 */
	List<IAtomicMessage> getAllMessages();

	/**
	 * The argument is a message id, not a position in any of the message lists.
	 */
	boolean isInCurrentThread(final int messageId);

	/**
	 * @return all message IDs
	 */
	List<Integer> getAllMessageIds();

	/**
	 * Distinct from getCurrentRelatedCount, which per its comment counts only non-outer messages.
	 */
	int getAllCurrentMessageCount();

	int getAllPastCount();

	int getAllFutureCount();

}
