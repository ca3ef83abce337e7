package com.valvoza.contentParsing;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.Pair;
import com.valvoza.commons.utils.htmlUtils.ParsingContentToHtmlDataExtractor;
import com.valvoza.commons.utils.statistics.StatisticsCollectionUtil;
import com.valvoza.contentParsing.ParsingUtils.ParsingContentFactory;
import com.valvoza.convThreadAssociation.AssociationSetter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class is responsible for setting new AtomicMessage's properties : text data and contacts.
 * This is done as a result of the parsing process.
 */
public class AtomicMessageStructureUtil {

  private static final Logger logger         = Logger.getLogger(AtomicMessageStructureUtil.class);
  private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());

  // this is used to read and write objects to the db
  IDBProxyWrapper             dbProxyWrapper;

  AssociationSetter associationSetter;

  // this is used in order to create new parsingData objects from an existing parsing data object
  private ParsingContentFactory parsingContentFactory;

  /**
   * Set text data extracted from the content data that was parsed, on the current message being parsed.
   * If the header found starts another AM - create a new AM, add it to the conversation of the original AM,
   * and return the start index of the new AM. Returns null if the header was applied as the end of the current message.
   * @param currentAMId id of the message being parsed.
   * @param email the email being parsed.
   * @param identificationData the identification data of the header found.
   * @param parsingData ParsingContentData on the message being parsed.
   * @return the start index of the new message, or null.
   */
  public ParsingDataIndex applyIdentificationDataToMessage(Integer currentAMId, IEmail email,AMIdentificationData identificationData,
                                              ParsingContentData parsingData) {
    // The end-of-message case is tried first, and a new message is extracted only when it
    // declines. So one header never both closes the current message and opens a new one.
    IAtomicMessage currentAtomicMessage = dbProxyWrapper.getDBProxy().getAtomicMessage(currentAMId);
    if (handleHeaderAtEndOfMessage(currentAtomicMessage, email, identificationData, parsingData)){
      return null;
    }
    return extractNewMessage(currentAtomicMessage, identificationData, parsingData);
  }

  /**
   * @param currentMessage
   * @param identificationData
   * @param parsingData
   * @return
   */
  private ParsingDataIndex extractNewMessage(IAtomicMessage currentMessage, AMIdentificationData identificationData, ParsingContentData parsingData) {
    logger.debug("Extracting new message.");

    ParsingDataIndex messageStartIndex = parsingData.getCurrentMessageStartIndex();
    ParsingDataIndex messageEndIndex = identificationData.headerStart;
    ParsingDataIndex newMessageStartIndex = identificationData.headerEnd;

    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Message start index: %s. Message end index: %s. New message start index: %s",
          messageStartIndex, messageEndIndex, newMessageStartIndex));
    }

    // The header is the text between the end of the current message and the start of the new one.
    // A missing end index gives a null header, which is still passed on.
    EPT header = extractHeader(parsingData, messageEndIndex, newMessageStartIndex);

    // set parsing data on the original AtomicMessage
    setParsingDataOnMessage(currentMessage, messageStartIndex, messageEndIndex, parsingData, header);

    // create new message
    IAtomicMessage newMessage = createNewMessage(identificationData, currentMessage);

    LogMF.info(logger, "New AM has been created with id [{0}], and will now be parsed.", newMessage.getId());

    // set the current message on the parsingData to be the new message,
    // for the next parsing step.

    parsingData.setCurrentMessage(newMessage.getId(), newMessageStartIndex);
    // parsingData now reports the new message as current, so the caller resumes from this index
    // and the next header found closes the new message rather than the original.
    return newMessageStartIndex;
  }
  /**
   * Extracts the header text between the end of the message and the start of the new message.
   * 
   * @param parsingData
   * @param messageEndIndex
   * @param newMessageStartIndex
   * @return the header, or null if there is no message end index
   */
  private EPT extractHeader(ParsingContentData parsingData, ParsingDataIndex messageEndIndex,
                            ParsingDataIndex newMessageStartIndex) {
    EPT header;
    // Returns before logging, so logHeader is never reached for this case.
    if (messageEndIndex == null) {
      // there's no header.
      return null;
    } else {
      header = parsingData.getCleanPlainText(messageEndIndex,
          newMessageStartIndex);
    }

    if (userDataLogger.isDebugEnabled()) {
      logHeader(header);
    }
    return header;
  }
  /**
   * a logger for the header that is found
   * 
   * @param header the found header
   */
  private void logHeader(EPT header) {
    // The level is checked again so this method does not depend on its caller having checked it.
    if (!userDataLogger.isDebugEnabled()) {
      return;
    }
    if (EPT.isEmpty(header)) {
      userDataLogger.debug("No header given. Probably end of message.");
    } else if (header == null) {
      userDataLogger.debug("Header found is null. Probably couldn't decide upon header. "
          + "Adding it to the begining of the message.");
    } else {
      // log the header outcome
      userDataLogger.debug(String.format("Header found is \n%s\n", header));
    }
  }
  /**
   * Sets parsing data on the give message. Also sets the EPT of the message
   * and collects the header for email marking.
   * 
   * @param message
   * @param messageStartIndex
   * @param messageEndIndex
   * @param parsingData
   * @param header
   */
  private void setParsingDataOnMessage(IAtomicMessage message, ParsingDataIndex messageStartIndex,
                                       ParsingDataIndex messageEndIndex, ParsingContentData parsingData, EPT header) {
    // The message gets its own parsing data limited to its span. Its EPT is read from that copy,
    // from its start with no end index given.
    ParsingContentData messageParsingData  = 
        parsingContentFactory.createParsingDataFromParsingData(parsingData, messageStartIndex, messageEndIndex);

    LogMF.debug(logger, "Setting parsing data on atomic message {0}.", message.getId());
    message.setParsingData(messageParsingData);
    
    EPT ept =
        messageParsingData.getCleanPlainText(messageParsingData.getCurrentMessageStartIndex(), null);
    message.setEpt(ept);
    
    IDigestionContext digestionContext = dbProxyWrapper.getDBProxy().getDigestionContext();
    // Collected for every message that gets parsing data, including when the header is null.
    digestionContext.collectHeaderOnMessageForEmailMarking(header);
     
    // Rebuilding HTML from the parsing data is only done when trace output will use it.
    if (userDataLogger.isTraceEnabled()) {
    	LogMF.trace(userDataLogger, "Extracted html for message [{0}] is : {1}", message.getId(), ParsingContentToHtmlDataExtractor.extractHtmlFromParsingData(messageParsingData, false).getHtml());
    }
    if (userDataLogger.isDebugEnabled()) {
    	LogMF.debug(userDataLogger, "Extracted ept for message [{0}] is : {1}", message.getId(), ept.toString());
    }
  }

  
  /**
   * Handles a header found at the end of the message: the message before the header is set on the current message,
   * and no new message is created.
   * @return true if the header was applied as the end of the current message
   */
  private boolean handleHeaderAtEndOfMessage(IAtomicMessage currentMessage, IEmail email, AMIdentificationData identificationData, ParsingContentData parsingData) {
    // Only headers that end exactly where the current message ends are handled here. Any other
    // header falls through to extracting a new message.
    ParsingDataIndex headerEndIndex = identificationData.headerEnd;
    if (!parsingData.isAtEndOfMessage(headerEndIndex)) {
      // nothing to do
      return false;
    }
    logger.debug("Header found is at end of message. Checking to see if we need to parse another message.");
    if (identificationData.metaData != null) {
      // the header carries metadata of a new message: only treat it as the end of the current message
      // when looking for a quoted parent header and the quoted message is attached to the email.
      if (email == null || !email.isLookingForQuotedParentHeader()) {
        return false;
      }
      
      logger.debug(String.format("Trying to match header for quote from atomic message: %d, in email: %d.", 
                                                                  currentMessage.getId(), email.getId()));
      if (!isQuotedMessageAttached(currentMessage, email)) {
        return false;
      }
    }
    
    // extract the message before the header (without it)
    ParsingDataIndex messageStartIndex = parsingData.getCurrentMessageStartIndex();
    ParsingDataIndex messageEndIndex = identificationData.headerStart;
    // No new message follows, so the header has no start index of a following message to bound it.
    EPT header = extractHeader(parsingData, messageEndIndex, null);
    setParsingDataOnMessage(currentMessage, messageStartIndex, messageEndIndex, parsingData, header);
    // make sure we don't come here again ...
    if (email != null) {
      email.setLookingForQuotedParentHeader(false);
    }
    // True tells the caller the current message is complete and no new message was created.
    return true;
      
  }
  /**
   * Checks that the current message is in the email and is not its last message.
   * @param currentMessage
   * @return true if the current message is in the email and another message follows it, false otherwise.
   */
  private boolean isQuotedMessageAttached(IAtomicMessage currentMessage, IEmail email) {
    List<IAtomicMessage> messages = email.getMessages();
    // indexOf matches elements with equals, so the lookup depends on how IAtomicMessage defines
    // equality.
    int currentMessageIndex = messages.indexOf(currentMessage);
    if (currentMessageIndex == -1) {
      // not contained ?
      logger.error(String.format("Parsing message not in email. Message id: %d. email id: %d.",
                                                                 currentMessage.getId(), email.getId()));
      return false;
    }
    // The current message must be followed by another message in the email. Being last means
    // nothing quoted was attached after it.
    if (currentMessageIndex == messages.size() - 1) {
      // last: so isn't quoted
      logger.error(String.format("Quoted message not attached to email. Message id: %d. email id: %d.",
                                                                 currentMessage.getId(), email.getId()));
      return false;
    }
    return true;
  }
  /**
   * Creates a new message as the parent of the current message, and sets its contacts and metadata.
   * @param identificationData
   * @param currentMessage
   */
  private IAtomicMessage createNewMessage(AMIdentificationData identificationData, IAtomicMessage currentMessage) {
    // The new message is created with the same first digested email as the current message.
    IAtomicMessage newMessage = dbProxyWrapper.getDBProxy().newAtomicMessage(currentMessage.getFirstEmailDigestedWithMessage(),currentMessage);

    // add the new AM to the same conversations
    IConversation conv = currentMessage.getConversation();
    addMessageToConversation(newMessage, conv);
    
    setContacts(identificationData, newMessage);
    linkParentAndChild(currentMessage, newMessage);
    setMessageMetadata(identificationData, newMessage);
    return newMessage;
  }
  /**
   * The received time is set before the metadata null check, so it is applied even when metadata
   * is missing. Blank values never overwrite existing ones.
   */
  private void setMessageMetadata(AMIdentificationData identificationData,  IAtomicMessage newMessage) {
    // set metadata
    NewAMMetaData amMetaData = identificationData.metaData;
    String  time = amMetaData.date;
    if (!StringUtils.isBlank(time)){
      newMessage.setReceivedTime(identificationData.metaData.date);
    }
    

    IAtomicMessageMetadata atomicMessageMetadata = newMessage.getAtomicMessageMetadata();
    if (atomicMessageMetadata == null) {
      LogMF.warn(logger, "Metadata on message {0} is null. Not setting subject on message.", newMessage.getId());
      return;
    }
    if (!StringUtils.isBlank(amMetaData.subject)){
      newMessage.setSubject(amMetaData.subject);
    }
    if (!StringUtils.isBlank(amMetaData.importance)){
      atomicMessageMetadata.setImportance(amMetaData.importance);
    }
    if (!StringUtils.isBlank(amMetaData.sensitivity)){
      atomicMessageMetadata.setSensitivity(amMetaData.sensitivity);
    }
  }
  /**
   * @param currentMessage
   * @param newMessage
   */
  private void linkParentAndChild(IAtomicMessage currentMessage, IAtomicMessage newMessage) {
    //link to parents, children
    newMessage.setChildren(ListUtil.asList(currentMessage));

    // remove root parents of the current message, and set the new message as its parent
    List<IAtomicMessage> currentMessageParents = currentMessage.getParents();
    // After a removal, i is stepped back so the element shifted into slot i is not skipped. With
    // parents [R1, R2, P], removing R1 moves R2 to index 0, and 0 is visited again.
    for (int i=0; i<currentMessageParents.size(); i++){
      IAtomicMessage temp = currentMessageParents.get(i);
      if (temp.isRoot()){
        currentMessageParents.remove(i);
        i--;

        List<IAtomicMessage> rootChildren= temp.getChildren();
        // The root's child list is edited and written back, so the link is dropped on both sides.
        DataModelUtil.removeById(rootChildren, currentMessage); // remove current message from root children
        temp.setChildren(rootChildren);
      }
    }
    // The contains check keeps the new message from being listed twice as a parent.
    if (!currentMessageParents.contains(newMessage)){
      // add new message as parent
      currentMessageParents.add(newMessage);
      // set the parents
      currentMessage.setParents(currentMessageParents);
    }
  }

  /**
   * @param identificationData
   * @param newMessage
   */
  private void setContacts(AMIdentificationData identificationData, IAtomicMessage newMessage) {
    // add contacts
    IContact  from = dbProxyWrapper.getDBProxy().getOrCreateContactByContactData(identificationData.metaData.from);
    
    // An empty or null list leaves the message's existing to or cc values untouched, and the same
    // holds for a null from.
    List<IContact> to = dbProxyWrapper.getDBProxy().getOrCreateContactsByContactDatas(identificationData.metaData.to);
    List<IContact> cc = dbProxyWrapper.getDBProxy().getOrCreateContactsByContactDatas(identificationData.metaData.cc);
      
    if (from != null) {
      newMessage.setFrom(from);
      newMessage.setFromContactData(identificationData.metaData.from);
    }
    if (!ListUtil.isEmpty(to)){
      newMessage.setTo(to);
      newMessage.setToContactDatas(identificationData.metaData.to);
    }
    if (!ListUtil.isEmpty(cc)){
      newMessage.setCc(cc);
      newMessage.setCcContactDatas(identificationData.metaData.cc);
    }
    
    Pair<IContact, ContactData> viaInformation = getViaInformation(identificationData);
    if(viaInformation != null && viaInformation.first != null){
      newMessage.setVia(viaInformation.first);
      newMessage.setViaContactData(viaInformation.second);
    }
    
    StatisticsCollectionUtil.collectStatisticsOnNewMessage(newMessage);
    
  }

  /**
   * check if the first contact contains a via sender, and if so - extract the sender.
   * @param identificationData
   * @return
   */
  private Pair<IContact, ContactData> getViaInformation(AMIdentificationData identificationData) {
    ContactData fromContactData = identificationData.metaData.from;
    if (fromContactData==null) {
      return null;
    }
    String viaName=fromContactData.getViaName();
    String viaAddress = fromContactData.getViaAddress();
    // Via is present when either the name or the address is non-empty. Both empty means no via
    // contact.
    if (StringUtils.isEmpty(viaName) && StringUtils.isEmpty(viaAddress)){
      return null;
    }
    // via is found
      logger.trace("This message is sent 'via' a sender on behalf of another.");  
      LogMF.trace(userDataLogger, "This message is sent 'via' a sender on behalf of another. [{0}]", fromContactData );

      // So set VIA
      ContactData viaContactData = new ContactData(viaName, viaAddress, null);
      IContact viaContact = dbProxyWrapper.getDBProxy().getOrCreateContactByContactData(viaContactData);
      return new Pair<IContact, ContactData>(viaContact, viaContactData);
    
  }

  /**
   * @param newMessage
   * @param conv
   */
  private void addMessageToConversation(IAtomicMessage newMessage, IConversation conv) {
    // Without a conversation, the new message is left outside any conversation.
    if (conv == null) {
      LogMF.trace(logger, "No conversation yet for message {0}, doing nothing", newMessage);
      return;
    }
    
    List<IAtomicMessage> msgsInConv = conv.getMessages();
    // Guarded so that repeated calls never add the message twice. The list is then written back
    // through setMessages.
    if (!msgsInConv.contains(newMessage)){
      msgsInConv.add(newMessage);
      conv.setMessages(msgsInConv);
    }
  }



  /**
   * Must be set before applyIdentificationDataToMessage, which reads the proxy on its first line.
   */
  public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
    this.dbProxyWrapper = dbProxyWrapper;
  }

  /**
   * @param associationSetter
   */
  public void setAssociationSetter(AssociationSetter associationSetter) {
    this.associationSetter = associationSetter;
  }

  /**
   * @return the parsingContentFactory
   */
  public ParsingContentFactory getParsingContentFactory() {
    return parsingContentFactory;
  }

  /**
   * @param parsingContentFactory the parsingContentFactory to set
   */
  public void setParsingContentFactory(ParsingContentFactory parsingContentFactory) {
    this.parsingContentFactory = parsingContentFactory;
  }

}
