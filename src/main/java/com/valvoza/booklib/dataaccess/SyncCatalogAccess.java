package com.valvoza.booklib.dataaccess;

import android.content.SharedPreferences;
import android.util.Pair;

import com.valvoza.booklib.data.BookStats;
import com.valvoza.booklib.data.BookStatsForAccount;
import com.valvoza.booklib.data.DBSyncCatalog;
import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCatalog;
import com.valvoza.booklib.data.SyncCatalog.EmailDownloadPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailFilteringPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailReportingPhase;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.provider.BookContent.BookEmailHeader;
import com.valvoza.booklib.utils.IAccountDataUtil;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sync catalog: headers and phases live in the Book provider (DBSyncCatalog), timers and sync windows in
 * SyncCatalog's maps, bodies in files of EmailBodyCatalog.
 */
public class SyncCatalogAccess implements ISyncCatalogAccess {

    private static final Logger LOG = Logger.getLogger(SyncCatalogAccess.class.getName());

    private final SyncCatalog mSyncCatalog;
    private final DBSyncCatalog mDBSyncCatalog;
    private final EmailBodyCatalog mEmailBodyCatalog;
    private final IAccountDataUtil mAccountDataUtil;
    private final SharedPreferences mPreferences;

    public SyncCatalogAccess(SyncCatalog syncCatalog, DBSyncCatalog dbSyncCatalog, EmailBodyCatalog emailBodyCatalog,
            IAccountDataUtil accountDataUtil, SharedPreferences preferences) {
        mSyncCatalog = syncCatalog;
        mDBSyncCatalog = dbSyncCatalog;
        mEmailBodyCatalog = emailBodyCatalog;
        mAccountDataUtil = accountDataUtil;
        mPreferences = preferences;
    }

    @Override
    public void wipe() {
        mSyncCatalog.wipe();
        mDBSyncCatalog.wipe();
        mEmailBodyCatalog.wipe();
    }

    @Override
    public void commit() {
        mSyncCatalog.persistIfNeeded();
    }

    @Override
    public int addNewEmailIds(Collection<String> emailIds, long accountId, long mailboxId) {
        if (emailIds == null || emailIds.isEmpty()) {
            return 0;
        }
        Collection<Long> added = mDBSyncCatalog.addNewIds(accountId, mailboxId, emailIds);
        return added == null ? 0 : added.size();
    }

    @Override
    public Collection<String> getAllKnownMessageIds(long accountId, long mailboxId) {
        return serverIds(mDBSyncCatalog.getAllKnownMessageIds(accountId, mailboxId));
    }

    @Override
    public Collection<String> getAllUnsyncedUnproccessedHeadersEmailIds(long accountId, int max) {
        return serverIds(mDBSyncCatalog.getUnsyncedEmailsAndAccountId(accountId, max));
    }

    @Override
    public Collection<Long> handleNewlyFetechedHeaderAndMarkSynced(long accountId, long mailboxId, Collection<EmailHeader> headers) {
        List<Long> result = new ArrayList<Long>();
        if (headers == null) {
            return result;
        }
        List<String> ids = new ArrayList<String>();
        List<String> hashes = new ArrayList<String>();
        for (EmailHeader header : headers) {
            if (header != null) {
                ids.add(header.id);
                hashes.add(header.headerHash);
            }
        }
        if (ids.isEmpty()) {
            return result;
        }
        Map<String, BookEmailHeader> rows = mDBSyncCatalog.getBookEmailHeaders(accountId, mailboxId, ids);
        Set<String> knownHashes = new HashSet<String>(mDBSyncCatalog.getBookEmailHeadersByHeaderHash(hashes));
        List<BookEmailHeader> changed = new ArrayList<BookEmailHeader>();
        for (EmailHeader header : headers) {
            if (header == null) {
                continue;
            }
            BookEmailHeader row = rows.get(header.id);
            if (row == null) {
                continue;
            }
            row.senderAddress = header.senderAddress;
            row.subject = header.subject;
            row.timestamp = header.timestamp;
            row.headerHash = header.headerHash;
            if (knownHashes.contains(header.headerHash)) {
                row.downloadPhase = EmailDownloadPhase.Duplicated;
            } else {
                row.downloadPhase = EmailDownloadPhase.HeaderDownloaded;
                knownHashes.add(header.headerHash);
                result.add(row.id);
            }
            changed.add(row);
        }
        mDBSyncCatalog.saveBookEmailHeadersList(changed);
        return result;
    }

    @Override
    public Collection<EmailHeader> getPendingFilter() {
        List<EmailHeader> result = new ArrayList<EmailHeader>();
        for (BookEmailHeader row : mDBSyncCatalog.getPendingFilter()) {
            result.add(row.getEmailHeader());
        }
        return result;
    }

    @Override
    public void markHeadersAsInteresting(Collection<EmailHeader> headers) {
        mDBSyncCatalog.updateFilterPhase(headers, EmailFilteringPhase.Interesting);
    }

    @Override
    public void markHeadersAsFiltered(Collection<EmailHeader> headers) {
        mDBSyncCatalog.updateFilterPhase(headers, EmailFilteringPhase.Filtered);
    }

    @Override
    public Pair<Long, Set<String>> getPendingFullDownloadEmailIdsBatchAndMarkAsRequestedToDownload(long accountId, int max) {
        Set<String> ids = new HashSet<String>();
        Long mailboxId = mDBSyncCatalog.getMailboxIdWithMaxPendingFullDownloadEmail(accountId);
        if (mailboxId == null) {
            return new Pair<Long, Set<String>>(null, ids);
        }
        Collection<BookEmailHeader> rows = mDBSyncCatalog.getEmailWaitingForFullDownload(accountId, mailboxId, max);
        for (BookEmailHeader row : rows) {
            row.downloadPhase = EmailDownloadPhase.RequestedToDownloadBody;
            ids.add(row.serverId);
        }
        mDBSyncCatalog.saveBookEmailHeadersList(rows);
        return new Pair<Long, Set<String>>(mailboxId, ids);
    }

    @Override
    public Collection<Long> saveAndMarkPendingEmailsAsHandledAndDownloaded(Collection<EmailBodyModel> emails) {
        List<Long> result = new ArrayList<Long>();
        if (emails == null) {
            return result;
        }
        List<BookEmailHeader> changed = new ArrayList<BookEmailHeader>();
        for (EmailBodyModel email : emails) {
            if (email == null || email.body == null) {
                continue;
            }
            BookEmailHeader row = mDBSyncCatalog.getBookEmailHeader(email.accountId, email.mailboxId, email.messageId);
            if (row == null) {
                LOG.warn("saveAndMarkPendingEmailsAsHandledAndDownloaded - no header for " + email.messageId);
                continue;
            }
            row.fullBodyUri = mEmailBodyCatalog.saveBody(email.body);
            row.fullBodySize = email.body.length();
            row.downloadPhase = EmailDownloadPhase.BodyDownloaded;
            changed.add(row);
            result.add(row.id);
        }
        mDBSyncCatalog.saveBookEmailHeadersList(changed);
        return result;
    }

    @Override
    public void markRequestedEmailsForRetryDownloadBodies() {
        Collection<BookEmailHeader> rows = mDBSyncCatalog.getRequestedToDownloadBody();
        for (BookEmailHeader row : rows) {
            row.downloadPhase = EmailDownloadPhase.HeaderDownloaded;
        }
        mDBSyncCatalog.saveBookEmailHeadersList(rows);
    }

    @Override
    public int getPendingPartilyProccesseedEmailCount(long accountId) {
        return mDBSyncCatalog.getUnsyncedHeadersCount(accountId) + mDBSyncCatalog.getPendingFilterCount(accountId)
                + mDBSyncCatalog.getPendingFullDownloadCount(accountId);
    }

    @Override
    public void handleIllegalDbState(long accountId) {
        mDBSyncCatalog.cleanHeadersInWaitingForDownloadState(accountId);
    }

    @Override
    public long getLastDiscoverAttemptTime(long accountId) {
        return valueOf(mSyncCatalog.getSyncAttemptByAccountId().get(accountId));
    }

    @Override
    public void setLastDiscoverAttemptTime(long accountId, long time) {
        mSyncCatalog.getSyncAttemptByAccountId().put(accountId, time);
    }

    @Override
    public long getLastLocalScanTime(long accountId) {
        return valueOf(mSyncCatalog.getLocalScanAttemptByAccountId().get(accountId));
    }

    @Override
    public void setLastLocalScanTime(long accountId, long time) {
        mSyncCatalog.getLocalScanAttemptByAccountId().put(accountId, time);
    }

    @Override
    public long getLatestLocalScanTimeFromAllAccounts() {
        long latest = 0;
        for (Long time : mSyncCatalog.getLocalScanAttemptByAccountId().values()) {
            latest = Math.max(latest, valueOf(time));
        }
        return latest;
    }

    @Override
    public long getLastReportAttemptTime() {
        return mSyncCatalog.getLastReportAttemptTime();
    }

    @Override
    public void setLastReportAttemptTime(long time) {
        mSyncCatalog.setLastReportAttemptTime(time);
    }

    @Override
    public SyncContext getLastSyncContextProccessed(long accountId) {
        return mDBSyncCatalog.getLastSyncContextByAccountId(accountId);
    }

    @Override
    public void setLastSyncContextProccessed(SyncContext syncContext) {
        mDBSyncCatalog.setLastSyncContextProccessed(syncContext);
    }

    @Override
    public Long getOldestSyncedWindow(long accountId) {
        return mSyncCatalog.getOldestSyncWindowByAccountId().get(accountId);
    }

    @Override
    public void setIfOlderOldestSyncWindowByAccountId(long accountId, long startTime) {
        Long oldest = getOldestSyncedWindow(accountId);
        if (oldest == null || startTime < oldest) {
            mSyncCatalog.getOldestSyncWindowByAccountId().put(accountId, startTime);
        }
    }

    @Override
    public BookStats calculateAndGetStats() {
        BookStats stats = new BookStats();
        for (Long accountId : mDBSyncCatalog.getAllAccounts()) {
            BookStatsForAccount account = stats.getOrCreateAccount(accountId);
            Map<Integer, Integer> download = mDBSyncCatalog.getDownloadPhaseStatas(accountId);
            account.setWaitingForHeaderDownloadCount(count(download, EmailDownloadPhase.InitialDefaultState.ordinal())
                    + count(download, EmailDownloadPhase.WaitingForHeaderDownload.ordinal()));
            account.setHeaderDownloadedCount(count(download, EmailDownloadPhase.HeaderDownloaded.ordinal()));
            account.setWaitingForBodyDownloadCount(count(download, EmailDownloadPhase.WaitingForBodyDownload.ordinal()));
            account.setRequestedToDownloadBodyCount(count(download, EmailDownloadPhase.RequestedToDownloadBody.ordinal()));
            account.setBodyDownloadedCount(count(download, EmailDownloadPhase.BodyDownloaded.ordinal()));
            account.setDownloadPhaseDuplicatedCount(count(download, EmailDownloadPhase.Duplicated.ordinal()));
            Map<Integer, Integer> filter = mDBSyncCatalog.getFilterPhaseStatas(accountId);
            account.setInterestingCount(count(filter, EmailFilteringPhase.Interesting.ordinal()));
            Map<Integer, Integer> report = mDBSyncCatalog.getReportPhaseStatas(accountId);
            account.setReportedCount(count(report, EmailReportingPhase.Reported.ordinal()));
            account.setApprovedCount(count(report, EmailReportingPhase.Approved.ordinal()));
            account.setNotReportableCount(count(report, EmailReportingPhase.NotReportable.ordinal()));
            account.setDuplicateCount(count(report, EmailReportingPhase.Duplicate.ordinal()));
            account.setWaitingForFilterCount(mDBSyncCatalog.getPendingFilterCount(accountId));
            account.setWaitingForReportCount(mDBSyncCatalog.getPendingReportCount(accountId));
            account.setTotalEmailId(mDBSyncCatalog.getAccountMessageCount(accountId));
            account.setOldestHeader(mDBSyncCatalog.getOldestTimeStamp(accountId));
            account.setNewestHeader(mDBSyncCatalog.getNewestTimeStamp(accountId));
            SyncContext last = mDBSyncCatalog.getLastSyncContextByAccountId(accountId);
            if (last != null) {
                account.setLastUpdatedSyncWindowEndTime(last.endRange);
            }
        }
        return stats;
    }

    private static Collection<String> serverIds(Collection<BookEmailHeader> rows) {
        List<String> result = new ArrayList<String>();
        if (rows != null) {
            for (BookEmailHeader row : rows) {
                result.add(row.serverId);
            }
        }
        return result;
    }

    private static int count(Map<Integer, Integer> counts, int phase) {
        Integer value = counts == null ? null : counts.get(phase);
        return value == null ? 0 : value;
    }

    private static long valueOf(Long time) {
        return time == null ? 0 : time;
    }
}
