/*
 * Holds the string keys and numeric codes shared by the compose package: custom intent actions,
 * intent extra names, activity request codes and saved-state keys. ComposeActivity's static
 * helpers write the actions and extras into intents, and its resolveIntent reads them back.
 * Members without the public modifier are visible only inside this package.
 */
package com.valvoza.email.activity.compose;

public class ComposeActivityCostants {

	
    // Intent actions. 
    public static final String ACTION_REPLY = "com.valvoza.email.intent.action.REPLY";
    public static final String ACTION_REPLY_ALL = "com.valvoza.email.intent.action.REPLY_ALL";
    public static final String ACTION_FORWARD = "com.valvoza.email.intent.action.FORWARD";
    public static final String ACTION_EDIT_DRAFT = "com.valvoza.email.intent.action.EDIT_DRAFT";
	
	// Intent extras
	 static final String EXTRA_MESSAGE_ID = "message_id";
	 /**
	  * Set by getMessageComposeIntent alongside a null action, which resolveIntent treats as a new
	  * message.
	  */
	 public static final String EXTRA_ACCOUNT_ID =  "account_id";
	 
	 /**
	  * Set true by every in-app launch helper and false by getReplyMessageIntent.
	  */
	 public static final String EXTRA_FROM_WITHIN_APP = "from_within_app";
	 
	 static final int SPINNER_SELECTION_DEFAULT_ID = -1; 
	
	// Requests
	public static final int ACTIVITY_REQUEST_EDIT_DRAFT = 2;
	/**
	 * Passed with the attachment chooser in onAddAttachment. It differs from
	 * ACTIVITY_REQUEST_EDIT_DRAFT (2), which parent activities receive when a draft edit returns.
	 */
	static final int ACTIVITY_REQUEST_PICK_ATTACHMENT = 1; 
	
	
	// Intent extras
	static final String EXTRA_MARK_MESSAGE_AS_READ = "mark_message_as_read";
	
	/**
	 * Saved-state key strings. Most share a common prefix, so they stay unique within a bundle.
	 */
	static final String STATE_KEY_CC_SHOWN =
        "com.valvoza.email.activity.MessageCompose.ccShown";
	    static final String STATE_KEY_QUOTED_TEXT_SHOWN =
	        "com.valvoza.email.activity.MessageCompose.quotedTextShown";
	    static final String STATE_KEY_DRAFT_ID =
	        "com.valvoza.email.activity.MessageCompose.draftId";
	    static final String STATE_KEY_ACTION =
	        "com.valvoza.email.activity.MessageCompose.action";
	    static final String STATE_KEY_LAST_SAVE_TASK_ID =
	        "com.valvoza.email.activity.MessageCompose.requestId";
	    static final String STATE_DRAFT_NEED_SAVE =
		        "com.valvoza.email.activity.MessageCompose.shouldSave";
	    static final String STATE_COMPOSED_MESSAGE =
                    "com.valvoza.email.activity.composeMessageState";
	    static final String STATE_SPINNER_SELECTION =
                    "com.valvoza.email.activity.SpinnerSelection.action";
	    
	    static final String STATE_BODY_CURSOR_POSITION = "com.valvoza.email.activity.cursorPositionState";
		static final String STATE_ATTACHMENTS = "com.valvoza.email.activity.MessageCompose.attachments";
		static final String SEND_TYPE = "Send As";
		/**
		 * Equals the leading part of the four ACTION_ constants above.
		 */
		static final String SEND_ACTION_PREFIX = "com.valvoza.email.intent.action.";
		
		/**
		 * Has the attachment
		 */
		static final String HAS_ATTACHMENT_IN_MAIL = "Has Attachment";
		
		static final String MAILS_SENT_SO_FAR = "Total sent mails";
		
		public static final String EXTRA_FROM_WIDGET = "from_widget";
		
		static final String ACCOUNT_NAME = "Sender Account";
	
}
