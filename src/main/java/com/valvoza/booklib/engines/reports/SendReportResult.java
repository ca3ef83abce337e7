package com.valvoza.booklib.engines.reports;

/**
 * Outcome of one ReportsEngine.sendReportToServer run, as ReportsMgr reads it.
 */
public enum SendReportResult {
	Finished(false, false),
	HasMore(false, true),
	Retry(true, false);

	private final boolean mShouldRetry;
	private final boolean mHasMore;

	private SendReportResult(boolean shouldRetry, boolean hasMore) {
		mShouldRetry = shouldRetry;
		mHasMore = hasMore;
	}

	public boolean shouldRetry() {
		return mShouldRetry;
	}

	public boolean hasMore() {
		return mHasMore;
	}
}
