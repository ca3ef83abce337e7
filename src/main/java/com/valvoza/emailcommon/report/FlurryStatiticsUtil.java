/*
 * Sends one "Account type information" event to Flurry describing an account, including its id,
 * default flag, email address and display name, plus the EAS flag, account count and mailbox type.
 */
package com.valvoza.emailcommon.report;

import com.flurry.android.FlurryAgent;
import com.valvoza.emailcommon.provider.Account;

import java.util.HashMap;
import java.util.Map;

public class FlurryStatiticsUtil {

	public static void reportAccountTypeInfo(Account account, boolean isEas,
			int numberOfAccounts, int mailboxType) {
		
		Map<String, String> mapResults;
	    mapResults = new HashMap<String,String>();
	    mapResults.put("Account id", String.valueOf(account.mId));
	    mapResults.put("Account is default", String.valueOf(account.mIsDefault));
	    mapResults.put("Account email address", account.getEmailAddress());
	    mapResults.put("Account display name", account.getDisplayName());
	    mapResults.put("Account Is EAS", String.valueOf(isEas));
	    mapResults.put("Total accounts", String.valueOf(numberOfAccounts));
	    mapResults.put("Mailbox display type", String.valueOf(mailboxType));
	  
	    // This is sent straight to the agent, so it skips the processor manager, the null checks
	    // and the debug logging in the Flurry wrapper.
	    FlurryAgent.logEvent ("Account type information", mapResults);
	}
}
