/*
 * Keeps the sync bookkeeping for mail accounts in MonitoredHashMaps: email ids per mailbox per
 * account, headers and full data by email uri, download, filtering and reporting phases by uri,
 * sync contexts, and per-account Long values, plus two values held in SharedPreferences. The
 * constructor loads each map from its own file through IPersistencyUtil and then upgrades old
 * data. In that upgrade, ids from the deprecated per-account map are regrouped by mailbox, headers
 * and phases move from old-format uris to each header's own uri, and uris not made of three '_'
 * parts are dropped once per catalog version. Callers read and change most maps directly through
 * the getters, and persistIfNeeded then writes back only the maps whose isChanged flag is set. The
 * nested phase enums state which earlier phase each phase may follow.
 */
package com.valvoza.booklib.data;

import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.valvoza.booklib.utils.IPersistencyUtil;
import com.valvoza.booklib.utils.UriUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * For a n account:
 *  1. For each mailbox - the set of email ids.
 *  2. For each uri - email header object.
 *  3. For each email uri - map to email download phase (header downloaded, body downloaded, ...)
 *  4. For each email uri - map to filter phase (interesting, filtered)
 *  5. Map from account to sync context
 *
 */
public class SyncCatalog {
    private static final Logger LOG = Logger.getLogger(SyncCatalog.class.getName());

    /**
     * Each map is loaded and persisted under one of these names; load and persistIfNeeded must use
     * the same name for the same map, or a map would be read from another map's file.
     */
    private static final String IDS_FILE_NAME = "IdsMapping.dat";
    private static final String CONTEXT_FILE_NAME = "ContextMapping.dat";
    private static final String HEADERS_FILE_NAME = "HeadersMapping.dat";
    private static final String HEADERS_HASH_FILE_NAME = "HeaderHashMapping.dat";
    private static final String FULL_FILE_NAME = "FullMapping.dat";
    private static final String DOWNLOAD_FILE_NAME = "DownloadMapping.dat";
    private static final String FILTERING_FILE_NAME = "FilteringMapping.dat";
    private static final String REPORTING_FILE_NAME = "ReportingMapping.dat";
    private static final String SYNC_FILE_NAME = "SyncMapping.dat";
    private static final String OLDEST_SYNC_WINDOW_FILE_NAME = "OldestSyncWindowByAccountId";
    private static final String LOCAL_SCAN_FILE_NAME = "LocalScanMapping.dat";
    private static final String IDS_EXTENDED_FILE_NAME = "IdsExtendedMapping.dat";
    /**
     * These two keys live in SharedPreferences, not in the map files, so persistIfNeeded never
     * writes them and clearAllData only resets the first.
     */
    private static final String PREFERENCES_KEY_LAST_REPORT_TIME = "PrefsLastReportTime";
    private static final String LATEST_BOOK_VERSION = "LatestBookVersion";
    /**
     * Compared with the stored LatestBookVersion on every load. While the stored value, which is 0
     * when never written, is below this, validateCatalogUris runs once and this value is then
     * stored, so raising it forces one more validation pass.
     */
    private static final int BOOK_VERSION = 1;

    // This map holds, for each account, the set of ids for the emails that this account has
    private MonitoredHashMap<Long, Set<String>> mIdSetByAccountDEPRECATED;
    /**
     * Account id to mailbox id to the email ids in that mailbox; getAccounts and
     * getAccountMessageCount read only this map, never the deprecated one.
     */
    private MonitoredHashMap<Long, MonitoredHashMap<Long, Set<String>>> mIdSetByMailboxByAccount;

    /* email data related */

    // Reference to all the headers downloaded
    private MonitoredHashMap<String, EmailHeader> mEmailHeadersByUri;
    /**
     * Header hash to the uri its header is stored under; convertHeaderUris rewrites it, and
     * cleanEmailUrisByHeaderHash drops hashes whose uri has no download phase.
     */
    private MonitoredHashMap<String, String> mEmailUrisByHeaderHash;

    // Reference to all the data downloaded:
    private MonitoredHashMap<String, LocalEmailData> mFullEmailDataByUri;

    /**
     * Phase maps keyed by email uri; during the upgrade their old-format keys are either moved to
     * the header's uri or removed.
     */
    private MonitoredHashMap<String, EmailDownloadPhase> mEmailDownloadPhaseByUri;
    private MonitoredHashMap<String, EmailFilteringPhase> mEmailFilteringPhaseByUri;
    /* END Email Data related*/

    // Reference to the context of each account:
    private MonitoredHashMap<String, SyncContext> mSyncContextByAccountUri;

    /**
     * The account-id maps below hold Long values that this class only loads, persists and clears;
     * callers change them through the getters.
     */
    private MonitoredHashMap<String, EmailReportingPhase> mEmailReportingPhaseByUri;
    private MonitoredHashMap<Long, Long> mSyncAttemptByAccountId;
    private MonitoredHashMap<Long, Long> mLocalAttemptByAccountId;
    private MonitoredHashMap<Long, Long> mOldestSyncWindowByAccountId;

    /**
     * Both are set before load() runs in the constructor, and every file read and write goes
     * through mPersistencyUtil.
     */
    private IPersistencyUtil mPersistencyUtil;
    private SharedPreferences mSharedPreferences;

    /**
     * Construction does all file loading, the upgrade and a persist, so the catalog is loaded and
     * upgraded once the constructor returns.
     */
    @Inject
    public SyncCatalog(SharedPreferences preferences, IPersistencyUtil persistencyUtil) {
        super();
        mPersistencyUtil = persistencyUtil;
        mSharedPreferences = preferences;
        load();
    }

    /**
     * Returns the live key set of the per-mailbox map, so accounts seen only in the deprecated map
     * are absent, and removing a key through this set removes that account's mailboxes.
     */
    public Set<Long> getAccounts() {
        return mIdSetByMailboxByAccount.keySet();
    }

    /**
     * Sums the sizes of all mailbox sets of the account; an unknown account or one with no
     * mailboxes gives 0. For mailboxes {1: {a, b}, 2: {c}} the result is 3, and an id kept in two
     * mailboxes counts twice.
     */
    public int getAccountMessageCount(Long accountId) {
        int result = 0;
        MonitoredHashMap<Long, Set<String>> accountMessages = mIdSetByMailboxByAccount.get(accountId);
        if (accountMessages == null || accountMessages.size() == 0) {
            return result;
        }
        for (Set<String> mailboxMessages : accountMessages.values()) {
            result += mailboxMessages.size();
        }
        return result;
    }

    /**
     * Returns null both when the account is unknown and when it has no entry for the mailbox;
     * otherwise it returns the stored set itself, so changes to it change the catalog.
     */
    public Set<String> getIdSetForMailbox(Long accountId, Long mailboxId) {
        HashMap<Long, Set<String>> accountMessages = mIdSetByMailboxByAccount.get(accountId);
        if (accountMessages == null) {
            return null;
        }
        return accountMessages.get(mailboxId);
     }

    /**
     * Stores the given set as is, replacing any earlier set for the mailbox; an account without
     * mailboxes gets a new inner map first.
     */
    public void setIdSetForMailbox(Long accountId, Long mailboxId, Set<String> mailboxEmailIds) {
        MonitoredHashMap<Long, Set<String>> accountMailboxes = mIdSetByMailboxByAccount.get(accountId);
        if (accountMailboxes == null) {
            accountMailboxes = new MonitoredHashMap<Long, Set<String>>();
        }
        accountMailboxes.put(mailboxId, mailboxEmailIds);
        // Put back in both cases, so a newly created inner map becomes visible in the outer map.
        mIdSetByMailboxByAccount.put(accountId, accountMailboxes);
    }

    public MonitoredHashMap<Long, Set<String>> getIdSetByAccountDEPRECATED() {
        return mIdSetByAccountDEPRECATED;
    }

    public Collection<EmailHeader> getEmailHeadersByUri() {
        return mEmailHeadersByUri.values();
    }

    /**
     * Rejects a header whose own uri differs from the key, logging and returning null; otherwise
     * returns what Map.put gives, the header previously stored under the uri or null. A null
     * header passes the check and is stored as null, and a null result alone cannot tell a
     * rejection from a first insert.
     */
    public EmailHeader addEmailHeaderByUri(String uri, EmailHeader header) {
        if (header != null && !header.uri.equals(uri)) {
            LOG.error("Trying to addEmailHeadersByUri with mismatching uris, uri: " + uri + " Headr uri: " + header.uri );
            return null;
        }
        return mEmailHeadersByUri.put(uri, header);
    }

    /**
     * A stored header whose uri field disagrees with its key is reported as absent and logged, but
     * it stays in the map.
     */
    public EmailHeader getEmailHeaderByUri(String uri) {
        EmailHeader header =  mEmailHeadersByUri.get(uri);
        if (header != null && !uri.equals(header.uri)) {
            LOG.error("Trying to getEmailHeadersByUri with mismatching uris, uri: " + uri + " Headr uri: " + header.uri );
            return null;
        }
        return header;
    }

    /**
     * These getters return the live maps, not copies; changes made through them are written out by
     * the next persistIfNeeded call that finds the map marked changed.
     */
    public HashMap<String, String> getEmailUrisByHeaderHash() {
        return mEmailUrisByHeaderHash;
    }

    public HashMap<String,LocalEmailData> getFullEmailDataByUri() {
        return mFullEmailDataByUri;
    }

    public HashMap<String, EmailDownloadPhase> getEmailDownloadPhaseByUri() {
        return mEmailDownloadPhaseByUri;
    }

    public HashMap<String, EmailFilteringPhase> getEmailFilteringPhaseByUri() {
        return mEmailFilteringPhaseByUri;
    }

    public HashMap<String, SyncContext> getSyncContextByAccountUri() {
        return mSyncContextByAccountUri;
    }

    public HashMap<String, EmailReportingPhase> getEmailReportingPhaseByUri() {
        return mEmailReportingPhaseByUri;
    }

    public HashMap<Long,Long> getSyncAttemptByAccountId() {
        return mSyncAttemptByAccountId;
    }

    /**
     * Writes one map only when it reports a change, then clears its flag; the flag is cleared
     * after save, so a map stays marked if save throws.
     */
    private boolean persistIfNeededInternal(MonitoredHashMap<?, ?> mapToPersist, String fileName) {
        if (mapToPersist.isChanged()) {
            mPersistencyUtil.save(mapToPersist,fileName);
            mapToPersist.resetIsChanged();
            return true;
        }
        return false;
    }
    public MonitoredHashMap<Long, Long> getOldestSyncWindowByAccountId() {
        return mOldestSyncWindowByAccountId;
    }

    /**
     * Saving all maps if any was changed
     * @return true if was changed
     */
    public boolean persistIfNeeded() {
        // Uses |= rather than ||, so every map after the first changed one is still checked and
        // saved.
        boolean wasChanged = false;
        wasChanged |= persistIfNeededInternal(mIdSetByAccountDEPRECATED, IDS_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mIdSetByMailboxByAccount, IDS_EXTENDED_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mEmailHeadersByUri,HEADERS_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mEmailUrisByHeaderHash, HEADERS_HASH_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mFullEmailDataByUri,FULL_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mEmailDownloadPhaseByUri,DOWNLOAD_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mEmailFilteringPhaseByUri,FILTERING_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mSyncContextByAccountUri,CONTEXT_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mEmailReportingPhaseByUri,REPORTING_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mSyncAttemptByAccountId,SYNC_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mLocalAttemptByAccountId,LOCAL_SCAN_FILE_NAME);
        wasChanged |= persistIfNeededInternal(mOldestSyncWindowByAccountId, OLDEST_SYNC_WINDOW_FILE_NAME);
        return wasChanged;
    }


    private void load() {

        // Each map is read from its own file, and a new empty map of the expected type is handed
        // to each load call.
        mIdSetByAccountDEPRECATED = mPersistencyUtil.load(new MonitoredHashMap<Long, Set<String>>(),IDS_FILE_NAME);
        mIdSetByMailboxByAccount = mPersistencyUtil.load(new MonitoredHashMap<Long, MonitoredHashMap<Long, Set<String>>>(),IDS_EXTENDED_FILE_NAME);
        mEmailHeadersByUri = mPersistencyUtil.load(new MonitoredHashMap<String,EmailHeader>(),HEADERS_FILE_NAME);
        mEmailUrisByHeaderHash = mPersistencyUtil.load(new MonitoredHashMap<String, String>(),HEADERS_HASH_FILE_NAME);
        mFullEmailDataByUri = mPersistencyUtil.load(new MonitoredHashMap<String, LocalEmailData>(),FULL_FILE_NAME);
        mEmailDownloadPhaseByUri = mPersistencyUtil.load(new MonitoredHashMap<String, EmailDownloadPhase>(), DOWNLOAD_FILE_NAME);
        mEmailFilteringPhaseByUri = mPersistencyUtil.load(new MonitoredHashMap<String, EmailFilteringPhase>(),FILTERING_FILE_NAME);
        mSyncContextByAccountUri = mPersistencyUtil.load(new MonitoredHashMap<String, SyncContext>(), CONTEXT_FILE_NAME );
        mEmailReportingPhaseByUri = mPersistencyUtil.load(new MonitoredHashMap<String, EmailReportingPhase>(), REPORTING_FILE_NAME );
        mSyncAttemptByAccountId = mPersistencyUtil.load(new MonitoredHashMap<Long, Long>(), SYNC_FILE_NAME );
        mLocalAttemptByAccountId = mPersistencyUtil.load(new MonitoredHashMap<Long, Long>(), LOCAL_SCAN_FILE_NAME);
        mOldestSyncWindowByAccountId = mPersistencyUtil.load(new MonitoredHashMap<Long, Long>(), OLDEST_SYNC_WINDOW_FILE_NAME);

        // Runs only after every map is loaded, since the upgrade moves entries between the id,
        // header, hash, phase and full-data maps.
        upgradeDataStructure();
    }


    /**
     * Order matters: headers are collected and moved to their new uris before the hash map is
     * cleaned against the moved download phases. The deprecated map is emptied only after
     * convertIdSetByAccount has replaced it with the ids it could not convert. Example: deprecated
     * {7: {a, b}} with a header only for a returns [a]; a moves to its own uri, then b's phases
     * and full data under its old-format uri are removed and the deprecated map is cleared.
     */
    private void upgradeDataStructure() {
        List<EmailHeader> headers = convertIdSetByAccount();
        if (headers.size() > 0) {
            for (EmailHeader header : headers) {
                convertHeaderUris(header);
            }
            LOG.info("Converted " + headers.size() + " heders uri mapping");
            cleanEmailUrisByHeaderHash();
        }

        // Ids left here have no header, so their mailbox is unknown, and
        // removeAndClearDeprecatedEmailUri drops them together with their per-uri data.
        if (mIdSetByAccountDEPRECATED.size() > 0) {
            removeAndClearDeprecatedEmailUri();
        }

        if (getLatestBookVersion() < BOOK_VERSION) {
            validateCatalogUris();
            setLatestBookVersion(BOOK_VERSION);
        }
        // Saves the upgrade results at once, writing only the maps marked changed.
        persistIfNeeded();
    }

    /**
     * Keeps a header hash only if its uri has a download phase. Keys are gathered first and
     * removed after the loop, since removing through the map while iterating its entry set would
     * throw ConcurrentModificationException.
     */
    private void cleanEmailUrisByHeaderHash() {
        Set<String> headerHashToRemove = new HashSet<>();
        for (Map.Entry<String, String> emailUrisByHeaderHashEntry : mEmailUrisByHeaderHash.entrySet()) {
            String headerHash = emailUrisByHeaderHashEntry.getKey();
            String uri = emailUrisByHeaderHashEntry.getValue();
            if (!mEmailDownloadPhaseByUri.containsKey(uri)) {
                headerHashToRemove.add(headerHash);
            }
        }
        mEmailUrisByHeaderHash.keySet().removeAll(headerHashToRemove);
    }

    /**
     * For each leftover deprecated id, removes the download, filtering and reporting phases and
     * the full data stored under the old-format uri, then empties the deprecated map; headers
     * under those uris stay in place.
     */
    private void removeAndClearDeprecatedEmailUri() {
        for (Map.Entry<Long, Set<String>> idSetEntry : mIdSetByAccountDEPRECATED.entrySet()) {
            long accountId = idSetEntry.getKey();
            for (String emailId : idSetEntry.getValue()) {
                String uri = UriUtils.getOldEmailUri(accountId, emailId);
                mEmailDownloadPhaseByUri.remove(uri);
                mEmailFilteringPhaseByUri.remove(uri);
                mEmailReportingPhaseByUri.remove(uri);
                mFullEmailDataByUri.remove(uri);
            }
        }
        mIdSetByAccountDEPRECATED.clear();
    }

    /**
     * Moves one header and its per-uri data from the old-format uri, built from account id and
     * email id, to the uri in the header. Returns false without changes when a different header
     * already sits at the old uri, and true otherwise.
     */
    private boolean convertHeaderUris(EmailHeader emailHeader) {
        String oldUri = UriUtils.getOldEmailUri(emailHeader.accountId, emailHeader.id );
        EmailHeader existing = mEmailHeadersByUri.get(oldUri);
        if (existing != null && !Objects.equal(existing,emailHeader))  {
            LOG.error("Trying to convertHeaderUri for diferant header");
            return false;
        }
        // Save header by new uri
        mEmailHeadersByUri.remove(oldUri);
        mEmailHeadersByUri.put(emailHeader.uri, emailHeader);

        // Points the header hash at the new uri; when the hash pointed to something other than the
        // old uri before, the header stored under that earlier uri is removed and the mismatch is
        // logged.
        String existingUri = mEmailUrisByHeaderHash.put(emailHeader.headerHash, emailHeader.uri);
        if (!Objects.equal(existingUri, oldUri)) {
            mEmailHeadersByUri.remove(existingUri);
            LOG.error("Stored URI(" + existingUri +") dosnt match calculated old URI(" + oldUri + ")");
        }

        // Copy phases download, filter, reporting, and full data if exists
        EmailDownloadPhase downloadPhase = mEmailDownloadPhaseByUri.remove(oldUri);
        // Each phase is removed from the old uri and re-added under the new uri only when it was
        // present, so no null phase is stored.
        if (downloadPhase != null)
            mEmailDownloadPhaseByUri.put(emailHeader.uri, downloadPhase);

        EmailFilteringPhase filteringPhase = mEmailFilteringPhaseByUri.remove(oldUri);
        if (filteringPhase != null)
            mEmailFilteringPhaseByUri.put(emailHeader.uri, filteringPhase);

        // Full data is always removed from the old uri and kept under the new one only when a
        // reporting phase exists and is WaitingForReport, rebuilt from the converted header and
        // the old body. An email that is Reported, or that has no reporting phase, loses its full
        // data here.
        LocalEmailData localEmailData = mFullEmailDataByUri.remove(oldUri);
        EmailReportingPhase reportingPhase = mEmailReportingPhaseByUri.remove(oldUri);
        if (reportingPhase != null) {
            mEmailReportingPhaseByUri.put(emailHeader.uri, reportingPhase);
            if (localEmailData != null && reportingPhase == EmailReportingPhase.WaitingForReport) {
                // Only keep the full data of emails that are not yet reported
                mFullEmailDataByUri.put(emailHeader.uri, new LocalEmailData(emailHeader, localEmailData.body, null));
            }
        }

        return true;
    }

    /**
     * Adds one id to the key's set, creating the set on first use; the set is put back each time
     * so a new set lands in the map.
     */
    private void addEmailId(HashMap<Long, Set<String>> idsMap, long key, String emailId) {
        Set<String> emailIds = idsMap.get(key);
        if (emailIds == null) {
            emailIds = new HashSet<String>();
        }
        emailIds.add(emailId);
        idsMap.put(key, emailIds);
    }

    /**
     * Regroups the deprecated per-account ids by mailbox, taking the mailbox from the header
     * stored under each id's old-format uri, and returns those headers for convertHeaderUris. Ids
     * with no header go to a new deprecated map, which replaces the old one only when at least one
     * header was found. Example: account 7 with ids a and b and a header for a in mailbox 3 adds a
     * to mailbox 3 of account 7, keeps {7: {b}} as deprecated and returns [header of a].
     */
    private List<EmailHeader> convertIdSetByAccount() {
        // An empty list makes upgradeDataStructure skip header conversion.
        if (mIdSetByAccountDEPRECATED.size() == 0) return new ArrayList<>();
        List<EmailHeader> headers = new ArrayList<>();
        MonitoredHashMap<Long, Set<String>> cleanedUpIdSetByAccount = new MonitoredHashMap<>();
        for (Map.Entry<Long, Set<String>> idSetEntry : mIdSetByAccountDEPRECATED.entrySet()) {
            long accountId = idSetEntry.getKey();
            // Merges into the account's existing mailbox map when there is one, so ids already
            // grouped are kept.
            MonitoredHashMap<Long, Set<String>> oldIdsSetByMailbox = mIdSetByMailboxByAccount.get(accountId);
            if (oldIdsSetByMailbox == null) {
                oldIdsSetByMailbox = new MonitoredHashMap<>();
            }
            for (String emailId : idSetEntry.getValue()) {
                String uriOldFormat = UriUtils.getOldEmailUri(accountId, emailId);
                EmailHeader header = mEmailHeadersByUri.get(uriOldFormat);
                if (header == null) {
                    // Without a header the mailbox is unknown, so the id stays in the deprecated map
                    LOG.debug("Cannot convert " + emailId + " in account: " + accountId + " Header was not downloaded yet");
                    addEmailId(cleanedUpIdSetByAccount, accountId, emailId);
                } else {
                    headers.add(header);
                    addEmailId(oldIdsSetByMailbox, header.mailboxId, emailId);
                }
            }
            // An account is added only when at least one of its ids was placed in a mailbox.
            if (oldIdsSetByMailbox.size() > 0) {
                mIdSetByMailboxByAccount.put(accountId, oldIdsSetByMailbox);
            }
        }

        if (headers.size() > 0) {
            mIdSetByAccountDEPRECATED = cleanedUpIdSetByAccount;
        }
        return headers;
    }

    /**
     * Removes from the catalogs every uri that is not made of exactly 3 parts separated by '_'.
     * @return true if no invalid values was found, false if there was one or more invalid values
     */
    public boolean validateCatalogUris()
    {
        // The hash map is checked by its values and the other maps by their keys; a uri is valid
        // when splitting it on '_' gives exactly 3 parts. String.split drops trailing empty parts,
        // so "a_b_c" and "a__c" pass, while "a_b_" yields 2 parts and is removed.
        boolean result = true;
        LogMF.info(LOG,"validateCatalogUris() - about to validate the catalogs",null);

        Collection<String> invalidUrisByCollection = null;

        // Several hashes may point at the same invalid uri, and each of them is removed.
        invalidUrisByCollection = validateUri(mEmailUrisByHeaderHash.values());
        if (invalidUrisByCollection.size() != 0) {
            result = false;
            Set<String> invalidHeaderHashes = new HashSet<>();
            for (Map.Entry<String, String> entry : mEmailUrisByHeaderHash.entrySet()) {
                if (invalidUrisByCollection.contains(entry.getValue())) {
                    invalidHeaderHashes.add(entry.getKey());
                }
            }
            mEmailUrisByHeaderHash.removeAll(invalidHeaderHashes);
        }

        invalidUrisByCollection = validateUri(mEmailHeadersByUri.keySet());
        if (invalidUrisByCollection.size() != 0) {
            result = false;
            mEmailHeadersByUri.removeAll(invalidUrisByCollection);
        }

        invalidUrisByCollection = validateUri(mFullEmailDataByUri.keySet());
        if (invalidUrisByCollection.size() != 0) {
            result = false;
            mFullEmailDataByUri.removeAll(invalidUrisByCollection);
        }

        // The compound &= still evaluates each validatePhaseUri call after result has turned
        // false, so every phase map is cleaned.
        result &= validatePhaseUri(mEmailDownloadPhaseByUri, "EmailDownloadPhaseByUri");
        result &= validatePhaseUri(mEmailFilteringPhaseByUri, "EmailFilteringPhaseByUri");
        result &= validatePhaseUri(mEmailReportingPhaseByUri, "EmailReportingPhaseByUri");

        return result;
    }

    /**
     * Removes the invalid uri keys from one phase map and returns false if it removed any.
     */
    private boolean validatePhaseUri(MonitoredHashMap<String, ?> phaseByUri, String mapName)
    {
        boolean result = true;
        Collection<String> invalidUrisByCollection;
        invalidUrisByCollection = validateUri(phaseByUri.keySet());
        if (invalidUrisByCollection.size() != 0) {
            result = false;
            phaseByUri.removeAll(invalidUrisByCollection);
        }
        return result;
    }

    /**
     * Collects the uris that do not split into 3 parts on '_'; null entries are skipped and so are
     * never removed, and an empty input gives an empty list.
     */
    private Collection<String> validateUri(Collection<String> urisToValidate)
    {
        Collection<String> invalidUriList = new LinkedList<String>();

        for (String uri : urisToValidate)
        {
            if (uri != null && uri.split("_").length != 3)
                invalidUriList.add(uri);
        }

        return invalidUriList;

    }

    /**
     * Empties every map in memory and resets the last report time to 0, without writing the map
     * files; wipe adds the persist. LatestBookVersion is kept, so a later load does not rerun
     * validateCatalogUris.
     */
    public void clearAllData() {
        mIdSetByAccountDEPRECATED.clear();
        mIdSetByMailboxByAccount.clear();
        mEmailHeadersByUri.clear();
        mEmailUrisByHeaderHash.clear();
        mFullEmailDataByUri.clear();
        mEmailDownloadPhaseByUri.clear();
        mEmailFilteringPhaseByUri.clear();
        mSyncContextByAccountUri.clear();
        mEmailReportingPhaseByUri.clear();
        mSyncAttemptByAccountId.clear();
        mLocalAttemptByAccountId.clear();
        mOldestSyncWindowByAccountId.clear();
        setLastReportAttemptTime(0);
    }

    public long getLastReportAttemptTime()
    {
        // Read from SharedPreferences, with 0 when it was never set; clearAllData also writes 0.
        return mSharedPreferences.getLong(PREFERENCES_KEY_LAST_REPORT_TIME, 0);
    }

    public void setLastReportAttemptTime(long newValue)
    {
        // commit() writes to disk before it returns.
        mSharedPreferences.edit().putLong(PREFERENCES_KEY_LAST_REPORT_TIME,newValue).commit();
    }

    public long getLatestBookVersion()
    {
        return mSharedPreferences.getLong(LATEST_BOOK_VERSION, 0);
    }

    public void setLatestBookVersion(long newValue)
    {
        // apply() updates the in-memory value at once and writes to disk in the background.
        mSharedPreferences.edit().putLong(LATEST_BOOK_VERSION,newValue).apply();
    }

    @Override
    public int hashCode()
    {
        // Combines every map and the last report time with the usual multiply-by-31 scheme,
        // folding the long by xoring its high and low 32 bits. Because it reads the live maps and
        // SharedPreferences, the value changes whenever the catalog does.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mIdSetByAccountDEPRECATED == null) ? 0 : mIdSetByAccountDEPRECATED.hashCode());
        result = prime * result + ((mIdSetByMailboxByAccount == null) ? 0 : mIdSetByMailboxByAccount.hashCode());
        result = prime * result + ((mEmailDownloadPhaseByUri == null) ? 0 : mEmailDownloadPhaseByUri.hashCode());
        result = prime * result + ((mEmailFilteringPhaseByUri == null) ? 0 : mEmailFilteringPhaseByUri.hashCode());
        result = prime * result + ((mEmailHeadersByUri == null) ? 0 : mEmailHeadersByUri.hashCode());
        result = prime * result + ((mEmailUrisByHeaderHash == null) ? 0 : mEmailUrisByHeaderHash.hashCode());
        result = prime * result + ((mEmailReportingPhaseByUri == null) ? 0 : mEmailReportingPhaseByUri.hashCode());
        result = prime * result + ((mFullEmailDataByUri == null) ? 0 : mFullEmailDataByUri.hashCode());
        long lastReportAttemptTime = getLastReportAttemptTime();
        result = prime * result + (int) (lastReportAttemptTime ^ (lastReportAttemptTime >>> 32));
        result = prime * result + ((mSyncAttemptByAccountId == null) ? 0 : mSyncAttemptByAccountId.hashCode());
        result = prime * result + ((mLocalAttemptByAccountId == null) ? 0 : mLocalAttemptByAccountId.hashCode());
        result = prime * result + ((mSyncContextByAccountUri == null) ? 0 : mSyncContextByAccountUri.hashCode());
        result = prime * result + ((mOldestSyncWindowByAccountId == null) ? 0 : mOldestSyncWindowByAccountId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the same fields as hashCode, with null checks, including the last report time
        // read from each catalog's SharedPreferences, so equal catalogs give equal hash codes.
        if (this == obj) return true;
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;
        SyncCatalog other = (SyncCatalog) obj;
        if (mIdSetByAccountDEPRECATED == null) {
            if (other.mIdSetByAccountDEPRECATED != null) return false;
        } else if (!mIdSetByAccountDEPRECATED.equals(other.mIdSetByAccountDEPRECATED)) return false;

        if (mIdSetByMailboxByAccount == null) {
            if (other.mIdSetByMailboxByAccount != null) return false;
        } else if (!mIdSetByMailboxByAccount.equals(other.mIdSetByMailboxByAccount)) return false;

        if (mEmailDownloadPhaseByUri == null) {
            if (other.mEmailDownloadPhaseByUri != null) return false;
        } else if (!mEmailDownloadPhaseByUri.equals(other.mEmailDownloadPhaseByUri)) return false;

        if (mEmailFilteringPhaseByUri == null) {
            if (other.mEmailFilteringPhaseByUri != null) return false;
        } else if (!mEmailFilteringPhaseByUri.equals(other.mEmailFilteringPhaseByUri)) return false;

        if (mEmailHeadersByUri == null) {
            if (other.mEmailHeadersByUri != null) return false;
        } else if (!mEmailHeadersByUri.equals(other.mEmailHeadersByUri)) return false;

        if (mEmailUrisByHeaderHash == null) {
            if (other.mEmailUrisByHeaderHash != null) return false;
        } else if (!mEmailUrisByHeaderHash.equals(other.mEmailUrisByHeaderHash)) return false;

        if (mEmailReportingPhaseByUri == null) {
            if (other.mEmailReportingPhaseByUri != null) return false;
        } else if (!mEmailReportingPhaseByUri.equals(other.mEmailReportingPhaseByUri)) return false;

        if (mFullEmailDataByUri == null) {
            if (other.mFullEmailDataByUri != null) return false;
        } else if (!mFullEmailDataByUri.equals(other.mFullEmailDataByUri)) return false;

        if (getLastReportAttemptTime() != other.getLastReportAttemptTime()) return false;

        if (mSyncAttemptByAccountId == null) {
            if (other.mSyncAttemptByAccountId != null) return false;
        } else if (!mSyncAttemptByAccountId.equals(other.mSyncAttemptByAccountId)) return false;

        if (mLocalAttemptByAccountId == null) {
            if (other.mLocalAttemptByAccountId != null) return false;
        } else if (!mLocalAttemptByAccountId.equals(other.mLocalAttemptByAccountId)) return false;

        if (mSyncContextByAccountUri == null) {
            if (other.mSyncContextByAccountUri != null) return false;
        } else if (!mSyncContextByAccountUri.equals(other.mSyncContextByAccountUri)) return false;

        if (mOldestSyncWindowByAccountId == null) {
            if (other.mOldestSyncWindowByAccountId != null) return false;
        } else if (!mOldestSyncWindowByAccountId.equals(other.mOldestSyncWindowByAccountId)) return false;

        return true;
    }

    public void wipe()
    {
        // Clears everything and then saves at once, so the emptied maps that report a change are
        // written to their files.
        clearAllData();
        persistIfNeeded();
    }

    public HashMap<Long, Long> getLocalScanAttemptByAccountId()
    {
        return mLocalAttemptByAccountId;
    }

    public static interface BookSyncCatalogPhase
    {
        /**
         * Returns whether this phase may follow phasePrevious; some of the lists below also accept
         * null as the previous phase.
         */
        boolean isPermitedFrom(BookSyncCatalogPhase phasePrevious);
    }

    // A missing previous phase (null) is permitted for these two as well
    private static final List<EmailDownloadPhase> PERMITED_SRC_DOWNLOAD_PHASE_FOR_HEADER_DOWNLOADED = Arrays.asList(null, EmailDownloadPhase.InitialDefaultState,EmailDownloadPhase.HeaderDownloaded);
    private static final List<EmailDownloadPhase> PERMITED_SRC_DOWNLOAD_PHASE_FOR_DUPLICATED = Arrays.asList(null, EmailDownloadPhase.InitialDefaultState,EmailDownloadPhase.Duplicated);
    /**
     * BodyDownloaded is not allowed after null or directly after HeaderDownloaded; from
     * HeaderDownloaded the path goes through RequestedToDownloadBody.
     */
    private static final List<EmailDownloadPhase> PERMITED_SRC_DOWNLOAD_PHASE_FOR_BODY_DOWNLOADED = Arrays.asList(EmailDownloadPhase.InitialDefaultState,EmailDownloadPhase.BodyDownloaded, EmailDownloadPhase.RequestedToDownloadBody);
    private static final List<EmailDownloadPhase> PERMITED_SRC_DOWNLOAD_PHASE_FOR_REQUESTED_BODY_DOWNLOAD = Arrays.asList(EmailDownloadPhase.HeaderDownloaded);

    public static enum EmailDownloadPhase implements BookSyncCatalogPhase
    {
        WaitingForHeaderDownload,
        HeaderDownloaded,
        WaitingForBodyDownload,
        BodyDownloaded,
        Duplicated,
        RequestedToDownloadBody,
        InitialDefaultState;

        @Override
        public boolean isPermitedFrom(BookSyncCatalogPhase phasePrevious) {
            switch (this)
            {
                case HeaderDownloaded:
                    return PERMITED_SRC_DOWNLOAD_PHASE_FOR_HEADER_DOWNLOADED.contains(phasePrevious);
                case BodyDownloaded:
                    return PERMITED_SRC_DOWNLOAD_PHASE_FOR_BODY_DOWNLOADED.contains(phasePrevious);
                case Duplicated:
                    return PERMITED_SRC_DOWNLOAD_PHASE_FOR_DUPLICATED.contains(phasePrevious);
                case RequestedToDownloadBody:
                    return PERMITED_SRC_DOWNLOAD_PHASE_FOR_REQUESTED_BODY_DOWNLOAD.contains(phasePrevious);
                case InitialDefaultState:
                    return phasePrevious == InitialDefaultState || phasePrevious == null;
                default: throw  new IllegalStateException("isPermitedFrom - Unknown EmailFilteringPhase From state");
            }
        }
    }

    public static enum EmailFilteringPhase implements  BookSyncCatalogPhase
    {
        WaitingFiltering,
        Interesting,
        Filtered,
        InitialDefaultState;

        @Override
        public boolean isPermitedFrom(BookSyncCatalogPhase phasePrevious) {
            switch (this)
            {
                case Interesting:
                case Filtered:
                    return phasePrevious == InitialDefaultState;
                case InitialDefaultState:
                    return phasePrevious == null;
                default: throw  new IllegalStateException("isPermitedFrom - Unknown EmailFilteringPhase From state");
            }
        }
    }

    public static enum EmailReportingPhase {
        WaitingForReport,
        Reported,
        NotReportable,
        Approved,
        Duplicate,
        InitialDefaultState;

        /**
         * Takes only reporting phases, since this enum does not implement BookSyncCatalogPhase.
         * Every listed phase, InitialDefaultState included, requires InitialDefaultState before
         * it, so a null previous phase gives false; WaitingForReport throws IllegalStateException.
         */
        public boolean isPermitedFrom (EmailReportingPhase phasePrevious)
        {
            switch (this)
            {
                case Reported:
                case NotReportable:
                case Approved:
                case Duplicate:
                case InitialDefaultState:
                    return phasePrevious == InitialDefaultState;
                default: throw  new IllegalStateException("isPermitedFrom - Unknown EmailReportingPhase From state");
            }
        }

        /**
         * Approved counts as reported, while NotReportable and Duplicate do not.
         */
        public boolean isReported()
        {
            return this == Reported || this == Approved;
        }
    }
}
