package com.valvoza.emailcommon.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Collections;
import java.util.List;

/**
 * This class should be passed the cursor to wrap, while the list of
 * positions that should be ignored.
 *
 */
public class FilteringCursorWrapper extends CursorWrapper {

  /**
   * Maps each visible position to its position in the wrapped cursor.
   */
  private int[] m_index;

  private int m_count = 0;

  /**
   * Visible position. -1 means before first and m_count means after last, as with a plain cursor.
   */
  private int m_currentPos = -1;

  /**
   * Leaves the index empty, so subclasses must call init() before the cursor is used.
   */
  public FilteringCursorWrapper(Cursor internalCursor) {
    super(internalCursor);
  }

  /**
   * Ctor
   * @param internalCursor - the cursor to wrap
   * @param positionsToRemove - list of positions to remove
   */
  public FilteringCursorWrapper(Cursor internalCursor, List<Integer> positionsToRemove) {
    super(internalCursor);
    init(positionsToRemove);
  }

  /**
   * Sorts the caller's list in place. Each position should appear once and be inside the wrapped
   * cursor, since the count is the wrapped count minus the list size. Example: 5 rows with [1, 2]
   * removed gives m_count 3 and m_index [0, 3, 4].
   */
  protected void init(List<Integer> positionsToRemove) {
    int numPositionsToRemove = 0;
    if (positionsToRemove != null) {
      numPositionsToRemove = positionsToRemove.size();
      Collections.sort(positionsToRemove);
    }

    int internalCursorCount = super.getCount();
    m_count = internalCursorCount - numPositionsToRemove;

    m_index = new int[m_count];

    int nextPositionToRemoveLoc = 0;
    int nextIndexValue = 0;
    for (int i = 0; i < m_count; i++) {
      // see if the current position is slated for removal
      for (; nextPositionToRemoveLoc < numPositionsToRemove; ++nextPositionToRemoveLoc) {
        int nextPositionToRemoveValue = positionsToRemove.get(nextPositionToRemoveLoc);
        if (nextPositionToRemoveValue != nextIndexValue) {
          break;
        }
        nextIndexValue++;
      }
      m_index[i] = nextIndexValue;
      nextIndexValue++;
    }
  }

  // Override all moveTo/next methods to make sure we never land on a deleted (removed) position
  @Override
  public boolean move(int offset) {
    return moveToPosition(m_currentPos + offset);
  }

  @Override
  public boolean moveToNext() {
    return moveToPosition(m_currentPos + 1);
  }

  @Override
  public boolean moveToPrevious() {
    return moveToPosition(m_currentPos - 1);
  }

  @Override
  public boolean moveToFirst() {
    return moveToPosition(0);
  }

  @Override
  public boolean moveToLast() {
    return moveToPosition(m_count - 1);
  }

  @Override
  public boolean moveToPosition(int position) {
    // Make sure position isn't past the end of the cursor
    if (position >= m_count) {
      m_currentPos = m_count;
      // Keeps the wrapped cursor out of range too, so reads fail instead of returning a stale row.
      super.moveToPosition(super.getCount()); // to make sure we're also after the end of the cursor
      return false;
    }

    // Make sure position isn't before the beginning of the cursor
    if (position < 0) {
      m_currentPos = -1;
      super.moveToPosition(-1); // to make sure we're also before the beginning of the cursor
      return false;
    }

    m_currentPos = position;

    // Translates the visible position to the underlying row.
    return super.moveToPosition(m_index[position]);
  }

  @Override
  public int getCount() {
    return m_count;
  }

  @Override
  public int getPosition() {
    return m_currentPos;
  }

  @Override
  public boolean isBeforeFirst() {
    return m_currentPos == -1;
  }

  @Override
  public boolean isAfterLast() {
    return m_currentPos >= m_count;
  }
}
