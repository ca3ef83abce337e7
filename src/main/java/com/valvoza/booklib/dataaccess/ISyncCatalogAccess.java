package com.valvoza.booklib.dataaccess;

import android.util.Pair;

import com.valvoza.booklib.data.BookStats;
import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncContext;

import java.util.Collection;
import java.util.Set;

/**
 * Access to the Book sync catalog: the known e-mail ids per mailbox, their headers, download, filter and
 * report phases, the stored bodies and the per-account timers.
 */
public interface ISyncCatalogAccess {

    void wipe();

    void commit();

    int addNewEmailIds(Collection<String> emailIds, long accountId, long mailboxId);

    Collection<String> getAllKnownMessageIds(long accountId, long mailboxId);

    Collection<String> getAllUnsyncedUnproccessedHeadersEmailIds(long accountId, int max);

    Collection<Long> handleNewlyFetechedHeaderAndMarkSynced(long accountId, long mailboxId, Collection<EmailHeader> headers);

    Collection<EmailHeader> getPendingFilter();

    void markHeadersAsInteresting(Collection<EmailHeader> headers);

    void markHeadersAsFiltered(Collection<EmailHeader> headers);

    Pair<Long, Set<String>> getPendingFullDownloadEmailIdsBatchAndMarkAsRequestedToDownload(long accountId, int max);

    Collection<Long> saveAndMarkPendingEmailsAsHandledAndDownloaded(Collection<EmailBodyModel> emails);

    void markRequestedEmailsForRetryDownloadBodies();

    int getPendingPartilyProccesseedEmailCount(long accountId);

    void handleIllegalDbState(long accountId);

    long getLastDiscoverAttemptTime(long accountId);

    void setLastDiscoverAttemptTime(long accountId, long time);

    long getLastLocalScanTime(long accountId);

    void setLastLocalScanTime(long accountId, long time);

    long getLatestLocalScanTimeFromAllAccounts();

    long getLastReportAttemptTime();

    void setLastReportAttemptTime(long time);

    SyncContext getLastSyncContextProccessed(long accountId);

    void setLastSyncContextProccessed(SyncContext syncContext);

    Long getOldestSyncedWindow(long accountId);

    void setIfOlderOldestSyncWindowByAccountId(long accountId, long startTime);

    BookStats calculateAndGetStats();
}
