/*
 * Saves a list of EasMessage for a callback under a new unique name and reads such a list back.
 * The actual write and read are done by IntentSerializeUtility. storeData returns whatever
 * storeDataForCallback returns.
 */
package com.valvoza.exchange.utility;

import android.content.Context;

import com.valvoza.emailcommon.utility.IntentSerializeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stores exchange messages for callbacks and reads them back
 *
 */
public class ExchangeCallbackHelper {

	public enum CallbackType{
		GetRange,
		FullBody;
	}
	
	public static String storeData(Context context, long accountId, CallbackType callbackType, List<EasMessage> data){
		return IntentSerializeUtility.storeDataForCallback(context, getFileName(accountId, callbackType), data);
	}

	/**
	 * The cast is checked only as ArrayList, so the stored object must be a list of EasMessage or
	 * later element reads fail.
	 */
	public static ArrayList<EasMessage> getStoredData(String fileName){
		return (ArrayList<EasMessage>)IntentSerializeUtility.getDataFromFile(fileName);
	}
	
	/**
	 * prefix of the exchange callback file names
	 */
	public final static String FILE_NAME_PREFIX = "exch";

	/**
	 * Gives prefix-account-ordinal-uuid, for example exch-7-1-<uuid> for account 7 and FullBody.
	 * The random UUID keeps repeated stores apart.
	 */
	private static String getFileName(long accountId, CallbackType callbackType) {
	    UUID uuid = UUID.randomUUID();
	    StringBuilder sb = new StringBuilder();
	    sb.append(FILE_NAME_PREFIX).append("-").append(accountId).append("-").append(callbackType.ordinal()).append("-").append(uuid.toString());
		return sb.toString();
	}

}
