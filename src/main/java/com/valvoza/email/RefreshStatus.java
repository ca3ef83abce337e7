package com.valvoza.email;

import com.valvoza.emailcommon.mail.MessagingException;

/**
 * The refresh state of one mailbox: refreshing or not, whether the sync itself has ended while
 * the mailbox still counts as refreshing, who asked for it, and when the last refresh ended.
 */
class RefreshStatus {
    private final boolean mUiDrivenCanInterrupt;
    private boolean mIsRefreshing;
    private boolean mIsAfterSync;
    private boolean mIsUiDriven;
    private boolean mIsUserRequest;
    private long mLastRefreshTime;

    RefreshStatus(boolean uiDrivenCanInterrupt) {
        mUiDrivenCanInterrupt = uiDrivenCanInterrupt;
    }

    public synchronized boolean isRefreshing() {
        return mIsRefreshing;
    }

    /**
     * A refresh can start when none runs; a UI-driven one also while a background one runs,
     * when the map allows it.
     */
    public synchronized boolean canRefresh(boolean uiDriven) {
        return !mIsRefreshing || (mUiDrivenCanInterrupt && uiDriven && !mIsUiDriven);
    }

    public synchronized void onRefreshRequested(boolean uiDriven, boolean userRequest) {
        mIsRefreshing = true;
        mIsAfterSync = false;
        mIsUiDriven = uiDriven;
        mIsUserRequest = userRequest;
    }

    /**
     * Progress 0 starts a refresh, 100 or an exception ends it; a progress in between means
     * the sync has ended and the mailbox is still refreshing.
     */
    public synchronized void onCallback(MessagingException exception, int progress, Clock clock) {
        if (exception != null || progress >= 100) {
            mIsRefreshing = false;
            mIsAfterSync = false;
            mIsUserRequest = false;
            mIsUiDriven = false;
            mLastRefreshTime = clock.getTime();
        } else if (progress == 0) {
            mIsRefreshing = true;
            mIsAfterSync = false;
        } else {
            mIsRefreshing = true;
            mIsAfterSync = true;
        }
    }

    public synchronized boolean isAfterSyncAndStillRefreshing() {
        return mIsRefreshing && mIsAfterSync;
    }

    /**
     * @return true when no refresh runs and the last one ended longer than the interval ago
     */
    public synchronized boolean isStale(long autoRefreshIntervalMillis, Clock clock) {
        return !mIsRefreshing && (clock.getTime() - mLastRefreshTime) > autoRefreshIntervalMillis;
    }

    public synchronized boolean isCurrentRefreshRequestByUser() {
        return mIsRefreshing && mIsUserRequest;
    }

    public synchronized long getLastRefreshTime() {
        return mLastRefreshTime;
    }
}
