/*
 * Holds mutable counters and timestamps for one account's processing: header and body download
 * progress, filtering, reporting, duplicates and approvals. Each value is read and written through
 * plain accessors with no validation or derived values, so keeping the counts consistent with one
 * another is up to the callers. Counters start at zero, and the two header timestamps start at a
 * boxed zero rather than null.
 */
package com.valvoza.booklib.data;

public class BookStatsForAccount {

	/**
	 * No initializer, so this is 0 until a caller sets it.
	 */
	private long mLastUpdatedSyncWindowEndTime;
	private int mReportedCount = 0;
	private int mNotReportableCount = 0;
	private int mDuplicateCount = 0;
	private int mInterestingCount = 0;
	/**
	 * Boxed Long, so the setters accept null; a caller that unboxes a null getter result gets a
	 * NullPointerException.
	 */
	private Long mOldestHeaderTimeStamFound = (long) 0;
	private Long mNewestHeaderTimeStamFound = (long) 0;
	private int mApprovedCount = 0;
	/**
	 * Holds a size passed to setTotalEmailId, not a list of the ids.
	 */
	private int mTotalEmailIds = 0;
	private int mBodyDownloadedCount = 0;
	private int mDownloadPhaseDuplicatedCount = 0;
	private int mHeaderDownloadedCount = 0;
	/**
	 * The only counter whose getter and setter names (RequestedToDownloadBodyCount) differ from
	 * the field name.
	 */
	private int mRequestedToDownloadBody = 0;
	private int mWaitingForHeaderDownloadCount = 0;
	private int mWaitingForBodyDownloadCount = 0;
    /**
     * Both pipeline-wait counters are replaced, not incremented, by their setters.
     */
    private int mWaitingForFilterCount = 0;
    private int mWaitingForReportCount = 0;

	public BookStatsForAccount() {
	}

	public long getLastUpdatedSyncWindowEndTime() {
		return mLastUpdatedSyncWindowEndTime;
	}

	public void setLastUpdatedSyncWindowEndTime(long mLastUpdatedSyncWindowEndTime) {
		this.mLastUpdatedSyncWindowEndTime = mLastUpdatedSyncWindowEndTime;
	}
	
	public void setInterestingCount(int interestingCount) {
		this.mInterestingCount = interestingCount;
	}
	
	public int getInterestingCount() {
		return this.mInterestingCount;
	}

	/**
	 * Overwrites unconditionally without comparing to the current value, so the caller must
	 * already know this timestamp is the newest.
	 */
	public void setNewestHeader(Long timeStampFound) {
		this.mNewestHeaderTimeStamFound = timeStampFound;
	}
	
	public Long getNewestHeaderTimeStamFound() {
		return this.mNewestHeaderTimeStamFound;
	}
	
	/**
	 * Like setNewestHeader, this does not check ordering, so oldest can end up later than newest
	 * if callers pass values out of order.
	 */
	public void setOldestHeader(Long timeStampFound) {
		this.mOldestHeaderTimeStamFound = timeStampFound;
	}

	public Long getOldestHeaderTimeStamFound() {
		return this.mOldestHeaderTimeStamFound;
	}

	public int getReportedCount() {
		return mReportedCount;
	}

	public int getNotReportableCount() {
		return mNotReportableCount;
	}

	public void setReportedCount(int reportedCount) {
		this.mReportedCount = reportedCount;
	}

	public void setApprovedCount(int approvedCount) {
		this.mApprovedCount = approvedCount;
	}

	public void setNotReportableCount(int notReportableCount) {
		this.mNotReportableCount = notReportableCount;
	}

	public int getApprovedCount() {
		return mApprovedCount;
	}
	
	public void setDuplicateCount(int duplicateCount) {
		this.mDuplicateCount = duplicateCount;
	}

	public int getDuplicateCount() {
		return mDuplicateCount;
	}

	/**
	 * Stores the count it is given; calling it again replaces the count rather than adding to it.
	 */
	public void setTotalEmailId(int size) {
		mTotalEmailIds = size;
	}

	public int getTotalEmailId() { 
		return mTotalEmailIds;
	}

	public void setWaitingForHeaderDownloadCount(int headerDownloadCount) 
	{
		this.mWaitingForHeaderDownloadCount = headerDownloadCount;
	}

	public void setWaitingForBodyDownloadCount(int bodyDownloadCount) 
	{
		this.mWaitingForBodyDownloadCount = bodyDownloadCount;
	}

	/**
	 * Every download-phase setter replaces the stored count, so callers pass running totals rather
	 * than increments.
	 */
	public void setBodyDownloadedCount(int count) 
	{
		this.mBodyDownloadedCount = count;
	}
	
	public void setDownloadPhaseDuplicatedCount(int count) 
	{
		this.mDownloadPhaseDuplicatedCount = count;
	}

	public void setHeaderDownloadedCount(int count) 
	{
		this.mHeaderDownloadedCount = count;
	}
	
	public int getWaitingForHeaderDownloadCount()
	{
		return this.mWaitingForHeaderDownloadCount;
	}
	
	public int getWaitingForBodyDownloadCount()
	{
		return this.mWaitingForBodyDownloadCount;
	}

	public int getBodyDownloadedCount()
	{
		return this.mBodyDownloadedCount;
	}
	
	public int getDownloadPhaseDuplicatedCount()
	{
		return this.mDownloadPhaseDuplicatedCount;
	}
	
	public int getHeaderDownloadedCount()
	{
		return this.mHeaderDownloadedCount;
	}

	public void setRequestedToDownloadBodyCount(int count) 
	{
		this.mRequestedToDownloadBody = count;
	}
	
	public int getRequestedToDownloadBodyCount()
	{
		return this.mRequestedToDownloadBody;
	}

    public int getWaitingForFilterCount() {
        return mWaitingForFilterCount;
    }

    public void setWaitingForFilterCount(int mWaitingForFilterCount) {
        this.mWaitingForFilterCount = mWaitingForFilterCount;
    }

    public int getWaitingForReportCount() {
        return mWaitingForReportCount;
    }

    public void setWaitingForReportCount(int mWaitingForReportCount) {
        this.mWaitingForReportCount = mWaitingForReportCount;
    }

}
