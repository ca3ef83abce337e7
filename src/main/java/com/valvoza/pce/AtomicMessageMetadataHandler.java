package com.valvoza.pce;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.pceUtils.ThreadIndexUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Copies metadata from an email to its messages and merges metadata of
 * related messages.
 *
 */
public class AtomicMessageMetadataHandler
{
    private static final Logger logger = Logger
            .getLogger(AtomicMessageMetadataHandler.class);

    IDBProxyWrapper dbProxyWrapper;
    
    /**
     * Looked up again on every copyMetadataOfEmailToMessages call. The private helpers count
     * through it, so they only work after that call has set it. mergeMetadatas does not use it.
     */
    StateCounterUtil stateCounter;

    /**
     * Copies relevant metadata from the email and applies it to all the
     * messages of the email. The metadata will be copied ONLY if it is
     * identified as representing the message. Encapsulated messages could still
     * miss metadata.
     * @param email
     */
    public void copyMetadataOfEmailToMessages(IEmail email)
    {
        LogMF.trace(logger, "Copying metadata of email {0} to its messages", email.getId());
        stateCounter=StatisticsCollector.getStateCounterUtilByName("Metadata statistics counter");

        // The list must hold at least one message, because applyEmailMetadata reads index 0, the
        // primary message, unconditionally. Index 1 onward are the encapsulated messages, most
        // recent first.
        List<IAtomicMessage> messages = email.getMessages();
        
        // Apply the best matching metadata the primary message 
        applyEmailMetadata(email.getEmailMetadata(), messages);
        
        // propagate metadata from the found metadata.
        propagateMetadata(email.getEmailMetadata(), messages);
    }

    /**
     * Use metadata that we found to decide on the metadata of the encapsulated
     * messages.
     * @param emailMetadata
     * @param messages
     */
    private void propagateMetadata(IEmailMetadata emailMetadata,
            List<IAtomicMessage> messages)
    {
        // If there are no encapsulated messages - we have nothing to do with the data
        if (messages.size() == 1)
        {
            // A single message has no encapsulated messages to receive ids. An empty list never
            // gets here, since applyEmailMetadata already read index 0.
            stateCounter.addToValue("Emails with one message only", 1L);
            logger.trace("There is only 1 message on the email - no need to propogate metadata");
            return;
        }
        
        // InReplyTo must run before the references. It may mark the id of message 1 certain, and
        // the reference steps then treat that id as fixed, either flagging a conflict or
        // continuing from its position in the list.
        propagateInReplyTo(emailMetadata, messages);
        
        propagateReferences(emailMetadata, messages);

    }

    private void propagateReferences(IEmailMetadata emailMetadata,
            List<IAtomicMessage> messages)
    {
        List<String> references = emailMetadata.getReferences();
        // Null or empty references leave the encapsulated messages untouched, apart from any id
        // already set from InReplyTo.
        if (!ListUtil.isEmpty(references))
        {
            
            // Certain means exactly one reference per encapsulated message, for example 4 messages
            // and 3 references. Any other count, more or fewer, goes to
            // applyMismatchingReferences.
            boolean isReferencesCertain=false;
            // If the number of references is the same as the number of encapsulated messages we are almost certain.
            if (messages.size() - 1 == references.size()){
                isReferencesCertain=true;
            }
            if (isReferencesCertain){
                stateCounter.addToValue("Emails with matching reference-messages", 1L);
                // we have verified that the number of encapsulated messages is the same as the number of references
                applyCertainReferences(messages, references);
            } else {
                stateCounter.addToValue("Emails with mismatching reference-messages", 1L);
                applyMismatchingReferences(messages, references);
            }

        }
    }

    /**
     * @param emailMetadata
     * @param messages
     */
    private void propagateInReplyTo(IEmailMetadata emailMetadata,
            List<IAtomicMessage> messages)
    {
        // Case 1- we have the in reply to
        String inReplyTo = emailMetadata.getInReplyTo();
        // Message 1 is the one being replied to, so it takes InReplyTo as a certain id and any id
        // it had is overwritten. Index 1 exists because propagateMetadata returns early for a
        // single message.
        if (!StringUtils.isEmpty(inReplyTo)){
            stateCounter.addToValue("Emails with informative InReplyTo", 1L); 
            
            // If we have InReplyTo - we can set it as the messageId of the second message.
            IAtomicMessageMetadata repliedMessageMetadata = messages.get(1).getAtomicMessageMetadata();
            LogMF.trace(logger, "Setting messageId based on inReplyTo. Message Id: {0} new MessageId value: {1}", 
                    messages.get(1).getId(), inReplyTo);
            repliedMessageMetadata.setIsMessageIdCertain(true);
            repliedMessageMetadata.setMessageId(inReplyTo);
        }
    }

    /**
     * Called when the references of the email do not match the messages, i.e.
     * after 1st message - there is no immediate matching between the number of
     * messages and the number of references. We will use this knowledge to set
     * the data that we can establish from the already known relation, i.e.
     * setting some of the messageIds.
     * @param messages
     * @param references
     */
    private void applyMismatchingReferences(List<IAtomicMessage> messages,
            List<String> references)
    {
        if (ListUtil.isEmpty(references)){
            return;
        }
      
        // Starts one past the last reference, and each uncertain message first moves it back by
        // one.
        int lastReferenceIndex = references.size();
        // The references are ordered from the oldest message to the most recent one, while the
        // encapsulated messages go from the most recent to the oldest. Each message without a
        // certain messageId takes the reference before the one of the previous message; a message
        // whose certain messageId is found in the references moves the position to that reference.
        for (int i = 1; i < messages.size(); i++)
        {
            IAtomicMessage message = messages.get(i);
            IAtomicMessageMetadata messageMetadata = message
                    .getAtomicMessageMetadata();
            // With references [A, B, C], 5 messages and no certain ids: message 1 gets references
            // [A, B, C] and id C, message 2 gets [A, B] and B, and message 3 gets [A] and A.
            // Message 4 gets an empty list and no id. Message 5 gets neither, because the position
            // is then below zero, and it keeps whatever references it had. subList returns a view
            // over the email's list, not a copy.
            if (lastReferenceIndex >= 0)
            {
                // The references up to the current position belong to this message
                messageMetadata.setReferences(references.subList(0,
                        lastReferenceIndex));
            }
            // Ids assigned here stay uncertain, so a later mergeMetadatas with a certain duplicate
            // can still replace them.
            if (!messageMetadata.isMessageIdCertain()){
                lastReferenceIndex--;
                // The position keeps falling below zero for further uncertain messages, and this
                // check keeps get() in range.
                if ((lastReferenceIndex>=0)&&(lastReferenceIndex<references.size())){
                    String referenceString = references.get(lastReferenceIndex); 
                    messageMetadata.setIsMessageIdCertain(false);
                    messageMetadata.setMessageId(referenceString);
                }
            } else {
                // We know the messageId of the message - if it is also in the list
                // continue from its position
                if (references.contains(messageMetadata.getMessageId())){
                    // The references for this message were already set from the old position.
                    // After the jump, the next message gets only the references before this id
                    // and, if uncertain, the one just before it. A certain id absent from the list
                    // leaves the position unchanged.
                    lastReferenceIndex = references.indexOf(messageMetadata.getMessageId());
                }
            }
        }
    }

    /**
     * We have checked that the number of references fit the number of
     * encapsulated messages and now we will apply this info on the messages. At
     * cases where we have conflicts in the data we will detect it and
     * acknowledge the problem.
     * @param messages
     * @param references
     */
    private void applyCertainReferences(List<IAtomicMessage> messages,
            List<String> references)
    {
        boolean foundConflict=false;
        for (int i = 0; i < references.size(); i++)
        {
            // References run oldest to newest and messages newest to oldest, so reference size-1-i
            // belongs to message i+1. With [A, B, C] and 4 messages: message 1 gets C with
            // references [A, B], message 2 gets B with [A], and message 3 gets A with an empty
            // list.
            String referenceString = references.get(references.size() - 1 - i);

            IAtomicMessage message = messages.get(i + 1);
            IAtomicMessageMetadata messageMetadata = message
                    .getAtomicMessageMetadata();
            
            // Fail safe - if we already have a value and it is not matching the
            // one we found - we conclude there is a problem and acknowledge it.
            if (messageMetadata.isMessageIdCertain()
                    && !referenceString
                            .equals(messageMetadata.getMessageId()))
            {
                LogMF.debug(logger, "WARNING: Found conflict between messageId and references. AM Id: {0} MessageId value: {1} Reference value: {2}", 
                        message.getId(), messageMetadata.getMessageId(), referenceString);
                
                // The flag is never cleared. The conflicting message keeps its own certain id, and
                // it and every later message get the full reference list and no id from this loop.
                foundConflict=true;
            }
            
            if (foundConflict){
                // Once a conflict was found, the remaining messages keep the whole
                // reference list and their messageIds are not set.
                messageMetadata.setReferences(references);
            } else {
                LogMF.trace(logger, "Setting messageId based on references. AM Id: {0} new MessageId value: {1}", 
                        message.getId(), referenceString);
                messageMetadata.setIsMessageIdCertain(true);
                messageMetadata.setMessageId(referenceString);
                // We set the reference list based on conclusions of sizes - i.e. we know that the messages
                // higher in the list would hold the whole list, if one of them didn't include a certain message
                // it means that previous ones also didn't. 
                messageMetadata.setReferences(references.subList(0, references.size()
                        - (i + 1)));
            }
        }
        
        if (foundConflict){
            // Counted once per email, however many conflicts were found.
            stateCounter.addToValue("Emails with messageId conflict", 1L);
        }
    }

    /**
     * Set the calculated metadata into the primary message - this will become
     * the base for later metadata linkage to the encapsulated esmails
     * @param messages 
     * @param emailMetadata
     */
    private void applyEmailMetadata(IEmailMetadata emailMetadata, List<IAtomicMessage> messages)
    {
        // Only the primary message takes the email's message id, InReplyTo, references and
        // exact-timestamp flag.
        IAtomicMessage primaryMessage = messages.get(0);
        IAtomicMessageMetadata atomicMessageMetadata = primaryMessage.getAtomicMessageMetadata();
        
        // Store the message-id found in the email.
        String emailMessageId = emailMetadata.getMessageId();
        // Without an email id the primary message is marked uncertain but keeps any id it already
        // had.
        if (!StringUtils.isEmpty(emailMessageId)){
            stateCounter.addToValue("Emails with message id", 1L);
            // Keep if the message-id is certain, we will use this later for lookup of duplicate/forked emails.
            atomicMessageMetadata.setIsMessageIdCertain(emailMetadata.isMessageIdCertain());
            LogMF.trace(logger, "Setting messageId based on email metadata. AM Id: {0} new MessageId value: {1}", 
                    primaryMessage.getId(), emailMessageId);
            atomicMessageMetadata.setMessageId(emailMessageId);
        } else {
            // We have no message Id - i.e. we do not have certainty
            atomicMessageMetadata.setIsMessageIdCertain(false);
        }
       
        // Store the thread index 
        String emailThreadIndex = emailMetadata.getThreadIndex();
        // The prefix is computed before the emptiness checks. Its certainty flag is set only when
        // both the index and the prefix are non-empty.
        String emailThreadIndexPrefix = ThreadIndexUtil.getThreadIndexPrefix(emailThreadIndex);
        Boolean isThreadIndexCertain = false;
        Boolean isThreadIndexPrefixCertain = false;
        if(!StringUtils.isEmpty(emailThreadIndex)) {
            stateCounter.addToValue("Emails with thread index", 1L);
            isThreadIndexCertain = true;
            if(!StringUtils.isEmpty(emailThreadIndexPrefix)) {
                isThreadIndexPrefixCertain=true;
            } else {
                LogMF.warn(logger, "Thread index prefix can not be extracted although Tread Index is considered to be valid, Thread index = [{0}] ", emailThreadIndex);
            }
        }
        
        // The timestamp is as found on the email, i.e. we consider this to be the most accurate time but still it represents the time of the whole email and not of 
        // the message.
        long timestamp = primaryMessage.getReceivedTimestamp();
        
        // Inspect the next encapsulated messages - and set their best known time.
        atomicMessageMetadata.setExactTimestamp(true);
        // These settings apply to the primary message only. The loop below reassigns
        // atomicMessageMetadata, so they must stay before it.
        atomicMessageMetadata.setInReplyTo(emailMetadata.getInReplyTo());
        List<String> references = emailMetadata.getReferences();
        atomicMessageMetadata.setReferences(references);
        
        // Every message, the primary included, gets the email's received time as its best known
        // time and its position i, with 0 for the primary. All of them share the email's thread
        // index, prefix and certainty flags.
        for (int i = 0; i < messages.size(); i++){
            IAtomicMessage message = messages.get(i);
            atomicMessageMetadata = message.getAtomicMessageMetadata();
            atomicMessageMetadata.setBestKnownReceivedTimestamp(timestamp);
            atomicMessageMetadata.setNumberOfMessageInBestFittingEmail(i);
            
            atomicMessageMetadata.setThreadIndex(emailThreadIndex);
            atomicMessageMetadata.setIsThreadIndexCertain(isThreadIndexCertain);
            atomicMessageMetadata.setThreadIndexPrefix(emailThreadIndexPrefix);
            atomicMessageMetadata.setIsThreadIndexPrefixCertain(isThreadIndexPrefixCertain);
        }
    }

    /**
     * Sets the DB proxy wrapper
     * @param dbProxyWrapper
     */
    public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper)
    {
       this.dbProxyWrapper=dbProxyWrapper;
    }

    /**
     * This method is used when we can identify that amessage is the same as
     * another message that we already have metadata on and we learn that some
     * sort of relation exists here, i.e. one based on metadata from that other
     * message.
     * It is intended to be used on messages that are not exact dupes with
     * regards to message raw content, but we have relation between them, i.e.
     * in cases of duplicates and forks.
     * 
     * @param originalMetadata
     * @param duplicateMetadata
     */
    public void mergeMetadatas(IAtomicMessageMetadata originalMetadata,
            IAtomicMessageMetadata duplicateMetadata)
    {
        // A null on either side makes this a no-op. Otherwise fields only fill gaps in the
        // original, and a value already marked certain, or an exact timestamp, is never replaced.
        if (originalMetadata==null){
            return;
        }
        if (duplicateMetadata==null){
            return;
        }
        // Fill missing information from the duplicate message
        // If our message is not certain regarding the MessageId but the other one is - use this knowledge 
        if (!originalMetadata.isMessageIdCertain()&&duplicateMetadata.isMessageIdCertain()){
            LogMF.trace(logger, "Setting messageId based on duplicate message data. new MessageId value: {0}", 
                    duplicateMetadata.getMessageId());
            originalMetadata.setIsMessageIdCertain(true);
            originalMetadata.setMessageId(duplicateMetadata.getMessageId());
        }
        
        if (!originalMetadata.isThreadIndexCertain() && duplicateMetadata.isThreadIndexCertain()) {
            LogMF.trace(logger, "Setting thread index based on duplicate message data. new ThreadIndex value: {0}", 
                    duplicateMetadata.getThreadIndex());
            originalMetadata.setIsThreadIndexCertain(true);
            originalMetadata.setThreadIndex(duplicateMetadata.getThreadIndex());
        }
        
        if (!originalMetadata.isThreadIndexPrefixCertain() && duplicateMetadata.isThreadIndexPrefixCertain()) {
            LogMF.trace(logger, "Setting thread index prefix based on duplicate message data. new ThreadIndexPrefix value: {0}", 
                    duplicateMetadata.getThreadIndexPrefix());
            originalMetadata.setIsThreadIndexPrefixCertain(true);
            originalMetadata.setThreadIndexPrefix(duplicateMetadata.getThreadIndexPrefix());
        }
        
        // Copied whenever the original's value is null or empty, even if the duplicate's is empty
        // too.
        if (StringUtils.isEmpty(originalMetadata.getInReplyTo())){
            originalMetadata.setInReplyTo(duplicateMetadata.getInReplyTo());
        }
        
        // In case the original message doesn't have an exact timestamp but the duplicate message has,
        //  use it to set the best known received time - another way is to set the received time to be 
        //  the minimal time of both of them.
        if (!originalMetadata.isExactTimestamp()){
            // An exact duplicate timestamp wins. With neither exact, the earlier time is kept and
            // a null counts as missing: an original of 1000 and a duplicate of 900, both inexact,
            // gives 900.
            if (duplicateMetadata.isExactTimestamp()){
                originalMetadata.setExactTimestamp(true);
                originalMetadata.setBestKnownReceivedTimestamp(duplicateMetadata.getBestKnownReceivedTimestamp());
            } else {
                if (originalMetadata.getBestKnownReceivedTimestamp()==null){
                    originalMetadata.setBestKnownReceivedTimestamp(duplicateMetadata.getBestKnownReceivedTimestamp());
                } else {
                    if (duplicateMetadata.getBestKnownReceivedTimestamp()!=null&&
                            duplicateMetadata.getBestKnownReceivedTimestamp()<originalMetadata.getBestKnownReceivedTimestamp()){
                        originalMetadata.setBestKnownReceivedTimestamp(duplicateMetadata.getBestKnownReceivedTimestamp());  
                    }
                }
            }
        }
        
        // Runs after the message id merge, so the reference cut-off can use an id that this call
        // just made certain.
        mergeReferences(originalMetadata, duplicateMetadata);
        
        // The smaller position is kept, 0 meaning the message was the primary of its email.
        if (duplicateMetadata.getNumberOfMessageInBestFittingEmail() < originalMetadata.getNumberOfMessageInBestFittingEmail()){
            logger.trace("Duplicate message is quoted closer to end of email than original message.");
            originalMetadata.setNumberOfMessageInBestFittingEmail(duplicateMetadata.getNumberOfMessageInBestFittingEmail());
        }
    }

    /**
     * Merges references from the 2 messages
     * @param originalMetadata
     * @param duplicateMetadata
     */
    private void mergeReferences(IAtomicMessageMetadata originalMetadata,
            IAtomicMessageMetadata duplicateMetadata)
    {
        List<String> originalReferences = originalMetadata.getReferences();
        List<String> duplicateReferences = duplicateMetadata.getReferences();

        // An empty original takes the duplicate's list as it is, which may itself be null or
        // empty.
        if (ListUtil.isEmpty(originalReferences)){
            originalMetadata.setReferences(duplicateReferences);
            return;
        } 
        
        if (ListUtil.isEmpty(duplicateReferences)){
            // nothing to do - the duplicate message has no references and we already have some references 
            return;
        } 

        boolean isMessageIdCertain = originalMetadata.isMessageIdCertain();
        String messageId = originalMetadata.getMessageId();
        if (logger.isTraceEnabled())
        {
            LogMF.trace(
                    logger,
                    "Going over new references. Adding references that are both in the original and the duplicate message, until encountering message Id. Is messageId certain: {0}. " +
                    "Message id: {1}. Original references number : {2}, Duplicate references number: {3}", 
                    isMessageIdCertain, messageId,
                    originalReferences.size(), duplicateReferences.size());
        }


        // The result keeps the original's order. It holds only non-empty references present in
        // both lists, each once, and stops before the message's own id when that id is certain.
        // For example, original [A, B, C, D], duplicate [B, D, C] and certain id C give [B].
        List<String> resultReferences = new ArrayList<String>();
        for (String string : originalReferences)
        {
            if (StringUtils.isEmpty(string))
            {
                continue;
            }
            // If we have gotten to our messageId - there is no reason to go
            // further
            if (isMessageIdCertain && string.equals(messageId))
            {
                break;
            }
            if (duplicateReferences.contains(string))
            {
                // Add only references that are part of both lists
                if (!resultReferences.contains(string))
                {
                    resultReferences.add(string);
                }
            }

        }

        LogMF.trace(logger, "New reference list size is {0}.",
                resultReferences.size());

        originalMetadata.setReferences(resultReferences);
    }

}
