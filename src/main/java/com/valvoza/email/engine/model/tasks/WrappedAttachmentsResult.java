/*
 * Sorts a message's attachments while rewriting the message's html, all at once inside the
 * constructor, so the getters are ready as soon as the object exists. Each inline reference
 * src="cid:<id>" that matches an attachment is replaced by that attachment's content URI, and the
 * attachment is counted as embedded. Attachments the html does not reference can be checked
 * against the engine's map from image strings to atomic messages. That map is fetched once, on
 * first need, and kept. Because each replacement works on the html left by the ones before it, the
 * result builds up across all attachments.
 */
package com.valvoza.email.engine.model.tasks;

import android.content.Context;

import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.externalDataModel.IImgStringToAtomicMessageMappingEx;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.engine.data.EmailKeyGenerator;
import com.valvoza.engine.db.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class WrappedAttachmentsResult {

    private static Logger LOG = Logger.getLogger(WrappedAttachmentsResult.class);
    private Context mContext;
    private long mMessageId;
    private String mHtml;
    /**
     * Maps an attachment's content id to the image id used in the html. When the map is null, the
     * attachment's own content id is searched instead. When the map is present but has no entry,
     * get returns null, which String.valueOf turns into the text null in the pattern.
     */
    private HashMap<String, String> mImgIdsAppDbEmailToImgIdsInEngineMsg;
    private EmailContent.Attachment[] mAttachments;
    private List<EmailContent.Attachment> embeddedAttachments = new ArrayList<EmailContent.Attachment>();
    private List<EmailContent.Attachment> nonEmbeddedAttachments = new ArrayList<EmailContent.Attachment>();
    /**
     * Stays null unless at least one reference was replaced, so a null result means the html did
     * not change.
     */
    private String mNewHtml = null;
    /**
     * When false, attachments that match no reference go straight to the non-embedded list, and
     * the engine map is never consulted.
     */
    private boolean mShouldSearchEmbeddedAttachments;
    /**
     * Cache for getImgMapping. It is set only when the email is found, so a failed lookup is tried
     * again for the next attachment.
     */
    private IImgStringToAtomicMessageMappingEx mCidToAmIdMapping;

    public WrappedAttachmentsResult(Context context, long messageId, String html,
            HashMap<String, String> imgIdsAppDbEmailToImgIdsInEngineMsg,
            EmailContent.Attachment[] attchments, boolean shouldSearchEmbeddedAttachments) {
        mContext = context;
        mMessageId = messageId;
        mHtml = html;
        mImgIdsAppDbEmailToImgIdsInEngineMsg = imgIdsAppDbEmailToImgIdsInEngineMsg;
        mAttachments = attchments;
        mShouldSearchEmbeddedAttachments = shouldSearchEmbeddedAttachments;
        init();
    }

    private void init() {
        boolean isHtmlChanged = false;
        // Each attachment ends up in at most one list. Those that belong to a different atomic
        // message end up in neither.
        for (EmailContent.Attachment currAttachment : mAttachments) {
            // If the content id of the attachment is referenced in the html as src="cid:<content id>",
            // replace the reference with the content uri of the attachment
            if ((currAttachment.mContentId != null) && (currAttachment.mContentUri != null)
                    && (mHtml != null)) {
                String cidInEngine = currAttachment.mContentId;
                String cidToSearchInEmail = cidInEngine;
                // Example: content id img1 with the map entry img1→logo makes the pattern look for
                // cid:logo rather than cid:img1.
                if (mImgIdsAppDbEmailToImgIdsInEngineMsg != null) {
                    cidToSearchInEmail = mImgIdsAppDbEmailToImgIdsInEngineMsg
                            .get(currAttachment.mContentId);
                }
                // This regex finds whitespace followed by src="cid:<content id>"
                // ('src="cid' is case insensitive, the content id is not)
                String regex = "\\s+(?i)src=\"cid(?-i):" + Pattern.quote(String.valueOf(cidToSearchInEmail)) + "\"";

                // There should be one space (replacing all the ones we removed)
                String replacement = " src=\"" + currAttachment.mContentUri + "\"";
                // Replaces all instances of the regex.
                String newhtml = mHtml.replaceAll(regex, replacement);
                // An unchanged string means the pattern matched nothing. For example, '
                // src="CID:logo"' after whitespace becomes ' src="<uri>"' because the prefix is
                // matched case-insensitively.
                if (!newhtml.equals(mHtml)) {
                    isHtmlChanged = true;
                    mHtml = newhtml;
                    embeddedAttachments.add(currAttachment);
                    LogMF.debug(LOG,
                            "CID attachment found: id = {0}, CID = {1}, uri = {2}",
                            currAttachment.mId, currAttachment.mContentId,
                            currAttachment.mContentUri);
                }
                else {
                	if (mShouldSearchEmbeddedAttachments == false) {
                		LogMF.debug(LOG,
                                "Failed to get the mapping for current messageId."
                                        + " The current attachment will considered as embedded: "
                                        + "id = {0}, CID = {1}, URI = {2}, messageId = {3}",
                                        currAttachment.mId, 
                                        currAttachment.mContentId, currAttachment.mContentUri, mMessageId);
                        nonEmbeddedAttachments.add(currAttachment);
                        continue;
                	}
                	
                    // The map lookup uses the content id with a "cid:" prefix.
                    String cid = "cid:" + currAttachment.mContentId;
                    IImgStringToAtomicMessageMappingEx imgMapping = getImgMapping();
                    // Without the engine map, ownership cannot be decided, so the attachment is
                    // listed as non-embedded.
                    if (imgMapping == null) {
                    	LogMF.warn(LOG,
                                "Failed to get the mapping for current messageId."
                                        + " The current attachment will considered as embedded: "
                                        + "id = {0}, CID = {1}, URI = {2}, messageId = {3}",
                                        currAttachment.mId, 
                                        currAttachment.mContentId, currAttachment.mContentUri, mMessageId);
                        nonEmbeddedAttachments.add(currAttachment);
                        continue;
                    }
                    
                    // Get the AM id of the current attachment
                    Integer amId = imgMapping.getAtomicMessageForImageString(cid);
                    // There is no AM id - we assume that the attachment was not found in any of the AMs
                    if (amId == null) {
                        LogMF.debug(LOG,
                                "CID attachment found but it doesn't belong to any AM. Marked it as non embedded : id = {0}, CID = {1}, uri = {2}",
                                currAttachment.mId, currAttachment.mContentId,
                                currAttachment.mContentUri);
                        nonEmbeddedAttachments.add(currAttachment);
                    }
                    else {
                        // This attachment is referenced by another atomic message, so it is
                        // deliberately left out of both lists.
                        LogMF.debug(LOG,
                                "CID attachment found but it belongs to other AM. we will not display it: id = {0}, CID = {1}, uri = {2}, belongsToAmId = {3}",
                                currAttachment.mId, currAttachment.mContentId,
                                currAttachment.mContentUri, amId);
                    }

                }
            }
            else {
                // An attachment with no content id or content URI, or any attachment when the html
                // is null, is non-embedded.
                LogMF.debug(LOG, "NON ebmedded attachment found id = {0} ", currAttachment.mId);
                nonEmbeddedAttachments.add(currAttachment);
            }
            // Runs after every attachment once any change has happened, so by the end of the loop
            // it holds the html with all replacements applied.
            if (isHtmlChanged) {
                mNewHtml = mHtml;
            }
        }
    }
    
    /**
     * Restores the stored message by mMessageId and derives its engine key with EmailKeyGenerator.
     * It then looks up the engine email under the message's account key and returns that email's
     * map of image strings.
     */
    private IImgStringToAtomicMessageMappingEx getImgMapping() {
    	if (mCidToAmIdMapping != null) {
    	    return mCidToAmIdMapping;
    	}
    	
        // Getting the email ex object
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, mMessageId);
        String messageIdInEngineDb = EmailKeyGenerator.createUserKey(msg);
        IEmailEx emailEx = DBManager.getInstance().getEmail(msg.mAccountKey,
                messageIdInEngineDb);
        if (emailEx == null) {
        	LOG.warn("getImgMapping() - emailEx not found for messageEngineId=" + messageIdInEngineDb);
        	return null;
        }
        mCidToAmIdMapping = emailEx.getHtmlImgStringsToAtomicMessageMap();
        return mCidToAmIdMapping;
    }

    public String getNewHtml() {
        return mNewHtml;
    }

    /**
     * Returns the internal list itself, so a caller's changes to it affect this object.
     */
    public List<EmailContent.Attachment> getEmbeddedAttachments() {
        return embeddedAttachments;
    }

    public List<EmailContent.Attachment> getNonEmbeddedAttachments() {
        return nonEmbeddedAttachments;
    }
}
