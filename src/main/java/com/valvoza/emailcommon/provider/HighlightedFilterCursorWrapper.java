/*
 * Hides rows whose highlighted column is zero by scanning the wrapped cursor once, collecting
 * their positions, and passing them to the parent's index builder so that moves and counts skip
 * them.
 */
package com.valvoza.emailcommon.provider;

import android.database.Cursor;

import java.util.ArrayList;

public class HighlightedFilterCursorWrapper extends FilteringCursorWrapper {

  public HighlightedFilterCursorWrapper(Cursor cursor) {
    super(cursor);
    
    // Build a list of read messages (non-highlighted in our case)
    ArrayList<Integer> readItemsToIgnore = new ArrayList<Integer>();
    int currPos = -1;
    
    cursor.moveToPosition(-1);
    while(cursor.moveToNext()){
      currPos++;
      
      boolean readItem = (cursor.getInt(Conversation.CONTENT_IS_HIGHLIGHTED) == 0);
      if (readItem) {
        readItemsToIgnore.add(currPos);
      }
    }
    
    // This must run after the scan, because the one-argument parent constructor leaves the
    // position index unbuilt and the count at zero.
    init(readItemsToIgnore);
  }

}
