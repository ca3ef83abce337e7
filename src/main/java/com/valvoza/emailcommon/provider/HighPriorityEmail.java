package com.valvoza.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * This class represent a message that should added to the UI until we finished processing it,
 * regardless of its filter configuration.
 * 
 * The problem arises when the user turn to a different configuration while we are waiting for the processing.
 * Since the widget depends on server ids we might find a missing item.
 * 
 * Another implication is that we must have it processed before moving on to AW / MI since we need the
 * data for top line & summarization.
 */
public class HighPriorityEmail extends EmailContent {
  
  public static final String TABLE_NAME = "HighPriorityEmail";
  public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/highPriorityEmail");
  public static final Uri NOTIFIER_URI = Uri.parse(EmailContent.CONTENT_NOTIFIER_URI + "/highPriorityEmail");

  /**
   * The stored email and account ids are strings, not numeric keys.
   */
  public String mEmailId = null;
  public String mAccountKey = null;
  public long mTimeStamp = 0;

  public static final int CONTENT_ID_COLUMN = 0;
  public static final int CONTENT_EMAIL_ID_COLUMN = 1;
  public static final int CONTENT_ACCOUNT_KEY_COLUMN = 2;
  public static final int CONTENT_TIMESTAMP_COLUMN = 3;
  public static final String[] CONTENT_PROJECTION = {
      "_id", // 0
      "emailId", // 1
      "accountKey", // 2
      "timeStamp" // 3
  };

  public HighPriorityEmail() {
    super();
    mBaseUri = CONTENT_URI;
  }

  public static HighPriorityEmail restoreHighPriorityEmail(Context context) {
      // Id 0 is passed because only the first row is wanted.
      return EmailContent.restoreContentWithId(context, HighPriorityEmail.class,
              CONTENT_URI, CONTENT_PROJECTION, 0 /* no special id - just return first one */);
  }

  @Override
  public ContentValues toContentValues() {
      ContentValues values = new ContentValues();

      values.put("emailId", mEmailId);
      values.put("accountKey", mAccountKey);
      values.put("timeStamp", mTimeStamp);

      return values;
  }

  @Override
  public void restore(Cursor cursor) {
      mBaseUri = CONTENT_URI;
      mId = cursor.getLong(CONTENT_ID_COLUMN);
      mEmailId = cursor.getString(CONTENT_EMAIL_ID_COLUMN);
      mAccountKey = cursor.getString(CONTENT_ACCOUNT_KEY_COLUMN);
      mTimeStamp = cursor.getLong(CONTENT_TIMESTAMP_COLUMN);
  }
  
  public static final long MINUTE = 60 * 1000L;
  
  /**
   * Is the email still being processed ok?
   * In case we can't be sure - better say its invalid - since its better to have the conversation showing normally
   * than having 0 conversations for a long time
   * ( we will have in such case a timer for forcing the UI update)
   */
  public boolean isValid() {
    // Valid only while the stamp is within one MINUTE (60,000 ms) of now. Any doubt makes it
    // invalid, so the conversation list shows normally.
    return mEmailId != null && mAccountKey != null && 
        // sanity - the time stamp was set (not 0)
        mTimeStamp != 0 &&
        // and from a recent time
        mTimeStamp + MINUTE >= System.currentTimeMillis();
  }
  
  @Override
  public Uri save(Context context) {
    boolean doSave = !isSaved();
    // Every save refreshes the stamp, which extends validity by another minute.
    mTimeStamp = System.currentTimeMillis();
    if (doSave) {
      return super.save(context);
    } else {
      int updated = update(context, toContentValues());
      // Returns null unless exactly one row was updated.
      return updated == 1 ? getUri() : null;
    }
  }
}
