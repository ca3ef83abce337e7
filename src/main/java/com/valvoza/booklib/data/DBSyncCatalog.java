/*
 * Keeps per-email sync state in the provider's email-header table and the last sync position in
 * its account table, all through the injected ContentResolver. New server ids enter through
 * addNewIds with every phase at its initial value. Callers then read work queues by phase (header
 * download, filtering, body download, reporting) and move rows forward with updateFilterPhase,
 * updateReportPhase or saveBookEmailHeadersList. Phases are stored as enum ordinals, so the
 * selection constants and the stored rows both depend on the declared order of EmailDownloadPhase,
 * EmailFilteringPhase and EmailReportingPhase. Write failures return false or throw
 * IllegalStateException, depending on the method.
 */
package com.valvoza.booklib.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.valvoza.booklib.data.SyncCatalog.EmailDownloadPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailFilteringPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailReportingPhase;
import com.valvoza.booklib.provider.BookContent;
import com.valvoza.booklib.provider.BookContent.BookAccount;
import com.valvoza.booklib.provider.BookContent.BookEmailHeader;
import com.valvoza.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class DBSyncCatalog {
	
	private static final Logger LOG = Logger.getLogger(DBSyncCatalog.class);
	
	/**
	 * String.format fills %s with a comma-joined list of quoted ids; the two ? placeholders take
	 * the account id and then the mailbox id.
	 */
	private static final String WHERE_UNIQUE_IDS = "accountId" + "=? AND " + "mailboxId" + "=? AND " + 
		"serverId" + " in (%s)";

	/**
	 * Selects rows that addNewIds has stored but whose header has not been fetched yet; its only
	 * argument is the account id.
	 */
	private static final String WHERE_PENDING_HEADER_DOWNLOAD = "downloadPhase" + "=" + EmailDownloadPhase.InitialDefaultState.ordinal()+
		" AND " + "accountId" + "=?";
	
	/**
	 * Hint - keep this condition in sync with WHERE_PENDING_BODY_DOWNLOAD
	 */
	private static final String WHERE_PENDING_FILTER =
			"downloadPhase" + "=" + EmailDownloadPhase.HeaderDownloaded.ordinal() + 
			" AND " + "filterPhase" + "=" + EmailFilteringPhase.InitialDefaultState.ordinal();

	/**
	 * Hint - keep this condition in sync with WHERE_PENDING_FILTER
	 */
	private static final String WHERE_PENDING_BODY_DOWNLOAD = "downloadPhase" + "=" + EmailDownloadPhase.HeaderDownloaded.ordinal() + 
			" AND " + "filterPhase" + "=" + EmailFilteringPhase.Interesting.ordinal()+
			" AND " + "accountId" + "=?";

	private static final String WHERE_ACCOUNT_ID = "accountId" + "=?";
	private static final String WHERE_MAILBOX_ID = "mailboxId" + "=?";
	private static final String WHERE_ACCOUNT_AND_MAILBOX = WHERE_ACCOUNT_ID + " AND " + WHERE_MAILBOX_ID;
	/**
	 * Adds a mailbox clause to the account-scoped body-download condition, so its arguments are
	 * the account id and then the mailbox id.
	 */
	private static final String WHERE_PENDING_BODY_DOWNLOAD_AND_ACCOUNT_ID_AND_MAILBOX_ID = WHERE_PENDING_BODY_DOWNLOAD +
			" AND " + "mailboxId" + "=?";
	private static final String WHERE_ID = "_id" + "=?";

	/**
	 * These suffixes extend conditions that have no account clause, such as WHERE_PENDING_FILTER
	 * and WHERE_PENDING_REPORT; each adds one ? argument.
	 */
	private static final String AND_ACCOUNT_ID = " AND " + "accountId" + "=?";
	private static final String AND_MAILBOX_ID = " AND " + "mailboxId" + "=?";
	
	/**
	 * A row waits for reporting once its body is downloaded and its report phase is still initial;
	 * this spans all accounts unless AND_ACCOUNT_ID is appended.
	 */
	private static final String WHERE_PENDING_REPORT = "reportPhase" + "=" + EmailReportingPhase.InitialDefaultState.ordinal() + 
			" AND " + "downloadPhase" + "=" + EmailDownloadPhase.BodyDownloaded.ordinal();
    /**
     * getWaitingForReport uses this to delete pending-report rows that have no stored body
     * location.
     */
    private static final String WHERE_PENDING_REPORT_AND_BODY_URI_IS_NULL = WHERE_PENDING_REPORT  + " AND " + "fullbodyUri" + " IS NULL";

	/**
	 * Single-column projection whose first row holds the number of rows matching the selection.
	 */
	private static final String[] COUNT_PROJECTION = {"count(" + "_id" + ")"};

	/**
	 * Passed to the Utility helpers for the count and min/max queries; the resolver handles every
	 * other read and write.
	 */
	private Context mContext;
	
	private ContentResolver mContentResolver;
	
	@Inject
	public DBSyncCatalog(Context context, ContentResolver contentResolver) {
		this.mContext = context;
		this.mContentResolver = contentResolver;
	}

	/**
	 * Stores each server id not yet known for this account and mailbox, and returns the new _id
	 * values. A failure to insert throws, so callers get either the ids or an exception.
	 */
	public Collection<Long> addNewIds(long accountId, long mailboxId, Collection<String> emailIds) {
		//filter the existing ids - we want only new ids to addNewIds
		Set<String> uniqueIds = new HashSet<String>(emailIds);

		//we execute a loop here because we want to use in with IDs (and it may include spaces and other characters)
		List<String> wrappedIds = new ArrayList<String>();
		for (String id : uniqueIds) {
			// Quotes each id and doubles any inner quote, so a"b becomes "a""b", which lets ids
			// with spaces or commas go into the IN list.
			wrappedIds.add("\"" + id.replace("\"", "\"\"") + "\"");
		}
		String inIds = TextUtils.join(",", wrappedIds);
		// For example, ids x and y with account 4 and mailbox 9 give the selection serverId in
		// ("x","y"), with 4 and 9 bound to the two placeholders.
		String inQuery = String.format(WHERE_UNIQUE_IDS, inIds);
		
		Set<String> existingIds = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(BookEmailHeader.CONTENT_URI,
					new String[]{"serverId"},
					inQuery, 
					new String[]{String.valueOf(accountId), String.valueOf(mailboxId)}, null);
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				existingIds.add(id);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Leaves only the ids not yet stored. For example, input [a, b, a] with b already present
		// leaves {a}, so one row is inserted.
		uniqueIds.removeAll(existingIds);
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		for (String id : uniqueIds) {
            final ContentValues cv = new ContentValues();
            cv.put("accountId", accountId);
            cv.put("mailboxId", mailboxId);
            cv.put("serverId", id);
            // Every new row starts in the initial download, filter and report phases, which is the
            // state WHERE_PENDING_HEADER_DOWNLOAD selects.
            cv.put("downloadPhase", EmailDownloadPhase.InitialDefaultState.ordinal());
            cv.put("filterPhase", EmailFilteringPhase.InitialDefaultState.ordinal());
            cv.put("reportPhase", EmailReportingPhase.InitialDefaultState.ordinal());
            
            ContentProviderOperation.Builder b =
                    ContentProviderOperation.newInsert(BookEmailHeader.CONTENT_URI)
                            .withValues(cv);
            ops.add(b.build());
		}
		try {
			final ContentProviderResult[] results =
			        mContentResolver.applyBatch("com.valvoza.booklib.provider", ops);
		
			List<Long> dbIds = new ArrayList<Long>();
    		// applyBatch gives one result per operation, in order, and each result's URI ends in
    		// the new _id. The returned ids therefore follow HashSet iteration order, not the
    		// caller's order.
    		for (ContentProviderResult result : results) {
    			Uri uri = result.uri;
    			dbIds.add(ContentUris.parseId(uri));
    		}
    		return dbIds;
		} catch (Exception e) {
			LogMF.error(LOG, e, "applyBatch failed", null);
			throw new IllegalStateException("Failed to insert new ids to db");
		}
	}
	
	/**
	 * Ids are numeric, so they are joined into the IN list without quoting.
	 */
	public Collection<BookEmailHeader> getEmailHeadersByIds(Collection<Long> ids) {
		return queryEmailHeaders("_id" + idsToIn(ids), null);
	}

	/**
	 * Turns [1, 2, 3] into " in (1,2,3)"; the leading space lets callers append the result
	 * directly to a column name.
	 */
	private String idsToIn(Collection<Long> ids) {
		StringBuilder sb = new StringBuilder();
		sb.append(" in (").append(TextUtils.join(",", ids)).append(")");
		return sb.toString();
	}
	
	/**
	 * Text version of idsToIn: each value is double-quoted with inner quotes doubled, so [x, y"z]
	 * gives  in ("x","y""z").
	 */
	private String stringIdsToIn(Collection<String> ids) {
		StringBuilder sb = new StringBuilder();
		//we execute a loop here because we want to use in with IDs (and it may include spaces and other characters)
		List<String> wrappedIds = new ArrayList<String>();
		for (String id : ids) {
			wrappedIds.add("\"" + id.replace("\"", "\"\"") + "\"");
		}
		sb.append(" in (").append(TextUtils.join(",", wrappedIds)).append(")");
		return sb.toString();
	}
	
	/**
	 * Reads the account row whose _id equals accountId and copies its last-sync mailbox, start
	 * time and end time into a SyncContext. Returns null when the cursor is null, empty, or cannot
	 * move to its first row.
	 */
	public SyncContext getLastSyncContextByAccountId(long accountId) {
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(BookAccount.CONTENT_URI, BookAccount.PROJECTION_ALL,
	                WHERE_ID, new String[]{String.valueOf(accountId)}, null);
			
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			BookAccount account = new BookAccount();
			account.restore(cursor);
			
			return new SyncContext(accountId, account.lastSyncMailboxId, account.lastSyncStartTime, account.lastSyncEndTime);
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Writes the sync position by inserting an account row whose _id is the account id; a null
	 * context is ignored.
	 */
	public void setLastSyncContextProccessed(SyncContext currentSyncContext) {
		if (currentSyncContext == null) {
			return;
		}
		
		long accountId = currentSyncContext.accountId;
		long mailboxId = currentSyncContext.mailboxId;
		long startSyncTime = currentSyncContext.getStartTime();
		long endSyncTime = currentSyncContext.getEndTime();
		
        final ContentValues cv = new ContentValues();
        cv.put("_id", accountId);
        cv.put("lastSyncMailboxId", mailboxId);
        cv.put("lastSyncStartTime", startSyncTime);
        cv.put("lastSyncEndTime", endSyncTime);
		
        mContentResolver.insert(BookAccount.CONTENT_URI, cv);
	}

	/**
	 * Covers every account: returns headers that are downloaded but not yet filtered.
	 */
	public Collection<BookEmailHeader> getPendingFilter() {
		Collection<BookEmailHeader> result = queryEmailHeaders(WHERE_PENDING_FILTER, null);
		LogMF.debug(LOG, "Found {0} waiting for filtering in db", result.size());
		return result;
	}
	
	/**
	 * Builds one update per header, matched by its dbId, that sets only filterPhase. All updates
	 * go in one batch, and any exception is swallowed and reported as false.
	 */
	public boolean updateFilterPhase(Collection<EmailHeader> headers, EmailFilteringPhase newPhase) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (EmailHeader header : headers) {
            ContentProviderOperation.Builder b =
                    ContentProviderOperation.newUpdate(BookEmailHeader.CONTENT_URI);
                b.withValue("filterPhase", newPhase.ordinal())
                .withSelection(WHERE_ID, new String[]{String.valueOf(header.dbId)});
            ops.add(b.build());			
		}
		
		try {
			mContentResolver.applyBatch("com.valvoza.booklib.provider", ops);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Works like updateFilterPhase, but each map entry supplies its own target phase for the
	 * header id in its key.
	 */
	public boolean updateReportPhase(Map<Long, EmailReportingPhase> newPhaseByHeaderId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (Map.Entry<Long, EmailReportingPhase> entry : newPhaseByHeaderId.entrySet()) {
            ContentProviderOperation.Builder b =
                    ContentProviderOperation.newUpdate(BookEmailHeader.CONTENT_URI);
                b.withValue("reportPhase", entry.getValue().ordinal())
                .withSelection(WHERE_ID, new String[]{String.valueOf(entry.getKey())});
            ops.add(b.build());			
		}
		
		try {
			mContentResolver.applyBatch("com.valvoza.booklib.provider", ops);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The sort string also carries the limit: with limit 50 it becomes "_id LIMIT 50", which
	 * returns the 50 lowest _id rows still awaiting header download.
	 */
	public Collection<BookEmailHeader> getUnsyncedEmailsAndAccountId(long accountId, long limit) {
		Collection<BookEmailHeader> result = queryEmailHeaders(WHERE_PENDING_HEADER_DOWNLOAD, new String[]{String.valueOf(accountId)}, "_id" + " LIMIT " + limit);
		LogMF.debug(LOG, "Found {0} waiting for header download in db", result.size());
		return result;
	}

	
	/**
	 * Limited to one account and mailbox; a row qualifies only when its header is downloaded and
	 * filtering marked it Interesting.
	 */
	public Collection<BookEmailHeader> getEmailWaitingForFullDownload(long accountId, long mailboxId, int limit) {
		Collection<BookEmailHeader> result = queryEmailHeaders(WHERE_PENDING_BODY_DOWNLOAD_AND_ACCOUNT_ID_AND_MAILBOX_ID, new String[]{String.valueOf(accountId), String.valueOf(mailboxId)}, "_id" + " LIMIT " + limit);
		LogMF.debug(LOG, "Found {0} waiting for full download in db", result.size());
		return result;
	}	

	public int getUnsyncedHeadersCount(long accountId) {
		return Utility.getFirstRowInt(mContext, BookEmailHeader.CONTENT_URI, COUNT_PROJECTION,
	            WHERE_PENDING_HEADER_DOWNLOAD, new String[]{String.valueOf(accountId)}, null, 0, 0);
	}
	
	/**
	 * WHERE_PENDING_BODY_DOWNLOAD already contains the account clause, so no AND_ACCOUNT_ID suffix
	 * is added here, unlike the filter and report counts.
	 */
	public int getPendingFullDownloadCount(long accountId) {
		return Utility.getFirstRowInt(mContext, BookEmailHeader.CONTENT_URI, COUNT_PROJECTION,
	            WHERE_PENDING_BODY_DOWNLOAD, new String[]{String.valueOf(accountId)}, null, 0, 0);
	}

	public int getPendingFilterCount(long accountId) {
		return Utility.getFirstRowInt(mContext, BookEmailHeader.CONTENT_URI, COUNT_PROJECTION,
	            WHERE_PENDING_FILTER + AND_ACCOUNT_ID, new String[]{String.valueOf(accountId)}, null, 0, 0);
	}
	
	public int getPendingReportCount(long accountId) {
		return Utility.getFirstRowInt(mContext, BookEmailHeader.CONTENT_URI, COUNT_PROJECTION,
	            WHERE_PENDING_REPORT + AND_ACCOUNT_ID, new String[]{String.valueOf(accountId)}, null, 0, 0);
	}	
	
	public Collection<BookEmailHeader> getBookEmailHeaders(Collection<Long> ids) {
		String inQuery = idsToIn(ids);
		return queryEmailHeaders("_id" + inQuery, null);
	}
	
	/**
	 * Returns the given hashes that already exist on a stored header in any account; duplicates
	 * collapse into the result set.
	 */
	public Collection<String> getBookEmailHeadersByHeaderHash(Collection<String> headersHashes) {
		Collection<String> result = new HashSet<String>();
		
		String inQuery = stringIdsToIn(headersHashes);
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(BookEmailHeader.CONTENT_URI,
					new String[]{"headerHash"},
					"headerHash" + inQuery, 
					null, null);
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}		

	/**
	 * Maps serverId to the stored header for this account and mailbox. Server ids with no row are
	 * simply absent from the map.
	 */
	public Map<String, BookEmailHeader> getBookEmailHeaders(long accountId, long mailboxId, Collection<String> serverIds) {
		String inQuery = stringIdsToIn(serverIds);
		Collection<BookEmailHeader> dbHeaders = queryEmailHeaders(
				WHERE_ACCOUNT_ID + 
				" and " + WHERE_MAILBOX_ID + 
				" and " + "serverId" + inQuery, new String[] {String.valueOf(accountId), String.valueOf(mailboxId)});
			
		Map<String, BookEmailHeader> result = new HashMap<String, BookEmailHeader>();
		for (BookEmailHeader header : dbHeaders) {
			result.put(header.serverId, header);
		}
		return result;
	}
	
	/**
	 * Returns the first matching row, or null when no row matches.
	 */
	public BookEmailHeader getBookEmailHeader(long accountId, long mailboxId, String serverId) {
		Collection<BookEmailHeader> result = queryEmailHeaders(
				WHERE_ACCOUNT_ID + 
				" and " + WHERE_MAILBOX_ID + 
				" and " + "serverId" + "=?", new String[] {String.valueOf(accountId), String.valueOf(mailboxId), serverId});
			
		if (result.size() == 0) {
			return null;
		}
		return result.iterator().next();
	}	

	/**
	 * Builds one EmailBody for each row awaiting report, across all accounts, from the row's
	 * account id, _id, body URI and body size.
	 */
	public Collection<EmailBody> getWaitingForReport() {
		Collection<EmailBody> result = new ArrayList<EmailBody>();
		Cursor cursor = null;
		try {
			// Deleting first ensures every row read below has a body URI; the number of removed
			// rows is only logged.
			int count = mContentResolver.delete(BookEmailHeader.CONTENT_URI, WHERE_PENDING_REPORT_AND_BODY_URI_IS_NULL, null);
			if (count > 0) {
				LOG.warn("Found DB Items markerd for report without BODY URI - deleted " + count + " items");
			}
			
			cursor = mContentResolver.query(BookEmailHeader.CONTENT_URI,
					BookEmailHeader.PROJECTION_ALL,
					WHERE_PENDING_REPORT, 
					null, null);

			while (cursor.moveToNext()) {
				BookEmailHeader dbHeader = new BookEmailHeader();
				dbHeader.restore(cursor);
				result.add(new EmailBody(dbHeader.accountId, dbHeader.id, dbHeader.fullBodyUri, dbHeader.fullBodySize));
			}
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}	
	}
	
	/**
	 * Counts pending body downloads per mailbox and sorts by that count, descending, so the first
	 * row's first column is the mailbox with the most. The text ") group by (" forms valid SQL
	 * only when the selection sits inside parentheses, giving (... accountId=?) group by
	 * (mailboxId). For example, mailbox 3 with 7 pending and mailbox 5 with 2 yields 3.
	 */
	public Long getMailboxIdWithMaxPendingFullDownloadEmail(long accountId) {
		return Utility.getFirstRowLong(mContext, BookEmailHeader.CONTENT_URI,
	            new String[]{"mailboxId", "count(" + "_id" + ") as " + "c"}, WHERE_PENDING_BODY_DOWNLOAD + ") group by (" + "mailboxId", new String[]{String.valueOf(accountId)},
	            "c" + " desc", 0, null);		
	}
	
	/**
	 * Applies each header's own update operation in one batch. An empty collection returns without
	 * calling the provider, and a failure is logged and rethrown as IllegalStateException.
	 */
	public void saveBookEmailHeadersList(Collection<BookEmailHeader> bookHeaders) {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (BookEmailHeader header : bookHeaders) {
			ops.add(header.updateOps());
		}

		if (ops.size() == 0) {
			return;
		}
		
		try {
			mContentResolver.applyBatch("com.valvoza.booklib.provider", ops);
		} catch (Exception e) {
			LogMF.error(LOG, e, "applyBatch failed", null);
			throw new IllegalStateException("Failed to insert new ids to db");
		}
	}
	
	/**
	 * Shared read path: fetches all header columns for the selection and restores each row into a
	 * new BookEmailHeader, keeping cursor order.
	 */
	private Collection<BookEmailHeader> queryEmailHeaders(String where, String[] args, String sort) {
		Cursor cursor = null;
		List<BookEmailHeader> result = new LinkedList<BookEmailHeader>();
        try {
            cursor = mContentResolver.query(BookEmailHeader.CONTENT_URI,
                    BookEmailHeader.PROJECTION_ALL,
                    where,
                    args, sort);
            cursorToEmailHeaderList(cursor, result);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
	}
	

	private Collection<BookEmailHeader> queryEmailHeaders(String where, String[] args) {
		return queryEmailHeaders(where, args, null);
	}
	
	/**
	 * A null cursor leaves the list unchanged, so callers get an empty collection rather than an
	 * exception.
	 */
	private void cursorToEmailHeaderList(Cursor cursor, List<BookEmailHeader> result) {
		if (cursor == null) {
			return;
		}
		
		while (cursor.moveToNext()) {
			BookEmailHeader dbHeader = new BookEmailHeader();
			dbHeader.restore(cursor);
			result.add(dbHeader);
		}
		
	}

	/**
	 * Issues a query on BookContent.WIPE_URI and does not read the returned cursor.
	 */
	public void wipe() {
		mContentResolver.query(BookContent.WIPE_URI, null, null, null, null);
	}

	/**
	 * Returns complete header rows for the account and mailbox in any phase, not just their ids.
	 */
	public Collection<BookEmailHeader> getAllKnownMessageIds(long accountId, long mailboxId) {
		return queryEmailHeaders(WHERE_ACCOUNT_AND_MAILBOX, new String[] {String.valueOf(accountId), String.valueOf(mailboxId)});
	}

	/**
	 * Covers all accounts; the phase ordinal is bound as an argument instead of being written into
	 * the selection text.
	 */
	public Collection<BookEmailHeader> getRequestedToDownloadBody() {
		String where = "downloadPhase" + "=?";
		String[] args = new String[]{String.valueOf(EmailDownloadPhase.RequestedToDownloadBody.ordinal())};
		Collection<BookEmailHeader> result = queryEmailHeaders(where, args);
		LogMF.debug(LOG, "Found {0} requested for body download in db", result.size());
		
		return result;
	}

	/**
	 * Deletes this account's headers that are still awaiting header download and returns how many
	 * rows were removed.
	 */
	public int cleanHeadersInWaitingForDownloadState(long accountId) {
		return mContentResolver.delete(BookEmailHeader.CONTENT_URI, WHERE_PENDING_HEADER_DOWNLOAD, new String[]{String.valueOf(accountId)}); 
	}

	public int getAccountMessageCount(long accountId) {
		return Utility.getFirstRowInt(mContext, BookEmailHeader.CONTENT_URI, COUNT_PROJECTION,
	            WHERE_ACCOUNT_ID, new String[]{String.valueOf(accountId)}, null, 0);
	}

	/**
	 * Skips timestamp 0 so headers without a timestamp cannot become the minimum; the maximum
	 * needs no such filter.
	 */
	public long getOldestTimeStamp(long accountId) {
		return Utility.getFirstRowLong(mContext, BookEmailHeader.CONTENT_URI, 
	            new String[] {"min(" + "timestamp" + ")"}, 
	            WHERE_ACCOUNT_ID + " AND timestamp <> 0", new String[]{String.valueOf(accountId)}, null, 0);
	}
	
	public long getNewestTimeStamp(long accountId) {
		return Utility.getFirstRowLong(mContext, BookEmailHeader.CONTENT_URI, 
	            new String[] {"max(" + "timestamp" + ")"}, 
	            WHERE_ACCOUNT_ID, new String[]{String.valueOf(accountId)}, null, 0);
	}

	public Map<Integer, Integer> getDownloadPhaseStatas(long accountId) {
		return getPhaseStatsByPhaseTypeAndAccountId(accountId, "downloadPhase");
	}
	
	/**
	 * Returns a map from phase ordinal to row count for one account, skipping rows whose phase is
	 * -1. For example, rows in phases 0, 0 and 2 give {0=2, 2=1}. It uses the same
	 * closing-parenthesis trick as getMailboxIdWithMaxPendingFullDownloadEmail to add group by.
	 * columnName is pasted into the SQL, so it must be a column name.
	 */
	private Map<Integer, Integer> getPhaseStatsByPhaseTypeAndAccountId(long accountId, String columnName) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(BookEmailHeader.CONTENT_URI,
					new String[]{columnName, "count(" + columnName + ")"},
					WHERE_ACCOUNT_ID + " AND " + columnName + " <> -1) group by (" + columnName, 
					new String[]{String.valueOf(accountId)}, null);
			if (cursor == null || cursor.getCount() == 0) {
				return map;
			}
			
			while (cursor.moveToNext()) {
				map.put(cursor.getInt(0), cursor.getInt(1));
			}
			return map;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
	}

	/**
	 * Collects the distinct account ids that have at least one stored header, read from the header
	 * table rather than the account table.
	 */
	public Collection<Long> getAllAccounts() {
		Collection<Long> result = new ArrayList<Long>();
		
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(BookEmailHeader.CONTENT_URI,
					new String[]{"distinct(" + "accountId" + ")"},
					null, 
					null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return result;
			}
			
			while (cursor.moveToNext()) {
				result.add(cursor.getLong(0));
			}
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
	}

	public Map<Integer, Integer> getReportPhaseStatas(long accountId) {
		return getPhaseStatsByPhaseTypeAndAccountId(accountId, "reportPhase");
	}

	public Map<Integer, Integer> getFilterPhaseStatas(long accountId) {
		return getPhaseStatsByPhaseTypeAndAccountId(accountId, "filterPhase");
	}	
	
	
}
