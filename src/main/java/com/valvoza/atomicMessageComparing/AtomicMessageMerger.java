package com.valvoza.atomicMessageComparing;

import com.valvoza.additionLearning.SuspectedToKnownSuffixTool;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.SpecificContact;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollectionUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.contentParsing.ParsingUtils.ContactParserUtils;
import com.valvoza.pce.AtomicMessageMetadataHandler;
import com.valvoza.pceUtils.IAtomicMessageComparer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Merges a duplicate atomic message into the original, then deletes the duplicate. All setters
 * must be called before merge.
 */
public class AtomicMessageMerger {

		
	private static final Logger log = Logger.getLogger(AtomicMessageMerger.class);

	private static final Logger structureLog = Logger.getLogger("structureInfo." + log.getName());


	List<IAtomicMessageComparer> messageComparers;


	AMComparingEmailTailHandler emailTailHandler;

	IDBProxyWrapper dbProxyWrapper;

	SuspectedToKnownSuffixTool suspectedToKnownSuffixTool;

	private AtomicMessageMetadataHandler atomicMessageMetadataHandler;

	private ContactParserUtils contactParserUtil;
	
	/**
	 * Run the merge process if the diff says both messages are the same:
	 * the duplicate message is merged into the original one and then deleted.
	 * @param messageDiff The messageDiff to merge
	 * @return true if two atomic messages merge successfully, false otherwise
	 */
	public boolean merge(AtomicMessageDiff messageDiff) {
		// A null diff, or one whose messages differ, returns false with nothing changed.
		if (messageDiff == null) {
			return false;
		}
		if (!messageDiff.areTheSame()){
			return false;
		}
			
		return mergeDiff(messageDiff);
	}

	private boolean mergeDiff(AtomicMessageDiff diff) {				
		IAtomicMessage orig = diff.getOriginalMessage();
		IAtomicMessage duplicate = diff.getDuplicateMessage();

		// Messages that cannot be merged with other messages (e.g., too many messages in the conversation) are left as is:
		if (!orig.canMergeWithOtherMessages()){
			LogMF.warn(log, "Message {0} cannot be merged with message {1}. Probably too many messages in conversation.",orig.getId(),duplicate.getId());
			return false;			
		}
		
		if (!duplicate.canMergeWithOtherMessages()){
			LogMF.warn(log, "Message {0} cannot be merged with message {1}. Probably too many messages in conversation.",duplicate.getId(),orig.getId());
			return false;			
		}
		
		
		// Both merge checks run before anything is changed, so a refused merge leaves both
		// messages untouched.
		logMerge(orig, duplicate);

		mergeMetadataAndFlags(orig, duplicate);

		// Order matters: conversation, tail, email mappings and parent/child links all move to the
		// original before the duplicate is deleted, so nothing kept still points at the deleted
		// message.
		mergeConversations(orig, duplicate);

		// Handle email tail:
		emailTailHandler.handleEmailTail(diff);

		// Handle email mappings:
		mergeEmailMappings(orig, duplicate, diff);

		// delete duplicate from old parent children and children parents, and add new
		mergeParentsAndChildren(orig, duplicate);

		// the duplicate has been merged into the original: delete it
		dbProxyWrapper.getDBProxy().deleteAtomicMessage(duplicate);

		return true;
	}



	private void logMerge(IAtomicMessage orig, IAtomicMessage duplicate) {
		// Log message merge
		LogMF.info(structureLog, "Merging AMS: {0} -> {1}", duplicate.getId(), orig.getId());
		
		StatisticsCollectionUtil.collectStatisticsOnMessageMerge(orig, duplicate);
	}
	

	/**
	 * Merges the metadata, and the flags - that they will be preserved in the merged (original) message.
	 * @param orig
	 * @param duplicate
	 */
	private void mergeMetadataAndFlags(IAtomicMessage orig, IAtomicMessage duplicate) {
		//maybe the original doesn't allow suffix learning, but the duplicate does:
		if (duplicate.isValidForSuffixLearning()){
			// Once the duplicate allows suffix learning, the merged message does too; it is never
			// switched off here.
			orig.setValidForSuffixLearning(true);
		}

		//copy all suspect suffixes from 'outgoing' to 'merged into' msg:
		suspectedToKnownSuffixTool.copyContainedSuspectedSuffixes(orig, duplicate);
		
		//merge metadata:
		getAtomicMessageMetadataHandler().mergeMetadatas(orig.getAtomicMessageMetadata(), duplicate.getAtomicMessageMetadata());
		
		// merge contact data:
		mergeContacts(orig, duplicate);
		
		
		// merge flags:
		if (duplicate.hasNonEmbeddedObjects()){
			// Set if either message has non-embedded objects; never cleared here.
			orig.setHasNonEmbeddedObjects(true);			
		}
		
		
	}

	
	/**
	 * Merges the contact data we got the duplicate message and we have in the orig.
	 * The from and via are taken from the duplicate only when the orig has none.
	 * @param orig
	 * @param duplicate
	 */
	private void mergeContacts(IAtomicMessage orig,
			IAtomicMessage duplicate) {
		
		// Times the whole contact merge, from, via, to, cc and bcc.
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("MergeContactsOnMessages");

		
		// set from (if there is no from in the orig):
				IContact from = orig.getFrom();
				// The original's from is kept; the duplicate's fills it only when it is missing.
				// Contact data is merged either way.
				if (from == null) {					
					orig.setFrom(duplicate.getFrom());
				} 
				// Merge the from contact data:
				ContactData newFromContactData = contactParserUtil.mergeContactData(orig.getFromContactData(), duplicate.getFromContactData());
				orig.setFromContactData(newFromContactData);
				
				// set via (if there is no via in the orig):
				IContact via = orig.getVia();
				// The original's via is kept; the duplicate's fills it only when it is missing.
				// Contact data is merged either way.
				if (via == null) {					
					orig.setVia(duplicate.getVia());
				} 
				// Merge the via contact data:
				ContactData newViaContactData = contactParserUtil.mergeContactData(orig.getViaContactData(), duplicate.getViaContactData());
				orig.setViaContactData(newViaContactData);
				
				//merge 'to' contacts
				mergeToContacts(orig, duplicate);

				//merge 'cc' contacts
				mergeCcContacts(orig, duplicate);

				//merge 'bcc' contacts
				mergeBccContacts(orig, duplicate);

				perfUtil.stop();
	}

	/**
	 * Merges the to contact datas
	 * @param orig
	 * @param duplicate
	 */
	private void mergeToContacts(IAtomicMessage orig, IAtomicMessage duplicate) {
		
		List<SpecificContact> newContactsList = contactParserUtil.mergeContactList(orig.getTo(), duplicate.getTo());
		//if newList's size == origList's size => they're the same.
		if(newContactsList.size() != orig.getTo().size()){
			// The contact list is replaced only when the merge changed its size, but the contact
			// datas are always replaced. For example, 2 original plus 1 new recipient gives 3, so
			// both lists are set.
			orig.setTo(toContacts(newContactsList));
		}
		orig.setToContactDatas(toContactDatas(newContactsList));
	}

	/**
	 * Merges the cc contact datas
	 * @param orig
	 * @param duplicate
	 */
	private void mergeCcContacts(IAtomicMessage orig, IAtomicMessage duplicate) {
		
		List<SpecificContact> newContactsList = contactParserUtil.mergeContactList(orig.getCc(), duplicate.getCc());
		//if newList's size == origList's size => they're the same.
		if(newContactsList.size() != orig.getCc().size()){
			orig.setCc(toContacts(newContactsList));
		}
		orig.setCcContactDatas(toContactDatas(newContactsList));
	}

	/**
	 * Merges the bcc contact datas
	 * @param orig
	 * @param duplicate
	 */
	private void mergeBccContacts(IAtomicMessage orig, IAtomicMessage duplicate) {
		
		List<SpecificContact> newContactsList = contactParserUtil.mergeContactList(orig.getBcc(), duplicate.getBcc());
		//if newList's size == origList's size => they're the same.
		if(newContactsList.size() != orig.getBcc().size()){
			orig.setBcc(toContacts(newContactsList));
		}
		orig.setBccContactDatas(toContactDatas(newContactsList));
	}

	/**
	 * Gets a list of specific contacts and returns it's matching
	 * list of original contacts.
	 * @param specificContactsList
	 * @return
	 */
	private List<IContact> toContacts(List<SpecificContact> specificContactsList){
		
		// An empty or null input gives an immutable empty list, so callers must not add to the
		// result.
		if(ListUtil.isEmpty(specificContactsList)){
			return Collections.emptyList();
		}
		
		List<IContact> res = new ArrayList<IContact>();
		for(int i=0;i<specificContactsList.size();i++){
			res.add(specificContactsList.get(i).getOriginalContact());
		}
		
		return res;
	}
	
	/**
	 * Gets a list of specific contacts and returns it's matching
	 * list of contact data.
	 * @param specificContactsList
	 * @return
	 */
	private List<ContactData> toContactDatas(List<SpecificContact> specificContactsList){
		
		// An empty or null input gives an immutable empty list, so callers must not add to the
		// result.
		if(ListUtil.isEmpty(specificContactsList)){
			return Collections.emptyList();
		}
		
		List<ContactData> res = new ArrayList<ContactData>();
		for(int i=0;i<specificContactsList.size();i++){
			res.add(specificContactsList.get(i).getContactData());
		}
		
		return res;
	}
	
	/**
	 * merge the children and parents can connect the relevant parent/children to the original message:
	 * @param orig
	 * @param duplicate
	 */
	private void mergeParentsAndChildren(IAtomicMessage orig, IAtomicMessage duplicate) {		
					
		
		List<IAtomicMessage> origParents = orig.getParents();
		List<IAtomicMessage> origChildren = orig.getChildren();
		
		
		// indicates if need to perform update after merge
		boolean origParentsChanged = false;
		boolean origChildrenChanged = false;
		
		
		// A null list becomes a new list flagged as changed, so it is written back even when the
		// duplicate has no links.
		if (origParents == null){
			LogMF.warn(log, "While merging, original message parents returned as null. Original message {0}. duplicate {1}",orig.getId(),duplicate.getId());
			origParents = new ArrayList<IAtomicMessage>();
			origParentsChanged = true;
		}
		
		if (origChildren == null){
			LogMF.warn(log, "While merging, original message children returned as null. Original message {0}. duplicate {1}",orig.getId(),duplicate.getId());			
			origChildren = new ArrayList<IAtomicMessage>();
			origChildrenChanged = true;
		}
				
		
		// now lets look at the parents of the duplicate message:
		List<IAtomicMessage> duplicateParents = duplicate.getParents();
		if (!ListUtil.isEmpty(duplicateParents)) {
			// The flag passed in is returned as is unless a new link is added, so an earlier true
			// is never lost.
			origParentsChanged = mergeParents(orig, duplicate, origParents, origParentsChanged, duplicateParents);
		} 
		
		
		// now lets look at the children of the duplicate message:
		List<IAtomicMessage> duplicateChildren = duplicate.getChildren();		
		if (!ListUtil.isEmpty(duplicateChildren)) {
			origChildrenChanged = mergeChildren(orig, duplicate, origChildren, origChildrenChanged, duplicateChildren);
		} 							
		
		//if needed, save changes to orig parents list
		if (origParentsChanged) {						
			orig.setParents(origParents);			
		}		
		
		//if needed, save changes to orig children list
		if (origChildrenChanged) {
			orig.setChildren(origChildren);
		}
	}

	
	
	/** Update orig-children link*/
	private boolean mergeChildren(IAtomicMessage orig, IAtomicMessage duplicate,
			List<IAtomicMessage> origChildren, boolean origChildrenChanged, List<IAtomicMessage> duplicateChildren) {
		for (IAtomicMessage duplicateChild : duplicateChildren) {
			if (duplicateChild == null) {
				// skip null children
				LogMF.warn(log, "Message {0} have a null as a child.", duplicate.getId());
				continue;
			}
			//get the current parents of the old child:
			List<IAtomicMessage> duplicateChildParents = duplicateChild.getParents();

			// original is already parent of duplicate child: remove duplicate:
			if (DataModelUtil.indexOfById(duplicateChildParents, orig) != -1) {
				// The original is already linked here, so only the duplicate is dropped; replacing
				// it would list the original twice.
				DataModelUtil.removeById(duplicateChildParents, duplicate);				
			} else {
				// replace the duplicate with original in the parents of the old child:				
				DataModelUtil.replaceById(duplicateChildParents, duplicate, orig);
			}
			//finish usage of the old child: update parents to it.
			duplicateChild.setParents(duplicateChildParents);
			
			
			//add the duplicate child to the new orig atom;
			//check if orig parent already have this child
			//(e.g., there might be 3 messages, that 1 and 2 are identical, and they have 3 as a child)
			
			if (!DataModelUtil.containsById(origChildren, duplicateChild)) {
				// Links are matched by id, not object identity. For example, with messages 1 and 2
				// merged and 3 a child of both, 3 is listed once.
				origChildren.add(duplicateChild);
				origChildrenChanged = true;
			}
		}
		return origChildrenChanged;
	}

		/** Update orig-parent link*/
	private boolean mergeParents(IAtomicMessage orig, IAtomicMessage duplicate,
			List<IAtomicMessage> origParents, boolean origParentsChanged, List<IAtomicMessage> duplicateParents) {
		for (IAtomicMessage duplicateParent : duplicateParents) {
			if (duplicateParent == null) {
				// skip null parents
				LogMF.warn(log, "Message {0} have null as a parent.", duplicate.getId());
				continue;
			}
			//get the current children of the old parent:
			List<IAtomicMessage> duplicateParentChildren = duplicateParent.getChildren();

			// original is already child of duplicate parent: remove duplicate:
			if (DataModelUtil.indexOfById(duplicateParentChildren, orig) != -1) {
				// The original is already linked here, so only the duplicate is dropped; replacing
				// it would list the original twice.
				DataModelUtil.removeById(duplicateParentChildren, duplicate);				
			} else {
				// replace the duplicate with original in the children of the old parent:				
				DataModelUtil.replaceById(duplicateParentChildren, duplicate, orig);
			}
			//finish usage of the old parent: update children to it.
			duplicateParent.setChildren(duplicateParentChildren);

			
			//add the duplicate parent to the new orig atom;
			//check if orig child already have this parent
			//(e.g., there might be 3 messages, that 1 and 2 are identical, and they have 3 as a parent)
			
			if (!DataModelUtil.containsById(origParents, duplicateParent)) {
				origParents.add(duplicateParent);
				origParentsChanged = true;
			}
		}
		return origParentsChanged;
	}
	


	private void mergeEmailMappings(IAtomicMessage orig, IAtomicMessage duplicate, 
			AtomicMessageDiff diff) {

		// Each email holding the duplicate gets the original in its place, and its image-tag
		// matches are re-keyed from the duplicate's id.
		List<IAtomicMessageToEmailMapping> emailsContainingDuplicateMessage = duplicate.getSortedAtomicMessageToEmailMapping();


		for (IAtomicMessageToEmailMapping emailWithDuplicateMapping : emailsContainingDuplicateMessage) {			
			// going over duplicate email mappings: replace the duplicate message with the original in each email:
			replaceMessageInEmail(orig, duplicate,emailWithDuplicateMapping.getEmail());
			//update the match objects of the duplicate message, that we took from it.
			updateDuplicateMatchesObjects(emailWithDuplicateMapping, duplicate.getId(), diff);					
		}

		// since we also possibly linked the duplicate mapping to the original, we should update the 
		// first email in the original. 
		IEmail origFirstEmail = orig.getFirstEmailDigestedWithMessage();
		IEmail duplicateFirstEmail = duplicate.getFirstEmailDigestedWithMessage();

		// The lower email id is kept as the first email. For example, original 12 and duplicate 7
		// gives 7.
		if (origFirstEmail.getId() > duplicateFirstEmail.getId()){
			orig.setFirstEmailDigestedWithMessage(duplicate.getFirstEmailDigestedWithMessage());
		}
	}
	
	private void updateDuplicateMatchesObjects(
			IAtomicMessageToEmailMapping emailWithDuplicateMapping, int duplicateAtomicMessageId, AtomicMessageDiff diff) {
										
		// Without matches objects the mapping is left as it is.
		List<IContentDataMatchingObject> matchesObjects = diff.getMatchesObjects();
		
		//Get out of here if needed
		if (ListUtil.isEmpty(matchesObjects)) {
			return;
		}
		
		//We update the mapping with the matches objects we got from the diff, for image tags:
		emailWithDuplicateMapping.updateDuplicateMatchesObjectsForImageTags(matchesObjects, duplicateAtomicMessageId);
						
	}


	private void mergeConversations(IAtomicMessage orig,
			IAtomicMessage duplicate) {

		IConversation conv = orig.getConversation();
		//If orig msg doesn't have a conversation, but the duplicate does- add the orig to the duplicate's conversation
		List<IAtomicMessage> convMsgs;
		// If the original has no conversation it joins the duplicate's, and if neither has one
		// nothing changes. Either way the duplicate is taken out of the conversation.
		if (conv == null) {
			IConversation duplicateConversation = duplicate.getConversation();
			if (duplicateConversation == null) {
				return;
			}
			orig.setConversation(duplicateConversation);
			conv = duplicateConversation;
			convMsgs = conv.getMessages();
			convMsgs.add(orig);
		} else {
			convMsgs = conv.getMessages();
		}
		 
		// List.remove(Object) drops only the first element equal to the duplicate.
		convMsgs.remove(duplicate);
		conv.setMessages(convMsgs);		
	}

	/**
	 * Replace the duplicate message with the original one in the given email.
	 * @param orig Original AtomicMessage to replace duplicate message with
	 * @param duplicate Duplicate AtomicMessage to replaced with original message
	 * @param emailWithDuplicate Email to run replace on
	 */
	private void replaceMessageInEmail(IAtomicMessage orig,
			IAtomicMessage duplicate, IEmail emailWithDuplicate) {


		emailWithDuplicate.replaceMessageInEmail(orig, duplicate);

	}



	
	public void setMessageComparers(List<IAtomicMessageComparer> messageComparers) {
		this.messageComparers= messageComparers;
	}


	public void setEmailTailHandler(AMComparingEmailTailHandler emailTailHandler) {
		this.emailTailHandler = emailTailHandler;
	}
	

	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

	public void setSuspectedToKnownSuffixTool(
			SuspectedToKnownSuffixTool suspectedToKnownSuffixTool) {
		this.suspectedToKnownSuffixTool = suspectedToKnownSuffixTool;
	}




	public AtomicMessageMetadataHandler getAtomicMessageMetadataHandler() {
		return atomicMessageMetadataHandler;
	}




	public void setAtomicMessageMetadataHandler(
			AtomicMessageMetadataHandler atomicMessageMetadataHandler) {
		this.atomicMessageMetadataHandler = atomicMessageMetadataHandler;
	}




	public void setContactParserUtil(ContactParserUtils contactParserUtil) {
		this.contactParserUtil = contactParserUtil;
	}

	
}
