package com.valvoza.atomicMessageParsing;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ExceptionHolder;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.ViolentPlainTextCleaner;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.contentParsing.AMIdentificationData;
import com.valvoza.contentParsing.AMIdentificationDataHandler;
import com.valvoza.contentParsing.AtomicMessageStructureUtil;
import com.valvoza.contentParsing.IContentAMIdentifier;
import com.valvoza.contentParsing.ParsingUtils.ParsingContentFactory;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This is the top level to parse an html - find the split points of the atomic messages.
 * It works by getting a parsing content data (which represent a html structure) as an input and scan the dom and info about the parts (start and end
 * index and meta data) one at a time, using a list of {@link IContentAMIdentifier} for identification, and sending the identification data to a {@link AMIdentificationDataHandler}. 
 * When we find a "hole" (a (hopefully) complete message
 * , or an AM that can be inserted into an existing email) we use the {@link AMIdentificationDataHandler} to 
 * get the identification data, and we use it to either create a new email and insert the message to it, or to insert to an existing email.
 * 
 * We reset the identificationDataHandler, the identifiers parse one location at a time, if they consume everything then
 * we call the identification data handler to find the corresponding email and insert the last message to it. 
 */
public class AMContentParser implements IAtomicMessageParser {

	private static final String TOO_MANY_MESSAGES_REASON = "Too many messages in email";
	/**
	 * Shared by all instances and set through the static setter. It is used without a null check
	 * once an email exceeds the message limit, so it must be set before that can happen.
	 */
	private static ExceptionHolder exceptionHolder;
	private static final Logger LOG = Logger.getLogger(AMContentParser.class);
	private static final Logger userDataLog = Logger.getLogger("userdata." + LOG.getName());
	
	private ParsingContentFactory parsingContentFactory;
	
	/**
	 * List of identifiers. These are the actual objects that look at the content data and return the identification data
	 */
	private List<IContentAMIdentifier> amIdentifiers;
	private AtomicMessageStructureUtil amStructureUtil;
	
	/**
	 * The handler to get the identification data and put it on the content data 
	 */
	private AMIdentificationDataHandler identificationDataHandler;
	private CurrentTransactionManager transactionManager;
	
	/**
	 * Containing all the structural info about the current html
	 */
    private ParsingContentData parsingData;
    
    /**
     * The check is strictly greater than, so a limit of 3 lets a fourth message be applied before
     * parsing stops.
     */
    private int numberOfMessagesInEmailLimit;
    
    private final StringBuilder buffer = new StringBuilder();

	@Override
	/**
	 * The parser should be thread safe as long as each email is benig parsed by an instance in a different thraed.
	 */
	public boolean parse(IAtomicMessage message) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("AMContentParser: digest Total");
		boolean res = parseMessage(message);
		perfUtil.stop();
		return res;
	}

	private boolean parseMessage(IAtomicMessage message) {
		LogMF.debug(LOG, "Parsing message. id [{0}].", message.getId());
		// Identifiers and the handler keep state from the previous message, so they are cleared
		// before new parsing data is built.
		resetAll();
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("AMContentParser: create Cannonized form");
		createCanonicalForm(message);
		perfUtil.stop();
		transactionManager.stopIfNeeded();
		IEmail email = message.getEmailAsPrimary();
		ParsingDataIndex messageStartInData = parsingData.getCurrentMessageStartIndex();
		boolean shouldStop = false;
		perfUtil = StatisticsCollector.getPerformanceUtilByName("AMContentParser: Parse and split messages");
		try {
			// The loop ends when no further point is identified, when applyBestIdentification
			// returns null, or when the message limit is exceeded.
			while (!shouldStop && parseFromIndex(messageStartInData)) {
				transactionManager.stopIfNeeded();
				messageStartInData = applyBestIdentification(parsingData.getCurrentMessageId(), email);
				// Checked after applying, so the message that crosses the limit is already in the
				// email.
				if (email.getMessageCount() > numberOfMessagesInEmailLimit) {
					exceptionHolder.markDigestionAsFailedWithReason(TOO_MANY_MESSAGES_REASON);
					shouldStop = true;
				}
			}
		} finally {
			perfUtil.stop();
		}
		// Going over the limit skips both the handling of trailing content and the quoted-header
		// warning.
		if (shouldStop) {
			return false;
		}
		// A non-null index means content after the last split was not claimed. It is closed off
		// with an empty identification so the handler can still place it.
		if (messageStartInData != null) {
			addRemainingIdentificationData();
			applyBestIdentification(parsingData.getCurrentMessageId(), email);
		}
		warnIfQuotedHeaderMissing(message, email);
		
		LogMF.debug(LOG, "Finished parsing message. id [{0}].", message.getId());
		// Only the limit exit above returns false; a complete parse returns true.
		return true;
	}
	
	
	private void addRemainingIdentificationData() {
		// The reset discards any data left from the last scan, so the all-null identification is
		// the only data the handler sees.
		resetAll();
		AMIdentificationData remainingMessageIdentificationData = new AMIdentificationData(null, null, null);
		identificationDataHandler.addFoundIdentificationData(remainingMessageIdentificationData);
	}

	
	/**
	 * Put the content of the message in canonical form and split the parsing to cannonicalized parts
	 * @param message
	 */
	private void createCanonicalForm(IAtomicMessage message) {
		LOG.debug("Creating cannonized form for parsing");
		if (userDataLog.isTraceEnabled()) {
			userDataLog.trace(message.getHtml());
		}
		String html = message.getHtml();
		if (html == null) {
			LOG.debug("Got no html dom for message. Parsing as plaintext");
			parsingData = parsePlainTextMessage(message);
		} else {
			LOG.debug("Received an html with the message. Trying to parse html.");
			html = ViolentPlainTextCleaner.clean(html);
			message.setHtml(html);//set the clean version, so is will match and easier for debug
			parsingData = parsingContentFactory.createParsingDataFromHtml(html);
			// The table and image flags come from the html parse, even if that parse is then
			// dropped for plaintext below.
			handleTableAndImageTags(message);
			if (!parsingData.isHtmlAvailable()) {
				LOG.warn("Failed creating a parsingDataContent from html string. Using plaintext parsing.");
				parsingData = parsePlainTextMessage(message);
			}
		}
		// Scanning for the message always starts at index (0,0) of the new parsing data.
		parsingData.setCurrentMessage(message.getId(), ParsingDataIndexFactory.getParsingDataIndex(0,0));
		// Identifiers read metadata from the parsing data, so they must receive it before
		// parseFromIndex runs.
		setParsingDataOnIdentifiers(parsingData);
	}
	
	private void handleTableAndImageTags(IAtomicMessage message) {
		try {
			// The table flag goes only on the primary email. The image flag goes on every
			// containing email, skipping null entries.
			if (parsingData.hasTableTag() && message.isPrimary()) {
				message.getEmailAsPrimary().setHasTableTag(true); //should only be here for primary message			
			}
			if (parsingData.hasImageTag()) {
				for (IEmail email: message.getContainingEmails()) {
					if (email == null) {
						continue;
					}
					email.setHasImageTag(true);
				}
			}
		} catch (Exception exception) {
			LOG.error("caught exception while trying to handle table tag: ", exception);
		}
		
	}

	/**
	 * Cleans the plain text content of the message, sets it back on the message and creates the parsing data from it.
	 */
	private ParsingContentData parsePlainTextMessage(IAtomicMessage message) {
		String contentRaw = message.getEpt().getRawContent();
		// The cleaned text replaces the message's EPT, so the parsing data indexes refer to the
		// content the message actually holds.
		EPT content = EPT.fromString(ViolentPlainTextCleaner.clean(contentRaw));
		message.setEpt(content);
		return parsingContentFactory.createParsingDataFromPlainText(content.getRawContent());
	}
		

	/**
	 * Parse the message content iteratively, until we run out of content or identification data.
	 * 
	 * @param startIndex the place in the parsing data from which to start the iterative search for content
	 * @return false if finished parsing the content in the message, true if an object was identified and we need to start searching again
	 */
	private boolean parseFromIndex(ParsingDataIndex startIndex) {
		if (startIndex == null) {
			return false;
		}
		if (LOG.isTraceEnabled()) {
			LogMF.trace(LOG, "Parsing message starting at start index {0}", startIndex);
		}
		boolean firstPlaintextWithMetadata = true; //we need to be careful that the state isn't at an intermediate state at the start index of the parse - we might get false identification
		// The bound is inclusive, so metadata starting exactly at the end of the plain text is
		// still digested.
		for (int location = startIndex.getPlaintextIndex(); location <= parsingData.getPlainTextContentLength(); location++) {
			boolean continueParsing = true;
			List<ContentMetaData> metaDatas = parsingData.getMetaDatasThatStartsAtLocation(location);
			if (!ListUtil.isEmpty(metaDatas)) {
				for (ContentMetaData metaData: metaDatas) {
					ParsingDataIndex index = metaData.getStartIndex();
					//in the same html tag, it is sometimes possible to find more metadata than what was intaken previously,
					//which would come in front of those we took previously. Those can harm the state, so skip them.
					if (firstPlaintextWithMetadata && metaData.getStartIndex().compareTo(startIndex)<0) {
						continue;
					}
					if (LOG.isTraceEnabled()) {
						LogMF.trace(LOG, "Digesting metadata {0}", metaData.toString());
					}
					// Every identifier sees each metadata, even after another one has stopped. All
					// identifiers that stop add their data, and the handler chooses among them
					// later.
					for (IContentAMIdentifier amIdentifier: amIdentifiers) {
						if (!amIdentifier.digest(index, metaData)) { //if the result is stop
							continueParsing = false;
							if (LOG.isDebugEnabled()) {
								LogMF.debug(LOG, "Identified object after metadata {0} using Identifier {1}", metaData.toString(), amIdentifier.toString());
							}
							identificationDataHandler.addFoundIdentificationData(amIdentifier.getIdentificationData());
						}
					}
				}
				// Only the first location that has metadata is filtered against startIndex;
				// metadata at later locations is always digested.
				firstPlaintextWithMetadata = false;
				// All metadata at this location is digested before returning, so identifications
				// from the same spot compete together.
				if (!continueParsing) {
					if (LOG.isDebugEnabled()) {
						LogMF.debug(LOG, "Identified object when at location {0}", location);
					}
					// True makes the caller apply the best identification and resume from the
					// index it returns.
					return true;
				}
			}
		}
		LOG.trace("Reached end of message without identifying an AM in the content. Assuming this is a complete message, and stopping.");
		return false;
	}
	
	private void warnIfQuotedHeaderMissing(IAtomicMessage message, IEmail email) {
		if (email == null) {
			return;
		}
		// The email is still waiting for a quoted header even though the whole primary message has
		// been consumed.
		if (email.isLookingForQuotedParentHeader()) {
			LogMF.warn(LOG, "Finished parsing messages from primary message of email {0}. Didn't find a header for quoted message. Last message parsed: {1}", email.getId(), message.getId());
		}
	}

	private void resetAll() {
		resetIdentifiers();
		identificationDataHandler.reset();
	}
	
	/**
	 * Put all the relevant identifiers back in their starting state
	 */
	private void resetIdentifiers() {
		for (IContentAMIdentifier amIdentifier: amIdentifiers) {
			amIdentifier.reset();
		}
	}
	
	/**
	 * Set the parsing data on all the identifiers
	 * @param parsingData the data given to the amContentParser for its html, used to get the meta data the identifiers use
	 */
	private void setParsingDataOnIdentifiers(ParsingContentData parsingData) {
		LOG.trace("Putting content data on identifiers.");
		for (IContentAMIdentifier amIdentifier: amIdentifiers) {
			amIdentifier.setParsingContent(parsingData);
		}
	}
	
	/**
	 * Here we analyze the identification data we gathered since reset was called, and apply it to the last message parsed
	 * in the Messages structure
	 */
	private ParsingDataIndex applyBestIdentification(Integer messageId, IEmail email) {
		LOG.debug("Found an interesting point in the message. Looking for the best identification data for it.");
		// This is the best choice among everything added since the last reset. The identifiers are
		// reset right after it, so the next scan starts clean.
		AMIdentificationData identificationData = identificationDataHandler.getBestIdentification();
		userDataLog.debug(String.format("Found the following identification data : %s", identificationData));
		resetAll();
		// A null result ends the caller's loop, because no further start index exists.
		if (identificationData == null) {
			LOG.debug("Stopped parsing at a point without a header. Probably end of message.");
			return null;
		}
		return amStructureUtil.applyIdentificationDataToMessage(messageId, email, identificationData, parsingData);
	}


	
	/**
	 * Currently returns true.
	 */
	private boolean acceptIdentification(IAtomicMessage message,
			AMIdentificationData identificationData) {
		return true;
	}
	
	//Setters //////////////////////////////////////////////////
	
	public void setAmIdentifiers(List<IContentAMIdentifier> amIdentifiers) {
		this.amIdentifiers = amIdentifiers;
	}

	public void setAMStructureUtil(AtomicMessageStructureUtil newAMCreator) {
		this.amStructureUtil = newAMCreator;
	}

	public ParsingContentFactory getParsingContentFactory() {
		return parsingContentFactory;
	}

	public void setParsingContentFactory(ParsingContentFactory parsingContentFactory) {
		this.parsingContentFactory = parsingContentFactory;
	}

	public AMIdentificationDataHandler getIdentificationDataHandler() {
		return identificationDataHandler;
	}

	public void setIdentificationDataHandler(
			AMIdentificationDataHandler identificationDataHandler) {
		this.identificationDataHandler = identificationDataHandler;
	}

	public CurrentTransactionManager getCurrentTransactionManager() {
		return transactionManager;
	}

	public void setCurrentTransactionManager(
			CurrentTransactionManager currentTransactionManager) {
		this.transactionManager = currentTransactionManager;
	}

	public int getNumberOfMessagesInEmailLimit() {
		return numberOfMessagesInEmailLimit;
	}

	public void setNumberOfMessagesInEmailLimit(int numberOfMessagesInEmailLimit) {
		this.numberOfMessagesInEmailLimit = numberOfMessagesInEmailLimit;
	}


	/**
	 * Static, so the holder set here is used by every parser instance.
	 */
	public static void setExceptionHolder(ExceptionHolder exceptionHolder) {
		AMContentParser.exceptionHolder = exceptionHolder;
	}
	
	
}
