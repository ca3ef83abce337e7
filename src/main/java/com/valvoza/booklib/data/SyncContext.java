package com.valvoza.booklib.data;

import com.valvoza.booklib.utils.UriUtils;

import java.io.Serializable;

public class SyncContext implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Width of one range window. The first window is startRange 0 to endRange 9, which is 10 entries
   * because both ends are inclusive.
   */
  public static final int RANGE_STEP = 10;

  public final long        accountId;

  public final long        mailboxId;

  private final String     mURI;

  // the start and end syncing ranges used in this sync context
  // the range is defined inclusive to start and inclusive to end
  public long              startRange;

  public long              endRange;

  private long             mStartTime;

  private long             mEndTime;

  /**
   * 
   * @param accountId
   *          - the account to sync <br>
   * @param mailboxId
   *          - the mailbox to sync<br>
   * @param startTime
   * @param endTime
   */
  public SyncContext(long accountId, long mailboxId, long startTime, long endTime) {
    this.accountId = accountId;
    this.mailboxId = mailboxId;
    // The URI comes only from the account and mailbox, so the copy constructor reuses it.
    mURI = UriUtils.getAccountUri(accountId, mailboxId);
    mStartTime = startTime;
    mEndTime = endTime;
    startRange = 0;
    endRange = startRange + RANGE_STEP - 1;
  }

  /**
   * Creates a sync context based on an existing sync context. The only difference is in the start time and end time<br>
   * this way one can easily create sync context for a specific time<br>
   * 
   * @param originalContext
   * @param newStartTime
   * @param newEndTime
   */
  public SyncContext(SyncContext originalContext, long newStartTime, long newEndTime) {
    accountId = originalContext.accountId;
    mailboxId = originalContext.mailboxId;
    mURI = originalContext.mURI;
    // The copy keeps the current range window, so a context made for a new time span continues
    // from where the original stands.
    this.startRange = originalContext.startRange;
    this.endRange = originalContext.endRange;
    mStartTime = newStartTime;
    mEndTime = newEndTime;

  }

  public String getURI() {
    return mURI;
  }

  public long getStartTime() {
    return mStartTime;
  }

  public void setStartTime(long startTime) {
    mStartTime = startTime;
  }

  public long getEndTime() {
    return mEndTime;
  }

  public void setEndTime(long endTime) {
    mEndTime = endTime;
  }

  public long getStartRange() {
    return startRange;
  }

  public void setStartRange(long startRange) {
    this.startRange = startRange;
  }

  public long getEndRange() {
    return endRange;
  }

  public void setEndRange(long endRange) {
    this.endRange = endRange;
  }

  /**
   * Covers the mutable range and time fields, so changing them through a setter changes the hash.
   * Do not mutate a context while it sits in a hash-based collection.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (accountId ^ (accountId >>> 32));
    result = prime * result + (int) (endRange ^ (endRange >>> 32));
    result = prime * result + (int) (mEndTime ^ (mEndTime >>> 32));
    result = prime * result + (int) (mStartTime ^ (mStartTime >>> 32));
    result = prime * result + ((mURI == null) ? 0 : mURI.hashCode());
    result = prime * result + (int) (mailboxId ^ (mailboxId >>> 32));
    result = prime * result + (int) (startRange ^ (startRange >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    SyncContext other = (SyncContext) obj;
    if (accountId != other.accountId)
      return false;
    if (endRange != other.endRange)
      return false;
    if (mEndTime != other.mEndTime)
      return false;
    if (mStartTime != other.mStartTime)
      return false;
    if (mURI == null) {
      if (other.mURI != null)
        return false;
    } else if (!mURI.equals(other.mURI))
      return false;
    if (mailboxId != other.mailboxId)
      return false;
    if (startRange != other.startRange)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "SyncContext [accountId=" + accountId + ", mailboxId=" + mailboxId + ", mURI="
        + mURI + ", startRange=" + startRange + ", endRange=" + endRange + ", mStartTime="
        + mStartTime + ", mEndTime=" + mEndTime + "]";
  }

}
