package com.valvoza.commons.dataModel;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.utils.PCEEmailData;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a single email, as digested from the external entity and saved to the DB
 * Instances of this class ARE NOT BEING MAINTAINED IN SYNC WITH THE DB - as there are N-to-M related aspects to an email, we don't have a single point of entry.
 * So if you modify an instance, you need to PULL the appropriate data by yourself, or it may be irrelevant elsewhere.
 */
public interface IEmail extends IDataModelElement {

	void setConversation(final IConversation parent);

	IConversation getConversation();

	EPT getEpt();

	void setEpt(final EPT epts);

	/**
	 * retrieve the number of messages in the email
	 */
	int getMessageCount();

	String getHeaderFields();

	void setHeaderFields(final String headerFields);

	List<IAtomicMessage> getMessages();

	List<Integer> getMessageIds();

	void replaceMessageInEmail(final IAtomicMessage oldMessage, final IAtomicMessage newMessage);

	void setMessages(final List<IAtomicMessage> messages);

	IAtomicMessage getMessageAtIndex(final int index);

	boolean hasFailedParsing();

	boolean isCompletelyDigested();

	void setIsCompletelyDigested(final boolean isCompletelyDigested);

	IEmailMetadata getEmailMetadata();

	void setEmailMetadata(final IEmailMetadata emailMetadata);

	String getClientConversationID();

	void setClientConversationID(final String clientConversationID);

	void setClientThreadID(final String clientThreadID);

	String getClientThreadID();

	List<String> getClientIds();

	PCEEmailData getEmailData();

	List<IExternalObject> getEmbeddedObjects();

	List<IExternalObject> getNonEmbeddedObjects();

	void setEmbeddedObjects(final List<IExternalObject> abstractPCEObjects);

	void setNonEmbeddedObjects(final List<IExternalObject> abstractPCEObjects);

	boolean hasImageTag();

	void setHasImageTag(final boolean hasImageTag);

	void setHasTableTag(final boolean hasTableTag);

	boolean hasTableTag();

	ExternalResultsStatus getDigestionStatus();

	void setDigestionStatus(final ExternalResultsStatus parsingCode);

	// TODO can we make the below immutable?
	EPT getTailEPT();

	void setTailEPT(final EPT ept);

	List<IContentObject> getTailEmbeddedObjects();

	void setTailEmbeddedObjects(List<IContentObject> tailEmbeddedObjects);

	/**
	 * Returns a boxed Boolean, unlike the primitive hasImageTag and hasTableTag, so a caller that
	 * unboxes it must handle null.
	 */
	Boolean hasNonEmbeddedObjects();

	String getSubject();

	void setSubject(final String subject);

	String getSearchableSubject();

	/**
	 * Children and parent are set separately; nothing in this interface keeps setChildren and
	 * setParent consistent with each other.
	 */
	List<IEmail> getChildren();

	void setChildren(final List<IEmail> children);

	IEmail getParent();

	void setParent(final IEmail parent);

	boolean isAncestorOf(final IEmail email);

	/**
	 * Set/unset the email to the recieved email status
	 * @param recievedEmail
	 */
	void setRecievedEmail(final boolean recievedEmail);

	/**
	 * @return whether this email was received
	 */
	boolean isRecievedEmail();

	void setLookingForQuotedParentHeader(final boolean lookingForHeader);

	boolean isLookingForQuotedParentHeader();

	String getReceivedTime();

	/**
	 * Numeric counterpart of the string from getReceivedTime; setReceivedTime takes only the
	 * string form, so there is no separate setter for the timestamp.
	 */
	long getReceivedTimestamp();

	void setReceivedTime(final String timeStamp);

	Map<String, Integer> getHtmlImgStringsToAtomicMessageMap();

	IAtomicMessage getPrimaryMessage();

	IEmailStructure getEmailStructure();

	/**
	 * Keyed by Integer with full mapping objects as values, while getMessageToEmailMapping gives
	 * only the Integer ids.
	 */
	Map<Integer, IAtomicMessageToEmailMapping> getAtomicMessageToEmailMappingMap();

	/**
	 * Takes a concrete HashSet of Integer ids, while getMessageToEmailMapping returns a plain Set.
	 */
	void setAtomicMessageToEmailMapping(final HashSet<Integer> atomicMessageToEmailMappings);

	Set<Integer> getMessageToEmailMapping();
}
