package com.valvoza.emailcommon.parseimpl;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to get the extra content JSON from the server.
 * This is used to get additional information about various items by ID.
 * The content is cached in a shared preference.
 */
public class ParseExtraJsonContentHelper {
    private static final String EXTRA_CONTENT_CACHE = "extra_content_cache";
    private String ID_COLUMN = "contentId";
	private String CONTENT_COLUMN = "content";
	private SharedPreferences mStateSharedPreference;
	private static ParseExtraJsonContentHelper s_extraJsonContentHelper;
	private static final String EXTRA_JSON_CONTENT_TABLE_NAME = "ExtraContentByID";

	/**
	 * This preferences file holds only this cache, because each refresh clears it entirely.
	 */
	private ParseExtraJsonContentHelper(Context context){
		mStateSharedPreference = context.getSharedPreferences(EXTRA_CONTENT_CACHE,
                Context.MODE_PRIVATE);
    }
    
    /**
     * Synchronized so concurrent first calls create a single instance. Only the first caller's
     * context is used.
     */
    public static synchronized ParseExtraJsonContentHelper getInstance(Context context) {
        if (s_extraJsonContentHelper == null) {
        	ParseHelper.initParseAndLoginIfNeeded(context);
        	s_extraJsonContentHelper = new ParseExtraJsonContentHelper(context);
        }
        return s_extraJsonContentHelper;
    }

    /**
     * Read the content from the server and store it
     */
    public void refreshAndCacheExtraContent() throws JSONException {
    	ParseQuery<ParseObject> extraContentQuery = getParseQuery();

    	List<ParseObject> extraJsonContentList = ParseHelper.runQueryFromServerAndPinIt("ExtraContentCache",
    			extraContentQuery);
    	// A null result leaves the existing cache untouched.
    	if (extraJsonContentList == null){
    		return;
    	}
    	SharedPreferences.Editor editSharedPref = mStateSharedPreference.edit();
    	//We clear the old values before storing the fresh content.
    	editSharedPref.clear();
    	for (ParseObject extraContentParseObject : extraJsonContentList){
    		// Keys are the decimal string of the id, which matches the lookup in
    		// getExtraContentById. Null or empty content is not stored, so lookups for it fall
    		// through to the datastore.
    		long id = extraContentParseObject.getInt(ID_COLUMN);
    		String content = extraContentParseObject.getString(CONTENT_COLUMN);
    		if ((content != null) && (! content.isEmpty())) {
    			editSharedPref.putString(String.valueOf(id), content.toString());
    		}
    	}
    	// apply() writes to disk asynchronously, but in-memory readers see the new values at once.
    	editSharedPref.apply();
    }
    
    
    /**
     * parseQuery factory
     */
    private ParseQuery<ParseObject> getParseQuery() {
    	ParseQuery<ParseObject> extraContentQuery = new ParseQuery<ParseObject>(
    			EXTRA_JSON_CONTENT_TABLE_NAME);
    	return extraContentQuery;
    }

    
	/**
	 * Gets the content from the shared preference cache, then from the local datastore.
	 * Throws parse exception in case of error or if no content is found
	 * @param tryRemoteIfNotCached - If true will try the remote server if not found locally
	 */
    public JSONObject getExtraContentById(final long id, boolean tryRemoteIfNotCached) throws ParseException, JSONException {
    	// A cached string is parsed on every call. Malformed cached JSON throws JSONException.
    	String contentString = mStateSharedPreference.getString(String.valueOf(id), null);
    	if (contentString != null) {
    		return new JSONObject(contentString);
    	}else{
    		JSONObject contentJSON = null;
    		try {
    			contentJSON = queryParseForId(id, true);
    		} catch (ParseException e) {
    			if (!tryRemoteIfNotCached || e.getCode() != ParseException.OBJECT_NOT_FOUND) {
    				throw e;
    			}
    		}
    		if (contentJSON != null){
    			return contentJSON;
    		}
    		// The server is queried only when asked for and the local datastore gave no content.
    		if (tryRemoteIfNotCached){
    			contentJSON = queryParseForId(id,false);
    		}
    		return contentJSON;
    	}
    }

	private JSONObject queryParseForId(long id, boolean local) throws ParseException {
		ParseQuery<ParseObject> parseQuery = getParseQuery();
		if (local){
			parseQuery.fromLocalDatastore();
		}
    	ParseObject result =  parseQuery.whereEqualTo(ID_COLUMN, id).getFirst();
    	String content = result.getString(CONTENT_COLUMN);
    	if ((content == null) || content.isEmpty()) {
    		return null;
    	}
    	try {
    		return new JSONObject(content);
    	} catch (JSONException e) {
    		throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
    	}
	}

}
