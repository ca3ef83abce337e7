/*
 * Defines one-byte codes for why the message view type changed, and a holder object that carries
 * one such code. Two lookups turn a code into either a short debug label or a string resource id
 * for a user-facing message. The codes run from 0 to 9, and both lookups switch on them directly.
 */
package com.valvoza.email.engine.model;

import com.valvoza.email.R;

/**
 * This class is used to store a reason for changing the view type
 */
public class ChangeViewReason {
	
	public static final byte NO_REASON 						= 0x0;	
	public static final byte USER_SELECTION 				= 0x01;
	public static final byte BADLY_FORMATED_EMAIL 			= 0x02;
	public static final byte EMAIL_IS_TOO_LONG				= 0x03;
	public static final byte BEST_VIEW_ORIGINAL				= 0x04;
	public static final byte TIMEOUT_ELAPSED				= 0x05;
	public static final byte USER_NAVIGATION				= 0x06;
	public static final byte EMAIL_IS_IGNORED				= 0x07;
	public static final byte EMAIL_IS_A_DRAFT				= 0x08;
	public static final byte EMAIL_SHOULD_NOT_BE_DIGESTED	= 0x09;
	
	/**
	 * Public and mutable, and starts as NO_REASON until a caller assigns one of the codes above.
	 */
	public byte m_reason = NO_REASON;
	
	public ChangeViewReason()  {
	}
	
	/**
	 * Gives an English label for logs; any value outside 0 to 9 also yields "Unknown".
	 */
	public static String toString(byte reason) {
		
		// 6 (USER_NAVIGATION) and 8 (EMAIL_IS_A_DRAFT)
		// have no text and fall through to "Unknown".
		switch (reason) {
		case NO_REASON:
			return "No reason";
		case USER_SELECTION:
			return "User selection";
		case BADLY_FORMATED_EMAIL:
			return "Badly formated";
		case EMAIL_IS_TOO_LONG:
			return "Email is too big";
		case BEST_VIEW_ORIGINAL:
			return "Best view as original";
		case TIMEOUT_ELAPSED:
			return "Timeout elapsed";
		case EMAIL_IS_IGNORED:
			return "Email is complex";
		case EMAIL_SHOULD_NOT_BE_DIGESTED:
			return "Email should not be digested";
		default:
			return "Unknown";
			
		}	
	}
	
	/**
	 * Maps the codes that warrant a message to the user onto their string resources.
	 */
	public static int getChangeViewReasonStringId(byte reason) {
		
		switch (reason) {
		
		case BADLY_FORMATED_EMAIL:
			return  R.string.valvoza_error_badly_formated_msg;
		case EMAIL_IS_TOO_LONG:
			return R.string.valvoza_error_email_too_long;
		case BEST_VIEW_ORIGINAL:
			return R.string.valvoza_error_best_view_original;
		case TIMEOUT_ELAPSED:
			return R.string.valvoza_error_timeout_elapsed;
		case EMAIL_IS_IGNORED:
			return R.string.valvoza_email_is_complex;
		case EMAIL_SHOULD_NOT_BE_DIGESTED:
			return R.string.valvoza_email_should_not_be_digested;
		default:
			// Zero means there is no message. It covers no reason, user selection, user
			// navigation, draft and any unknown code.
			return 0;		
		}
	}
}
