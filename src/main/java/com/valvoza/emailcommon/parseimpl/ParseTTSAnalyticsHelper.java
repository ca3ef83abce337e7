/*
 * Uploads read-aloud statistics that were pinned to the Parse local datastore, first conversations
 * and then sessions, and removes them from the local store once saved.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class ParseTTSAnalyticsHelper {

	/*Must run on background thread. Sends the locally stored ReadAloudConversationStatistics
	 * and ReadAloudSessionStatistics to parse.
	 */
	public static void sendLocalAnalytics(Context context) {
		ParseHelper.initParseAndLoginIfNeeded(context);
		sendConversationsStats();
		sendSessionsStats();
	}

	private static void sendConversationsStats() {
		ParseQuery<ParseObject> localQuery = ParseQuery.getQuery("ReadAloudConversationStatistics");
		localQuery.fromLocalDatastore();		
		sendAllObjectsByQuery(localQuery);
	}

	private static void sendSessionsStats() {
		ParseQuery<ParseObject> localQuery = ParseQuery.getQuery("ReadAloudSessionStatistics");
		localQuery.fromLocalDatastore();		
		sendAllObjectsByQuery(localQuery);
	}

	/**
	 * The local query blocks, but the upload runs in the background. Objects are unpinned only
	 * after a save with no error, so failed uploads stay pinned and are picked up again on the
	 * next call. A failed local query simply skips that class.
	 */
	private static void sendAllObjectsByQuery(ParseQuery<ParseObject> localQuery) {
		List<ParseObject> items;
		try {
			items = localQuery.find();
		} catch (ParseException e) {
			return;
		}
		
		//Unpin the objects once they were saved
		ParseObject.saveAllInBackground(items, new SaveCallback() 
		 {
			@Override
			public void done(ParseException e1) {
				if (e1 != null){
					return;
				}
				
				try {
					ParseObject.unpinAll(items);
				} catch (ParseException e) {
					return;
				}
				
			}
		 });
	}
}
