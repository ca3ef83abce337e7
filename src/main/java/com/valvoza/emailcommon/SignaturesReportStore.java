/*
 * Keeps a running count of recipients per signature in a private SharedPreferences file. Each
 * count is stored under the key returned by Utility.getShaHash for the signature text, not under
 * the text itself. One instance is created lazily from the first Context passed in, and later
 * contexts are ignored. Callers add to counts through increaseTotalRecipientsGotEmailWithSignature
 * and read back every key-to-count pair through getSignaturesReportMap.
 */
package com.valvoza.emailcommon;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvoza.emailcommon.utility.Utility;

import java.util.Map;

public class SignaturesReportStore {
	
	private static final String FILE_NAME = "Signatures.Store";
    private static SignaturesReportStore sInstance;
    
    private final SharedPreferences mPreferences;
    
    private SignaturesReportStore(final Context context) {
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
    
    public static synchronized SignaturesReportStore getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new SignaturesReportStore(context);
        }
        
        return sInstance;
    }
    
    public void increaseTotalRecipientsGotEmailWithSignature(final String signature, final int numRecipentsGotDefaultSig) {
    	if(signature==null){
    		return;
    	}
    	String signatureHash = Utility.getShaHash(signature);
    	// A missing key reads as 0, so the first call with 3 recipients stores 3 and a later call
    	// adding 2 stores 5; a null signature returns early and stores nothing.
    	int totalRecipients = getTotalRecipientsGotEmailWithSignature(signatureHash);
    	totalRecipients += numRecipentsGotDefaultSig;
    	mPreferences.edit().putInt(signatureHash, totalRecipients).apply();
    }
    
    private int getTotalRecipientsGotEmailWithSignature(final String signatureHash){
    	return mPreferences.getInt(signatureHash, 0);
    }
    
    public Map<String,?> getSignaturesReportMap(){
    	return mPreferences.getAll();
    }
    

}
