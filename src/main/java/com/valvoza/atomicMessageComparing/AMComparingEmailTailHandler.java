package com.valvoza.atomicMessageComparing;

import com.valvoza.additionIdentification.ISuffixKnownDecider;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDBProxyWrapper;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class takes care of email tail: when it 
 * <br> 1) appeared in a message, we clean it, and
 * append it to the email related to the message.
 * <br>2) We send it to the email tail learner so it
 * can learn new email suffixes.
 *
 */
public class AMComparingEmailTailHandler {
	private static final Logger log = Logger.getLogger(AMComparingEmailTailHandler.class);
	
	private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());

	IDBProxyWrapper dbProxyWrapper;
	ISuffixKnownDecider suffixKnownDecider;
	EmailSuffixFromTailCreator emailSuffixFromTailCreator;
	
	
	/**
	 * The method searches the tail range and removes found tails from messages.
	 * @param diff the compared messages and their divergence indexes
	 */
	public void handleEmailTail(AtomicMessageDiff diff){				
				
		// Each side with extra content is handled on its own, so one call can cut a tail from both
		// messages.
		if (!diff.doesOriginalMessageHasExtraContent() && !diff.doesDuplicateMessageHasExtraContent()) {
			// no extra content: nothing to do:
			return;			
		}
		
		// whatever tail/s we have- we try to report them to the emailSuffixLearner, and to append them to emails:
		if (diff.doesOriginalMessageHasExtraContent()){
			log.trace("When handling the email tail, we found extra content on the original message. We remove it from the message and add it to the emails.");
			IAtomicMessage original = diff.getOriginalMessage();
				
			// Where there is tail- we remove it, and handle it:
			extractEmailTail(original, diff.getDivergenceIndexAtOriginalContentEpt());						
		}
		
		if (diff.doesDuplicateMessageHasExtraContent()){			
			log.trace("When handling the email tail, we found extra content on the duplicate message. We remove it from the message and add it to the emails.");
			IAtomicMessage duplicate = diff.getDuplicateMessage();
						
			// Where there is tail- we remove it, and handle it:
			extractEmailTail(duplicate, diff.getDivergenceIndexAtDuplicateContentEpt());
			
		}
			
	}
		
	/**
	 * Splits the message's clean text at eptIndex: the part from eptIndex onward is the tail. A
	 * blank tail leaves the message content, the learner and the emails untouched.
	 */
	private void extractEmailTail(IAtomicMessage atomicMessage, ParsingDataIndex eptIndex) {
		ParsingContentData parsingData = atomicMessage.getParsingData();

		LogMF.trace(log, "Marking and getting tail, starting at index [{0}]",eptIndex);
		
		EPT tail = parsingData.getCleanPlainText(eptIndex, null);
		
		tail = tail.trim();
		if (EPT.isBlank(tail)){
			// a blank tail: leave the message content as is
			return;
		}
		
		// The new message content runs from the message start up to the divergence index, so
		// everything from that index on is cut from the message and kept only as the tail.
		EPT newEPT = parsingData.getCleanPlainText(parsingData.getCurrentMessageStartIndex(), eptIndex);
		
		// "reset" the message in the parsing data, so that the parsing data matches the ept of the message (which we modify):
		parsingData.applyEptChangesToContent(newEPT);

		// The parsing data is reset to the shortened content before it and the new EPT are set
		// back on the message, so the two describe the same text.
		atomicMessage.setParsingData(parsingData);
		atomicMessage.setEpt(newEPT);
		
		// an empty tail has nothing to learn or append:
		if (tail.isEmpty()){
			LogMF.trace(userDataLog, "Tail found on atomic message {0} is empty.", atomicMessage.getId());
			return;
		}
				
		// a tail was found- pass it to the learning functionality:
		emailSuffixFromTailCreator.learnEmailSuffix(tail);
				        		
		if (userDataLog.isDebugEnabled()){
			LogMF.debug(userDataLog, "Found tail while merging messages. Message Id: {0}. Tail is : \n{1}\n",atomicMessage.getId(),tail);			    
		}
		
		if (log.isDebugEnabled()){
			LogMF.debug(log, "Appending tail to ept while merging messages. Message:{0}. Tail length:{1}.  Emails:{2}", atomicMessage.getId(),tail.length(),atomicMessage.getContainingEmails());			    
		}
		
		// append the found tail to the email tailEPT:
		for (IEmail email : atomicMessage.getContainingEmails()){
			EPT tailBefore = email.getTailEPT();
			email.setTailEPT(EPT.concat(tail, tailBefore));
		}

		
		
	}

	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

	public void setSuffixKnownDecider(ISuffixKnownDecider suffixKnownDecider) {
		this.suffixKnownDecider = suffixKnownDecider;
	}
	
	public void setEmailSuffixFromTailCreator(EmailSuffixFromTailCreator emailSuffixFromTailCreator) {
		this.emailSuffixFromTailCreator = emailSuffixFromTailCreator;
	}

		
}
