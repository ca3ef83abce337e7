package com.valvoza.emailcommon.provider;

/**
 * If THIS enum is modified - the DB VERSION STRING MUST BE changed 
 *
 */
public enum BackgroundDigestionState {
  /**
   * Values are persisted by ordinal. Reordering, inserting or removing a constant changes the
   * meaning of stored ints.
   */
  INITIAL_SYNC_FIRST_DIGESTION_BATCH, // the initial state when we might run in a loop (replacing the direct calls during initial sync)
  INITIAL_SYNC_SHORT_DIGEST_ONLY_CYCLE, // we have digested one batch already - let's do short sync digestion only for a while and exit when all small mails are done
  SHORT_DIGEST_ONLY_CYCLE, // we still have short emails (and some more other mails too) - try to digest short ones, without peeling any long one  
  STANDARD_DIGEST_STATE, // we have only peeled (even initial batch are done), let's no digest and report to AW
  NO_URGENT_EMAILS_STATE, // the final state when we have  nothing to do - no need to digest or peel, until new mail arrives. Resets on new email.
  ;
  
  private static BackgroundDigestionState[] _cache = null; 
  
  public int toInt() {
    return this.ordinal();
  }
  
  /**
   * val must be 0..lastStateOrdinal(); any other value throws ArrayIndexOutOfBoundsException. The
   * array is cached because values() builds a new copy on each call.
   */
  public static BackgroundDigestionState fromInt(int val){
    if (_cache == null) {
      _cache = BackgroundDigestionState.values();
    }
    return _cache[val];
  }
  
  public static int lastStateOrdinal() {
    // Must name the last declared constant. Update it if a state is appended.
    return BackgroundDigestionState.NO_URGENT_EMAILS_STATE.ordinal();
  }
}
