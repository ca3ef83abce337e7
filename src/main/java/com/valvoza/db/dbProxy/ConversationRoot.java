/*
 * Synthetic top node of a conversation's message tree, presented as an atomic message with id 0 so
 * that tree-walking code can start from a single root. It holds no data of its own:
 * getConversation, getChildren and setChildren delegate to the owning conversation through the
 * IConversationRootUtil link, and hasChildren builds on getChildren. The other getters return
 * null, false, 0 or an empty string, while the other setters, refresh and the proxy and DAO
 * injectors do nothing. This object therefore writes nothing itself, and setChildren persists only
 * through the conversation.
 */
package com.valvoza.db.dbProxy;

import com.valvoza.commons.dataModel.EmailClientID;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IImageToSourceMapping;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ConversationRoot implements IAtomicMessage,IPceDBProxyUser {

	private static final Logger _log = Logger
			.getLogger(ConversationRoot.class);

	/**
	 * Back-reference to the owning conversation, fixed at construction; Conversation passes itself
	 * here.
	 */
	private final IConversationRootUtil _conversation;

	public ConversationRoot(IConversationRootUtil conversation) {
		_conversation = conversation;
	}

	/**
	 * Always 0, since the root is not a stored row and has no generated id.
	 */
	@Override
	public int getId() {
		return 0;
	}

	@Override
	public EPT getEpt() {
		return null;
	}

	@Override
	public void setEpt(EPT ept) {
		// Not implemented
	}

	/**
	 * Callers get null here rather than an empty list, so they must check for null before
	 * iterating.
	 */
	@Override
	public List<IContentObject> getEmbeddedObjects() {
		// Not implemented
		return null;
	}

	@Override
	public List<IContentObject> getNonEmbeddedObjects() {
		// Not implemented
		return null;
	}

	@Override
	public void setEmbeddedObjects(List<IContentObject> embeddedObjects) {
        // Not implemented

	}

	@Override
	public void setNonEmbeddedObjects(List<IContentObject> nonEmbeddedObjects) {
		// Not implemented

	}

	/**
	 * Delegates, so the root reports the conversation that owns it.
	 */
	@Override
	public IConversation getConversation() {
		return _conversation.getConversation();
	}

	@Override
	public void setConversation(IConversation conversation) {
		// Not implemented
	}

	@Override
	public IEmail getFirstEmailDigestedWithMessage() {
		// Not implemented
		return null;
	}
	
	@Override
	public void setFirstEmailDigestedWithMessage(IEmail firstAppearedInEmail) {
		// Not implemented
	}

	@Override
	public IEmail getEmailAsPrimary() {
		// Not implemented
		return null;
	}

	@Override
	public boolean isPrimary() {
		// Not implemented
		return false;
	}

	@Override
	public List<IEmail> getContainingEmails() {
		// Not implemented
		return null;
	}

	/**
	 * The root has no parents and returns null rather than an empty list.
	 */
	@Override
	public List<IAtomicMessage> getParents() {
		// Not implemented
		return null;
	}

	@Override
	public void setParents(List<IAtomicMessage> parents) {
		// Not implemented
	}

	@Override
	public boolean isParentImmediate() {
		// Not implemented
		return false;
	}

	@Override
	public void setParentImmediate(boolean isParentImmediate) {
		// Not implemented
	}

	/**
	 * The children are the conversation's top-level messages, held as ids in its root message list
	 * and resolved through its proxy on each call.
	 */
	@Override
	public List<IAtomicMessage> getChildren() {
		return _conversation.getRootChildren();
	}

	/**
	 * Writes through to the conversation, which converts the messages to ids and persists that
	 * field, so the conversation's DAO handler must already be set.
	 */
	@Override
	public void setChildren(List<IAtomicMessage> children) {
		_conversation.setRootChildren(children);
	}

	@Override
	public long getUpdatedToTime() {
		// Not implemented
		return 0;
	}
	
	@Override
	public void setUpdatedToTime(long updatedToTime) {
		// Not implemented
	}


	/**
	 * Returns an empty string rather than null, unlike other text getters here such as getHtml and
	 * getSubject.
	 */
	@Override
	public String getReceivedTime() {
		// Not implemented
		return "";
	}

	@Override
	public void setReceivedTime(String receivedTime) {
		// Not implemented
	}

	@Override
	public IContact getFrom() {
		// Not implemented
		return null;
	}

	@Override
	public void setFrom(IContact from) {
		// Not implemented
	}

	@Override
	public List<IContact> getTo() {
		// Not implemented
		return null;
	}

	@Override
	public void setTo(List<IContact> to) {
		// Not implemented
	}

	@Override
	public List<IContact> getCc() {
		// Not implemented
		return null;
	}

	@Override
	public void setCc(List<IContact> cc) {
		// Not implemented
	}

	@Override
	public List<IContact> getBcc() {
		// Not implemented
		return null;
	}

	@Override
	public void setBcc(List<IContact> bcc) {
		// Not implemented
	}

	@Override
	public String getSearchableSubject() {
		// Not implemented
		return null;
	}

	@Override
	public void setSubject(String subject) {
		// Not implemented
	}

	@Override
	public EmailClientID getEmailClientID() {
		// Not implemented
		return null;
	}

	@Override
	public void setEmailClientID(EmailClientID emailClientID) {
		// Not implemented
	}

	/**
	 * Answers false for any argument, so it cannot be used to test whether a message belongs to
	 * this tree.
	 */
	@Override
	public boolean isAncestorOf(IAtomicMessage other) {
		return false;
	}

	/**
	 * Constant true marks this node as the tree's root.
	 */
	@Override
	public boolean isRoot() {
		return true;
	}

	@Override
	public void refresh() {
		// Not implemented
	}


	@Override
	public int getNumberOfEmailsAssociatedWithThisMessage() {
		// Not implemented
		return 0;
	}

	@Override
	public int getEptEndHash() {
		// Not implemented
		return 0;
	}

	@Override
	public void setEptEndHash(int eptEndHash) {
		// Not implemented
	}

	@Override
	public void setHtml(String html) {
		// Not implemented
	}

	@Override
	public String getHtml() {
		// Not implemented
		return null;
	}

	@Override
	public boolean isValidForSuffixLearning() {
		// Not implemented
		return false;
	}

	@Override
	public void setValidForSuffixLearning(boolean validForSuffixLearning) {
		// Not implemented
	}

	@Override
	public List<ISuffix> getContainedSuspecetdSuffixes() {
		// Not implemented
		return null;
	}

	@Override
	public void setContainedSuspecetdSuffixes(List<ISuffix> suffixes) {
		// Not implemented
	}

	@Override
	public ParsingContentData getParsingData() {
		// Not implemented
		return null;
	}

	@Override
	public void setParsingData(ParsingContentData parsingData) {
		// Not implemented

	}

	/**
	 * The root carries no timestamps, so time getters give 0.
	 */
	@Override
	public long getReceivedTimestamp() {
		// Not implemented
		return 0;
	}

	@Override
	public void setReceivedTimestamp(long receivedTimestamp) {
		// Not implemented

	}

	@Override
	public HtmlDataObject getHtmlData() {
		// Not implemented
		return null;
	}

	/**
	 * Goes through getChildren, so each call resolves the child messages just to test whether any
	 * exist.
	 */
	@Override
	public boolean hasChildren() {
		return !ListUtil.isEmpty(getChildren());
	}

	/**
	 * Proxy and DAO injection are ignored because the root reads nothing from storage directly;
	 * all storage access goes through the owning conversation.
	 */
	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		// Not implemented		
	}

	@Override
	public ContactData getFromContactData() {
		// Not implemented
		return null;
	}

	@Override
	public void setFromContactData(ContactData fromContactData) {
		// Not implemented		
	}

	@Override
	public ArrayList<ContactData> getToContactDatas() {
		// Not implemented
		return null;
	}

	@Override
	public void setToContactDatas(List<ContactData> toContactData) {
		// Not implemented
	}

	@Override
	public ArrayList<ContactData> getCcContactDatas() {
		// Not implemented
		return null;
	}

	@Override
	public void setCcContactDatas(List<ContactData> ccContactData) {
		// Not implemented
	}

	@Override
	public ArrayList<ContactData> getBccContactDatas() {
		// Not implemented
		return null;
	}

	@Override
	public void setBccContactDatas(List<ContactData> bccContactData) {
		// Not implemented
	}

	@Override
	public IAtomicMessageMetadata getAtomicMessageMetadata() {
		// Not implemented
		return null;
	}

	@Override
	public void setAtomicMessageMetadata(IAtomicMessageMetadata atomicMessageMetadata) {
		// Not implemented
	}

	@Override
	public IContact getVia() {
		// Not implemented
		return null;
	}

	@Override
	public void setVia(IContact via) {
		// Not implemented
	}

	@Override
	public ContactData getViaContactData() {
		// Not implemented
		return null;
	}

	@Override
	public void setViaContactData(ContactData viaContactData) {
		// Not implemented
	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		// Not implemented
	}

	@Override
	public String getSubject() {
		//Not implemented
		return null;
	}

	@Override
	public Boolean hasNonEmbeddedObjects() {
		//Not implemented
		return null;
	}

    @Override
    public void setHasNonEmbeddedObjects(Boolean hasNonEmbeddedObjects) {
        //Not implemented
    }

    @Override
    public void setHtmlData(HtmlDataObject htmlDataObjct) {
        //Not implemented

    }

	/**
	 * Mappings passed in are discarded.
	 */
	@Override
	public void addAtomicMessageToEmailMapping(IAtomicMessageToEmailMapping appearsInEmail) {
		//Not implemented
	}

	@Override
	public List<Integer> getIdsOfContainingEmails() {
		// Not implemented
		return null;
	}

	@Override
	public List<IAtomicMessageToEmailMapping> getSortedAtomicMessageToEmailMapping() {
		// Not implemented
		return null;
	}

	@Override
	public void setEmailContainingActualContent(
			IEmail emailContainingActualContent) {
		// Not implemented
		
	}

	@Override
	public IEmail getEmailContainingActualContent() {
		// Not implemented
		return null;
	}

	@Override
	public IImageToSourceMapping getImageToSourceMapping() {
		// Not implemented
		return null;
	}

	/**
	 * Reports that the root cannot be merged with other messages.
	 */
	@Override
	public boolean canMergeWithOtherMessages() {
		return false;
	}


	@Override
	public Boolean hasEmbeddedImages() {
		//Not implemented
		return null;
	}

	
}
