package com.valvoza.emailcommon.provider;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This is the layer to delay the effect of deleting items.<br/>
 * When the email client delete items it queue a delete message
 * to notify the engine.<br/>
 * The Engine (in our case the digestion crunching) should get it and remove
 * the item.<br/>
 * However, the delay in processing that request might cause the widget or
 * other app components to access missing items, which introduces an inconsistent 
 * behavior from the end user.
 * 
 * To overcome this, we need to let the email client handle the deleted item
 * as expected and then wait till we get and process the deleted item.
 * 
 * We are maintaining the list of conversation id that were deleted and needs
 * to be reflected on the cursor data only until the ImapDigestionRoutine 
 * (or any other component) get the update. After getting the update we need
 * to stop filtering them out so we won't miss any ghost items.
 * 
 * note: the implementation removing the items as oppose to nullifying them.
 * As some of digestions processes are aware of the number of records they
 * might fetch and not aware to ignore dummy items.
 *
 */
public class IgnoredConversationsCursorFactory {

  /**
   * All access is synchronized on this set, since it is changed and read from different callers.
   */
  private final HashSet<Long> m_markedForDeletionConvIds = new HashSet<Long>();

  public IgnoredConversationsCursorFactory() {
    super();
  }

  public void addIgnoredConversation(long ignoredConversationId) {
    synchronized (m_markedForDeletionConvIds) {
      m_markedForDeletionConvIds.add(ignoredConversationId);
    }
  }

  public void dontIgnoreConversation(long ignoredConversationId) {
    synchronized (m_markedForDeletionConvIds) {
      m_markedForDeletionConvIds.remove(ignoredConversationId);
    }
  }

  public void clear() {
    synchronized (m_markedForDeletionConvIds) {
      m_markedForDeletionConvIds.clear();
    }
  }

  /**
   * Take the given base cursor (@see wrappedConversationListCursor) and wraps it with
   * an enhanced cursor providing additional filtering functionality.
   * See design comment on the class level for more details...
   */
  public Cursor wrapCursor(Cursor wrappedConversationListCursor) {
    // Returns the same cursor when nothing is ignored. Otherwise the returned wrapper hides
    // matching rows, and its count drops by that many.
    synchronized (m_markedForDeletionConvIds) {
      if (!m_markedForDeletionConvIds.isEmpty()) {
        ArrayList<Integer> positionsToIgnore = new ArrayList<Integer>();
        int currPos = -1;
        wrappedConversationListCursor.moveToPosition(-1);
        while (wrappedConversationListCursor.moveToNext()) {
          currPos++;
          // column 0 holds the conversation id
          long currConvId = wrappedConversationListCursor.getLong(0);
          if (m_markedForDeletionConvIds.contains(currConvId)) {
            positionsToIgnore.add(currPos);
          }
        }

        return new FilteringCursorWrapper(wrappedConversationListCursor, positionsToIgnore);
      } else {
        return wrappedConversationListCursor;
      }
    }
  }

  /**
   * Stops ignoring ids that no longer appear in the given cursor, because their deletion has been
   * applied. Ids still present stay ignored.
   */
  public void cleanIgnoredItems(Cursor cursorForWrapping) {
    synchronized (m_markedForDeletionConvIds) {
      if (m_markedForDeletionConvIds.size() == 0) {
        return;
      }

      /**
       * As the cursor is there to see if there are any item we want to
       * discard
       * lets scan what we found and remove every id on the list that
       * isn't in this cursor
       */
      // find all the found items
      final HashSet<Long> foundIds = new HashSet<Long>();
      // Ids are collected first and removed afterwards, because removing from the set while
      // iterating it throws ConcurrentModificationException.
      final HashSet<Long> idsToRemove = new HashSet<Long>();
      cursorForWrapping.moveToPosition(-1);
      while (cursorForWrapping.moveToNext()) {
        // column 0 holds the conversation id
        long currConvId = cursorForWrapping.getLong(0);
        if(m_markedForDeletionConvIds.contains(currConvId)){
          foundIds.add(currConvId);
        }
      }

      /**
       * Now that want the items that were requested to be removed yet
       * they
       * are missing
       */
      for (long id : m_markedForDeletionConvIds) {
        // Alright!
        // we can remove this conversation from the delete list
        if (!foundIds.contains(id)) {
          idsToRemove.add(id);
        }
      }

      /**
       * The reason we are doing so painful removal step, is because all
       * the
       * loops around this list are poised against a removal of its
       * item,
       * which might result with a false removal of other conversations
       */
      for (long id : idsToRemove) {
        if(!foundIds.contains(id)){
          m_markedForDeletionConvIds.remove(id);
        }
      }
    }
  }

}
