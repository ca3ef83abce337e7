package com.valvoza.additionLearning;

import com.valvoza.additionIdentification.SimpleAMSuffixIdentifier;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.AdditionsUtil;
import com.valvoza.commons.utils.DataModelUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class manages all the suspected suffixes - its primary purpose is for handling the situation where a suffix is declared as suspected but another message/app is changed to allow us to
 * declare it as known.
 * It uses the contained suffix list to identify which messages we need to return to and try to identify additions again.
 * This is done by:
 * 1.Marking a message as having a suspected suffix (using the list of contained suspected suffixes). It has no effect if suffix is
 * known.
 * 2.When a suffix is changed from a suspected suffix to a known suffix, we identify additions again for all the messages in the list of contained messages for this
 * suffix, removing the suffix from the contained list in these messages, and then setting the message in the contained messages list in the suffix to an empty list.
 */
public class SuspectedToKnownSuffixTool{
	
private static final Logger LOG = Logger.getLogger(SuspectedToKnownSuffixTool.class);
	
	/**
	 * Both fields are set only through the setters and are used in updateMessagesIfNeeded without
	 * null checks, so they must be set before that call.
	 */
	SimpleAMSuffixIdentifier suffixIdentifier ;	
	IDBProxyWrapper dbProxyWrapper;


	/**
	 * Mark the message as having a suspected suffix if the suffix is not known.
	 * @param isSuffixKnown
	 * @param atomicMessage
	 * @param suffix
	 */
	public void markMessageForUpdatingIfNeeded(boolean isSuffixKnown, IAtomicMessage atomicMessage, ISuffix suffix) {
		if (isSuffixKnown){
			return;
		}
		LogMF.debug(LOG, "msg [{0}] contains suspected suffix [{1}]. Marking it, so it can be removed when suffix becomes known.",
				atomicMessage.getId(),
				suffix.getId());
		
		List<IAtomicMessage> notUpdatedAMsOnSuffix = suffix.getContainingNotUpdatedMessages();
		List<ISuffix> containedSuspecetdSuffixesInMsg = atomicMessage.getContainedSuspecetdSuffixes();
		notUpdatedAMsOnSuffix.add(atomicMessage);
		suffix.setContainingNotUpdatedMessages(notUpdatedAMsOnSuffix);
		
		containedSuspecetdSuffixesInMsg.add(suffix);			   
		atomicMessage.setContainedSuspecetdSuffixes(containedSuspecetdSuffixesInMsg);
	}


	/**
	 * When a suffix is changed from a suspected suffix to a known suffix use this method to update all the AMs that contain this now known suffix.
	 * The method works by trying to identify the suffixes in all these messages again.
	 * @param isSuffixKnown
	 * @param isSuffixInitiallyKnown
	 * @param suffix
	 */
	public void updateMessagesIfNeeded(boolean isSuffixKnown, boolean isSuffixInitiallyKnown, ISuffix suffix) {
		if (!isSuffixKnown){
			return;
		}
		
		if (isSuffixInitiallyKnown){
			return;
		}
		
		List<IAtomicMessage> msgs = suffix.getContainingNotUpdatedMessages();
		for (IAtomicMessage msg : msgs){
			LogMF.debug(LOG, 
					"Since suffix [{0}] changed from suspected to known, identifying suffixes on msg [{1}], where the " +
					"suffix has appered when it was suspected.",
					suffix.getId(),
					msg.getId());
			
				suffixIdentifier.identifyAdditions(msg);
				
				//if the suffix is a valid addition of the msg sender, update the conversation
				if (isSuffixAdditionValid(suffix, msg)) {
					dbProxyWrapper.getDBProxy().updateToCurrentGeneration(msg.getConversation());
				}			
				
				List<ISuffix> containedSuspecetdSuffixesInMsg = msg.getContainedSuspecetdSuffixes(); 
				// removeById returns -1 when the suffix was not on the list; the message's list is
				// then left as it was.
				if (DataModelUtil.removeById(containedSuspecetdSuffixesInMsg, suffix) != -1){
					if (LOG.isTraceEnabled()){
						LogMF.trace(LOG, "Removing suspected suffix [{0}] from AM [{1}] list after identifying additions on AM.",suffix.getId(), msg.getId());
					}
					msg.setContainedSuspecetdSuffixes(containedSuspecetdSuffixesInMsg);
				} else{
					LogMF.warn(LOG,"Suffix [{0}] was not found on the suspected suffixes list of msg [{1}], when updating msg after suffix moved from suspected to unknown. This should have no effect, but it's a bug and was not supposed to happen", suffix.getId(), msg.getId());
				}
					
			}
		
		// Every listed message has now been handled, so the suffix no longer points to any
		// message.
		suffix.setContainingNotUpdatedMessages(new ArrayList<IAtomicMessage>());
		
		
	}


	/**
	 * @param suffix
	 * @param msg
	 * @return true if the suffix is a valid addition of the message sender
	 */
	private boolean isSuffixAdditionValid(ISuffix suffix, IAtomicMessage msg) {
		if (suffix == null){
			return false;
		}
		IContact from = msg.getFrom();
		if (from==null) {
			return false;
		}
		return AdditionsUtil.getAdditionsUtil().isAdditionValid(suffix.getId(),from.getId());
	}


	/**
	 * Move all the contained suspected suffixes and their containing not updated AM list from the duplicate to the original.
	 * @param orig
	 * @param duplicate
	 */
	public void copyContainedSuspectedSuffixes(IAtomicMessage orig, IAtomicMessage duplicate) {
		try{ 
		List<ISuffix> containedSuspecetdSuffixesInOrig = orig.getContainedSuspecetdSuffixes();
		List<ISuffix> containedSuspecetdSuffixesInDuplicate = duplicate.getContainedSuspecetdSuffixes();
		for (ISuffix suspectedSuffixInDuplicate: containedSuspecetdSuffixesInDuplicate){
			LogMF.debug(LOG, "Moving suspcted suffix [{0}] from duplicate AM [{1}] to original AM [{2}]", 
					suspectedSuffixInDuplicate.getId(),duplicate.getId(),orig.getId());
			if (!DataModelUtil.containsById(containedSuspecetdSuffixesInOrig, suspectedSuffixInDuplicate)){
				containedSuspecetdSuffixesInOrig.add(suspectedSuffixInDuplicate);
				orig.setContainedSuspecetdSuffixes(containedSuspecetdSuffixesInOrig);
			} else{
				LogMF.warn(LOG, "Intended to move suspcted suffix [{0}] from duplicate AM [{1}] to original AM [{2}], but the suffix was already there. This has no effect but is not supposed to happen.",
						suspectedSuffixInDuplicate.getId(),duplicate.getId(),orig.getId());
			}
			List<IAtomicMessage>  containingNotUpdatedMessagesInSuffix = 
				suspectedSuffixInDuplicate.getContainingNotUpdatedMessages();
			
			if (!DataModelUtil.containsById(containingNotUpdatedMessagesInSuffix, orig)){
				containingNotUpdatedMessagesInSuffix.add(orig);
				suspectedSuffixInDuplicate.setContainingNotUpdatedMessages(containingNotUpdatedMessagesInSuffix);
			} else{
				LogMF.warn(LOG, "Intended to add to the list of suspcted suffix [{0}] (instead of duplicate AM [{1}]) the original AM [{2}], but the AM was already there. This has no effect but is not supposed to happen." ,
						suspectedSuffixInDuplicate.getId(),duplicate.getId(),orig.getId());
			}
			
			// The check comes before removal so a missing duplicate is logged instead of passing
			// unnoticed.
			if(DataModelUtil.containsById(containingNotUpdatedMessagesInSuffix, duplicate)){
				DataModelUtil.removeById(containingNotUpdatedMessagesInSuffix, duplicate);
				suspectedSuffixInDuplicate.setContainingNotUpdatedMessages(containingNotUpdatedMessagesInSuffix);
			} else{
				LogMF.warn(LOG, "Intended to remove from the list of suspcted suffix [{0}] the duplicate AM [{1}] (it's replaced by the original AM [{2}]), but the duplicate AM was not there. This has no effect but is not supposed to happen." ,suspectedSuffixInDuplicate.getId(),duplicate.getId(),orig.getId());
			}
		}
		
		}catch (Exception exception){
			LOG.error("caught exception while copying suspected suffixes from duplicate AM to original AM: ",exception);
		}
		
	}


	/**
	 * @param simpleAMSuffixIdentifier the simpleAMSuffixIdentifier to set
	 */
	public void setSimpleAMSuffixIdentifier(SimpleAMSuffixIdentifier simpleAMSuffixIdentifier) {
		suffixIdentifier = simpleAMSuffixIdentifier;
	}


	/**
	 * @param dbProxyWrapper the dbProxyWrapper to set
	 */
	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

}
