/*
 * Decides from metadata alone whether two atomic messages can still be duplicates, and records
 * what it finds in the shared OriginalityData instead of returning it directly. The checks run in
 * a fixed order: message ids, then subject, sensitivity and importance, then references. A check
 * that finds a decisive difference calls OriginalityDataUtil.updateOriginalityStatus with false
 * flags and stops the later checks. Weaker evidence only passes a certainty level to
 * OriginalityDataUtil.updateOriginalityStatusCertainty. Sensitivity and importance strings are
 * ranked through two lookup tables, which the setter methods fill before any comparison. The
 * subject comparer is injected the same way.
 */
package com.valvoza.atomicMessageComparing;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.interfaces.IEmailSubjectUtil;
import com.valvoza.commons.utils.ListUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class AtomicMessageMetadataComparer
{
    private static final Logger log = Logger.getLogger(AtomicMessageMetadataComparer.class);
    /**
     * Separate log category, prefixed "userdata.", so that subject text goes only to this logger
     * and not to the main one.
     */
    private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());
    
    /**
     * Set through setEmailSubjectUtil. It is dereferenced only when both subjects are non-blank,
     * so it must be injected before such pairs are compared.
     */
    private IEmailSubjectUtil emailSubjectUtil;
    
    /**
     * A pair that is already ruled out returns false without any check. Otherwise the checks run
     * and the answer is read back from originalityData.canBeDuplicates(), which also takes the
     * wanted certainty into account, so a certainty change alone can turn the result to false.
     */
    public boolean compareMessagesByMetadata(OriginalityData originalityData, IAtomicMessage message1, IAtomicMessage message2)
    {
        if(!originalityData.canBeDuplicates())
        {
            return false; 
        }
        // Returns nothing; every finding travels through originalityData.
        compareMetadataOfMessages(originalityData, message1, message2); 
        return originalityData.canBeDuplicates();
    }

    /**
     * Each check returns false once it has settled that the pair can't be duplicates, and that
     * return skips all later checks.
     */
    private void compareMetadataOfMessages(OriginalityData originalityData, IAtomicMessage message1, IAtomicMessage message2)
    {
        if(!originalityData.canBeDuplicates())
        {
            return; 
        }
        IAtomicMessageMetadata message1Metadata = message1.getAtomicMessageMetadata();
        IAtomicMessageMetadata message2Metadata = message2.getAtomicMessageMetadata();
        
        // With metadata missing on either side, nothing is recorded, so the pair keeps whatever
        // status it had.
        if(message1Metadata == null || message2Metadata == null)
        {
            log.error("Recieved messages with no matching metadatas. Can't decide upon duplication based on this.");
            LogMF.warn(log, "Recieved messages with no matching metadatas. Messages id {0},{1}.", 
                    message1.getId(), message2.getId());
            
            return;
        }
        
        // Ids go first: two differing ids that are both certain are decisive, and running the
        // other checks after that would add nothing.
        if(!checkMessageIds(originalityData, message1,message2,message1Metadata,message2Metadata))
        {
            return; 
        }
        
        // References are reached only when subject, sensitivity and importance all left
        // duplication open.
        if(!checkSubjectSensitivityAndImportance(originalityData, message1,message2,message1Metadata,message2Metadata))
        {
            return;
        }
        
        checkReferences(originalityData, message1Metadata,message2Metadata);
        
    }

    /** Return false if this test rules they can't be duplicates */
    private boolean checkSubjectSensitivityAndImportance(OriginalityData originalityData, IAtomicMessage message1, IAtomicMessage message2, IAtomicMessageMetadata message1Metadata, 
            IAtomicMessageMetadata message2Metadata)
    {
        //check 2 here: subject + sensitivity + importance
        
        if(!StringUtils.isBlank(message1Metadata.getSubject()) &&
             !StringUtils.isBlank(message2Metadata.getSubject()) &&
             !emailSubjectUtil.areTheSame(message1Metadata.getSubject(),message2Metadata.getSubject()))
        {
            // The subject check applies only when both subjects are non-blank; a blank subject on
            // either side skips it. Equality is judged by emailSubjectUtil.areTheSame rather than
            // plain string equality. The subjects themselves are written only to userDataLog.
            LogMF.trace(log, "Messages found to have different subjects. See private log for exact subjects.", message1Metadata.getMessageId(),
                    message2Metadata.getMessageId());
            LogMF.trace(userDataLog, "Messages found to have different subjects. Subject for message {0}: [{1}], Subject for message {2}: [{3}]", message1.getId(), message1Metadata.getSubject(), message2.getId(), message2Metadata.getSubject());
            
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false, "SubjectBasedStatusUpdate");
            
            return false; //--> can't be duplicates
        }
        
        // Values are trimmed before lookup, so " High" and "High" find the same table key. A blank
        // value on either side skips the check.
        if(!StringUtils.isBlank(message1Metadata.getSensitivity()) &&
                !StringUtils.isBlank(message2Metadata.getSensitivity()))
        {
            String message1Sensitivity = message1Metadata.getSensitivity().trim();
            String message2Sensitivity = message2Metadata.getSensitivity().trim();
            if(!checkSensitivity(originalityData, message1, message2, message1Sensitivity, message2Sensitivity))
            {
                return false;
            }
            
        }
        
        if(!StringUtils.isBlank(message1Metadata.getImportance()) &&
                !StringUtils.isBlank(message2Metadata.getImportance()))
        {
            String message1Importance = message1Metadata.getImportance().trim();
            String message2Importance = message2Metadata.getImportance().trim();
            if(!checkImportance(originalityData, message1, message2, message1Importance, message2Importance))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A string missing from the table on either side returns true, meaning undecided. Known
     * strings are compared by level, not by text, so two different strings that were both
     * registered as high (3 and 3) count as equal. The != compares boxed Integer references; it
     * agrees with value comparison because levels 1 to 3 are boxed through Integer's small-value
     * cache.
     */
    private boolean checkSensitivity(OriginalityData originalityData, IAtomicMessage message1, IAtomicMessage message2, String message1Sensitivity, String message2Sensitivity)
    {
        if(!sensitivityLevels.containsKey(message1Sensitivity) ||
                !sensitivityLevels.containsKey(message2Sensitivity))
        {
            return true; //can't decide whether they are known to be duplicates, can still be duplicates
        }
        if(sensitivityLevels.get(message1Sensitivity) != sensitivityLevels.get(message2Sensitivity))
        {
            LogMF.trace(log, "Messages found to have different sensitivity. Sensitivity for message {0}: [{1}], Sensitivity for message {2}: [{3}]", 
                    message1.getId(), message1Sensitivity, message2.getId(), message2Sensitivity);
            
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false, "SensitivityBasedStatusUpdate");
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Uses the same scheme as checkSensitivity, with importanceLevels: unknown strings leave the
     * pair open, known strings are compared by level, and differing levels rule the pair out.
     */
    private boolean checkImportance(OriginalityData originalityData, IAtomicMessage message1, IAtomicMessage message2, String message1Importance, String message2Importance)
    {
        if(!importanceLevels.containsKey(message1Importance) ||
                !importanceLevels.containsKey(message2Importance))
        {
            return true; //can't decide whether they are known to be duplicates, can still be duplicates
        }
        if(importanceLevels.get(message1Importance) != importanceLevels.get(message2Importance))
        {
            LogMF.trace(log, "Messages found to have different importance. Importance for message {0}: [{1}], Importance for message {2}: [{3}]", 
                    message1.getId(), message1Importance, message2.getId(), message2Importance);
            
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false, "ImportanceBasedStatusUpdate");
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Never rules the pair out; it can only lower certainty. Empty or missing lists on either side
     * give nothing to compare.
     */
    private void checkReferences(OriginalityData originalityData, IAtomicMessageMetadata message1Metadata, IAtomicMessageMetadata message2Metadata)
    {
        //check 3 here: references
        List<String> message1References = message1Metadata.getReferences();
        List<String> message2References = message2Metadata.getReferences();
        
        if(ListUtil.isEmpty(message1References) ||
                ListUtil.isEmpty(message2References))
        {
            return; //no more info we can get from here
        }
        
        // When each message lists the other's id, they are references to each other rather than
        // copies, and no certainty change is made.
        if(message1References.contains(message2Metadata.getMessageId()) &&
                message2References.contains(message1Metadata.getMessageId()))
        {
            return;
        }
        
        // Certainty is lowered only when the lists share no entry. For example, [a,b] and [c] are
        // disjoint, so certainty is marked low, while [a,b] and [b,c] share b and leave it
        // unchanged.
        if(Collections.disjoint(message1References, message2References))
        {
            OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, AtomicMessageComparisonCertainty.LOW_CERTAINTY, null, "ReferencesStatusUpdate");
        }
    }

    /** Return false if it is certain that the tested AMs can't be duplicates and true if not */
    private boolean checkMessageIds(OriginalityData originalityData, IAtomicMessage message1, IAtomicMessage message2, IAtomicMessageMetadata message1Metadata,
            IAtomicMessageMetadata message2Metadata)
    {
        //check 1 here: messageIds
        if(!StringUtils.isEmpty(message1Metadata.getMessageId()) &&
                !StringUtils.isEmpty(message2Metadata.getMessageId()))
        {
            // Ids are compared with exact, case-sensitive equality, and only when both are
            // non-empty. An empty id on either side returns true with nothing recorded.
            if(!message1Metadata.getMessageId().equals(message2Metadata.getMessageId()))
            {
                // Only when both ids are flagged certain does the difference rule the pair out.
                // Otherwise certainty is lowered and the pair stays possible.
                if(message1Metadata.isMessageIdCertain() &&
                        message2Metadata.isMessageIdCertain())
                {
                    LogMF.trace(log, "Messages found to have different message Ids. MessageId1: {0}. MessageId2: {1}. They are not duplicates",
                            message1Metadata.getMessageId(),message2Metadata.getMessageId());
                    
                    OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false, "MessageIdStatusUpdate");
                    return false;
                }
                else
                {
                    LogMF.trace(log, "Messages found to have different message Ids, but messageIds are unknown. MessageId1: {0}. MessageId2: {1}. They are probably not duplicates",
                            message1Metadata.getMessageId(),message2Metadata.getMessageId());
                    OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, AtomicMessageComparisonCertainty.LOW_CERTAINTY, null, "MessageIdStatusUpdate");
                    return true;  //maybe true, sure, but maybe not
                }
                
            }
            else
            {
                LogMF.trace(log, "Messages found to have the same message Ids. MessageId1: {0}. MessageId2: {1}. They are probably duplicates",
                        message1Metadata.getMessageId(),message2Metadata.getMessageId());
                // Here HIGH_CERTAINTY is passed in the second certainty slot, while the
                // low-certainty updates use the first slot.
                OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, null, AtomicMessageComparisonCertainty.HIGH_CERTAINTY, "MessageIdStatusUpdate");
                return true;
            }
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Maps a sensitivity string to 3 (high), 2 (medium) or 1 (low). Setters add to the map and
     * never clear it, so a string registered under two levels keeps the level set last.
     */
    private final Map<String,Integer> sensitivityLevels = new HashMap<String, Integer>();
    
    /**
     * Each string is stored as given, while lookups use trimmed metadata values.
     */
    public void setHighLevelSensitivityStrings(List<String> strings)
    {
        for (String string : strings)
        {
            sensitivityLevels.put(string, 3);
        }
    }

    public void setMediumLevelSensitivityStrings(List<String> strings)
    {
        for (String string : strings)
        {
            sensitivityLevels.put(string, 2);
        }
    }
    
    public void setLowLevelSensitivityStrings(List<String> strings)
    {
        for (String string : strings)
        {
            sensitivityLevels.put(string, 1);
        }
    }
    
    /**
     * Maps an importance string to 3, 2 or 1, filled by the three setters below with the same
     * add-only, last-write-wins rule as sensitivityLevels.
     */
    private final Map<String,Integer> importanceLevels = new HashMap<String, Integer>();
    
    public void setHighLevelImportanceStrings(List<String> strings)
    {
        for (String string : strings)
        {
            importanceLevels.put(string, 3);
        }
    }
    
    public void setMediumLevelImportanceStrings(List<String> strings)
    {
        for (String string : strings)
        {
            importanceLevels.put(string, 2);
        }
    }
    
    public void setLowLevelImportanceStrings(List<String> strings)
    {
        for (String string : strings)
        {
            importanceLevels.put(string, 1);
        }
    }
    
    public void setEmailSubjectUtil(IEmailSubjectUtil emailSubjectUtil)
    {
        this.emailSubjectUtil = emailSubjectUtil;
    }
}
