/*
 * Wraps a messages content-provider cursor queried with a strategy's selection, ordered newest
 * first and limited to 25 rows. Row values are read lazily and cached in an iteration-data object
 * that moveToNext replaces, so each column is read at most once per row while the row count
 * carries over. Callers use query, then moveToNext before any current-email getter, then close.
 */
package com.valvoza.engine.service;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;

import com.valvoza.emailcommon.provider.BackgroundDigestionState;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.engine.service.strategies.IBackgroundDigestionStrategy;

import org.apache.log4j.Logger;

public class BackgroundEmailsTableIterator {
	
	private static Logger LOG = Logger.getLogger(BackgroundEmailsTableIterator.class);
	
	/**
	 * These indices must match the order of PROJECTION.
	 */
	public static final int RECORD_ID_COLUMN = 0;
	public static final int ACCOUNT_ID_COLUMN = 1;
	public static final int TIMESTAMP_COLUMN = 2;
	public static final int FROM_COLUMN = 3;
	
	private static final String[] PROJECTION = new String[] {
			"_id",
			"accountKey",
			"timeStamp",
			"fromList"
	};
	
	/**
	 * Appended to the sort order, producing "timeStamp DESC LIMIT 25" as the ordering argument.
	 */
	private static final String LIMIT_EMAILS_PER_QUERY_SUFFIX = "LIMIT 25";
	
	private BackgroundDigestionState m_digestionState = BackgroundDigestionState.STANDARD_DIGEST_STATE;
	private long m_accountId = -1;
	
	private Cursor m_cursor;
	
	private Context m_context;
	
	BackgroundEmailTableIterationData m_iterationData = null;
	
	/** Instances are created through query(). **/
	private BackgroundEmailsTableIterator(Cursor cursor, long accountId, BackgroundDigestionState requestedDigestionState, Context context){
		m_cursor = cursor;
		// The row count is captured once here and reused by getCount, even after close.
		m_iterationData = new BackgroundEmailTableIterationData(m_cursor.getCount()); 
		m_accountId = accountId;
		m_digestionState = requestedDigestionState;

		m_context = context;
	}
	
	/**
	 * Query the messages table and return the iterator. Call close() when you are done with iterating.
	 * 
	 * @param accountId - account id passed to the strategy's selection arguments
	 * @param strategy - the strategy that supplies the selection and the digestion state
	 * @param context
	 * @return an iterator over the table according to the arguments given, or null if the query failed
	 */

	public static BackgroundEmailsTableIterator query(long accountId, IBackgroundDigestionStrategy strategy, Context context) {
		
		ContentProviderClient contentProviderClient = null;
		Cursor cursor = null;
		
		try {
			// Whatever the outcome, the finally block releases the client once it has been
			// acquired.
			contentProviderClient = context.getContentResolver().acquireContentProviderClient(EmailContent.CONTENT_URI);
			if (contentProviderClient == null){
				LOG.warn("Query failed - contentProviderClient acquire fail");
				return null;
			}
			
			String whereSelection = strategy.getMessageSeletionQuery();
			
			cursor = contentProviderClient.query(EmailContent.Message.CONTENT_URI, PROJECTION, whereSelection, strategy.getMessageSeletionQueryArgs(accountId), "timeStamp DESC " + LIMIT_EMAILS_PER_QUERY_SUFFIX);
			if (cursor == null){
				LOG.error("Query failed (cursor was null), we won't be able to activate background digestion cycle.");
				return null;
			}
			
			// The iterator's mode comes from the strategy, not from the caller's account.
			return new BackgroundEmailsTableIterator(cursor,accountId,strategy.getCorrespondingDigestionState(),context);
		} 
		catch (Exception e){
			LOG.error("Query failed, we won't be able to activate background digestion cycle.",e);
			// The cursor is closed only on failure; on success the new iterator owns it and
			// close() must be called.
			if (cursor != null){
				cursor.close();
			}
			return null;
		}
		finally {
			if (contentProviderClient != null){
				contentProviderClient.release();
			}
		}
	}
	

	public BackgroundDigestionState getIteratorMode() {
		return m_digestionState;
	}
	
	public long getCreationAccountId(){
		return m_accountId;
	}

	/**
	 * Forward the cursor to the next row  
	 * @return true if there was a next row to go to, false otherwise
	 */
	public boolean moveToNext() {
		// Fresh data resets each cached value to its unread sentinel and keeps the row count.
		m_iterationData = new BackgroundEmailTableIterationData(m_iterationData.count);
		boolean ret = m_cursor.moveToNext();
		if (ret && LOG.isTraceEnabled()){
			LOG.trace(String.format("New email iterated: id: %d, account id: %d, timestamp: %d"
					                  ,getCurrentEmailId(),getCurrentEmailAccountId(),getCurrentEmailTimestamp()));
		}
		return ret;
	}

	/**
	 * Close the cursor, this should be called when the iterator is no longer needed. 
	 */
	public void close() {
		m_cursor.close();
	}

	
	public int getCount() {
		return m_iterationData.count;
	}
	
	public Context getContext(){
		return m_context;
	}
	
	public long getCurrentEmailId(){
		// -1 marks an id not yet read for this row; reads need the cursor positioned on a row by
		// moveToNext.
		if (m_iterationData.currentEmailId == -1){
			m_iterationData.currentEmailId = m_cursor.getLong(RECORD_ID_COLUMN);
		}
		
		return m_iterationData.currentEmailId;
	}
	
	public long getCurrentEmailAccountId(){
		if (m_iterationData.currentEmailAccountId == -1){
			m_iterationData.currentEmailAccountId = m_cursor.getLong(ACCOUNT_ID_COLUMN);
		}
		
		return m_iterationData.currentEmailAccountId;
	}
	
	
	public long getCurrentEmailTimestamp(){
		if (m_iterationData.currentEmailTimestamp == -1){
			m_iterationData.currentEmailTimestamp = m_cursor.getLong(TIMESTAMP_COLUMN);
		}
		
		return m_iterationData.currentEmailTimestamp;
	}
	
	public String getCurrentEmailSender(){
		// Null marks an unread sender, so a null column is read again on each call.
		if (m_iterationData.currentEmailSender == null){
			m_iterationData.currentEmailSender = m_cursor.getString(FROM_COLUMN);
		}
		
		return m_iterationData.currentEmailSender;
	}
	
	public BackgroundEmailInfo getCurrentEmailInfo(){
		return new BackgroundEmailInfo(m_context, getCurrentEmailId(), getCurrentEmailAccountId(), getCurrentEmailTimestamp(), getCurrentEmailSender());
	}
	
	public boolean isBeforeFirst(){
		return m_cursor.isBeforeFirst();
	}
	
	/**
	 * Non-static inner class whose instance is valid for a single cursor row.
	 */
	private class BackgroundEmailTableIterationData{
		public BackgroundEmailTableIterationData(int count) {
			super();
			this.count = count;
		}
		int count = 0; 
		long currentEmailId = -1;
		long currentEmailAccountId = -1;
		long currentEmailTimestamp = -1;
		String currentEmailSender = null;
	}
	
	
}
