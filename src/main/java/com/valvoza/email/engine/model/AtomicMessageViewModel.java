/*
 * Holds the display state of one message in a conversation view. The constructor reads an
 * IAtomicMessageEx: it splits the EPT body into plain text and suffix strings, resolves the
 * sender, and records the received and relative time. Recipients, HTML and attachments are filled
 * in later through their own setters. HTML is rendered into a Spanned by initHtml,
 * setHtmlWithEmbededImages or setPreProcessRenderData, and the shared tag handler flags it as
 * complex when it meets an unknown tag. Attachments are kept per message but reused through a
 * table shared across the conversation. Read and favorite callbacks update local flags, and read
 * changes are forwarded to the conversation callback.
 */
package com.valvoza.email.engine.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IContactEx;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.formats.ept.EptAddition;
import com.valvoza.commons.formats.ept.EptIterator;
import com.valvoza.commons.formats.ept.EptIteratorNextType;
import com.valvoza.commons.formats.ept.EptMetaData;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;
import com.valvoza.email.activity.ContactStatusLoader;
import com.valvoza.email.engine.activity.ConversationActionCallback;
import com.valvoza.email.engine.model.callback.AtomicMessageViewModelActionsCallback;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.engine.helper.ContactAddressUtilities;
import com.valvoza.ui.text.html.ApplicationTagsHandler;
import com.valvoza.ui.text.html.RenderTextUtil;
import com.valvoza.ui.utils.TextViewHtmlUtil;

import java.text.Bidi;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class AtomicMessageViewModel implements AtomicMessageViewModelActionsCallback{
    
    private static Logger LOG = Logger.getLogger(AtomicMessageViewModel.class);
    
    /**
     * Default for the string fields so they are non-null until set; setAddress can still store
     * null for a missing recipient list.
     */
    private static final String EMPTY = "";
    public IAtomicMessageEx m_AtomicMessageEx = null;
    public int m_Position = -1;
    public int m_RealAmPosition = -1; //hold the adapter position
    /**
     * Copied from the source message's id in the constructor; setAtomicMessageId can replace it.
     */
    private int m_atomicMessageId = 0;

    private String                                  m_plainTextBody    = EMPTY;
    
    /** Vector of the suffixes of the email  */  
    private Vector<String>         m_suffixes;
    
    /** The text to render in the suffix view   */  
    private SpannableString                     m_suffixesForView;
    
    /** Mark that the direction of the suffixes text is LTR   */  
    private boolean                             m_isSuffixesLtr = true;
                            
    /**
     * Received time as the source formats it, separate from m_relativeTime, which is formatted
     * against the device clock.
     */
    private String                                  m_dateTime;
    private String                                  m_fromName         = EMPTY;
    private String                                  m_fromAddress      = EMPTY;
    /**
     * Also seeds m_enableReplyForwardButtons in initIsPrimary; a later setPrimary does not change
     * that flag.
     */
    private boolean                                 m_isPrimary;
    private boolean                                 m_isSuffixesOpen;
    private String                                  m_friendlyTo       = EMPTY;
    private String                                  m_friendlyCc       = EMPTY;
    private String                                  m_friendlyBcc      = EMPTY;
    private boolean                                 m_hasAttachment;
    /**
     * Becomes true on the first setHasAttachment call, whatever the value passed; nothing in this
     * class sets it back to false.
     */
    private boolean                                 m_searchAttachment = false;
    /**
     * Created lazily by setHasAttachment(true) or addAttachment, so it is null for a message never
     * marked as having attachments.
     */
    private Vector<AttachmentInfoModel>             m_attachments;
    private String                                  m_primaryEmailId             = null;
    private boolean                                 m_enableReplyForwardButtons  = false;
    private String                                  m_html                       = null;
    /**
     * Set by setRerenderIsNeeded and cleared by rerenderHtmlIfNeeded once it has rendered.
     */
    private boolean                                 mShouldRerenderHtml;
    /**
     * Set to true by m_tagHandler on any unknown tag during rendering; only the setters can clear
     * it.
     */
    private boolean                                 m_htmlComplex                = false;
    private Spanned                                 m_spannedHtml         = null;
    private boolean                                 m_isFavorite                 = false;
    /**
     * Starts true; while it is false the header knob, and with it every drawer, reports closed.
     */
    private boolean                                 m_isOpen                     = true;
    private boolean                                 m_isRead                     = true;
    /**
     * Kept as the inverse of the read state whenever onSetMessageRead runs.
     */
    private boolean                                 m_isMarkAsUnRead             = false;
    private EmailContent.Message                  m_message;
    private int                                     m_mailBoxType;
    private boolean                                 m_isActionsDrawerOpen        = false;
    private boolean                                 m_isInfoDrawerOpen           = false;
    private boolean                                 m_isAttachmentsDrawerOpen    = false;
    private boolean                                 m_isDataLoaded               = false;
    private boolean                                 m_isHeaderKnobOpen           = false;
    
	/**
	 * Stays UNKNOWN until a contact status result is stored with setContactInfo.
	 */
	private ContactStatusLoader.Result m_contactInfo = ContactStatusLoader.Result.UNKNOWN;
    private Bitmap m_contactLetterTile = null;
    
    private int m_contactId = 0;
    /**
     * Table shared by the messages of one conversation, keyed by attachment id, so one attachment
     * maps to a single AttachmentInfoModel.
     */
    private Hashtable<Long, AttachmentInfoModel> m_allConversationAttachments;
    
    private boolean m_isSupportOpenOrignal = true;
    /**
     * Null unless the source message has a positive received timestamp.
     */
    private String m_relativeTime = null;
    private int m_itemPostion = -1;
    
    private String m_emailUserKey = null;
    
    private ConversationActionCallback m_conversationActionCallback;
    /**
     * Set to true by setHasImageTagIfNeeded when any image source is an http or https URL.
     */
    private boolean mHasUrlImages;
    
    /**
     * Leaves every field at its default: the body, suffixes and sender are not parsed.
     */
    public AtomicMessageViewModel(){}
    
    /**
     * The body and suffixes are parsed first, then the primary flag, sender and times are read.
     * Recipients and HTML are left to setAddress and initHtml.
     */
    public AtomicMessageViewModel(IAtomicMessageEx atomicMessageEx, Context context, int position, int realAmPosition){
        
        m_AtomicMessageEx = atomicMessageEx;
        m_Position = position;
        m_RealAmPosition = realAmPosition;
        m_atomicMessageId = atomicMessageEx.getId();
        
        initBodyAndSuffix(atomicMessageEx);
        
        initIsPrimary(atomicMessageEx);
        
        setFromContact(atomicMessageEx);
        
        setReceivedTime(atomicMessageEx.getReceivedTime());
        //set relative time
        if (atomicMessageEx.getReceivedTimestamp() > 0){
        	this.setRelativeTime(DateUtils.getRelativeTimeSpanString(context, atomicMessageEx.getReceivedTimestamp()).toString());
        }
    }

    private void initIsPrimary(IAtomicMessageEx atomicMessageEx) {
        m_isPrimary = atomicMessageEx.isPrimary();
        // At construction, reply and forward are enabled exactly when the message is primary.
        m_enableReplyForwardButtons = m_isPrimary;
    }
    
    public void setAddress(IAtomicMessageEx atomicMessageEx){
        // Each field becomes null when its list is null or empty, otherwise a comma-separated
        // string built by toFriendlyAddress.
        m_friendlyTo    = toFriendlyAddress(atomicMessageEx.getTo());
        m_friendlyCc    = toFriendlyAddress(atomicMessageEx.getCc());
        m_friendlyBcc   = toFriendlyAddress(atomicMessageEx.getBcc());
    }
    
    public void setAddress(EmailContent.Message message){
        // Same fields filled from the packed address strings stored in the message row instead of
        // from contact objects.
        m_friendlyTo    = Address.toFriendly(Address.unpack(message.mTo));;
        m_friendlyCc    = Address.toFriendly(Address.unpack(message.mCc));
        m_friendlyBcc   = Address.toFriendly(Address.unpack(message.mBcc));
    }
    
    /**
     * Joins each contact with ", ". For example, a named contact plus a contact without names
     * gives "N<a@x>, b@y", where N is the friendly name.
     */
    private static String toFriendlyAddress(final IContactEx[] addresses){
        if (addresses == null || addresses.length == 0){
            return null;
        }
        if (addresses.length == 1){
            return createFriendlyAddress(addresses[0]);
        }

        final StringBuilder sb = new StringBuilder(createFriendlyAddress(addresses[0]));
        for (int i = 1; i < addresses.length; i++){
            sb.append(", ");
            sb.append(createFriendlyAddress(addresses[i]));
        }
        return sb.toString();
    }
    
    /**
     * A contact with names becomes friendly name followed by the address in angle brackets, with
     * no space between them; a contact with no names becomes the bare address.
     */
    private static String createFriendlyAddress(IContactEx contactEx) {
        final String[] names = contactEx.getNames();
        if (names == null || names.length == 0){
            return ContactAddressUtilities.getAddress(contactEx);
        }
        
        final StringBuilder sb = new StringBuilder();
        sb.append(ContactAddressUtilities.getFriendlyName(contactEx)).append("<").append(ContactAddressUtilities.getAddress(contactEx)).append(">");
        return sb.toString();
    }

    public void setFromContact(IAtomicMessageEx atomicMessageEx){
        final IContactEx fromContact = atomicMessageEx.getFrom();
        
        // A missing sender gives single-space placeholders rather than empty strings, and the
        // contact id keeps its current value.
        if (fromContact != null) {
            m_fromName = ContactAddressUtilities.getFriendlyName(fromContact);
            m_fromAddress = ContactAddressUtilities.getAddress(fromContact);
            setContactId(fromContact.getId());
        }
        else {
            m_fromName = " ";
            m_fromAddress = " ";
        }        
    }
    
    public void setFromContact(EmailContent.Message message){
        // This variant never touches the contact id. The name falls back to the display name, then
        // to " ", when no address can be unpacked.
        final Address from = Address.unpackFirst(message.mFrom);
        if (from != null){
            m_fromName = from.toFriendly();
        }
        else{
            m_fromName = (message.mDisplayName == null) ? " " : message.mDisplayName;
        }
        // Uses " " when there is no parsed address or it has no address part, matching the
        // placeholder of the contact variant.
        m_fromAddress = (from == null || from.getAddress() == null) ? " " : from.getAddress();
    }
    
    /**
     * Splits the EPT into the plain text body and a vector of suffixes. Each index
     * is a separate suffix from the EPT
     */
    private void initBodyAndSuffix(IAtomicMessageEx atomicMessageEx) {
        
        // Collects the character runs in EPT order; only meta data elements are routed to
        // m_suffixes.
        StringBuffer plaintText      = new StringBuffer();
        m_suffixes      = new Vector<String>();
        
        EPT ept         = atomicMessageEx.getEpt();
        EptIterator iter        = ept.getIterator();
        // Character runs go to the body; each meta data element is expected to wrap an EptAddition
        // whose EPT text becomes one suffix.
        while (iter.hasNext()){
            if(iter.typeOfNext() == EptIteratorNextType.CHAR){
                plaintText.append(iter.nextString());
            }
            else if(iter.typeOfNext() == EptIteratorNextType.META_DATA){
                // A meta data element that is not an EptAddition throws here and is left out of
                // the suffixes, with no log.
                try {
                    EptMetaData metaData = iter.nextMetaData();
                    EptAddition addition = (EptAddition)metaData.element;
                    m_suffixes.add(addition.getEpt().toString());
                }
                catch (Exception ignore) {  }
            }
        }
        
        final String suffixText = getSuffixesAsText(m_suffixes);
        // Bidi with a left-to-right default. Text counts as LTR when it is wholly LTR or mixed, so
        // only wholly right-to-left text gives false. An empty suffix text falls back to the
        // default and counts as LTR.
        final Bidi bidi = new Bidi(suffixText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        m_isSuffixesLtr = bidi.isLeftToRight() || bidi.isMixed();
        m_suffixesForView = new SpannableString(suffixText);
        m_suffixesForView = TextViewHtmlUtil.fixLinks(m_suffixesForView);
        
        m_plainTextBody = plaintText.toString();
    }    
    
    /**
     * Joins the suffixes with newlines and trims the result. For example, ["a", "b"] gives "a\nb";
     * a null vector gives "".
     */
    private static String getSuffixesAsText(Vector<String> suffixes){
        final StringBuffer suffixText = new StringBuffer();
        if (suffixes != null){
            for (String suffix : suffixes){
                suffixText.append(suffix).append("\n");
            }
        }
        // trim also removes leading and trailing whitespace of the first and last suffix, not only
        // the final newline.
        return suffixText.toString().trim();
    }
        
    public final String getPlainTextBody() {
        return m_plainTextBody;
    }
    
    public final void setPlainTextBody(final String plainTextBody){
        m_plainTextBody = plainTextBody;
    }

    /**
     * Returns the live vector, so changes by the caller affect isEmptySuffixes and clean.
     */
    public final Vector<String> getSuffixes() {
        return m_suffixes;
    }
    
    public final SpannableString getSuffixesText(){
        return m_suffixesForView;
    }

    /**
     * Replaces only the vector; m_suffixesForView and the direction flag still reflect the
     * suffixes parsed in the constructor.
     */
    public final void setSuffixes(final Vector<String> suffixes) {
        m_suffixes = suffixes;
    }

    public final String getFromName() {
        return m_fromName;
    }
    
    public final void setFromName(final String fromName) {
        m_fromName = fromName;
    }
    
    public final String getFromAddress() {
        return m_fromAddress;
    }
    
    public final void setFromAddress(final String fromAddress){
        m_fromAddress = fromAddress;
    }
    
    public final boolean isPrimary(){
        return m_isPrimary;
    }
    
    public final void setPrimary(final boolean isPrimary){
        m_isPrimary = isPrimary;
    }
    
    public boolean isSuffixesOpen() {
        return m_isSuffixesOpen;
    }

    public void setSuffixesOpen(final boolean isSuffixesOpen) {
        m_isSuffixesOpen = isSuffixesOpen;
    }
    
    public boolean isEmptySuffixes(){
        return m_suffixes.isEmpty();
    }

    public final String getFriendlyTo() {
        return m_friendlyTo;
    }

    public final String getFriendlyCc() {
        return m_friendlyCc;
    }

    public final String getFriendlyBcc() {
        return m_friendlyBcc;
    }
    
    public boolean hasAttachment() {
        return m_hasAttachment;
    }
    
    /**
     * Marks attachments as searched for either value, but creates the collection only when the
     * value is true.
     */
    public void setHasAttachment(final boolean hasAttachment){
        m_hasAttachment = hasAttachment;
        setAttachmentSearched();
        if (hasAttachment && m_attachments == null){
            initAttachmentsCollection();
        }
    }
    
    /**
     * Expects setConversationAttachmentTable to have been called, and setMessage too when the
     * attachment is new, since its account key comes from m_message. An attachment id already in
     * the shared table reuses that model, so its progress and load state are seen by every message
     * that holds it.
     */
    public void addAttachment(final Context context, final EmailContent.Attachment attachment){
        if (m_attachments == null){
            initAttachmentsCollection();
        }
        LOG.debug("add attachment to collection , name ="+attachment.mFileName);
        AttachmentInfoModel attachmentInfo = m_allConversationAttachments.get(attachment.mId);
		if (attachmentInfo == null) {
			attachmentInfo = new AttachmentInfoModel(context, attachment, m_message.mAccountKey);
			m_allConversationAttachments.put(attachment.mId, attachmentInfo);
		}
		m_attachments.add(attachmentInfo);
    }
    
    private void initAttachmentsCollection(){
        LOG.debug("Initialize the attachments collection");
        m_attachments = new Vector<AttachmentInfoModel>();
    }

    public boolean isAttachmentSearched() {
        return m_searchAttachment;
    }
    
    public void setAttachmentSearched(){
        m_searchAttachment = true;
    }

    public String getPrimaryEmailId() {
        return m_primaryEmailId;
    }

    public void setPrimaryEmailId(String primaryEmailId) {
        this.m_primaryEmailId = primaryEmailId;
    }

    public boolean enableReplyForwardButtons() {
        return m_enableReplyForwardButtons;
    }

    public void setEnableReplyForwardButtons(final boolean enableReplyForwardButtons){
        m_enableReplyForwardButtons = enableReplyForwardButtons;
    }

    public int getMailBoxType() {
        return m_mailBoxType;
    }

    public void setMailBoxType(int mailBoxType) {
        m_mailBoxType = mailBoxType;
    }

    public String getHtml() {
        return m_html;
    }

    public void setHtml(String html) {
        m_html = html;
    }
    
    /**
     * Returns without change when there is no HTML data or HTML string. Both fields are assigned
     * only after rendering returns, so a RuntimeException is logged and the previous values
     * remain.
     */
    public void initHtml(IAtomicMessageEx atomicMessageEx, Context context){
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("initHtml() try getting Html data");
            }
            HtmlDataObject htmlData = atomicMessageEx.getHtmlData();
    
            if (htmlData == null) {
                return;
            }
            
            if (LOG.isTraceEnabled()) {
                LOG.trace("initHtml() try create string from Html data");
            }
            String tempHtml = htmlData.getHtml();
    
            if (tempHtml == null) {
                return;
            }
            
            if (LOG.isTraceEnabled()) {
                LOG.trace("initHtml() before preProcess Html");
            }
            // The pre-processed HTML, not the raw HTML, is what gets rendered and stored in
            // m_html.
            tempHtml = TextViewHtmlUtil.preProcess(tempHtml);
    
            if (LOG.isTraceEnabled()) {
                LOG.trace("initHtml() before create Spannable Html");
            }
            // Renders through m_tagHandler, which may set m_htmlComplex. That flag is not reset
            // first, so one earlier unknown tag keeps the message complex.
            m_spannedHtml = RenderTextUtil.createFastSpannableHtml(tempHtml, m_tagHandler, context);
    
            m_html = tempHtml;
        }catch (RuntimeException re) {
            LOG.error("initHtml() - error getting HTML", re);
        }
    }
    
    /**
     * Uses the full renderer rather than the fast one and does no pre-processing; the input is
     * stored exactly as given.
     */
    public void setHtmlWithEmbededImages(final String htmlWithAttachments, Context context){
        try {
            String tempHtml = htmlWithAttachments;
            LOG.trace("initHtml() before create Spannable Html");
            m_spannedHtml = RenderTextUtil.createSpannableHtml(tempHtml, m_tagHandler, context);

            m_html = tempHtml;
            m_html = htmlWithAttachments;
        }catch (RuntimeException re) {
            LOG.error("initHtml() - error getting HTML", re);
        }
    }
    
    /**
     * Re-renders only when a rerender was requested and HTML exists. With no HTML the flag stays
     * set, so a later call can still render.
     */
    public void rerenderHtmlIfNeeded(Context context){
    	if (!mShouldRerenderHtml) {
			return;
		}
    	if (m_html==null) {
			return;
		}
        setHtmlWithEmbededImages(m_html, context);
        
        // Cleared even when setHtmlWithEmbededImages caught a rendering error, so a failed render
        // is not retried.
        mShouldRerenderHtml = false;
    }
    
    public boolean hasHtml(){
        // An empty HTML string counts as no HTML here, yet getTextBody still prefers it over the
        // plain text because it is non-null.
        return (m_html != null && !m_html.isEmpty());
    }
    
    public final String getTextBody(){
        return (m_html != null) ? m_html : m_plainTextBody;
    }

    public final Spanned getSpannedHtml() {
        return m_spannedHtml;
    }
    
    public boolean isHtmlComplex() {
        return m_htmlComplex;
    }

    public void setHtmlAsComplex(boolean ishtmlComplex) {
        this.m_htmlComplex = ishtmlComplex;
    }

    public boolean isFavorite() {
        return m_isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.m_isFavorite = isFavorite;
    }

    public boolean isAtomicMessageOpen() {
        return m_isOpen;
    }

    public void setAtomicMessageOpen(boolean isOpen) {
        this.m_isOpen = isOpen;
    }
    
    public void changeAtomicMessageOpenState() {
        this.m_isOpen = !this.m_isOpen;
    }

    public void setEmailRead(boolean isRead) {
        m_isRead = isRead;
    }
    public boolean isRead(){
        return m_isRead;
    }

    public boolean isActionsDrawerOpen() {
        // Each drawer reports open only while its own flag, the header knob and the message are
        // all open. Closing the message hides the drawers without clearing their flags, so
        // reopening it restores them.
        return m_isActionsDrawerOpen && isHeaderKnobOpen();
    }

    public void setActionsDrawerOpen(boolean isActionsDrawerOpen) {
        this.m_isActionsDrawerOpen = isActionsDrawerOpen;
    }

    public boolean isInfoDrawerOpen() {
        return m_isInfoDrawerOpen && isHeaderKnobOpen();
    }

    public void setInfoDrawerOpen(boolean isInfoDrawerOpen) {
        this.m_isInfoDrawerOpen = isInfoDrawerOpen;
    }

    public boolean isAttachmentsDrawerOpen() {
        return m_isAttachmentsDrawerOpen && isHeaderKnobOpen();
    }

    public void setAttachmentsDrawerOpen(boolean isAttachmentsDrawerOpen) {
        this.m_isAttachmentsDrawerOpen = isAttachmentsDrawerOpen;
    }

    public Vector<AttachmentInfoModel> getAttachments() {
        return m_attachments;
    }

    public EmailContent.Message getMessage() {
        return m_message;
    }

    public void setMessage(EmailContent.Message message) {
        this.m_message = message;
    }
    
    public boolean isDataLoaded() {
        return m_isDataLoaded;
    }
    
    public void setDataAsLoaded(){
        m_isDataLoaded = true;
    }
    
    public boolean isHeaderKnobOpen() {
        // The knob counts as open only while the message itself is open.
        return m_isHeaderKnobOpen && m_isOpen;
    }
    
    public void setHeaderKnobState(boolean isDrawerOpen) {
        this.m_isHeaderKnobOpen = isDrawerOpen;
    }
    
    /**
     * Instance field initialized before any constructor body runs, so it is ready for initHtml and
     * for both render paths.
     */
    private ApplicationTagsHandler m_tagHandler = new ApplicationTagsHandler(){
        @Override
        public void onUnknownTag(String tag){
            // Any tag the renderer does not recognise marks this message's HTML as complex.
            m_htmlComplex = true;
        }
    };

    public int getAtomicMessageId() {
        return m_atomicMessageId;
    }

    public void setAtomicMessageId(int m_atomicMessageId) {
        this.m_atomicMessageId = m_atomicMessageId;
    }
    
    public void setContactInfo(ContactStatusLoader.Result  result){
        m_contactInfo = result;
    }
    
    public ContactStatusLoader.Result getContactInfo(){
       return m_contactInfo;
    }
    
    public Bitmap getContactLetterTile() {
        return m_contactLetterTile;
    }

    public void setContactLetterTile(Bitmap conatctLetterTile) {
        this.m_contactLetterTile = conatctLetterTile;
    }
    
    public String getReceivedTime() {
        return m_dateTime;
    }
    
    public void setReceivedTime(String dateTime){
        m_dateTime = dateTime;
    }
    
    public void setRelativeTime(String relativeTime){
    	m_relativeTime = relativeTime;
    }
    
    public String getRelativeTime(){
    	return m_relativeTime;
    }

    public boolean isSupportOpenOrignal() {
        return m_isSupportOpenOrignal;
    }

    public void setSupportOpenOrignal(boolean isSupportOpenOrignal) {
        this.m_isSupportOpenOrignal = isSupportOpenOrignal;
    }

    public boolean isSuffixesTextLtrDirection(){
        return m_isSuffixesLtr;
    }

    public int getContactId() {
        return m_contactId;
    }

    public void setContactId(int m_contactId) {
        this.m_contactId = m_contactId;
    }

    public void setConversationAttachmentTable(Hashtable<Long, AttachmentInfoModel>  conversationAttachments) {
        // Stores the caller's table itself, so entries added here are shared with every view model
        // given the same table.
        m_allConversationAttachments = conversationAttachments;
    }

    /**
     * Clearing m_allConversationAttachments empties the shared table, which also affects other
     * view models holding it. After this isEmptySuffixes returns true and getSuffixesText returns
     * null, while the sender and plain text body are kept.
     */
    public void clean() {
        if (m_attachments!=null) {
			m_attachments.clear();
		}
        if (m_allConversationAttachments != null) {
			m_allConversationAttachments.clear();
		}
        if (m_suffixes != null) {
			m_suffixes.clear();
		}
        
        m_suffixesForView = null;
        m_spannedHtml = null;
        m_html = null;
    }
    
	@Override
	public void onSetMessageFavorite(boolean favorite, long messageId) {
		// The messageId argument is not used; the favorite flag becomes the favorite state.
		m_isFavorite = favorite; 
		
	}

	@Override
	public void onSetMessageRead(long messageId, boolean isRead) {
		// m_isMarkAsUnRead is kept as the inverse of the read state, and the change is passed on
		// only when a conversation callback is set.
		m_isRead = isRead; 
		m_isMarkAsUnRead = !isRead;
		if (m_conversationActionCallback != null) {
			m_conversationActionCallback.onMarkConversationEmailAsRead(messageId, isRead);
		}
	}

	public String getEmailUserKey() {
		return m_emailUserKey;
	}

	public void setEmailUserKey(String m_emailUserKey) {
		this.m_emailUserKey = m_emailUserKey;
	}
	
	public void setConversationActionCallback(ConversationActionCallback actionCallback) {
		m_conversationActionCallback = actionCallback;
	}
	
	public ConversationActionCallback getConversationActionCallback() {
		return m_conversationActionCallback;
	}
	
	public boolean isMarkAsUnRead() {
		return m_isMarkAsUnRead;
	}
	
	public void markAsUnRead(boolean isMarkAsUnRead) {
		this.m_isMarkAsUnRead = isMarkAsUnRead;
	}
	
	/**
	 * Stores HTML that was already rendered without rendering it again, and marks it complex when it has unknown tags.
	 */
	public void setPreProcessRenderData(String html, Spanned renderdHtml, boolean hasUnknownTags) {
		    // The complexity flag is replaced rather than OR-ed, so passing false clears an
		    // earlier unknown-tag mark.
		    m_spannedHtml = renderdHtml;
	        m_html = html;
	        m_htmlComplex = hasUnknownTags;
	}
	
	/** Indication that the message was sent by the user */
	private boolean m_isUserMessage = false;
	
    /**
     * Marks whether the current message was sent from the given account address
     */
    public void setUserEmailAddress(String accountEmailAddress) {
        if(accountEmailAddress == null){
            m_isUserMessage = false;
            return;
        }
        m_isUserMessage = accountEmailAddress.equals(m_fromAddress);
    }
    
    public boolean isUserMessage(){
        return m_isUserMessage;
    }

    public void setRerenderIsNeeded() {
        mShouldRerenderHtml = true;
    }

    public void setHasImageTagIfNeeded() {
    	try {
        // Any failure is logged and the flag left as it was, for example a missing image mapping.
        Set<String> uris = m_AtomicMessageEx.getImageToSourceMapping().getPossibleSrcStrings();
    	for (String uri : uris) {
			if (uri.startsWith("http://")||uri.startsWith("https://")) {
				mHasUrlImages = true;
				return;
			}
		}
    	} catch (Exception e) {
			LogMF.error(LOG, e, "setHasImageTagIfNeeded failed", null);
		}
    }
    
    public boolean hasImageTag() {
    	return mHasUrlImages ;
    }
}
