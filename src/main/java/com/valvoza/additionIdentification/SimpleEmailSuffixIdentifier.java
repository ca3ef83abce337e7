package com.valvoza.additionIdentification;

import com.valvoza.additionLearning.SuffixesContentIdentifier;
import com.valvoza.commons.dataModel.IAddition;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 *  This class provides suffix identification on an email: known email
 *  suffixes found at the end of the primary message are cut off and
 *  appended to the tail of the containing emails.
 *
 **/
public class SimpleEmailSuffixIdentifier {

	private static final Logger logger = Logger
			.getLogger(SimpleEmailSuffixIdentifier.class);

	/**
	 * Message content and tails are written only to this separate logger, so they can be switched
	 * on apart from the normal log.
	 */
	private static final Logger userdataLogger = Logger.getLogger("userdata." + logger.getName());

	ContentAdditionRemover contentAdditionRemover;
	
	SuffixesContentIdentifier suffixesContentIdentifier;
	
	/** for getting the application's global contact */
	IDBProxyWrapper dbProxyWrapper;
	
	private ISuffixKnownDecider suffixKnownDecider;
	
	/** 
	 * Identify additions in this email that its primary message ends with
	 * 
	 * @param email
	 * @param stopOnSenderSuffix whether the suffixes of the sender's contact are matched too.
	 */
	public void identifyEmailSuffixes(IEmail email, boolean stopOnSenderSuffix) {
		// Stopped in the finally block, so it runs on every path, early return included.
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("SimpleEmailSuffixIdentifier: identifySuffixes");
		try {
			if (logger.isDebugEnabled()) {
				LogMF.debug(logger, "Trying to find suffixes for Email [{0}].", new Object[] {email.getId()});
			}

			
			List<IAtomicMessage> emailMsgs = email.getMessages();
			
			List<ISuffix> suffixes =  getGlobalEmailSuffixes();
			
			// The primary message is taken to be the last message of the email.
			IAtomicMessage lastMsg = emailMsgs.get(emailMsgs.size() - 1);
			
			// Any sender suffix that is not an email suffix ends the run of removable suffixes in
			// findTopmostSuffix, so email suffixes below it stay in place.
			if (stopOnSenderSuffix) {
				List<ISuffix> senderSuffixes = getContactSuffixes(lastMsg.getFrom());
				suffixes.addAll(senderSuffixes);
			}
			
			ParsingContentData lastMsgParsingData = lastMsg.getParsingData();
			if (lastMsgParsingData == null) {
				LogMF.warn(logger, "Primary message {0} have no parsingData. Not identifying suffixes on email.", new Object[] {lastMsg.getId()});
				return;
			}
			
			// Suffix indexes found below refer to this clean text from the current message start,
			// not to lastMsg.getEpt().
			EPT lastMsgContent = lastMsgParsingData.getCleanPlainText(lastMsgParsingData.getCurrentMessageStartIndex(), null);
			
			List<AdditionIdentificationData> foundSuffixes = suffixesContentIdentifier.matchSuffixesOnEntireContent(lastMsgContent, suffixes);
			 
			if (userdataLogger.isTraceEnabled()) {
				StringBuilder log = new StringBuilder("When identifying suffixes on email ");
				log.append(email).append(", msg ept \n[\n").append(lastMsgContent).append("\n].");
				log.append("Possible suffixes are ").append(suffixes);
				log.append(". Found ").append(foundSuffixes.size()).append(" suffixes: ").append(foundSuffixes);
				
				userdataLogger.trace(log);
			}

			applyFoundSuffixes(lastMsg, lastMsgContent, foundSuffixes);
			
		} catch (Exception exception) {
			logger.error("Failed identifying suffixes on email " +email.getId() + ": ",
					exception);
		} finally {
			perfUtil.stop();
		}
	}

	/**
	 * Everything from the topmost usable suffix to the end is cut off as a tail. For example,
	 * content of length 500 with the topmost suffix at 420 keeps 0..420 in the message, and the
	 * 80-char tail 420..500 goes to the emails.
	 */
	private void applyFoundSuffixes(IAtomicMessage lastMsg,
			EPT lastMsgContent, List<AdditionIdentificationData> foundSuffixes) {

		if (ListUtil.isEmpty(foundSuffixes)) {
			return;  // no suffixes
		}
		
		
		AdditionIdentificationData topMostIdentificationData = findTopmostSuffix(foundSuffixes);
		if (topMostIdentificationData == null) {
			return; // no suffix to apply.
		}
		
		EPT tail = lastMsgContent.subSequence(topMostIdentificationData.index, lastMsgContent.length());
		EPT ept = lastMsgContent.subSequence(0,topMostIdentificationData.index);
		// A blank tail leaves the message and its emails unchanged.
		if (EPT.isBlank(tail)) {
			logger.debug("Found empty tail while searching for known email suffixes.");
			return;
		}

		ParsingContentData parsingData = lastMsg.getParsingData();
		// Parsing data is updated from the shortened EPT before the EPT itself is stored, matching
		// the order in ContentAdditionRemover.
		parsingData.applyEptChangesToContent(ept);
		lastMsg.setParsingData(parsingData);
		lastMsg.setEpt(ept);
		
		if (userdataLogger.isDebugEnabled()) {
			LogMF.debug(userdataLogger,"Found tail while searching for known email suffixes. Message Id: {0}. Tail found comprised of {1} suffixes. Tail is : \n{2}\n",
					new Object [] { lastMsg.getId(), foundSuffixes.size(), tail });
		}

		if (logger.isDebugEnabled()) {
			LogMF.debug(logger, "Appending tail to ept while merging messages. Message:{0}. Tail length:{1}.  Emails:{2}", 
					new Object[] {lastMsg.getId(), tail.length(), lastMsg.getContainingEmails()});
		}
		
		// for all the emails containing this message - add the tail to them.
		for (IEmail email : lastMsg.getContainingEmails()) {
			EPT tailBefore = email.getTailEPT();
			// The new tail goes in front of the tail the email already had.
			email.setTailEPT(EPT.concat(tail,tailBefore));
		}

	}

	/**
	 * Walk the found suffixes in order and return the last one of the leading
	 * run of known email suffixes. Stops at the first suffix that is not an
	 * email suffix or is not known.
	 * 
	 * @param foundSuffixes
	 * @return the found known suffix that we can use, or null if there is none. 
	 */
	private AdditionIdentificationData findTopmostSuffix(
			List<AdditionIdentificationData> foundSuffixes) {
		AdditionIdentificationData prevAdditionIdentificationData = null;
		for (AdditionIdentificationData additionIdentificationData : foundSuffixes) {
			IAddition addition = additionIdentificationData.addition;
			// A null addition is skipped and does not end the run.
			if (addition == null) {
				continue;
			}
			
			if (!(addition instanceof ISuffix)) {
				return prevAdditionIdentificationData;
			}
			
			ISuffix suffix = (ISuffix) addition;
			
			if (!suffix.isEmailSuffix()) {
				// we don't want the topmost removed suffix to be a contact suffix
				return prevAdditionIdentificationData;
			}
			// suffixKnownDecider must be set before any email suffix is found.
			if (!suffixKnownDecider.isSuffixKnown(suffix)) {
				return prevAdditionIdentificationData;
			}
			prevAdditionIdentificationData = additionIdentificationData;
		}
		
		return prevAdditionIdentificationData;
	}

	private List<ISuffix> getGlobalEmailSuffixes() {
		return dbProxyWrapper.getDBProxy().getGlobalEmailSuffixContact().getSuffixes();
	}

	private List<ISuffix> getContactSuffixes(IContact contact) {
		if (contact == null) {
			// A missing sender contributes no suffixes.
			return Collections.emptyList();
		}
		
		return contact.getSuffixes();
	}

	public void setAdditionRemover(ContentAdditionRemover additionRemover) {
		this.contentAdditionRemover = additionRemover;
	}

	public void setSuffixesIdentifier(SuffixesContentIdentifier suffixesIdentifier) {
		this.suffixesContentIdentifier = suffixesIdentifier;
	}

	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

	public ISuffixKnownDecider getSuffixKnownDecider() {
		return suffixKnownDecider;
	}

	public void setSuffixKnownDecider(ISuffixKnownDecider suffixKnownDecider) {
		this.suffixKnownDecider = suffixKnownDecider;
	}


	
}
