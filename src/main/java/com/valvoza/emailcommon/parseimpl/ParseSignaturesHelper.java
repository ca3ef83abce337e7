/*
 * Reads the catalogue of signatures from the Signature table and reports to the SignatureReport
 * table which signature each account uses. reportSignaturesOnce walks all accounts, hashing each
 * signature and deciding whether it is the default one. It then sends one more row for the default
 * signature itself, with account id -1. Each row goes through sendReportSignaturesToParse, which
 * queues it with saveEventually rather than saving at once.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.google.common.base.Strings;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ParseSignaturesHelper {
	private static final String SIGNATURE_TABLE = "Signature";
	private static final String SIGANTURE_ID_COMLUMN = "signatureId";
	private static final String SIGANTURE_VALUE_COMLUMN = "signatureValue";
	
	private static final String SIGANTURE_MAILWISE_ID_COMLUMN = "mailwiseId";
	private static final String SIGANTURE_ACCOUNT_ID_COMLUMN = "accountId";
	private static final String SIGANTURE_HASH_COMLUMN = "signatureHash";
	private static final String SIGANTURE_CONTAINS_MAILWISE_COMLUMN = "containsMailwise";

	private static final String MAIL_WISE_TEXT = "mailwise";
	
	private static final Logger LOG = Logger.getLogger(ParseSignaturesHelper.class);
	private static final String SIGNATURE_REPORT_TABLE = "SignatureReport";
	
	/**
	 * Maps signatureId to signatureValue for every row. A repeated id keeps the value of the last
	 * row read, and a failed query returns null instead of an empty map.
	 */
	public static Map<Integer,String> getSignaturesArray(Context context){
		ParseHelper.initParseIfNeededSkipLogin(context);
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SIGNATURE_TABLE);
		List<ParseObject> rows;
		try {
			rows = query.find();
		} catch (ParseException e) {
			return null;
		}
		
		Map<Integer,String> result = new HashMap<Integer, String>();
		
		for (ParseObject row:  rows){
			Integer id = row.getInt(SIGANTURE_ID_COMLUMN);
			String value = row.getString(SIGANTURE_VALUE_COMLUMN);
			result.put(id, value);
		}

		return result;
	}
	
	
	/** Reports the signature of every account and the default signature to parse. **/
	static void reportSignaturesOnce(Context context){
		String mailwiseId;
		try {
			mailwiseId = Device.getDeviceId(context);
		} catch (IOException e) {
			return;
		}
		
		// With no accounts nothing is reported, not even the default signature row.
		Account[] allAccounts = Account.getAllAccounts(context);
		if (allAccounts == null || allAccounts.length == 0){
			LogMF.info(LOG, "reportSignaturesOnce() - will not report to parse becuase there is no account", (Object[])null);
			return;
		}
		
		Preferences prefs = Preferences.getPreferences(context);
		String defaultSignature = prefs.getDefaultSignatureString();
		int defaultSignatureId = prefs.getDefaultSignatureId();
		
		for (Account account : allAccounts) {
			long accountId = account.mId;
			String accountSignature = account.mSignature;
			if (!Strings.isNullOrEmpty(accountSignature)){
				String accountSignatureHash = Utility.getShaHash(accountSignature);
				//-1 marks a signature other than the default one
				int singatureId = defaultSignatureId;
				if (!Utility.isUsingDeafultSignature(account, context)){
					singatureId = -1;
				}
				
				// Sends the hash of the signature rather than its text, plus a case-insensitive
				// check for the word mailwise: a signature of "Sent with MailWise" reports true.
				sendReportSignaturesToParse(context, mailwiseId, accountId, singatureId, accountSignatureHash, accountSignature.toLowerCase().contains(MAIL_WISE_TEXT)); 
			}
			else{
				//Account without a signature
				sendReportSignaturesToParse(context, mailwiseId, accountId, -1, "", false);
			}
			
		}
		
		// The default signature row uses account id -1 and always reports containsMailwise as
		// true, without checking its text.
		sendReportSignaturesToParse(context, mailwiseId, -1L, defaultSignatureId, Utility.getShaHash(defaultSignature), true);
		return;
	}
	
	/**
	 * A null hash is treated as not set yet, and nothing is sent. An empty hash, as used for
	 * accounts without a signature, is still sent.
	 */
	static void sendReportSignaturesToParse(Context context,
			String mailwiseId, long accountId, int signatureId,
			String signatureHash, boolean containsMailwise) {
		
		if (signatureHash == null){
			LogMF.warn(LOG, "sendReportSignaturesToParse() - DON'T send signature report to parse: {0},{1},{2}. Since Not Set yet!", new Object[]{mailwiseId, accountId, signatureId});
			return;
		}
		
		LogMF.info(LOG, "About to send signature report to parse: {0},{1},{2},{3},{4}", new Object[]{mailwiseId, accountId, signatureId, signatureHash, containsMailwise});
		// Initialises Parse with login here, while the catalogue read above skips login.
		ParseHelper.initParseAndLoginIfNeeded(context);
		
		try {
			ParseObject parseObj = new ParseObject(SIGNATURE_REPORT_TABLE);
			parseObj.put(SIGANTURE_MAILWISE_ID_COMLUMN, mailwiseId);
			parseObj.put(SIGANTURE_ACCOUNT_ID_COMLUMN, accountId);
			parseObj.put(SIGANTURE_ID_COMLUMN, signatureId);
			parseObj.put(SIGANTURE_HASH_COMLUMN, signatureHash);
			parseObj.put(SIGANTURE_CONTAINS_MAILWISE_COMLUMN, containsMailwise);
			   
			// saveEventually queues the row so it can be written later when the save cannot happen
			// at once. Any exception while building or queuing the row is logged and swallowed.
			parseObj.saveEventually();
			
		} catch (Exception e) {
			LogMF.error(LOG, e, "sendReportSignaturesToParse () - fail", (Object[])null);
			
		}

		
	}
}
