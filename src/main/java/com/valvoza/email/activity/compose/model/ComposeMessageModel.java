/*
 * Holds the state of one message being composed: a draft Message, an optional source Message that
 * is being replied to or forwarded, and the sender accounts to choose from. Callers load it with
 * setMessage, setDraftMessage or setSourceMessage, then edit recipients, subject, text and
 * attachments through the setters. setState rewrites recipients, subject prefix and attachments
 * from the source message, and keeps the compose mode as bits in the draft's mFlags so getState
 * can read it back. getMessageForPersist and getMessageForSending fill in the derived fields
 * (display name, message id, quoted reply text, sender, bcc-self) on the draft and return it. The
 * model is Parcelable, so all fields except mIsDiscard survive being written to and read back from
 * a Parcel.
 */
package com.valvoza.email.activity.compose.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvoza.email.R;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel.ValidToSendResults;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent.Attachment;
import com.valvoza.emailcommon.provider.EmailContent.Body;
import com.valvoza.emailcommon.provider.EmailContent.DropboxAttachment;
import com.valvoza.emailcommon.provider.EmailContent.Message;
import com.valvoza.emailcommon.utility.TextUtilities;
import com.valvoza.emailcommon.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Mode flags share mDraftMessage.mFlags: bit 1 is REPLY, 2 is FORWARD, 0x200000 is REPLY_ALL, and
 * bit 0x20000 set means quoted text is left out.
 */
public class ComposeMessageModel implements IComposeMessageModel  {
	private Message mDraftMessage;
	private Message mSourceMessage;
	/**
	 * Accounts keyed by account id cast to int; mSelectedAccountKey is looked up here, so lookups
	 * give null when the key is absent.
	 */
	private AccountSparseArrayParceble mAllAccounts = new AccountSparseArrayParceble() ;
	private int mSelectedAccountKey;
	private boolean mIsCcBccFieldsShown = false;
	/**
	 * Not written to the Parcel, so a restored model always starts with this false.
	 */
	private transient boolean mIsDiscard = false;
	private boolean mIsSignatureAdded = false;
	/**
	 * Tri-state: null until setQuickResponseAvailble is called, kept as null across parceling
	 * through writeValue/readValue.
	 */
	private Boolean mIsQuickResponseAvailble = null;
	
	private ComposeMessagePrefixStateUtil mPrefixesUtil = new ComposeMessagePrefixStateUtil();
	
	public ComposeMessageModel() {
		mDraftMessage = new Message();
		init();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either side without
	 * the other corrupts the restored model. init() is not called here, so the restored draft
	 * keeps its timestamp.
	 */
	public ComposeMessageModel(Parcel in) {
		mDraftMessage = in.readParcelable(Message.class.getClassLoader());
		mSourceMessage = in.readParcelable(Message.class.getClassLoader());
		mAllAccounts = in.readParcelable(AccountSparseArrayParceble.class.getClassLoader());
		mSelectedAccountKey = in.readInt();
	    mIsCcBccFieldsShown = in.readInt() == 1;
	    mIsSignatureAdded = in.readInt() == 1;
	    mIsQuickResponseAvailble = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	/**
	 * A null message leaves the draft null, and init() then returns without touching it.
	 */
	public ComposeMessageModel(Message message) {
		setMessage(message);
	}
	
	@Override
	public void setMessage(Message message) {
		mDraftMessage = message;
		init();
	}
	
	/**
	 * Reopens a saved draft: the mode bits are cleared by setState(DRAFT), the selection follows
	 * the draft's account, and body fields come from sourceBody when given. The saved
	 * mHtmlReply/mTextReply then take priority in getSourceHtml and getSourcePlainText.
	 */
	@Override
	public void setDraftMessage(Message message, Body sourceBody, Attachment[] attachmnets) {
		mDraftMessage = message;
		setState(ComposeMessageState.DRAFT);
		setSelectedAccountKey((int) message.mAccountKey);
		if (sourceBody != null) {
			mDraftMessage.mHtml = sourceBody.mHtmlContent;
			mDraftMessage.mText = sourceBody.mTextContent;
			mDraftMessage.mHtmlReply = sourceBody.mHtmlReply;
			mDraftMessage.mTextReply =  sourceBody.mTextReply;
			mDraftMessage.mIntroText = sourceBody.mIntroText;
			mDraftMessage.mSourceKey = sourceBody.mSourceKey;
		}
		addAttachmnets(attachmnets);
	}
	
	/**
	 * sourceBody must be non-null because it is dereferenced directly. Order matters: the account
	 * key is set before processSourceMessage so REPLY_ALL can exclude our own address, and source
	 * attachments are added first because setState reads them. For REPLY_ALL the selected account
	 * must already be in mAllAccounts.
	 */
	@Override
	public void setSourceMessage(Message sourceMessage, Body sourceBody, Attachment[] attachmnets, ComposeMessageState state) {
		mSourceMessage = sourceMessage;
		setSelectedAccountKey((int) sourceMessage.mAccountKey);
		//The body is passed in separately from the message.
		mSourceMessage.mText = 	sourceBody.mTextContent;
		mSourceMessage.mHtml = sourceBody.mHtmlContent;
		// The source's own reply fields are dropped, so only its own body is later copied into the
		// draft's reply fields.
		mSourceMessage.mHtmlReply = null;
		mSourceMessage.mTextReply = null;
		mSourceMessage.mIntroText = null;
		addSourceAttachmnets(attachmnets);
		processSourceMessage(state);
		init();
	}

	/**
	 * Quoted text is switched on before setState; for NEW, setState switches it off again. The
	 * subject is prefixed here, and setState prefixes it again from the source subject for reply
	 * and forward.
	 */
	private void processSourceMessage(ComposeMessageState state) {
		String subject = mSourceMessage.mSubject == null ? "" : mSourceMessage.mSubject;
		includeQuetedText(true);
		setSubject(state, subject);
		setState(state);
	}
	
	/**
	 * Empty strings count as empty, so the fields are hidden when both cc and bcc are null or "".
	 */
	private void setCcBcc(String cc, String bcc) {
		mDraftMessage.mCc = cc;
		mDraftMessage.mBcc = bcc;
		if (StringUtils.isNotEmpty(cc) || StringUtils.isNotEmpty(bcc)) {
			showCcBccFields(true);
		} else {
			showCcBccFields(false);
		}
	}

	/**
	 * The three mode bits are cleared first so at most one is set afterwards; DRAFT and any other
	 * state only clear them. For REPLY, REPLY_ALL and FORWARD, mSourceMessage must be non-null,
	 * and cc/bcc are reset before new recipients are filled in.
	 */
	@Override
	public void setState(ComposeMessageState state) {
		clearStateFlags();
		switch (state) {
		case REPLY:
			mDraftMessage.mFlags |= 1;
			break;
		case REPLY_ALL:
			mDraftMessage.mFlags |= 0x200000;
			break;
		case FORWARD:
			mDraftMessage.mFlags |= 2;
			break;
		case NEW:
			includeQuetedText(false);
			break;
		default:
			break;
		}
		
		if (state == ComposeMessageState.REPLY_ALL || state == ComposeMessageState.REPLY ||  state == ComposeMessageState.FORWARD) {
			setCcBcc(null, null);
		}
		
		if (state == ComposeMessageState.REPLY_ALL || state == ComposeMessageState.REPLY) {
			setupReplyRecipientsFields(mSourceMessage, getCurrentSlectedAccount(), state == ComposeMessageState.REPLY_ALL);
			changeSubject(state);
			changeAttachmnets(state);
		} else if (state == ComposeMessageState.FORWARD) {
			// Forwarding starts with an empty To field.
			setToSenders(null);
			changeSubject(state);
			changeAttachmnets(state);
		}
	}
	
	/**
	 * Replies go to the Reply-To addresses, or to From when Reply-To unpacks to none. For
	 * reply-all, our own address is dropped case-insensitively and the shared table keeps an
	 * address that is already in To out of Cc. Example: From a@x, To me@y and b@z, Cc b@z and c@w,
	 * ours me@y, gives To a@x, b@z and Cc c@w.
	 */
	private void setupReplyRecipientsFields(Message sourceMessage, Account account, boolean replyAll) {
		Address[] replyToAddresses = Address.unpack(sourceMessage.mReplyTo);
		if (replyToAddresses.length == 0) {
			replyToAddresses = Address.unpack(sourceMessage.mFrom);
		}
		
		if (replyAll) {
			String ourAddress = account.mEmailAddress;
			Hashtable<String, Address> allAddressTable = new Hashtable<String, Address>();
			ArrayList<Address> allAddresses = new ArrayList<Address>();
			//adds To field
			for (Address address : replyToAddresses) {
				if (!ourAddress.equalsIgnoreCase(address.getAddress())) {
					allAddresses.add(address);
					allAddressTable.put(address.getAddress(), address);
				}
			}
			safeAddAddress(sourceMessage.mTo, ourAddress, allAddressTable, allAddresses);
			setToSenders(Address.getAddressString(allAddresses.toArray(new Address[] {})));
			
			// The table is kept while the list is reused, so duplicates are still found across
			// both fields.
			allAddresses.clear();
			
			safeAddAddress(sourceMessage.mCc, ourAddress, allAddressTable, allAddresses);
			setCcSenders(Address.getAddressString(allAddresses.toArray(new Address[] {})));
		} else {
			setToSenders(Address.getAddressString(replyToAddresses));
		}
	}

	/**
	 * Adds each unpacked address that is not ours and not yet in the table, recording it in both.
	 * The table key is the exact address string, so a difference only in case counts as a new
	 * address.
	 */
	private void safeAddAddress(String sourceMessageRecipientField, String ourAddress, Hashtable<String, Address> allAddressTable,
			ArrayList<Address> currentFieldAddresses) {
		Address[] sourcesToAddress = Address.unpack(sourceMessageRecipientField);
		for (Address toAddress : sourcesToAddress) {
			if (!ourAddress.equalsIgnoreCase(toAddress.getAddress()) &&
					!allAddressTable.containsKey(toAddress.getAddress())) {
				currentFieldAddresses.add(toAddress);
				allAddressTable.put(toAddress.getAddress(), toAddress);
			}
		}
	}

	/**
	 * Bits are tested in the order REPLY, REPLY_ALL, FORWARD. With none set, a message id other
	 * than -1 and no source message means a reopened DRAFT; otherwise the state is NEW.
	 */
	@Override
	public ComposeMessageState getState() {
		if ((mDraftMessage.mFlags & 1) != 0) {
			return ComposeMessageState.REPLY;
		} else if ((mDraftMessage.mFlags & 0x200000) != 0) {
			return ComposeMessageState.REPLY_ALL;
		} else if ((mDraftMessage.mFlags & 2) != 0) {
			return ComposeMessageState.FORWARD;
		} else if (mDraftMessage.mId != -1L  && mSourceMessage == null) {
			return ComposeMessageState.DRAFT;
		}
		
		return ComposeMessageState.NEW;
	}
	
	private void clearStateFlags() {
		mDraftMessage.mFlags &= ~1;
		mDraftMessage.mFlags &= ~0x200000;
		mDraftMessage.mFlags &= ~2;
	}

	/**
	 * Used for the initial subject; a null source subject is passed in as "".
	 */
	private void setSubject(ComposeMessageState state, String subject) {
		mDraftMessage.mSubject =  mPrefixesUtil.getTextWithPrefix(subject, state);
	}
	
	private void changeSubject(ComposeMessageState state) {
		String sourceSubject = mSourceMessage.mSubject != null ? mSourceMessage.mSubject : "";
		mDraftMessage.mSubject = mPrefixesUtil.getTextWithPrefix(sourceSubject, state);
	}
	
	/**
	 * Returns early when the source has no attachments, and creates the draft list only when there
	 * is something to compare. FORWARD brings source attachments in; the reply modes take them
	 * out.
	 */
	private void changeAttachmnets(ComposeMessageState state) {
		if (state == ComposeMessageState.REPLY || state == ComposeMessageState.REPLY_ALL || state == ComposeMessageState.FORWARD) {
			if (mSourceMessage.mAttachments == null) {
				return;
			} else if (mDraftMessage.mAttachments == null) {
				mDraftMessage.mAttachments = new ArrayList<Attachment>();
			}
			processSourceMessageAttachments(mDraftMessage.mAttachments, mSourceMessage.mAttachments, state == ComposeMessageState.FORWARD);
		}
	}
	
	/**
	 * Example: draft [a.pdf], source [a.pdf, b.png]. Forward adds b.png. Reply removes a.pdf.
	 * Names are compared case-sensitively.
	 */
	private void  processSourceMessageAttachments(List<Attachment> current, List<Attachment> sourceAttachments, boolean include) {
		//Attachments are matched by file name only
		Set<String> currentNames = new HashSet<String>(current.size());
		for (Attachment attachment : current) {
			currentNames.add(attachment.mFileName);
		}
		if (include) {
			for (Attachment attachment : sourceAttachments) {
				if (!currentNames.contains(attachment.mFileName)) {
					addAttachmnet(attachment);
				}
			}
		} else {
			for (Attachment attachment : sourceAttachments) {
				if (currentNames.contains(attachment.mFileName)) {
					removeAttachmnet(attachment.mFileName);
				}
			}
		}
	}
	
	/**
	 * Null clears the accounts and sets the selection to -1. Otherwise the accounts are added on
	 * top of any existing entries and the key at index 0 is selected, so an empty non-null array
	 * leaves keyAt(0) with nothing to return.
	 */
	@Override
	public void setAccounts(Account[] accounts) {
		if (accounts == null) {
			mAllAccounts.clear();
			mSelectedAccountKey = -1;
		} else {
			for (Account account : accounts) {
				mAllAccounts.append((int) account.mId,  account);
			}
			
			mSelectedAccountKey = mAllAccounts.keyAt(0); //take the first one
		}
	}

	/**
	 * Changes only the selection; setAccount also updates the draft's mAccountKey.
	 */
	@Override
	public void setSelectedAccountKey(int key) {
		this.mSelectedAccountKey = key;
	}

	/**
	 * Maps a list position, such as a spinner index, to its account key and moves the draft to
	 * that account.
	 */
	@Override
	public void setSelectedAccountPosition(int position) {
		mSelectedAccountKey = mAllAccounts.keyAt(position);
		setAccount(mSelectedAccountKey);
	}

	@Override
	public int getSelectedAccountPosition() {
		return mAllAccounts.indexOfKey(mSelectedAccountKey);
	}
	
	@Override
	public long getSelectedAccountKey() {
		return mSelectedAccountKey;
	}
	
	/**
	 * Requires the selected key to be present in mAllAccounts.
	 */
	@Override
	public String getSelectedAccountAddress() {
		return mAllAccounts.get(mSelectedAccountKey).mEmailAddress;
	}
	
	/**
	 * Addresses come back in the order the accounts are stored, so position i here matches
	 * setSelectedAccountPosition(i).
	 */
	@Override
	public ArrayList<String> getAccountAddress() {
		ArrayList<String> accountAddress = new ArrayList<String>();
		
		if(mAllAccounts.size() == 0) {
			return accountAddress;
		}
		
		for(int i = 0; i < mAllAccounts.size(); i++) {
			Account account = mAllAccounts.valueAt(i);
			accountAddress.add(account.mEmailAddress);
		}
		
		return accountAddress;
	}
	

	/**
	 * Marks the draft as read and loaded, sets its feed type and stamps it with the current time;
	 * a null draft is left alone.
	 */
	private void init() {
		if (mDraftMessage == null) {
			return;
		}
		mDraftMessage.mFlagRead = true;
		mDraftMessage.mFlagLoaded = 1;
		mDraftMessage.mEngineFeedType = 2;
		updateTime();
	}
	
	private void updateTime() {
		mDraftMessage.mTimeStamp = System.currentTimeMillis();
	}
	

	@Override
	public void setToSenders(String toSenders) {
		mDraftMessage.mTo = toSenders;
	}

	@Override
	public String getToSenders() {
		return mDraftMessage.mTo;
	}

	/**
	 * Setting an empty or null value does not hide the fields, but isNeedToShowCcBccFields still
	 * rechecks the stored values.
	 */
	@Override
	public void setCcSenders(String ccSenders) {
		mDraftMessage.mCc = ccSenders;
		if (ccSenders != null && !StringUtils.isEmpty(ccSenders)) {
			showCcBccFields(true);
		}
	}

	@Override
	public String getCcSenders() {
		return mDraftMessage.mCc;
	}

	@Override
	public void setBccSenders(String bccSenders) {
		mDraftMessage.mBcc = bccSenders;
		if (bccSenders != null && !StringUtils.isEmpty(bccSenders)) {
			showCcBccFields(true);
		}	
	}
	
	@Override
	public String getBccSenders() {
		return mDraftMessage.mBcc;
	}

	@Override
	public void setSubject(String subject) {
		mDraftMessage.mSubject = subject;
	}
	
	@Override
	public String getSubject() {
		return mDraftMessage.mSubject;
	}

	/**
	 * The snippet comes from plain text when present, otherwise from HTML. When both are null the
	 * old snippet is kept.
	 */
	@Override
	public void setText(String plainText, String html) {
		mDraftMessage.mText = plainText;
		mDraftMessage.mHtml = html;
		if (plainText != null) {
			mDraftMessage.mSnippet = TextUtilities.makeSnippetFromPlainText(plainText);
		} 
		// Or set the snippet from the html text.
		else if(html != null){
			mDraftMessage.mSnippet = TextUtilities.makeSnippetFromHtmlText(html);
		}
	}

	@Override
	public String getPlainText() {
		return mDraftMessage.mText;
	}

	@Override
	public String getHtml() {
		return mDraftMessage.mHtml;
	}

	@Override
	public void setAccount(long accountId) {
		setSelectedAccountKey((int) accountId);
		mDraftMessage.mAccountKey = accountId;
	}

	@Override
	public void setDisplayName(String displayName) {
		mDraftMessage.mDisplayName = displayName;
	}

	/**
	 * The URI string is parsed and turned back into a string before it is stored on the
	 * attachment.
	 */
	@Override
	public int addAttachmnet(String fileUriString, String fileName, int fileSize, String mimeType) {
		mDraftMessage.mFlagAttachment = true;
		Uri uri = Uri.parse(fileUriString);
		Attachment attachment = new Attachment();
		attachment.mFileName  = fileName;
		attachment.mContentUri =  uri.toString();
		attachment.mSize = fileSize;
		attachment.mMimeType = mimeType;
		return addAttachmnet(attachment);
	}
	
	/**
	 * Returns the index of the first element equal to the attachment, which is the new last index
	 * unless an equal element was already in the list.
	 */
	@Override
	public int addAttachmnet(Attachment attachmnet) {
		if (mDraftMessage.mAttachments == null) {
			mDraftMessage.mAttachments = new ArrayList<Attachment>();
		}
		mDraftMessage.mFlagAttachment = true;
		mDraftMessage.mAttachments.add(attachmnet);
		return mDraftMessage.mAttachments.indexOf(attachmnet);
	}
	
	/**
	 * Keeps Dropbox attachment names unique by adding a counter after the full name. Example: with
	 * a.pdf and a.pdf(2) already present, a new a.pdf becomes a.pdf(3). The attachment's own
	 * mFileName is overwritten with the chosen name.
	 */
	@Override
	public synchronized void addDropboxAttachmnet(DropboxAttachment attachment) {
		if (attachment == null) {
			return;
		}
		if (mDraftMessage.mDropboxAttachments == null) {
			mDraftMessage.mDropboxAttachments = new ArrayList<DropboxAttachment>();
		}
		
		String name = attachment.mAttachment.mFileName;
		for (int num_of_name_duplicate = 2; isDuplicatedDropboxAttachmentName(name); num_of_name_duplicate++) { // concatenate the postfix to filenames until we get a unique name
			name = attachment.mAttachment.mFileName + "(" + num_of_name_duplicate + ")";
		}
		
		attachment.mAttachment.mFileName = name;
		mDraftMessage.mDropboxAttachments.add(attachment);
	}
	
	/**
	 * Exact, case-sensitive comparison against every Dropbox attachment already in the draft.
	 */
	private boolean isDuplicatedDropboxAttachmentName(String attachmentName) {
		for (DropboxAttachment attachment : mDraftMessage.mDropboxAttachments) {
			if (attachment.mAttachment.mFileName.equals(attachmentName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends without checking names, unlike processSourceMessageAttachments.
	 */
	private void addAttachmnets(Attachment[] attachmnets) {
		if (attachmnets == null) {
			return;
		}
		if (mDraftMessage.mAttachments == null) {
			mDraftMessage.mAttachments = new ArrayList<Attachment>();
		}
		for (Attachment attach : attachmnets) {
			mDraftMessage.mAttachments.add(attach);
		}
	}
	
	private void addSourceAttachmnets(Attachment[] attachmnets) {
		if (attachmnets == null) {
			return;
		}
		if (mSourceMessage.mAttachments == null) {
			mSourceMessage.mAttachments = new ArrayList<Attachment>();
		}
		for (Attachment attach : attachmnets) {
			mSourceMessage.mAttachments.add(attach);
		}
	}

	/**
	 * Matches by file name ignoring case and removes only the first match. When nothing matches,
	 * remove(null) returns false.
	 */
	@Override
	public boolean removeAttachmnet(Attachment attachmnet) {
		if (mDraftMessage.mAttachments == null) {
			return false;
		}
		Attachment attachmentToRemove = null;
		for (Attachment draftAttachmnet : mDraftMessage.mAttachments) {
			if (draftAttachmnet.mFileName.equalsIgnoreCase(attachmnet.mFileName)) {
				attachmentToRemove = draftAttachmnet;
				break;
			}
		}
		// The finally block clears mFlagAttachment whenever the list ends up empty, whether or not
		// something was removed.
		try {
			return mDraftMessage.mAttachments.remove(attachmentToRemove);
		} finally {
			if (mDraftMessage.mAttachments.size() == 0) {
				mDraftMessage.mFlagAttachment = false;
			}
		}
	}
	
	/**
	 * Exact name match. It returns right after removing, so the loop never continues over the
	 * changed list.
	 */
	@Override
	public boolean removeAttachmnet(String attachmnetFileName) {
		if (mDraftMessage.mAttachments == null) {
			return false;
		}
		try {
			for (Attachment attach : mDraftMessage.mAttachments) {
				if (attach.mFileName.equals(attachmnetFileName)) {
					mDraftMessage.mAttachments.remove(attach);
					return true;
				}
			}
			return false;
		} finally {
			if (mDraftMessage.mAttachments.size() == 0) {
				mDraftMessage.mFlagAttachment = false;
			}
		}
	}

	@Override
	public List<Attachment> getAttachmnets() {
		return mDraftMessage.mAttachments;
	}
	
	
	/**
	 * Including clears bit 0x20000, so flags with that bit unset mean include by default.
	 */
	@Override
	public void includeQuetedText(boolean include) {
		if (include) {
			mDraftMessage.mFlags &= ~0x20000;
		} else {
			mDraftMessage.mFlags |= 0x20000;
		}
	}
	
	/**
	 * NEW messages never quote, whatever the bit says.
	 */
	@Override
	public boolean isNeedIncludeQuetedText() {
		if (getState() == ComposeMessageState.NEW) {
			return false;
		}
		return (mDraftMessage.mFlags & 0x20000) == 0;
	}

	/**
	 * Mutates and returns the draft itself rather than a copy. It refreshes the timestamp,
	 * generates a message id when there is none, and rebuilds the display name from To, Cc and
	 * Bcc.
	 */
	@Override
	public Message getMessageForPersist(Context appContext) {
		updateTime();
		if (mDraftMessage.mMessageId == null || mDraftMessage.mMessageId .length() == 0) {
			mDraftMessage.mMessageId = Utility.generateMessageId();
		}
		mDraftMessage.mDisplayName = makeDisplayName(appContext, mDraftMessage.mTo, mDraftMessage.mCc, mDraftMessage.mBcc);
		// Quoted content and threading headers (In-Reply-To, References) are copied from the
		// source only while quoting is on. Turning quoting off later leaves these fields set here,
		// and getMessageForSending clears the text fields again.
		if (mSourceMessage != null && isNeedIncludeQuetedText()) {
			mDraftMessage.mSourceKey = mSourceMessage.mId;
			mDraftMessage.mHtmlReply = mSourceMessage.mHtml;
			mDraftMessage.mTextReply = mSourceMessage.mText;
			mDraftMessage.mInReplyTo = mSourceMessage.mMessageId;
			mDraftMessage.mReferences = mSourceMessage.mReferences;
			
			String fromAsString = Address.unpackToString(mSourceMessage.mFrom);
			String subject =  mSourceMessage.mSubject == null ? "" : mSourceMessage.mSubject;
	        String to = Address.unpackToString(mSourceMessage.mTo);
	        String cc = Address.unpackToString(mSourceMessage.mCc);
	        String receivedOnAsString = getDateTimeFromTimeStamp(mSourceMessage.mTimeStamp);
	        
	        to = (to != null ? to : "");
	        // When the source Cc unpacks to null, the format without a cc line is used and ""
	        // fills the cc slot.
	        if (cc == null) {
	        	 mDraftMessage.mIntroText = appContext.getString(R.string.message_compose_fwd_header_fmt_without_cc, subject, fromAsString, to, "", receivedOnAsString);
	        } else {
	        	 mDraftMessage.mIntroText = appContext.getString(R.string.message_compose_fwd_header_fmt, subject, fromAsString, to, cc, receivedOnAsString);
	        }
		}
		return mDraftMessage;
	}
	
	/**
	 * Get the date/time from message's time stamp.
	 */
	private String getDateTimeFromTimeStamp(long timeStamp) {
        // Fixed US locale and 12-hour time with AM/PM, so the intro header reads the same whatever
        // the device locale.
        final SimpleDateFormat formatter =
            new SimpleDateFormat("EEEE, MMMM d, yyyy hh:mm a", Locale.US);
            
        return formatter.format(timeStamp);
	}
	
	/**
     * Returns a display name to put in the mDisplayName column, based on the to, cc, and bcc
     * addresses.
     * @param packedTo the packed representation of 0 or more addresses
     * @param packedCc the packed representation of 0 or more addresses
     * @param packedBcc the packed representation of 0 or more addresses
     * @return the proper display name
     */
    private String makeDisplayName(Context appContext, String packedTo, String packedCc, String packedBcc) {
        // Counts every unpacked address across To, Cc and Bcc and keeps the first one found.
        // Example: To a, Cc b and c gives a's friendly name plus 2 others through the display-name
        // resource, and no recipients gives "".
        Address first = null;
        int nRecipients = 0;
        for (String packed : new String[]{packedTo, packedCc, packedBcc}) {
            Address[] addresses = Address.unpack(packed);
            nRecipients += addresses.length;
            if (first == null && addresses.length > 0) {
                first = addresses[0];
            }
        }
        if (nRecipients == 0) {
            return "";
        }
        String friendly = first.toFriendly();
        if (nRecipients == 1) {
            return friendly;
        } else {
            return appContext.getString (R.string.message_compose_display_name, friendly, nRecipients - 1);
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor. mIsDiscard is deliberately not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mDraftMessage, 0);
		dest.writeParcelable(mSourceMessage, 0);
		dest.writeParcelable(mAllAccounts, 0);
		dest.writeInt(mSelectedAccountKey);
		dest.writeInt(mIsCcBccFieldsShown ? 1 : 0 );
		dest.writeInt(mIsSignatureAdded ? 1 : 0 );
		dest.writeValue(mIsQuickResponseAvailble); //will store null if null
	}
	
	@Override
	public void showCcBccFields(boolean show) {
		mIsCcBccFieldsShown = show;
	}
	
	/**
	 * Shown when the flag is set or when either field holds text, so stored cc or bcc values
	 * always show the fields.
	 */
	@Override
	public boolean isNeedToShowCcBccFields() {
		return mIsCcBccFieldsShown || StringUtils.isNotEmpty(getCcSenders()) || StringUtils.isNotEmpty(getBccSenders());
	}
	
	/**
	 * A reply text saved on the draft, as set by setDraftMessage, wins over the live source
	 * message.
	 */
	@Override
	public String getSourcePlainText() {
		if (mDraftMessage.mTextReply != null) {
			return mDraftMessage.mTextReply;
		}
		return (mSourceMessage != null) ? mSourceMessage.mText : null;
	}
	
	@Override
	public String getSourceHtml() {
		if (mDraftMessage.mHtmlReply != null) {
			return mDraftMessage.mHtmlReply;
		}
		return (mSourceMessage != null) ? mSourceMessage.mHtml : null;
	}
	
	@Override
	public boolean isDiscard() {
		return mIsDiscard;
	}
	
	@Override
	public void setIsDiscard(boolean isDiscard) {
		this.mIsDiscard = isDiscard;
	}

	/**
	 * Rebuilds models through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ComposeMessageModel> CREATOR = new Parcelable.Creator<ComposeMessageModel>() {
		@Override
		public ComposeMessageModel createFromParcel(Parcel in) {
			return new ComposeMessageModel(in);
		}
		
		@Override
		public ComposeMessageModel[] newArray(int size) {
			return new ComposeMessageModel[size];
		}
	};

	/**
	 * Returns "" when no account is selected; a selected account's own mSignature is returned as
	 * it is.
	 */
	@Override
	public String getCurrentAccountSignature() {
		Account currentAccount = mAllAccounts.get(mSelectedAccountKey);
		return currentAccount == null ? "" : currentAccount.mSignature;
	}
	
	/**
	 * Requires a selected account present in mAllAccounts. The returned object is the model's
	 * draft, so the sender and bcc set here stay on the model afterwards.
	 */
	@Override
	public Message getMessageForSending(Context appContext) {
		Message messageToSend = getMessageForPersist(appContext);
		Account selectedAccount = mAllAccounts.get(mSelectedAccountKey);
		// The From header is packed from the selected account's address and sender name.
		messageToSend.mFrom = new Address(selectedAccount.getEmailAddress(), selectedAccount.getSenderName()).pack();
		messageToSend.mBcc = getBccPackedAddresses(appContext, messageToSend.mBcc, mSelectedAccountKey, selectedAccount.mEmailAddress);
		// Drops the quoted intro and reply bodies that getMessageForPersist may have copied when
		// quoting is now off.
		if (!isNeedIncludeQuetedText()) {
			messageToSend.mIntroText = null;
			messageToSend.mTextReply = null;
			messageToSend.mHtmlReply = null;
		}
		return  messageToSend;
	}
	
	/**
	 * Adds the account's bcc-self address when that preference is on for the account. Example: bcc
	 * "a@x" and self address "me@y" gives "a@x,me@y"; a null bcc gives just "me@y".
	 */
	private String getBccPackedAddresses(Context appContext, String currentBcc, long accountId, String accountEmailAddress) {
		Preferences prefs = Preferences.getPreferences(appContext);
		boolean isBccSelf = prefs.isBccSelfEnabled(accountId);
		if (!isBccSelf) {
			return currentBcc;
		}
		String bccAddress = prefs.getBccSelfEmailAddress(accountId, accountEmailAddress);
		if (currentBcc == null) {
			return bccAddress;
		}
		return String.format("%s,%s", currentBcc, bccAddress);
	}

	@Override
	public Account getCurrentSlectedAccount() {
		return mAllAccounts.get(mSelectedAccountKey);
	}

	@Override
	public boolean isSignatureAdded() {
		return mIsSignatureAdded;
	}
	
	@Override
	public void setSignatureAdded() {
		mIsSignatureAdded = true;
	}


	@Override
	public void setQuickResponseAvailble(boolean isAvailble) {
		mIsQuickResponseAvailble = isAvailble;
	}

	@Override
	public Boolean isQuickResponseAvailble() {
		return mIsQuickResponseAvailble;
	}

	/**
	 * Sums the sizes of the regular attachments into a long; Dropbox attachments are not counted.
	 */
	@Override
	public long getAllAttachmnetsSize() {
		long result = 0;
		if (mDraftMessage.mAttachments == null) {
			return 0;
		}
		for (Attachment attachment : mDraftMessage.mAttachments) {
			result += attachment.mSize;
		}
		return result;
	}

	/**
	 * Returns a new array, so callers can change the draft's list while walking the result.
	 */
	@Override
	public DropboxAttachment[] getDropboxAttachmnets() {
		if (mDraftMessage.mDropboxAttachments == null) {
			return new DropboxAttachment[0];
		}
		return mDraftMessage.mDropboxAttachments.toArray(new DropboxAttachment[mDraftMessage.mDropboxAttachments.size()]);
	}

	/**
	 * Walks a copied array, so removing from the live list inside the loop is allowed; the exact
	 * name is matched and only the first match is removed.
	 */
	@Override
	public boolean removeDropboxAttachmnet(String attachmnetFileName) {
		if (mDraftMessage.mDropboxAttachments == null) {
			return false;
		}
		for (DropboxAttachment attach : getDropboxAttachmnets()) {
			if (attach.mAttachment.mFileName.equals(attachmnetFileName)) {
				mDraftMessage.mDropboxAttachments.remove(attach);
				return true;
			}
		}
		return false;
	}

	@Override
	public ValidToSendResults isValidSend() {
		return isDropboxAttachmetnsReadyToSend();
	}
	
	/**
	 * An attachment whose link is null or empty and that has hit an error stops the scan with
	 * encounteredDropboxAttachmentsErrors. Other attachments without a link give
	 * waitingForDropboxAttachments. If every attachment has a link, or there is no list, the
	 * result is valid.
	 */
	private ValidToSendResults isDropboxAttachmetnsReadyToSend() {
		if(mDraftMessage.mDropboxAttachments == null) {
			return ValidToSendResults.valid;
		}
		
		ValidToSendResults result = ValidToSendResults.valid;
		// The scan continues after a waiting attachment, so an error on a later one still takes
		// priority.
		for (DropboxAttachment dropboxAttachment : getDropboxAttachmnets()) {
			if (dropboxAttachment.mDropboxLink == null || dropboxAttachment.mDropboxLink.isEmpty()) {
				if (dropboxAttachment.hasEncounteredError()) {
					return ValidToSendResults.encounteredDropboxAttachmentsErrors;
				}
				result = ValidToSendResults.waitingForDropboxAttachments;
			}
		}
		return result;
	}
}
