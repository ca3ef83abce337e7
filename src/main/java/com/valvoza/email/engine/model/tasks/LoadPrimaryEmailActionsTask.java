package com.valvoza.email.engine.model.tasks;

import android.content.Context;
import android.text.format.DateUtils;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.externalDataModel.IImageToSourceMappingEx;
import com.valvoza.commons.externalDataModel.IImgStringToAtomicMessageMappingEx;
import com.valvoza.email.activity.MessageViewFragmentBase;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.email.engine.model.IAttachmentsLoadCallback;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.engine.data.EmailKeyGenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Encapsulates tasks required to load, process and populate required data to display Atomic Message (AM)
 */
public class LoadPrimaryEmailActionsTask extends EmailAsyncTask<Void, Void, Boolean> {

    /**
     * Returning true makes onSuccess call the data model callback; false skips it. Once onSuccess
     * has run, the view model is marked loaded, so a later task for it stops at the isDataLoaded
     * check.
     */
    private static final Logger LOG = Logger.getLogger(LoadPrimaryEmailActionsTask.class);
    private final Context m_context;
    private Tracker m_taskTracker;
    /**
     * Set only when an app DB message is found, and always before m_hasAttachments can become
     * true. This guarantees loadAttachments never parses a null id.
     */
    private String m_emailId = null; 
    private boolean m_hasAttachments = false;
    private DataModelChangeCallback m_dataModelChangeCallback;
    private AtomicMessageViewModel mAmViewModel;
    private IAtomicMessageEx mAtomicMessage;
    private MessageViewFragmentBase.Callback m_callback; 
    /**
     * Maps the content id of an attachment in the app DB email to the image id in the engine
     * message, without the "cid:" prefix. It is handed to LoadAttachmentsTask together with
     * m_emailId.
     */
    private HashMap<String, String> m_imgIdsInNativeEmailToImgIdsInEngineMsg;

    /**
     * Constructor of class
     * @param taskTracker Tracker object to track task completion
     * @param context Application context
     * @param atomicMessage Atomic message whose related email will be loaded 
     * @param amViewModel view model object where all retrieved data will be stored
     * @param dataModelCallback callback to be notified when the loaded data changes the data model
     */
    public LoadPrimaryEmailActionsTask(Context context, IAtomicMessageEx atomicMessage,
            AtomicMessageViewModel amViewModel, Tracker taskTracker,
            DataModelChangeCallback dataModelCallback, MessageViewFragmentBase.Callback callback) {

        super(taskTracker);
        if (LOG.isTraceEnabled()) {
            LOG.trace("create a task for retrieving AM info");
        }
        m_taskTracker = taskTracker;
        mAtomicMessage = atomicMessage;
        mAmViewModel = amViewModel;
        m_dataModelChangeCallback = dataModelCallback;
        m_context = context;
        m_callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(mAmViewModel.isDataLoaded()){
            // The AM is already loaded
            return false;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("doInBackground AM id = " + mAtomicMessage.getId());
        }
        // The thread name carries the AM id so this work can be spotted in thread dumps. The name
        // is not restored here.
        Thread.currentThread().setName("Load AM:" + mAtomicMessage.getId());

        try {
            // init HTML
            if(LOG.isTraceEnabled()) {LOG.trace("doInBackground() init Html"); }
            if(mAmViewModel.getHtml()==null) {
                // html was not pre-processed, will do here
                mAmViewModel.initHtml(mAtomicMessage, m_context);
            }else {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("doInBackground AM id = " + mAtomicMessage.getId() +
                            " already pre-process HTML");
                }
            }
        }catch (StackOverflowError sofe) {
            // Initializing the HTML may overflow the stack; stop loading the rest of the data
            LOG.error("doInBackground() - error while tr init HTML", sofe);
            return true;
        } catch (Throwable t) {
            // Any failure while building the HTML ends the task with true, so the callback still
            // fires for whatever the view model already holds.
            LOG.error("doInBackground() - error while tr init HTML", t);
            return true;
        }

        // Find the Application DB email and attachments which represent the content 
        // of the current atomic message
        AtomicMessageAppDbRepresentation atomicMessageAppDbRepresentation = findAppDbRepresentationOfAtomicMessage();

        // set reply-forward false flag as default
        mAmViewModel.setEnableReplyForwardButtons(false);

        // This runs before the lookup result is checked, so the image tag flag is set even when
        // the app DB lookup fails.
        mAmViewModel.setHasImageTagIfNeeded();

        // Null only when the lookup threw an exception.
        if(atomicMessageAppDbRepresentation==null) {
            return true;
        }

        // If there is an appDbIdForEmailAsPrimary, we will show reply/forward buttons, regardless
        // if we could find an entity representing the actual data for that AM in the app DB or not
        if(atomicMessageAppDbRepresentation.appDbIdForEmailAsPrimary!= null &&
                !atomicMessageAppDbRepresentation.appDbIdForEmailAsPrimary.isEmpty()) {
            mAmViewModel.setEnableReplyForwardButtons(true);
        }

        IEmailEx emailContainingActualContent = atomicMessageAppDbRepresentation.emailContainingActualContent;
        if(emailContainingActualContent==null) {
            LOG.trace("doInBackground no primary email , atomic message id = " + mAtomicMessage.getId());
            return true;
        }

        try {
            // This happens when the content email is not in the app DB and no containing email
            // matched any of this AM's image strings.
            if(atomicMessageAppDbRepresentation.existingMessageSearchResults==null) {
                // no existing message was found in the app DB for this AM
                return true;
            }

            // Every path that stores search results also stores attachmentsLoadingData, so neither
            // is null from here on.
            EmailContent.Message message = atomicMessageAppDbRepresentation.existingMessageSearchResults.message;
            Mailbox mailbox = atomicMessageAppDbRepresentation.existingMessageSearchResults.mailbox;

            // This id was already parsed with Long.parseLong during the lookup, so parsing it
            // again in loadAttachments cannot fail.
            m_emailId = atomicMessageAppDbRepresentation.existingMessageSearchResults.emailMessageId;
            mAmViewModel.setEmailUserKey(atomicMessageAppDbRepresentation.existingMessageSearchResults.userId);
            
            LOG.trace("doInBackground() set message view model");
            mAmViewModel.setMessage(message);

            mAmViewModel.setEmailRead(message.mFlagRead);
            // Decides whether onSuccess loads attachments or only flags a re-render.
            m_hasAttachments = message.mFlagAttachment;
            mAmViewModel.setAttachmentSearched();

            if(!m_hasAttachments) {
                mAmViewModel.setHasAttachment(false);  
            }

            // Remember some attachment info for later so if we have attachments to show in the AM, we
            // can associate them with the correct image ids as presented in the message's html
            m_imgIdsInNativeEmailToImgIdsInEngineMsg = 
                    atomicMessageAppDbRepresentation.attachmentsLoadingData.imgIdsAppDbEmailToImgIdsInEngineMsg;
            
            if(atomicMessageAppDbRepresentation.appDbIdForEmailAsPrimary == null) {
                // without the app DB id of the email as primary, 
                // do not go on loading the rest of the data
                return true;
            }
            
            mAmViewModel.setPrimaryEmailId(atomicMessageAppDbRepresentation.appDbIdForEmailAsPrimary);
            mAmViewModel.setMailBoxType(mailbox.mType);
            // The span is measured from the time the task runs, for example "5 minutes ago".
            mAmViewModel.setRelativeTime(DateUtils.getRelativeTimeSpanString(m_context, message.mTimeStamp).toString());
            boolean enableReplyForwardButtons = Mailbox.isMailboxTypeReplyAndForwardable(mailbox.mType);
            // Overrides the earlier true from the primary id check. A mailbox type that cannot
            // reply or forward disables the buttons again.
            mAmViewModel.setEnableReplyForwardButtons(enableReplyForwardButtons);
            mAmViewModel.setFavorite(message.mFlagFavorite);

            return true;
            
        } catch (Exception e) {
            // Returning false means no change notification. Fields set before the exception,
            // including m_hasAttachments, still drive attachment loading in onSuccess.
            LOG.error("doInBackground() fail while try to get email and parse it" , e);
            return false;
        }
    }

    /*
     * Finds the emails in the application DB that represent the content of the atomic message, 
     * and get literal attachment relations between the  
     * html content and the application DB's attachments .  
     */
    private AtomicMessageAppDbRepresentation findAppDbRepresentationOfAtomicMessage() {
        // Any exception becomes null, which doInBackground treats as "nothing found" and stops.
        try {
            return findAppDbRepresentationOfAtomicMessageImpl();
        }
        catch(Exception e) {
            LOG.error("Error trying to find app DB reprosentaion of atomic message " +
                    mAtomicMessage.getId(), e);
            return null;
        }
    }

    /**
     * The primary id is resolved first so every returned representation carries it, even when no
     * content email or app DB message exists.
     */
    private AtomicMessageAppDbRepresentation findAppDbRepresentationOfAtomicMessageImpl() {
        IEmailEx emailContainingActualContent = mAtomicMessage.getEmailContainingActualContent();
        ExistingMessageSearchResults existingMessageSearchResults = 
                findExistingMessageForEmailEx(emailContainingActualContent);
        String appDbIdForEmailAsPrimary = getAppDbIdForEmailAsPrimary(
                emailContainingActualContent, existingMessageSearchResults);
        
        if(emailContainingActualContent==null) {
            // no email holds the actual content of this AM
            return new AtomicMessageAppDbRepresentation(null, null, null, appDbIdForEmailAsPrimary);
        }

        // A null image id map means attachment content ids are used as they are.
        if(existingMessageSearchResults!=null) {
            // The email containing the actual content exists in the app DB; no image id mapping is needed
            AttachmentsLoadingData attachmentsLoadingData = new AttachmentsLoadingData(
                    Long.parseLong(existingMessageSearchResults.emailMessageId), null);
            return new AtomicMessageAppDbRepresentation(existingMessageSearchResults, emailContainingActualContent, 
                    attachmentsLoadingData, appDbIdForEmailAsPrimary);
        }else {
            // The email containing the actual content was not found in the application DB. 
            // Try to find the content of the images in the containing emails and map it to 
            // the image strings
            
            // find all the img strings that belong to this AM in this email
            ArrayList<String> imgStringsForThisMsg = getImgStringsFoundOnEmailThatBelongToThisMsg(
                    emailContainingActualContent);
            if(imgStringsForThisMsg.isEmpty()) {
                // No img string in this email belongs to this AM
                return new AtomicMessageAppDbRepresentation(existingMessageSearchResults, 
                        emailContainingActualContent, null, appDbIdForEmailAsPrimary);
            }
            
            IImageToSourceMappingEx imageToSourceMapping = mAtomicMessage.getImageToSourceMapping();
            
            // iterate the emails containing the AM, search emails that have content of image we found in the 
            // img string list above 
            HashMap<String, String> imgIdsAppDbEmailToImgIdsInEngineMsg = 
                    new HashMap<String, String>();
            // The map is shared across iterations, but it only fills once an email produced a
            // match, and the loop then returns. Entries from two emails therefore never mix.
            for(IEmailEx email : mAtomicMessage.getContainingEmails()) {
                existingMessageSearchResults = findRelevanteAttachmentsInAppDbEmail(
                        imgStringsForThisMsg, imageToSourceMapping,
                        imgIdsAppDbEmailToImgIdsInEngineMsg, email);

                if((existingMessageSearchResults!=null) && (!imgIdsAppDbEmailToImgIdsInEngineMsg.isEmpty())) {
                    // if we could find attachments for the image strings, return the first match

                    // The literal attachment ids should be the ids mapped to the img strings in the AM
                    AttachmentsLoadingData attachmentsLoadingData = new AttachmentsLoadingData(
                            Long.parseLong(existingMessageSearchResults.emailMessageId),
                            imgIdsAppDbEmailToImgIdsInEngineMsg);
                    // The returned email is the containing email whose attachments matched, not
                    // the engine's content email.
                    return new AtomicMessageAppDbRepresentation(existingMessageSearchResults, email,
                            attachmentsLoadingData, appDbIdForEmailAsPrimary);
                }
            }
        }
        // Reached when no containing email both exists in the app DB and matches an image string.
        // The primary id is still returned so reply/forward can be enabled.
        return new AtomicMessageAppDbRepresentation(null, null, null, appDbIdForEmailAsPrimary);
    }

    /**
     * Returns the search results whenever the email exists in the app DB, even with zero matches,
     * so the caller also checks whether the map is empty. For example, engine image string
     * "cid:a1" that maps to "cid:b7" in this email, plus an attachment with content id "b7", adds
     * "b7" -> "a1".
     */
    private ExistingMessageSearchResults findRelevanteAttachmentsInAppDbEmail(
            ArrayList<String> imgStringsForThisMsg, IImageToSourceMappingEx imageToSourceMapping,
            HashMap<String, String> imgIdsAppDbEmailToImgIdsInEngineMsg, IEmailEx email) {
        
        if(email==null) {
            return null;
        }
        
        ExistingMessageSearchResults existingMessageSearchResults = 
                findExistingMessageForEmailEx(email);
        if(existingMessageSearchResults==null) {
            return null;
        }

        // Now the email is found, but we still don't know if the imgStrings we found can be matched
        // by attachments that belong to this email. So we go through them one by one and see if
        // they can be matched, and note the match in "imgIdsAppDbEmailToImgIdsInEngineMsg" param
        EmailContent.Attachment[] attachmentsActuallyInAppDb = EmailContent.Attachment.restoreAttachmentsWithMessageId(
                m_context, Long.parseLong(existingMessageSearchResults.emailMessageId));

        // Map the img string to the corresponding literal attachment id, if they are the same
        for(String imgStrInEngineMsg : imgStringsForThisMsg) {
            // compare the src string expected in this email to the attachment's content id 
            // with the "cid:" prefix
            String expectedValueInActualEmail = imageToSourceMapping.getSrcStringForEmail(
                    imgStrInEngineMsg, email.getId());
            for(EmailContent.Attachment attachment : attachmentsActuallyInAppDb) {
                // Attachments without a content uri are skipped, since there is nothing to point
                // the image at.
                if((attachment.mContentId!=null) && (attachment.mContentUri!=null)){
                    String formattedValueInActualEmail = "cid:" + attachment.mContentId;
                    if(formattedValueInActualEmail.equals(expectedValueInActualEmail)) {
                        // we will map the literal attachment id with the attachment name we have in the
                        // AM's html
                        imgIdsAppDbEmailToImgIdsInEngineMsg.put(attachment.mContentId, 
                                imgStrInEngineMsg.replace("cid:", ""));
                    }
                }
            }
        }
        return existingMessageSearchResults;
    }

    /**
     * Image strings with no AM, or with another AM's id, are dropped. An empty list makes the
     * caller stop searching the containing emails.
     */
    private ArrayList<String> getImgStringsFoundOnEmailThatBelongToThisMsg(
            IEmailEx emailContainingActualContent) {
        ArrayList<String> imgStringsFoundOnEmailThatBelongToThisMsg = new ArrayList<String>();
        IImgStringToAtomicMessageMappingEx imgStringToAtomicMessageMapping = 
                emailContainingActualContent.getHtmlImgStringsToAtomicMessageMap();
        
        String[] allImgStringsInEmail = imgStringToAtomicMessageMapping.getAllKnownImageStrings();
        for(String imgStr : allImgStringsInEmail) {
            Integer msgId = imgStringToAtomicMessageMapping.getAtomicMessageForImageString(imgStr);
            // keep only the img strings that belong to this AM
            if(msgId!=null && msgId.equals(mAtomicMessage.getId())) { 
                imgStringsFoundOnEmailThatBelongToThisMsg.add(imgStr);
            }
        }
        return imgStringsFoundOnEmailThatBelongToThisMsg;
    }

    /**
     * Returns the app DB message id of the email-as-primary, or null when there is no such email
     * or it is not in the app DB.
     */
    private String getAppDbIdForEmailAsPrimary(IEmailEx emailContainingActualContent, 
            ExistingMessageSearchResults existingMessageSearchResults) {
        
        IEmailEx emailAsPrimary = mAtomicMessage.getEmailAsPrimary();
        if(emailAsPrimary==null) {
            return null;
        }

        // If the email-as-primary is the same email as containing the actual data, 
        // we have already searched the existing message in AppDB related to this AM, no need to go 
        // on looking for it
        if(emailContainingActualContent!=null &&
                emailAsPrimary.getId() == emailContainingActualContent.getId()) {
            if(existingMessageSearchResults==null) {
                return null;
            }else {
                return existingMessageSearchResults.emailMessageId;
            }
        }
        
        ExistingMessageSearchResults existingMessageSearchResultsForPrimary = 
                this.findExistingMessageForEmailEx(emailAsPrimary);
        if(existingMessageSearchResultsForPrimary!=null) {
            return existingMessageSearchResultsForPrimary.emailMessageId;
        }else {
            if(LOG.isDebugEnabled()) {
                LOG.debug("doInBackground() - email as primary for AM exists, and is not the same as"
                        + " the email containing the actual content of the AM. But we couldn't find an"
                        + " actual existing message in the native DB for this email. The AM will be handled"
                        + " as non-primary. AM id = " + mAtomicMessage.getId()); 
            }
            return null;
        }
    }
    
    /**
     * Find a message in the application db, which represented by a specific email ex
     * @param email a certain email Ex
     * @return a message object representing the email Ex, if it exists in the DB
     */
    private ExistingMessageSearchResults findExistingMessageForEmailEx(IEmailEx email) {
        // Client ids are tried in order, and the first one that yields both a message and its
        // mailbox wins. A failing id, for example one that is not numeric, is logged and the next
        // one is tried.
        if(email==null)
        {
            return null;
        }
        if(LOG.isTraceEnabled()) {
            LOG.trace("findExistingMessageForEmailEx() iterating client ids to find an existing message "
                    + "representing email with engine id" + email); 
        }
        
        String[] userIds = email.getClientIds();
        for(String userId : userIds) {
            
            try {
                String emailMessageId = EmailKeyGenerator.getEmailIdByUserKey(userId);

                if(LOG.isTraceEnabled()) {
                    LOG.trace("findExistingMessageForEmailEx() try to get the email by client id =" + emailMessageId);
                }
                
                EmailContent.Message message = EmailContent.Message.restoreMessageWithId(m_context, Long.parseLong(emailMessageId));
                if(message!=null) 
                { 
                    Mailbox mailbox  = Mailbox.restoreMailboxWithId(m_context, message.mMailboxKey);
                    if(message!=null && mailbox!=null) { 
                        // ok, found the first existing message out of the email
                        return new ExistingMessageSearchResults(message, mailbox, emailMessageId, userId);
                    }
                } 
            }
            catch(Exception e) {
                LOG.warn("doInBackground() error with client id = " + userId, e);
            }
        }
        if(LOG.isTraceEnabled()) {
            LOG.trace("doInBackground() email message was not found in database ,"
                    + " search in client ids:" + userIds); 
        }
        return null;
    }

    @Override
    protected void onSuccess(Boolean dataSetChanged) {
        if(LOG.isTraceEnabled()) {
            LOG.trace("onSuccess() dataSetChanged =" + dataSetChanged); 
        }
        mAmViewModel.setDataAsLoaded();
        if(m_hasAttachments) {
            loadAttachments();
        }else {
            renderUrlImagesIfNeeded();
        }
        if(dataSetChanged) {
            m_dataModelChangeCallback.onChange();
        }
    }
    
    /**
     * The re-render flag is always set; hasImageTag only affects logging.
     */
    private void renderUrlImagesIfNeeded() {
        if(mAmViewModel.hasImageTag()) {
            LogMF.debug(LOG, "There are html images - will render it", null);
        }
        mAmViewModel.setRerenderIsNeeded();
    }

    /**
     * Called only when m_hasAttachments is true, which implies m_emailId holds a parseable app DB
     * message id.
     */
    private void loadAttachments() {
        if(LOG.isTraceEnabled()){
            LOG.trace("the email has any attachment, id =" + m_emailId);
        }

        LoadAttachmentsTask loadAttachmentsTask = new LoadAttachmentsTask(m_context,
                mAmViewModel, m_taskTracker, new IAttachmentsLoadCallback() {
                    
                @Override
                public void onNoAttachmentFound() {
                    if(LOG.isTraceEnabled()){
                        LOG.trace("not found relevant attachments");
                    }
                    renderUrlImagesIfNeeded();
                }
                @Override
                public void onLoadSuccess() {
                    m_dataModelChangeCallback.onChange();
                }
        });
        // load the attachments as a task that may run in parallel with other tasks
        loadAttachmentsTask.executeParallel(new LoadAttachmentsTask.LoadAttachmentsTaskData(
                Long.parseLong(m_emailId), m_imgIdsInNativeEmailToImgIdsInEngineMsg));
    }

    /**
     * emailMessageId is the app DB message id as a decimal string, and userId is the client id it
     * was derived from.
     */
    private static class ExistingMessageSearchResults {
        
        public final EmailContent.Message message; 
        public final Mailbox mailbox;
        public final String emailMessageId;
        public final String userId;
        
        public ExistingMessageSearchResults(EmailContent.Message message, Mailbox mailbox, 
                String emailMessageId, String userId) {
            this.message = message;
            this.mailbox = mailbox;
            this.emailMessageId = emailMessageId;
            this.userId = userId;
        }
    }
    
    /**
     * A sub-class used to encapsulate the information that needed in order to 
     * display the content of the AM.
     */
    private static class AtomicMessageAppDbRepresentation {
        
        /**
         * Any field may be null. A null existingMessageSearchResults stops doInBackground before
         * the message data is used.
         */
        public AtomicMessageAppDbRepresentation(
                ExistingMessageSearchResults existingMessageSearchResults,
                IEmailEx emailContainingActualContent,
                AttachmentsLoadingData attachmentsLoadingData, 
                String appDbIdForEmailAsPrimary) {
            super();
            this.existingMessageSearchResults = existingMessageSearchResults;
            this.emailContainingActualContent = emailContainingActualContent;
            this.attachmentsLoadingData = attachmentsLoadingData;
            this.appDbIdForEmailAsPrimary = appDbIdForEmailAsPrimary;
        }
        
        /*
         * The message and mailbox found in the application DB for this AM 
         */
        public final ExistingMessageSearchResults existingMessageSearchResults;
        
        /*
         * This is the email that actually holds the actual data of the Atomic 
         * Message. 
         */
        public final IEmailEx emailContainingActualContent;
        
        /*
         * This object contains the way the attachment of the current AM 
         * should be loaded.
         */
        public final AttachmentsLoadingData attachmentsLoadingData;
        
        /*
         * The application DB id of the email as primary of the AM
         */
        public final String appDbIdForEmailAsPrimary;
    }
}
