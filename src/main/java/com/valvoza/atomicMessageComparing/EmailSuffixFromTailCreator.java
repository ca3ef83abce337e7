/*
 * Learns a new email suffix from the trailing text of a message. Existing suffixes of the global
 * email-suffix contact are matched against the end of the tail. If a matched suffix is not yet
 * known, its score is raised by one and the run stops. Otherwise the text in front of the earliest
 * known suffix is stored as a new email suffix with score 1 in that contact. dbProxyWrapper,
 * suffixesIdentifier and suffixKnownDecider must all be set before learnEmailSuffix is called.
 */
package com.valvoza.atomicMessageComparing;

import com.valvoza.additionIdentification.AdditionIdentificationData;
import com.valvoza.additionIdentification.ISuffixKnownDecider;
import com.valvoza.additionLearning.SuffixesContentIdentifier;
import com.valvoza.commons.dataModel.IAddition;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDBProxyWrapper;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EmailSuffixFromTailCreator
{
    private static final Logger logger = Logger.getLogger(EmailSuffixFromTailCreator.class);

    /**
     * Package-visible field with no getter, set through setDbProxyWrapper.
     */
    IDBProxyWrapper dbProxyWrapper;
    private SuffixesContentIdentifier suffixesIdentifier;
    private ISuffixKnownDecider suffixKnownDecider;


    public void learnEmailSuffix(EPT tail)
    {
        if (EPT.isBlank(tail))
        {
            logger.debug("tail is blank, not learning email suffixes.");
            return;
        }

        IContact emailSuffixContact = dbProxyWrapper.getDBProxy().getGlobalEmailSuffixContact();
        List<ISuffix> allSuffixes = emailSuffixContact.getSuffixes();
        
        //match existing suffixes
        List<AdditionIdentificationData> matchedSuffixes = getSuffixesIdentifier().matchSuffixesOnContentEnd(tail, allSuffixes);
        
        // Starting at the tail's length means that, with no matches, the whole tail becomes the
        // candidate suffix.
        int suffixStartIndex = tail.length();
        // Matches are handled in list order. The first unknown one ends the method, even if known
        // suffixes before it already moved suffixStartIndex.
        for (int currSuffixIdx = 0; currSuffixIdx < matchedSuffixes.size(); currSuffixIdx++)
        {
            AdditionIdentificationData identificationData = matchedSuffixes.get(currSuffixIdx);
            if (!getSuffixKnownDecider().isSuffixKnown((ISuffix) identificationData.addition))
            {
                LogMF.debug(logger, "Found an unknown tail suffix on email tail. Suffix id [{0}]. Updating score and returning", identificationData.addition.getId());
                IAddition addition = identificationData.addition;
                int score = addition.getScore();
                ++score;
                addition.setScore(score);
                return;
            } 
            //the earliest known suffix start defines the start of the suffix:
            LogMF.trace(logger, "Found a known suffix on tail. Suffix id [{0}] starting at (tail) location {1}", identificationData.addition.getId(), identificationData.index);
            // Keeps the smallest start position. For example, in a 120-character tail with known
            // matches at 80 and 95, the start becomes 80 and the candidate is characters 0 to 80.
            if (identificationData.index < suffixStartIndex)
            {
                suffixStartIndex = identificationData.index;
            }
        }
        
        //extract the possible suffix
        EPT ept = tail.subSequence(0, suffixStartIndex);
        // When known suffixes cover the tail from its start, the candidate is blank and nothing is
        // created.
        if (ept.isBlank())
        {
            return;
        }

        EPT.isEmpty(ept);
        
        //create a new suffix for this in the global suffix contact.
        ISuffix emailSuffix = dbProxyWrapper.getDBProxy().newSuffix(dbProxyWrapper.getDBProxy().getGlobalEmailSuffixContact());
        // The new suffix is created on the global email-suffix contact and flagged as an email
        // suffix. Its score starts at 1, the value that the unknown-suffix branch above
        // increments.
        emailSuffix.setEmailSuffix(true);
        emailSuffix.setEpt(ept);
        emailSuffix.setScore(1);
        LogMF.debug(logger, "New suffix created: [{0}]", emailSuffix);
        
    }

    public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper)
    {
        this.dbProxyWrapper = dbProxyWrapper;
    }
    
    public SuffixesContentIdentifier getSuffixesIdentifier()
    {
        return suffixesIdentifier;
    }
    
    public void setSuffixesIdentifier(SuffixesContentIdentifier suffixesIdentifier)
    {
        this.suffixesIdentifier = suffixesIdentifier;
    }

    public ISuffixKnownDecider getSuffixKnownDecider()
    {
        return suffixKnownDecider;
    }

    public void setSuffixKnownDecider(ISuffixKnownDecider suffixKnownDecider)
    {
        this.suffixKnownDecider = suffixKnownDecider;
    }


}
