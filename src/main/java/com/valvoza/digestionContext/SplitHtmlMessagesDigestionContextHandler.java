/*
 * Finds where each message of an email thread starts in the email's clean plaintext. During
 * digestion, each marked EPT header is recorded in order, with empty headers kept as null
 * placeholders. At finish, the first message is placed at offset 0, and header i is searched for
 * after the end of the previous match to place message i+1. If the counts disagree, the plaintext
 * comes back null, or a header is not found, every non-primary message mapping is flagged as not
 * extractable.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.EmailDataUtils;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.PlaintextToCleantextComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class SplitHtmlMessagesDigestionContextHandler implements IDigestionContextHandler {

    private static final Logger logger = Logger.getLogger(SplitHtmlMessagesDigestionContextHandler.class);

    private final IEmail email;
    private CurrentTransactionManager transactionManager;
    /**
     * Index i holds the header that precedes message i+1, so null placeholders keep that alignment
     * for empty headers.
     */
    private final List<String> headers = new ArrayList<String>();

    public SplitHtmlMessagesDigestionContextHandler(IEmail email) {
        this.email = email;
    }

    @Override
    public void markObjectForPostProcessing(Object object) {
        EPT header = (EPT)object;
        if(EPT.isEmpty(header)){
            headers.add(null); //just to make the sizes add up
        }else {
            headers.add(header.getRawContent());
        }
    }

    @Override
    public void finishDigestion(final DigestionContextConfiguration digestionContextConfiguration) {
        // Taken before any early return and kept in a field, so the loop can check it before each
        // header search.
        transactionManager = digestionContextConfiguration.getTransactionManager();
        if(ListUtil.isEmpty(email.getMessageIds())){
            return;
        }
        List<Integer> messageIds = email.getMessageIds();
        Map<Integer, IAtomicMessageToEmailMapping> atomicMessageToEmailMappingMap = email.getAtomicMessageToEmailMappingMap();

        // Done before the header checks, so an email with one message and no headers still gets
        // its location.
        setMessageLocation(atomicMessageToEmailMappingMap.get(messageIds.get(0)),0); // we know that the first message is at index 0

        if(ListUtil.isEmpty(headers)){
            return;
        }

        // remove the last one when we had no headers
        if(headers.get(headers.size() - 1) == null){
            // Only one trailing placeholder is removed; nulls elsewhere stay and skip their search
            // in the loop.
            headers.remove(headers.size() - 1);
        }

        // Headers sit between messages, so n messages need n-1 headers: 3 message ids with [h1,
        // h2] pass, but [h1] or [h1, h2, h3] disable extraction.
        if(messageIds.size() != headers.size() + 1){
            LogMF.warn(logger,"Number of messages on email {0} doesnt match number of headers. #Messages: {1}. #Headers: {2}",
                    email.getId(), messageIds.size(), headers.size());
            disableExtractionForNonPrimary(atomicMessageToEmailMappingMap);
            return;
        }

        PCEEmailData emailData = email.getEmailData();
        // Unlike the other failures, this only logs and returns, leaving the mappings as already
        // set.
        if(emailData == null){
            logger.warn("Email data is null. Returning");
            return;
        }
        String plaintext = EmailDataUtils.getPlaintextFromEmailData(emailData);

        if(plaintext == null){
            disableExtractionForNonPrimary(atomicMessageToEmailMappingMap);
            return;
        }

        // Search cursor: each header is looked for at or after the end of the previous match,
        // which keeps the located messages in thread order.
        int previousIndexEnd = 0;

        for(int i = 0 ; i < headers.size() ; i++){
            transactionManager.stopIfNeeded();
            int index = previousIndexEnd;
            // A null placeholder becomes an empty header, which skips the search and places its
            // message at the current cursor.
            String header = StringUtils.defaultString(headers.get(i));

            if(header != ""){
               index =  findHeaderIndex(plaintext, previousIndexEnd, header);

                if(index == -1){
                    LogMF.warn(logger,"Couldnt find header [{0}] in email {1} after index {2}.",header, email.getId(),previousIndexEnd);
                    disableExtractionForNonPrimary(atomicMessageToEmailMappingMap);
                    return;
                }
            }
            // Example: header "From:" found at 100 puts message i+1 at 100 and moves the cursor to
            // 105; a following null header puts the next message at 105 and leaves the cursor
            // there.
            setMessageLocation(atomicMessageToEmailMappingMap.get(messageIds.get(i+1)),index);
            previousIndexEnd = index + header.length();
        }

        LogMF.debug(logger,"Successfully matched all headers for email {0}",email.getId());


    }

    /**
     * The primary mapping is left untouched. All others are set to false, including those already
     * located by setMessageLocation, so a partial match leaves no non-primary message marked
     * extractable.
     */
    private void disableExtractionForNonPrimary(final Map<Integer, IAtomicMessageToEmailMapping> atomicMessageToEmailMappingMap) {
        for(IAtomicMessageToEmailMapping atomicMessageToEmailMapping : atomicMessageToEmailMappingMap.values()){
            if(atomicMessageToEmailMapping.isPrimary()){
                continue;
            }

            atomicMessageToEmailMapping.setCanExtractMessageFromCleanPlaintext(false);
        }
    }

    private int findHeaderIndex(String plaintext, int previousIndexEnd, String header) {
        // The caller treats -1 as "not found after this offset".
        return PlaintextToCleantextComparator.findIndexOf(header, plaintext, previousIndexEnd);
    }

    private void setMessageLocation(IAtomicMessageToEmailMapping atomicMessageToEmailMapping, final int index) {
        atomicMessageToEmailMapping.setCanExtractMessageFromCleanPlaintext(true);
        atomicMessageToEmailMapping.setLocationInCleanPlaintext(index);
    }

    @Override
    public void cancelDigestion() {
        // Only the recorded headers are dropped; no message mapping is changed, since
        // finishDigestion never ran.
        headers.clear();
    }

    @Override
    public String getName() {
        return "SplitHtmlMessagesDigestionContextHandler";
    }
}
