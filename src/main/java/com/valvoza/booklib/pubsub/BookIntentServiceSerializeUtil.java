/*
 * Stores big pub-sub messages through IntentSerializeUtility in files named "PubSub-" plus the
 * message uid, reads them back by the returned uri and trims stored files older than a day.
 */
package com.valvoza.booklib.pubsub;

import android.content.Context;

import com.valvoza.emailcommon.utility.IntentSerializeUtility;

public class BookIntentServiceSerializeUtil {

    private static final String FILE_PREFFIX = "PubSub-";
    private static final long TRIM_CACHE_OLDER_THAN = 24 * 60 * 60 * 1000;  // 24 hours
    
    public static String storeMessage(Context context, BigSystemMsg msg) {
        return IntentSerializeUtility.storeDataForCallback(context, getFileNameForMsg(msg), msg);
    }
    
    public static BigSystemMsg getMessageFromStore(String uri) {
        if ( uri == null ) {
            throw new IllegalArgumentException("uri can't be null");
        }
        Object obj = IntentSerializeUtility.getDataFromFile(uri);
        // Anything that is not a BigSystemMsg, null included, yields null, whereas a null uri
        // throws before any read.
        if ( obj != null && obj instanceof BigSystemMsg ) {
            return (BigSystemMsg)obj;
        }
        return null;
    }
    
    public static void cleanUpCache(Context context) {
        // Delete stored files older than 24 hours (should be short-lived)
        IntentSerializeUtility.trimCache(context, FILE_PREFFIX, TRIM_CACHE_OLDER_THAN);
        // The second trim removes files with the "exch" prefix, which this class never writes,
        // under the same 24-hour limit.
        IntentSerializeUtility.trimCache(context, "exch", TRIM_CACHE_OLDER_THAN);
    }
    
    private static String getFileNameForMsg(BigSystemMsg msg) {
        // Messages that share a uid map to the same file name.
        String uid = msg.getUid();
        return FILE_PREFFIX + uid;
    }
    
}
