/*
 * Converts one row of the message contacts table, keyed by message id, to and from this object.
 * restoreWithMessageId queries by messageRefId and passes the cursor to
 * restoreMessageContactsWithCursor, which reads the first row through EmailContent.getContent and
 * then closes the cursor. restore fills the fields by column index in CONTENT_PROJECTION order.
 * update writes the four contact lists back to the row at mId, so it needs an object that holds a
 * row id.
 */
package com.valvoza.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.apache.log4j.Logger;

/**
 * Email provider message contacts, stored per message in the contacts table which is used as a cache.
 *
 * <p>Converts between the message contacts object and the DB.
 */
public class MessageContacts extends EmailContent{

    public static final String TABLE_NAME = "MessageContacts";
    private static final Logger LOG = Logger.getLogger(MessageContacts.class);

    public static final Uri CONTENT_URI;
    
    public long mMessageId;

    public String mFromContacts;

    public String mToContacts;

    public String mCcContacts;

    public String mBccContacts;

    static {
        CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/messageContacts");
    }

    /**
     * These indexes follow the order of CONTENT_PROJECTION, so reordering one without the other
     * makes restore read the wrong columns.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_MESSAGE_ID_COLUMN = 1;
    public static final int CONTENT_FROM_CONTACTS_COLUMN = 2;
    public static final int CONTENT_TO_LIST_CONTACTS_COLUMN = 3;
    public static final int CONTENT_CC_LIST_CONTACTS_COLUMN = 4;
    public static final int CONTENT_BCC_LIST_CONTACTS_COLUMN = 5;
    
    public static final String[] CONTENT_PROJECTION = { 
		"_id",
		"messageRefId",
		"fromListContacts",
		"toListContacts",
		"ccListContacts",
		"bccListContacts"
    };
    
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("messageRefId", mMessageId);
		values.put("fromListContacts", mFromContacts);
		values.put("toListContacts", mToContacts);
		values.put("ccListContacts", mCcContacts);
		values.put("bccListContacts", mBccContacts);

		return values;
	}
	
	public MessageContacts() {
        super();
        mBaseUri = MessageContacts.CONTENT_URI;
		
	}
	
	@Override
	public void restore(Cursor cursor) {
		mBaseUri = MessageContacts.CONTENT_URI;

		// Reads by fixed index, so the cursor must come from CONTENT_PROJECTION or a projection in
		// the same order.
		mId = cursor.getLong(CONTENT_ID_COLUMN);

		mMessageId = cursor.getLong(CONTENT_MESSAGE_ID_COLUMN);

		mFromContacts = cursor.getString(CONTENT_FROM_CONTACTS_COLUMN);
		mToContacts = cursor.getString(CONTENT_TO_LIST_CONTACTS_COLUMN);
		mCcContacts = cursor.getString(CONTENT_CC_LIST_CONTACTS_COLUMN);
		mBccContacts = cursor.getString(CONTENT_BCC_LIST_CONTACTS_COLUMN);
		
	}

	/**
	 * Restore the MessageContacts of a message
	 * 
	 * @param context  
	 * @param messageId
	 * @return MessageContacts or null 
	 */
	public static MessageContacts restoreWithMessageId(Context context, long messageId) {
		if (LOG.isDebugEnabled()) LOG.debug("restoreWithMessageId() - message id =" +  messageId);

		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(
				CONTENT_URI, CONTENT_PROJECTION,
				 "messageRefId=?", new String[]{ Long.toString(messageId) } ,null); 
		
		// A null cursor from the resolver gives null, the same result as no matching row.
		if ( c == null ) {
			return null;
		}

		return restoreMessageContactsWithCursor(c);
	}
	
	/**
	 * Restore a MessageContacts object from the first row of the provided cursor, then close it
	 * @param cursor the cursor to read from
	 * @return a MessageContacts object or null if there's no such row
	 */
	private static MessageContacts restoreMessageContactsWithCursor(Cursor cursor) {
		try {
			// Only the first row is read, and any further rows for the same message are ignored.
			if ( cursor.moveToFirst() ) {
				return EmailContent.getContent(cursor, MessageContacts.class);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public int update (Context context) { 

		if (LOG.isDebugEnabled()) LOG.debug("update() -try to update MessageContacts id =" +  mId); 

		// While mId is still -1 there is no row to target, so nothing is written and 0 is
		// returned.
		if ( mId == -1L ) {
			LOG.warn("update() - CANNOT update since mId=0 - Data model not restored !! please look at doc.");
			return 0;
		}

		int lines;
		try {
			ContentValues cv = new ContentValues();

			// messageRefId is left out, so this update never moves the row to another message.
			cv.put("fromListContacts", mFromContacts);
			cv.put("toListContacts", mToContacts);
			cv.put("ccListContacts", mCcContacts);
			cv.put("bccListContacts", mBccContacts);
			
			lines = update(context, CONTENT_URI, mId, cv); 
		} catch (Exception e) {
			LOG.error("update() -Fail !", e);
			lines = 0;
		} 

		return lines;

	}

}
