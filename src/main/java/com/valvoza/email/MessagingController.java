/*
 * Keeps the local email provider in step with a remote mail store and runs the account's outgoing
 * mail. Most public entry points wrap their work in a Command and append it to mCommands, and the
 * single worker thread started by the constructor runs them in arrival order. searchMailbox and
 * sendPendingMessagesSynchronous instead run on the caller's thread. A mailbox sync first pushes
 * pending local deletes, uploads and flag or move changes. It then picks a window of remote
 * messages, by sequence number or through a per-mailbox date cache, creates rows from envelopes,
 * reconciles flags, removes rows missing from the window and downloads bodies last. Progress and
 * failures go out through the GroupMessagingListener, and authentication failures on OAuth
 * accounts start an asynchronous token refresh.
 */
package com.valvoza.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valvoza.email.mail.Sender;
import com.valvoza.email.mail.Store;
import com.valvoza.email.mail.store.ImapFolder;
import com.valvoza.email.mail.store.ImapStore;
import com.valvoza.emailcommon.BatteryStatusReporter;
import com.valvoza.emailcommon.Logging;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.TrafficFlags;
import com.valvoza.emailcommon.internet.MimeBodyPart;
import com.valvoza.emailcommon.internet.MimeMultipart;
import com.valvoza.emailcommon.internet.MimeUtility;
import com.valvoza.emailcommon.internet.Rfc822Output;
import com.valvoza.emailcommon.mail.AuthenticationFailedException;
import com.valvoza.emailcommon.mail.FetchProfile;
import com.valvoza.emailcommon.mail.Flag;
import com.valvoza.emailcommon.mail.Folder;
import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.mail.Part;
import com.valvoza.emailcommon.mail.SendMessageRetryManager;
import com.valvoza.emailcommon.oauth.GoogleOAuthHelper;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.provider.MessageContacts;
import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.report.IAnalyticsManager;
import com.valvoza.emailcommon.service.EmailServiceUtils;
import com.valvoza.emailcommon.service.SearchParams;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.ConversionUtilities;
import com.valvoza.emailcommon.utility.SyncUtilities;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Runs mail commands against the remote store, one after another, on a background thread.
 * 
 * <P>
 * For new callback-based code, use {@link Controller} 
 */
public class MessagingController implements Runnable {
    private static final long INVALID_MESSAGE_DATE = Long.MAX_VALUE;

    private static Logger LOG = Logger.getLogger(MessagingController.class);

    /**
     * Logger for the send path. Its name is the same string as SEND_MESSAGE_LOG_NAME, so log4j
     * hands back one shared logger for both.
     */
    private static Logger LOG_SEND_MESSAGE = Logger.getLogger("SendMessageFlow");

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The backward date search in loadMoreMessages steps in
     * multiples of this.
     */
    private final static long MILISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Selects the rows of one mailbox, bound to the ?, whose syncServerId is null or anything but
     * 1, which is the value of SEND_FAILED. sendPendingMessagesSynchronous uses it so outbox rows
     * carrying that value are left out of the send loop.
     */
    public final static String MAILBOX_KEY_AND_NOT_SEND_FAILED = "mailboxKey=? and (syncServerId is null or syncServerId!=1)";
    public static final String SEND_MESSAGE_LOG_NAME = "SendMessageFlow";

    public static final int SEND_FAILED = 1;

    // created just one instance for each required flag list
    private static final Flag[] FLAG_LIST_SEEN = new Flag[] { Flag.SEEN };
    private static final Flag[] FLAG_LIST_FLAGGED = new Flag[] { Flag.FLAGGED };
    private static final Flag[] FLAG_LIST_ANSWERED = new Flag[] { Flag.ANSWERED };

    /** 
     * This class is used to store search results - uid and a Message object that was returned when 
     * searching - since search results cannot be stored inside DB. The list is sorted by Uid, 
     * descending, so that the newest message is the first one in the list. This way, we can page
     * through the results.
     */
    private static class SortableMessage {
        /**
         * The remote message as the search returned it. searchMailboxImpl fetches its data later,
         * one page at a time.
         */
        private final Message mMessage;
        /**
         * The UID parsed once to a long, so the sort comparator compares numbers rather than
         * strings.
         */
        private final long mUid;

        SortableMessage(Message message, long uid) {
            mMessage = message;
            mUid = uid;
        }
    }

    /**
     * Search results saved here, as we cannot save them directly in the DB.
     * Key in the map is the account key
     */
    private final static HashMap<Long, SortableMessage[]> sSearchResults = new HashMap<Long, SortableMessage[]>();
    
    /**
     * One date cache per (account id, mailbox id) pair. android.util.Pair compares its members, so
     * a new Pair built from the same ids finds the existing entry. Nothing in this class removes
     * entries, so a cache lives as long as the process.
     */
    private final static HashMap<Pair<Long, Long>, CachedFolderMessageGetter> sMailboxDatesCache = new HashMap<Pair<Long, Long>, CachedFolderMessageGetter>();

    /**
     * Lower bound of the backward search. Once the since-date reaches 0, the whole folder is
     * listed and the search loop stops.
     */
    private static final long MINIMAL_TIMESTAMP = 0;

    /*
     * Caches the dates of the remote messages of one mailbox, so we don't need to ask for that
     * data on every sync.
     */
    static class CachedFolderMessageGetter {
        /**
         * Internal date in ms of the oldest cached message. Long.MAX_VALUE means nothing is
         * cached, and mode 0 then falls back to the caller's oldest local date.
         */
        private Long mOldestMailInCache = Long.MAX_VALUE;
        /**
         * Newest cached date in ms. compleatMessagesDateAndStore resets it to Long.MIN_VALUE
         * before refilling, so the first stored message sets it.
         */
        private Long mNewestMailInCache = Long.MAX_VALUE;
        /**
         * Cached remote messages, sorted newest first by internal date. The selection loops depend
         * on this order to stop at the first message older than a bound.
         */
        private ArrayList<Message> mSortedMessageList = new ArrayList<Message>();
        /**
         * These three limits are static, so every mailbox cache shares them. -1 means not read
         * yet. getUpdatedMessageList loads each from Preferences on first use, and later calls
         * keep that value even if the preference changes.
         */
        private static int sInitialSyncCount = -1;
        private static int sIncrementSyncCount = -1;
        private static int sMaximumNumOfMessagesAllowed = -1;

        /**
         * Instances are made only by getMailboxDatesCache, which keeps one per mailbox.
         */
        private CachedFolderMessageGetter() {
        }
        
        /**
         * Returns the most updated list of messages ordered from newest to oldest.
         * 
         * @param oldestMessageMillis
         * @param syncLookbackMode
         * @param remoteFolder
         * @param context
         * @return
         * @throws MessagingException
         */
        public Message[] getUpdatedMessageList(long oldestMessageMillis, int syncLookbackMode,
                Folder remoteFolder, Context context) throws MessagingException {
            // An empty remote folder returns before any preference read or server search.
            if (remoteFolder.getMessageCount() <= 0) {
                return Message.EMPTY_ARRAY;
            }

            // One-time lazy load of the sync limits; the static fields describe how the -1
            // sentinel works.
            if (sInitialSyncCount == -1) {
                sInitialSyncCount = Preferences.getPreferences(context)
                        .getIMAPMaximumSyncCountDefault();
            }

            if (sIncrementSyncCount == -1) {
                sIncrementSyncCount = Preferences.getPreferences(context)
                        .getIMAPMaximumSyncCountIncrement();
            }

            if (sMaximumNumOfMessagesAllowed == -1) {
                sMaximumNumOfMessagesAllowed = Preferences.getPreferences(context)
                        .getMaximumMailboxSyncSize();
            }

            // synchronizeMailboxGeneric passes Long.MAX_VALUE when no local row has a server id,
            // so the mode the caller asked for is replaced with reset.
            if (oldestMessageMillis == Long.MAX_VALUE) {
                /*
                 * The local mailbox is empty, so do an initial sync (reset mode)
                 */
                syncLookbackMode = -1;
            }

            // The cache is refreshed first. The loop below only reads mSortedMessageList and never
            // contacts the server.
            updatedCachedMessageLists(oldestMessageMillis, syncLookbackMode, remoteFolder);
            ArrayList<Message> result = new ArrayList<Message>();

            // maximumNumOfMessagesAllowedLeft caps the result in every mode. The other counter is
            // how many messages older than oldestMessageMillis may still be taken: 0 in mode 0,
            // the increment in mode 1, and the initial count in reset mode.
            int maximumNumOfMessagesAllowedLeft = sMaximumNumOfMessagesAllowed;
            int numOfMessagesLeftPasstOldestMessage = 0;

            // Any other mode leaves the older-message allowance at 0, so it selects like mode 0.
            switch (syncLookbackMode) {
                case 0:
                    break;
                case 1:
                    numOfMessagesLeftPasstOldestMessage = sIncrementSyncCount;
                    break;
                // In reset mode the bound becomes now. Every cached message then counts as older,
                // and only the initial count limits the result.
                case -1:
                    /*
                     * will cause an initial Mailbox sync
                     */
                    oldestMessageMillis = System.currentTimeMillis();
                    numOfMessagesLeftPasstOldestMessage = sInitialSyncCount;
                    break;
            }

            // Used only for the log line. It starts at now and ends as the date of the last
            // message added.
            Date oldestMessageDate = new Date();
            // Trace for mode 1 with an increment of 25. Every message at or after
            // oldestMessageMillis is taken, and the counter drops only for older ones because the
            // && short-circuits. So 25 older messages are added and the 26th breaks the loop. The
            // cap check also stops the loop after sMaximumNumOfMessagesAllowed messages in total.
            for (Message message : mSortedMessageList) {
                if ((message.getInternalDate().getTime() < oldestMessageMillis)
                        && --numOfMessagesLeftPasstOldestMessage < 0) {
                    break;
                }

                if (--maximumNumOfMessagesAllowedLeft < 0) {
                    break;
                }
                result.add(message);

                oldestMessageDate = message.getInternalDate();
            }
            
            // Mode names for the log only; the values match the cases handled above.
            String syncModeStr = "";
            switch(syncLookbackMode){
            case -1:
                syncModeStr = "SYNC_LOOKBACK_MODE_RESET";
                break;
            case 0:
                syncModeStr = "SYNC_LOOKBACK_MODE_SYNC_ALL_ITEMS_NEWER_THAN_TIMESTAMP";
                break;
            case 1:
                syncModeStr = "SYNC_LOOKBACK_MODE_LOAD_MORE";
                break;
            default:
                syncModeStr = "UNKNOWN_VALUE";
            }
            if (LOG.isInfoEnabled()){
                LOG.info("getUpdatedMessageList for **remote folder** with " + syncModeStr + " returns " + result.size() + " messages since " + oldestMessageDate.toString());
            }
            // toArray allocates a right-sized array when the list has elements. An empty result
            // returns the shared EMPTY_ARRAY itself.
            return result.toArray(Message.EMPTY_ARRAY);
        }

        private void updatedCachedMessageLists(long oldestMessageMillis, int syncLookbackMode, Folder remoteFolder)
                throws MessagingException {
            // Refreshes mSortedMessageList according to the mode. Reset and load-more search
            // backward from a date until enough messages are found. Mode 0 re-lists everything
            // since the oldest cached date, or the oldest local date, and that list becomes the
            // cache.
            long syncSinceDateMillis;
            switch (syncLookbackMode) {
                // Reset counts from now, so no cached message is in the window. The search goes
                // back until it holds sInitialSyncCount messages.
                case -1:
                    /*
                     * Load all new messages
                     */
                    loadMoreMessages(remoteFolder, System.currentTimeMillis(), sInitialSyncCount);
                    break;
                case 0:
                    syncSinceDateMillis = mOldestMailInCache;
                    if (syncSinceDateMillis == Long.MAX_VALUE) {
                        /*
                         * Nothing cached yet, start from the oldest local message
                         */
                        syncSinceDateMillis = oldestMessageMillis;
                    }

                    // Near-full check. With 1000 remote messages and an increment of 25, a cache
                    // of more than 950 messages makes this fetch start from time 0, which covers
                    // the whole folder.
                    if ((mSortedMessageList.size() > (remoteFolder.getMessageCount() - (sIncrementSyncCount * 2)))) {
                        /*
                         * Mailbox is near his size limit, so sync all Mailbox
                         */
                        LOG.debug("Reach near the end of the Mailbox sync size, sync all Mailbox");
                        syncSinceDateMillis = MINIMAL_TIMESTAMP;
                    }

                    // The listing replaces the cache wholesale, so cached messages older than the
                    // since-date are dropped.
                    Message[] messages = remoteFolder.getMessages(syncSinceDateMillis, null);
                    compleatMessagesDateAndStore(remoteFolder, messages);
                    break;
                case 1:
                    // Load more searches back from the oldest local date until sIncrementSyncCount
                    // extra messages are found beyond those already in the window.
                    loadMoreMessages(remoteFolder, oldestMessageMillis, sIncrementSyncCount);
                    break;
                default:
                    LOG.warn("CachedFolderMessageGetter.updateMessagesCache: unknown syncLookbackMode");
                    break;
            }
        }

        /**
         * Gets the dates of the messages that are not in the cache yet and rebuilds the cache
         * from the given messages.
         * @param remoteFolder
         * @param messagList
         * @throws MessagingException
         */
        private void compleatMessagesDateAndStore(Folder remoteFolder, Message[] messagList)
                throws MessagingException {
            // UIDs the cache doesn't know yet. Only these need a date lookup on the server.
            ArrayList<String> newMessagesIds = new ArrayList<String>();
            // Cached Message objects whose UIDs are still listed. They are reused with the dates
            // they already carry.
            ArrayList<Message> existingMessages = new ArrayList<Message>();
            // A null or empty list leaves both lists empty, so no cached message is carried over
            // into the rebuild below.
            if (!ArrayUtils.isEmpty(messagList)) {
                Map<String, Message> uidToMessageDataMapping = getUidToMessageMapping();
                for (Message message : messagList) {
                    Message existingMessage = uidToMessageDataMapping.get(message.getUid());
                    if (existingMessage == null) {
                        newMessagesIds.add(message.getUid());
                    } else {
                        existingMessages.add(existingMessage);
                    }
                }
            }

            // One server request, for the new UIDs only; the second argument is passed as true.
            Message[] newMessages = remoteFolder.getMessagesDates(
                    newMessagesIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY), true);
            // Clearing the list and resetting both bounds before storing makes the cache exactly
            // the given list. UIDs absent from messagList leave the cache.
            mSortedMessageList.clear();
            mOldestMailInCache = Long.MAX_VALUE;
            mNewestMailInCache = Long.MIN_VALUE;

            // storeMessages sorts after each call, so the final list is newest first whichever
            // batch a message came from.
            storeMessages(existingMessages);
            storeMessages(Arrays.asList(newMessages));
        }
        
        /**
         * Searches further back in time until enough messages older than oldestMessageMillis
         * are found, and stores them in the cache.
         */
        private void loadMoreMessages(Folder remoteFolder, long oldestMessageMillis,
                int numberOfExtraMessages) throws MessagingException {
            // Counts cached messages at or after oldestMessageMillis. Because the list is newest
            // first, counting stops at the first older message.
            int inWindowMessageCount = 0;
            for (Message message : mSortedMessageList) {
                if (oldestMessageMillis <= message.getInternalDate().getTime()) {
                    inWindowMessageCount++;
                } else {
                    break;
                }
            }

            /* 
             * On very popular folders that may have a lot of messages between the timestamp and
             * oldestMessageMillis (newer messages) we will get too many new messages from the server
             * so we will compute the correct value in smaller steps
             */  
            float moreDaysToSync = ((float)(numberOfExtraMessages * 2)) / estimateNumberOfMessagesInADay();

            // The first step in days is twice the wanted count divided by the average daily rate,
            // and at least 1. With 25 extra messages and a cache averaging 10 a day, it is 50 / 10
            // = 5 days.
            if (moreDaysToSync < 1) {
                moreDaysToSync = 1;
            }

            long syncSinceDateMillis = oldestMessageMillis;
            // If the cache already holds more than the in-window count plus an increment plus 2,
            // the step becomes 0. The first search then starts at the oldest cached date instead
            // of stepping further back.
            if (mSortedMessageList.size() > (inWindowMessageCount + sIncrementSyncCount + 2)) {
                /* The cache already holds enough older messages, go with oldest mail in cache */
                moreDaysToSync = 0;
                syncSinceDateMillis = mOldestMailInCache;
            }

            Message[] uidMessages = null;
            // Runs at least once because uidMessages starts null. Each pass moves the since-date
            // back and re-lists everything since then, so the result grows until it holds the
            // in-window count plus the extra count.
            while (uidMessages == null
                    || uidMessages.length < (inWindowMessageCount + numberOfExtraMessages)) {
                // Trace with a 5-day step and doubling: the since-date ends 5, then 15, then 35
                // days before the start.
                syncSinceDateMillis -= MILISECONDS_IN_DAY * moreDaysToSync;
                uidMessages = remoteFolder.getMessages(syncSinceDateMillis, null);
                if (syncSinceDateMillis <= MINIMAL_TIMESTAMP
                        || uidMessages.length >= remoteFolder.getMessageCount()) {
                    /* We reached the start of the mailbox or got all of its messages */
                    break;
                }
                // Doubling cuts the number of server searches when the mailbox is sparse. A step
                // of 0 stays 0 here and is lifted to 1 just below.
                moreDaysToSync *= 2;

                /* A Final Check, if the mailbox is in the last Time zone , sync all Mailbox */
                if (uidMessages.length > (remoteFolder.getMessageCount() - (sIncrementSyncCount * 2))) {
                    LOG.debug("Reach near the end of the Mailbox sync size, sync all Mailbox");
                    // The next pass subtracts another step from 0. That search covers the whole
                    // folder, and the <= 0 check ends the loop.
                    syncSinceDateMillis = MINIMAL_TIMESTAMP;
                }
               
                if (moreDaysToSync < 1) {
                    moreDaysToSync = 1;
                }
            }

            // The last listing becomes the whole cache.
            compleatMessagesDateAndStore(remoteFolder, uidMessages);
        }
        
        /**
         * Index of the cached messages by UID, used to reuse messages that already have dates.
         */
        private Map<String, Message> getUidToMessageMapping() {
            Map<String, Message> uidToMessageDataMapping = new HashMap<String, Message>();
            for(Message message: mSortedMessageList) {
                uidToMessageDataMapping.put(message.getUid(), message);
            }
            return uidToMessageDataMapping;
        }
        
        /**
         * Adds dated messages and widens the oldest and newest bounds. Undated messages are
         * skipped because both the bounds and the comparator need a date.
         */
        private void storeMessages(List<Message> newMessages){
            // A null list adds nothing and leaves the list as it was.
            if (newMessages == null){
                return;
            }
            for (Message message : newMessages) {
                if (message.getInternalDate() == null){
                    /* Messages without an internal date can't be placed in the cache */
                    LOG.warn("CachedFolderMessageGetter.storeMessages: unknown InternalDate for message uId " 
                            + message.getUid());
                    continue;
                }
                long dateInMilli = message.getInternalDate().getTime();
                mSortedMessageList.add(message);
                if (dateInMilli < mOldestMailInCache) {
                    mOldestMailInCache = dateInMilli;
                }
                if (dateInMilli > mNewestMailInCache) {
                    mNewestMailInCache = dateInMilli;
                }
            }
            // Re-sorted after every batch. The comparator calls getInternalDate on both sides,
            // which works because undated messages never enter the list.
            Collections.sort(mSortedMessageList, new Comparator<Message>() {
                public int compare(Message lhs, Message rhs) {
                    // descending order
                    return rhs.getInternalDate().compareTo(lhs.getInternalDate());
                }
            });
        }
        
        /**
         * Average messages per day over the cached date span. 300 cached messages spanning 30.5
         * days give 300 / 30 = 10, because the span is truncated to whole days. An empty cache, or
         * a span under one day, divides by 1.
         */
        private float estimateNumberOfMessagesInADay() {
            int totalDays;
            int totalMessages;
            if (mSortedMessageList.isEmpty()) {
                /* No messages in the cache, lets return 1 message a day */
                totalDays = 1;
                totalMessages = 1; 
            }
            else{
                totalMessages = mSortedMessageList.size();
                totalDays = (int) ((mNewestMailInCache - mOldestMailInCache) / MILISECONDS_IN_DAY);
            }
            if (totalDays < 1) {
                // less than a day of mail counts as one day
                totalDays = 1;
            }

            return ((float)totalMessages)/totalDays;
        }

    }

    static {
        // Values that clear the content uri of an attachment
        ContentValues pruneAttachmentValues = new ContentValues();
        // Sets contentUri to null. The static block may assign the final field declared further
        // down because it assigns it by simple name.
        pruneAttachmentValues.putNull("contentUri");
        PRUNE_ATTACHMENT_CV = pruneAttachmentValues;
    }

    /**
     * We write this into the serverId field of messages that will never be upsynced.
     */
    private static final String LOCAL_SERVERID_PREFIX = "Local-";

    private final static ContentValues PRUNE_ATTACHMENT_CV;

    /**
     * The singleton MessagingController instance
     */
    private static MessagingController sInstance = null;

    /**
     * A background check queues a folder-list sync only when the account's last full sync is at
     * least this old.
     */
    private static long MIN_TIME_BETWEEN_BACKGROUND_FOLDER_LIST_SYNC_MILLIS = 6 * 60 * 60 * 1000; // six hours

    /**
     * The column order must match the MAILBOX_COLUMN_* indices below.
     */
    private final static String[] MAILBOX_PROJECTION = new String[] { "_id", "serverId", "type" };

    private static final int MAILBOX_COLUMN_ID = 0;

    private static final int MAILBOX_COLUMN_SERVER_ID = 1;

    private static final int MAILBOX_COLUMN_TYPE = 2;

    /**
     * Written by the worker thread while a command runs, and read by isBusy without locking.
     */
    private boolean mBusy;

    /**
     * Id of the running command, or null. The duplicate check for background mail checks compares
     * against it, so a check already running is not queued again.
     */
    private String mCurrentActiveCommandId;

    /**
     * Unbounded FIFO of work: put appends and run takes.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();

    private final Thread mThread;

    /**
     * Fans events out to registered listeners. A queued command whose listener is no longer
     * registered here is skipped.
     */
    private final GroupMessagingListener mListeners = new GroupMessagingListener();

    private final Context mContext;

    /**
     * Used by loadAttachment to build the progress bridge for attachment downloads.
     */
    private final Controller mController;

    /**
     * Lock that makes the duplicate check and the enqueue in checkMailInBackground one step for
     * concurrent callers.
     */
    private final Object mCheckMailBackgroundEnqueSyncObj = new Object();
    
    /**
     * Receives the event recorded when a server returns nothing for a date-based search.
     */
    private IAnalyticsManager mAnalyticsManager;

    /*
     * The remote mailbox of the last search result message that was looked up
     */
    private long mLastSearchAccountKey = -1;
    private String mLastSearchServerId = null;
    private Mailbox mLastSearchRemoteMailbox = null;

    // Callback interface for when the token is refreshed
    private interface IOAuthLoginCallback {

        /**
         * Called when the token was refreshed successfully.
         */
        void onSuccess(long accountKey, long folderId, long outboxId);

        /**
         * Called when there was a fatal exception while refreshing the token.
         */
        void onFailure(long accountKey, long folderId, Exception e);
    }

    /**
     * Used where a failed login should resume work. A successful refresh retries sending when the
     * failed folder is the outbox, and otherwise refreshes the folder list. A fatal failure is
     * reported as a failed sync of that folder, except for folder id -1, which listFolders passes.
     */
    private final IOAuthLoginCallback mAuthLoginCallback = new IOAuthLoginCallback() {
        @Override
        public void onSuccess(long accountId, long folderId, long outboxId) {
            if (folderId != outboxId) {
                Controller.getInstance(mContext).updateMailboxList(accountId);
            } else {
                RefreshManager.getInstance(mContext).sendPendingMessages(accountId);
            }
        }

        @Override
        public void onFailure(long accountId, long folderId, Exception e) {
            LogMF.error(LOG, e, "handleImapOAuthLoginFailedIfNeeded(): failed to get the new token for accountId = {0}",
                    new Object[] { accountId });
            // just notify that sync failed, sending the original exception
            if (folderId != -1) {
                mListeners.synchronizeMailboxFailed(accountId, folderId, e);
            }
        }
    };

    /**
     * Used by the range, header and full-download commands. They report failure to their own
     * listener in every case and ignore the refresh outcome.
     */
    private final IOAuthLoginCallback mEmptyOAuthCallback = new IOAuthLoginCallback() {
        @Override
        public void onSuccess(long accountId, long folderId, long outboxId) {
            // do nothing
        }

        @Override
        public void onFailure(long accountId, long folderId, Exception e) {
            // do nothing
        }
    };
    
    /**
     * 25 * 1024 = 25,600 bytes. Unsynced messages above this size get their structure and viewable
     * parts first; smaller ones are fetched whole.
     */
    private static final int MAX_SMALL_MESSAGE_SIZE = 25 * 1024;

    /**
     * Holds the application context, so the long-lived singleton doesn't keep the caller's
     * context. The worker thread starts here, so a new instance begins taking commands at once.
     */
    protected MessagingController(Context _context, Controller _controller) {
        mContext = _context.getApplicationContext();
        mController = _controller;
        mAnalyticsManager = new AnalyticsManager(_context, null);
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Gets or creates the singleton instance of MessagingController.
     */
    public synchronized static MessagingController getInstance(Context _context, Controller _controller) {
        // getInstance is synchronized, so concurrent first calls create one instance and one
        // worker thread. Later calls ignore their arguments and return the existing instance.
        if (sInstance == null) {
            sInstance = new MessagingController(_context, _controller);
        }
        return sInstance;
    }

    /*
     * Use just in tests
     */
    public static void injectMockController(MessagingController mockController) {
        // Replaces the singleton without stopping the worker thread of the instance it replaces.
        sInstance = mockController;

    }

    /**
     * True only while a command's runnable is running.
     */
    public boolean isBusy() {
        return mBusy;
    }

    /**
     * Handles all of the incoming async commands one after another in the order they arrive
     */
    @Override
    public void run() {
        // Background priority and a thread name. The loop never exits, so this thread lasts for
        // the life of the process.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Thread.currentThread().setName("MessagingController");
        while (true) {
            Command command;
            try {
                // Blocks until work arrives. An interrupt is ignored and the wait starts again.
                command = mCommands.take();
            } catch (InterruptedException e) {
                continue;
            }
            // A command with a listener runs only if that listener is still registered; otherwise
            // it is dropped without any callback. Commands queued with a null listener always run.
            if (command.listener == null || isActiveListener(command.listener)) {
                mBusy = true;
                mCurrentActiveCommandId = command.id;
                command.runnable.run();
                // Tells listeners whether more commands are still waiting.
                mListeners.controllerCommandCompleted(mCommands.size() > 0);
            }
            // Cleared after every command, skipped ones included.
            mBusy = false;
            mCurrentActiveCommandId = null;
        }
    }

    /**
     * Wraps the work in a Command and appends it. The description is what toString returns. A
     * non-null id lets checkMailInBackground find the command while it waits or runs.
     */
    private void put(String description, String id, MessagingListener listener, Runnable runnable) {
        try {
            Command command = new Command();
            command.listener = listener;
            command.runnable = runnable;
            command.description = description;
            command.id = id;
            mCommands.add(command);
        } catch (IllegalStateException ie) {
            throw new Error(ie); // can't happen
        }
    }

    public void addListener(MessagingListener listener) {
        mListeners.addListener(listener);
    }

    public void removeListener(MessagingListener listener) {
        mListeners.removeListener(listener);
    }

    private boolean isActiveListener(MessagingListener listener) {
        return mListeners.isActiveListener(listener);
    }

    /**
     * Synchronizes the local folder list with the remote server in the background. Local folders
     * that no longer exist remotely are deleted, except for the special folder types.
     * 
     * @param accountId
     * @param listener
     */
    void listFolders(final long accountId, final MessagingListener listener) {
        if (LOG.isInfoEnabled()){
            LOG.info(String.format("About to start 'listFolders' process in new thread: accountId = %d",accountId));
        }
        // The account is read on the caller's thread. A missing account returns before
        // listFoldersStarted, so listeners get neither a start nor an end event.
        final Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            if (LOG.isInfoEnabled()){
                LOG.info("Could not load account id " + accountId + ". Has it been removed?");
            }
            return;
        }

        // Started is announced at once, while the work still waits in the queue.
        mListeners.listFoldersStarted(accountId);
        put("listFolders", null, listener, new Runnable() {
            @Override
            public void run() {
                if (LOG.isInfoEnabled()){
                    LOG.info("listFolders() - Synchronize the folder list with the remote server");
                }
                // Tags this thread's socket traffic with the account's sync flags for TrafficStats
                // accounting.
                TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(mContext, account));
                Cursor localFolderCursor = null;
                try {
                    Store store = Store.getInstance(account, mContext);
                    // Asks the server for its folder list. Only the names are used here, to decide
                    // which local mailboxes to delete.
                    Folder[] remoteFolders = store.updateFolders();
                    HashSet<String> remoteFolderNames = new HashSet<String>();
                    for (Folder remoteFolder : remoteFolders) {
                        remoteFolderNames.add(remoteFolder.getName());
                    }

                    // Run through all local folders and delete the ones that no longer exist
                    localFolderCursor = mContext.getContentResolver().query(Mailbox.CONTENT_URI, MAILBOX_PROJECTION,
                            "accountKey=?", new String[] { String.valueOf(account.mId) }, null);

                    // Loop over local folders
                    while (localFolderCursor.moveToNext()) {
                        // A local mailbox matches a remote folder when its serverId equals the
                        // folder's name.
                        String serverId = localFolderCursor.getString(MAILBOX_COLUMN_SERVER_ID);

                        if (!remoteFolderNames.contains(serverId)) {
                            int type = localFolderCursor.getInt(MAILBOX_COLUMN_TYPE);
                            long id = localFolderCursor.getLong(MAILBOX_COLUMN_ID);
                            // The types listed below are kept even when the server doesn't list
                            // them. Every other local folder missing on the server is deleted
                            // together with its attachment files.
                            switch (type) {
                            case Mailbox.TYPE_INBOX:
                            case Mailbox.TYPE_DRAFTS:
                            case Mailbox.TYPE_OUTBOX:
                            case Mailbox.TYPE_SENT:
                            case Mailbox.TYPE_TRASH:
                            case 8:
                                // Never delete these special folders
                                break;
                            // The mailbox's attachment files are removed before its row is
                            // deleted.
                            default:
                                // Drop all attachment files related to this mailbox
                                AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext, accountId, id);
                                // Delete the mailbox
                                Uri uri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, id);
                                mContext.getContentResolver().delete(uri, null, null);
                            }
                        }
                    }

                    if (LOG.isInfoEnabled()){
                        LOG.info(String.format("'listFolders' finished succesfully: accountId = %d",accountId));
                    }
                    // Reached only when the whole folder pass succeeds; a failure anywhere in it
                    // goes to listFoldersFailed instead.
                    mListeners.listFoldersFinished(accountId);
                } catch (final AuthenticationFailedException afe) {
                    // For OAuth accounts a token refresh starts and the notification depends on
                    // its outcome. Folder id -1 tells the callback there is no mailbox to report.
                    // listFoldersFailed is sent either way.
                    if (!handleImapOAuthLoginFailedIfNeeded(account, -1, mAuthLoginCallback)) {
                        LOG.warn("synchronizeMailboxSynchronous() -  Generate authentication notification ", afe);
                        NotificationController.getInstance(mContext).showLoginFailedNotification(account.mId);
                    }
                    
                    mListeners.listFoldersFailed(accountId, afe.toString());
                } catch (Exception e) {
                    LOG.error("MessagingController::listFolders - Encountered an unexpected problem.", e);
                    mListeners.listFoldersFailed(accountId, e.toString());
                } finally {
                    if (localFolderCursor != null) {
                        localFolderCursor.close();
                    }
                }
            }
        });
    }

    /**
     * Builds ids such as sync-ui-3-17-true for account 3 and mailbox 17. The id is stored with the
     * command and becomes mCurrentActiveCommandId while it runs.
     */
    private String genSynchronizeMailboxForUiCommandId(long accountId, long mailboxId, boolean uiDriven) {
        return "sync-ui-" + accountId + "-" + mailboxId + "-" + uiDriven;
    }

    /**
     * Queues a synchronization of the given folder. The outbox can't be synchronized this way.
     * 
     * @param account
     * @param folder
     * @param listener
     */
     public void synchronizeMailboxForUi(final Account account, final Mailbox folder,
            final MessagingListener listener) {

        // For the outbox the listener gets MessagingException(NO_ERROR), and nothing is announced
        // or queued.
        if (folder.mType == Mailbox.TYPE_OUTBOX) {

            // Synchronizing the outbox is not allowed, report it to the listener
            if (listener != null) {
                listener.synchronizeMailboxFailed(account.mId, folder.mId,
                        new MessagingException(MessagingException.NO_ERROR));
            }
            return;
        }

        if (LOG.isInfoEnabled()){
            LOG.info(String.format("About to start mailbox synchronization in new thread: accountId = %d, folder = %d",
                    account.mId, folder.mId));
        }
        // Announced here on the caller's thread and again by synchronizeMailboxSynchronous when
        // the command runs, so listeners see two start events for one sync.
        mListeners.synchronizeMailboxStarted(account.mId, folder.mId);

        put("synchronizeMailbox", genSynchronizeMailboxForUiCommandId(account.mId, folder.mId, true), listener,
                new Runnable() {
                    @Override
                    public void run() {
                        // uiDriven true makes synchronizeMailboxGeneric do a full sync instead of
                        // the new-messages-only check.
                        synchronizeMailboxSynchronous(account, folder, true);
                    }
                });
    }

    /**
     * Returns false for accounts without OAuth, so the caller shows its own login-failed
     * notification. For OAuth it starts an asynchronous refresh and returns true before the
     * refresh ends. The outcome arrives later on the callback, and a recoverable error shows the
     * notification from inside the refresh.
     */
    private boolean handleImapOAuthLoginFailedIfNeeded(final Account account, final long folderId,
            final IOAuthLoginCallback callback) {
        boolean isUsingOAuth = account.isUsingOAuth();
        if (!isUsingOAuth) {
            return false;
        }

        final NotificationController nc = NotificationController.getInstance(mContext);

        // Looked up now so that onSuccess can tell whether the failure came from sending.
        final long outboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX);

        GoogleOAuthHelper.refreshTokenAsync(mContext, account.mId, account.mEmailAddress,
                new GoogleOAuthHelper.Callback() {
            @Override
            public void onRecoverableException(Exception e) {
                LOG.warn("handleImapOAuthLoginFailedIfNeeded() -  Generate authentication notification ", e);
                nc.showLoginFailedNotification(account.mId);
            }

            @Override
            public void onFinished(String email, String token) {
                callback.onSuccess(account.mId, folderId, outboxId);
            }

            @Override
            public void onFatalException(Exception e) {
                callback.onFailure(account.mId, folderId, e);
            }
        });

        return true;
    }

    /**
     * Synchronously processes the pending actions of the account and synchronizes the folder,
     * notifying the listeners of the result.
     * 
     * @param account
     * @param folder
     * @param uiDriven
     */
    private void synchronizeMailboxSynchronous(final Account account, final Mailbox folder, boolean uiDriven) {

        if (LOG.isInfoEnabled()){
            LOG.info("synchronizeMailboxSynchronous() - Start foreground synchronization of the specified folder. Account :" + 
                    account.mId + " folder: " + folder.mId);
        }
        
        // Battery level is reported before the sync and again after it, except on the early
        // returns.
        BatteryStatusReporter.reportCurrentBatteryLevel(mContext);
        
        TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(mContext, account));
        mListeners.synchronizeMailboxStarted(account.mId, folder.mId);
        // When bit value 8 is clear in the folder's flags, the sync is reported finished with zero
        // counts and nothing is fetched.
        if ((folder.mFlags & 8) == 0) {
            // if the server didn't want this folder synch'd, well, we still want it visible
            mListeners.synchronizeMailboxFinished(account.mId, folder.mId, 0, 0, null);
            return;
        }
        NotificationController nc = NotificationController.getInstance(mContext);
        try {
            // Pending local deletes, uploads and flag changes reach the server first. The flag
            // sync later copies remote values over local ones, so an unsent local read or star
            // change would otherwise be undone.
            processPendingActionsSynchronous(account);
            SyncResults results = synchronizeMailboxGeneric(account, folder, uiDriven);
            // Null only when Store.getInstance returns null. The method then ends with neither a
            // finished nor a failed event, and skips the closing battery report.
            if (results == null) {
                // No remote store, nothing to report
                return;
            }
            mListeners.synchronizeMailboxFinished(account.mId, folder.mId, results.mTotalMessages,
                    results.mAddedMessages.size(), results.mAddedMessages);
            
            // A successful sync clears an earlier login-failed notification.
            nc.cancelLoginFailedNotification(account.mId);

        } catch (MessagingException e) {
            if (Logging.LOGD) {
                Log.v("Email", "synchronizeMailbox", e);
            }
            // Authentication failures on non-OAuth accounts notify the user at once. OAuth
            // failures start a refresh through mAuthLoginCallback, which resumes the work on
            // success.
            if ((e instanceof AuthenticationFailedException)
                    && !handleImapOAuthLoginFailedIfNeeded(account, folder.mId, mAuthLoginCallback)) {
                LOG.warn("synchronizeMailboxSynchronous() -  Generate authentication notification ", e);
                nc.showLoginFailedNotification(account.mId);
            }
            LOG.warn("synchronizeMailboxSynchronous() -synchronize Mailbox Failed !", e);

            // send the original exception
            mListeners.synchronizeMailboxFailed(account.mId, folder.mId, e);
        } catch (Exception e) {
            // Any other exception, IOException from the sync included, is reported as a failed
            // sync.
            LOG.warn("synchronizeMailboxSynchronous() -synchronize Mailbox Failed !", e);

            mListeners.synchronizeMailboxFailed(account.mId, folder.mId, e);
        }
        if (LOG.isInfoEnabled()){
            LOG.info("synchronizeMailboxSynchronous() - Ended foreground synchronization of the specified folder. Account :" +
                    account.mId + "folder:" + folder.mId);
        }
        BatteryStatusReporter.reportCurrentBatteryLevel(mContext);
    }

    /**
     * Inserts content that has no row yet and updates content that has one. Callers read mId
     * straight afterwards to link dependent rows.
     */
    private void saveOrUpdate(EmailContent content, Context context) {
        if (content.isSaved()) {
            content.update(context, content.toContentValues());
        } else {
            content.save(context);
        }
    }
    
    /**
     * Downloads the body of small messages and the structure and viewable parts of large
     * messages, and copies them to the provider.
     * @param account
     * @param remoteFolder
     * @param unsyncedMessages
     * @param toMailbox
     * @throws MessagingException 
     */
    void loadUnsyncedMessages(final Account account, Folder remoteFolder, ArrayList<com.valvoza.emailcommon.mail.Message> unsyncedMessages,
            final Mailbox toMailbox) throws MessagingException {

        if (LOG.isDebugEnabled()){
            LOG.debug("loadUnsyncedMessages() - Load the structure and body of messages not yet synced.");
        }
        
        // Depends on downloadFlagAndEnvelope having made a row for each message: the copy helper
        // used below only fills rows it finds by account, mailbox and server id.
        ArrayList<Message> largeMessages = new ArrayList<Message>();
        ArrayList<Message> smallMessages = new ArrayList<Message>();

        /* 
         * we split all messages into 2 groups: large messages and small messages that we sync
         * completely
         */
        for (Message message : unsyncedMessages ) {
            // A 25,600-byte message counts as small; a 25,601-byte one is large.
            if (message.getSize() > MAX_SMALL_MESSAGE_SIZE) {
                largeMessages.add(message);
                continue;
            } else {
                smallMessages.add(message);
            }
        }
        //message that are bellow 25K and we sync them with thair text parts
        if (LOG.isDebugEnabled()){
            LOG.debug("loadUnsyncedMessages() - Start download small messages. message count = " + smallMessages.size());
        }
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.BODY);
        // Small messages are fetched whole. Each is written with load status 1 as soon as it
        // arrives in the callback.
        remoteFolder.fetch(smallMessages.toArray(new com.valvoza.emailcommon.mail.Message[smallMessages.size()]),
                fp,
                new Folder.MessageRetrievalListener() {
                    @Override
                    public void messageRetrieved(com.valvoza.emailcommon.mail.Message message) {
                        copyOneMessageToProvider(message, account, toMailbox, 1);
                    }

                    @Override
                    public void loadAttachmentProgress(int progress) {
                        
                    }

                });
        
        //Large Messages
        if (LOG.isDebugEnabled()){
            LOG.debug("loadUnsyncedMessages() - Start Download large messages. message count = " + largeMessages.size());
        }
        fp.clear();
        fp.add(FetchProfile.Item.STRUCTURE);
        // One request fetches the MIME structure of all large messages; the bodies of their parts
        // are fetched below, message by message.
        remoteFolder.fetch(largeMessages.toArray(new com.valvoza.emailcommon.mail.Message[largeMessages.size()]), fp, null);
        
        for (Message message : largeMessages) {
            // If the structure fetch left no body, BODY_SANE is used instead and the message is
            // stored with status 2. loadMessageForView then downloads such a message in full, as
            // the engine digests only fully loaded mail.
            if (message.getBody() == null) {
                fp.clear();
                fp.add(FetchProfile.Item.BODY_SANE);

                remoteFolder.fetch(new Message[] { message }, fp, null);
                // Returns -1 when no row exists for the UID, and then nothing is queued.
                long partialId = copyOneMessageToProvider(message, account, toMailbox, 2);
                if (partialId != -1) {
                    // Queued behind the current command. With a null listener it runs whatever
                    // listeners are registered.
                    loadMessageForView(partialId, null);
                }
            } else {
                ArrayList<Part> viewables = new ArrayList<Part>();
                ArrayList<Part> attachments = new ArrayList<Part>();
                // Splits the fetched structure into viewable parts and attachments. Attachments
                // are not downloaded here.
                MimeUtility.collectParts(message, viewables, attachments);
                for (Part part : viewables) {
                    fp.clear();
                    // One fetch per viewable part.
                    fp.add(part);

                    remoteFolder.fetch(new Message[] { message }, fp, null);
                }
                // Stored with status 1, so loadMessageForView later treats it as complete.
                // Attachment data is left for loadAttachment.
                copyOneMessageToProvider(message, account, toMailbox, 1);
            }
        }
        
        if (LOG.isDebugEnabled()){
            LOG.debug("loadUnsyncedMessages() - End");
        }
    }
    
    /**
     * Downloads the flags and envelope of the given remote messages and stores them in the
     * provider. Local unsynced copies of sent items that match a remote message by message id
     * are marked as synced instead.
     * @param remoteFolder
     * @param unsyncedMessages the messages in the remote mailbox. They will get updated with newly
     *            received headers
     * @param localMessageMap database mappings
     * @param unseenMessages
     * @throws MessagingException
     */
    public void downloadFlagAndEnvelope(final Account account, final Mailbox mailbox,
            Folder remoteFolder, final ArrayList<Message> unsyncedMessages,
            HashMap<String, LocalMessageInfo> localMessageMap, final ArrayList<Long> unseenMessages)
            throws MessagingException {

        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.ENVELOPE);

        // The callback reads a copy, so the caller's map stays untouched during the fetch.
        final HashMap<String, LocalMessageInfo> localMapCopy;
        if (localMessageMap != null) {
            localMapCopy = new HashMap<String, LocalMessageInfo>(localMessageMap);
        } else {
            localMapCopy = new HashMap<String, LocalMessageInfo>();
        }

        // fetch receives an array copy, so removing entries from unsyncedMessages inside the
        // callback doesn't disturb the fetch. The removals do shrink the list that
        // loadUnsyncedMessages later downloads from.
        remoteFolder.fetch(unsyncedMessages.toArray(new Message[0]), fp, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message remoteMessage) {
                try {
                    // Determine if the new message was already known (e.g. partial)
                    // And create or reload the full message info
                    LocalMessageInfo localMessageInfo;
                    EmailContent.Message localMessage = null;
                    MessageContacts messageContacts = null;

                    // Checked first, so a local sent copy that has just appeared on the server is
                    // adopted instead of a second row being made.
                    if (handleExistingLocalSentItemCopy(remoteMessage, account.mId, mailbox.mId)) {
                        // local copy of a sent item which has now appeared in server. No need to
                        // sync this message
                        return;
                    }
                    localMessageInfo = localMapCopy.get(remoteMessage.getUid());

                    // An unknown UID gets a new row and contacts object. A known UID, such as one
                    // with flagLoaded 0, has its row and contacts reloaded and updated in place.
                    if (localMessageInfo == null) {
                        localMessage = new EmailContent.Message();
                        messageContacts = new MessageContacts();
                    } else {
                        localMessage = EmailContent.Message.restoreMessageWithId(mContext, localMessageInfo.mId);
                        messageContacts = MessageContacts.restoreWithMessageId(mContext, localMessage.mId);
                        if (messageContacts == null){
                            messageContacts = new MessageContacts();
                        }
                    }

                    if (localMessage != null) {
                        try {

                            // Copy the fields that are available into the message
                            LegacyConversions.updateMessageFields(localMessage, messageContacts, remoteMessage, account.mId,
                                    mailbox.mId);
                            // The message is saved first, so a new row has an id for the contacts
                            // row to point to.
                            saveOrUpdate(localMessage, mContext);
                            messageContacts.mMessageId = localMessage.mId;
                            saveOrUpdate(messageContacts, mContext);

                            // Unread messages are collected for the caller's SyncResults.
                            if (!remoteMessage.isSet(Flag.SEEN) && unseenMessages != null) {
                                unseenMessages.add(localMessage.mId);
                            }

                        } catch (MessagingException me) {
                            Log.e("Email", "Error while copying downloaded message." + me);
                        }
                    }
                } catch (Exception e) {
                    LOG.error("downloadFlagAndEnvelope() -Error while storing downloaded message.", e);
                }
            }

            @Override
            public void loadAttachmentProgress(int progress) {
            }

            // Looks for a local message in this account and mailbox with the same Message-ID
            // header and no server id. If one exists it is adopted for the remote message, and
            // true tells the caller to skip it. Any exception is logged and treated as no match.
            private boolean handleExistingLocalSentItemCopy(Message remoteMessage, long accountId,
                    long mailboxId) {
                try {
                    String messageId = remoteMessage.getMessageId();
                    final String[] messageIdKeyArgs = new String[] { messageId, String.valueOf(accountId),
                            String.valueOf(mailboxId) };

                    ContentResolver resolver = mContext.getContentResolver();

                    Cursor unsyncedLocalMessagesWithCompatibleMessageId = resolver.query(
                            EmailContent.Message.CONTENT_URI,
                            EmailContent.Message.ID_PROJECTION,
                            "messageId=? and (syncServerId is null or syncServerId='') and accountKey=? and mailboxKey=?",
                            messageIdKeyArgs, null);
                    try {
                        // Only the first match is adopted; other rows with the same Message-ID
                        // stay without a server id.
                        if (unsyncedLocalMessagesWithCompatibleMessageId.moveToNext()) {
                            markLocalMessageAsSyncedWithServer(account, mailbox, unsyncedMessages,
                                    unseenMessages, remoteMessage,
                                    unsyncedLocalMessagesWithCompatibleMessageId);
                            return true;
                        }
                    } finally {
                        if (unsyncedLocalMessagesWithCompatibleMessageId != null) {
                            unsyncedLocalMessagesWithCompatibleMessageId.close();
                        }
                    }
                } catch (Exception e) {
                    LOG.error(
                            "Encountered a problem while attempting to delete local unsynced copies of a message found on server",
                            e);
                }
                return false;
            }

            // Gives the local copy the remote UID, flags and date. It also drops the remote
            // message from unsyncedMessages, so its body is not downloaded again.
            private void markLocalMessageAsSyncedWithServer(Account account, Mailbox mailbox,
                    ArrayList<Message> unsyncedMessages, final ArrayList<Long> unseenMessages,
                    Message remoteMessage,
                    Cursor unsyncedLocalMessagesWithCompatibleMessageId) throws MessagingException {
                long id = unsyncedLocalMessagesWithCompatibleMessageId.getLong(0);
                EmailContent.Message unsyncedLocalMessage = EmailContent.Message.restoreMessageWithId(
                        mContext, id);

                if (LOG.isInfoEnabled()) {
                    LOG.info(String
                            .format("Found message %d with message-id %s. This message is a local copy not yet synced to server, and it has the same message id as a message synced from the server. We Therefor consider this local copy to be the equivalent of the remote"
                                    + "copy, and we don't need to handle the remote copy anymore.", unsyncedLocalMessage.mId,
                                    unsyncedLocalMessage.mMessageId));
                }
                updateLocalMessagesWithRemoteMessageInfo(unsyncedLocalMessage, remoteMessage,
                        account.mId, mailbox.mId);
                saveOrUpdate(unsyncedLocalMessage, mContext);
                if (!remoteMessage.isSet(Flag.SEEN) && unseenMessages != null) {
                    unseenMessages.add(unsyncedLocalMessage.mId);
                }
                unsyncedMessages.remove(remoteMessage);
            }

            // Copies server state onto a local row. Read and star follow the remote flags. The
            // answered bit is only ever set here, never cleared. The server time stamp changes
            // only when the server reports an internal date.
            private void updateLocalMessagesWithRemoteMessageInfo(EmailContent.Message localMessage, Message message,
                    long accountId, long mailboxId) throws MessagingException {
                Date internalDate = message.getInternalDate();

                localMessage.mFlagRead = message.isSet(Flag.SEEN);
                if (message.isSet(Flag.ANSWERED)) {
                    localMessage.mFlags |= 0x40000;
                }
                localMessage.mFlagFavorite = message.isSet(Flag.FLAGGED);

                localMessage.mServerId = message.getUid();

                /* Use the server's internal time */
                if (internalDate != null) {
                    localMessage.mServerTimeStamp = internalDate.getTime();
                }
            }
        });
    }
    
    /**
     * Searches a remote mailbox, based on {@code searchParams}, and stores the requested page
     * of results in the destination mailbox. Runs synchronously.
     * 
     * @param accountId
     * @param searchParams A bundled set of parameters.  See SearchParams for a defined set of keys.
     * @param destMailboxId
     * @return the number of search results found.
     */
    public int searchMailbox(final long accountId, final SearchParams searchParams, final long destMailboxId)
            throws MessagingException {
        // Started and finished are always paired. Finished goes out with zero counts even when the
        // search throws, and the exception still reaches the caller.
        try {
            mListeners.synchronizeMailboxStarted(accountId, destMailboxId);
            return searchMailboxImpl(accountId, searchParams, destMailboxId);
        } finally {
            mListeners.synchronizeMailboxFinished(accountId, destMailboxId, 0, 0, null);
        }
    }
    
    /**
     * Returns the total number of results, not the number loaded for this page. A search with
     * offset 0 queries the server and replaces the account's stored results; later pages read
     * sSearchResults without searching again.
     */
    private int searchMailboxImpl(final long accountId, final SearchParams searchParams, final long destMailboxId)
            throws MessagingException {
        // Get handles to all of the objects we need for the search
        final Account account = Account.restoreAccountWithId(mContext, accountId);
        final Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, searchParams.mMailboxId);
        final Mailbox destMailbox = Mailbox.restoreMailboxWithId(mContext, destMailboxId);
        // A missing account, source mailbox or destination mailbox returns 0 without contacting
        // the server.
        if (account == null || mailbox == null || destMailbox == null) {
            LOG.debug("searchMailboxImpl() - Attempted search for " + searchParams
                    + " but account or mailbox information was missing");
            return 0;
        }

        Folder remoteFolder = null;

        int offset = searchParams.mOffset;
        int numSearchResults = 0;

        // See if we already have a "search results" population for this account
        SortableMessage[] searchResults = sSearchResults.get(accountId);

        // Use the Store interface directly
        Store remoteStore = Store.getInstance(account, mContext);

        // Open the remote folder. This pre-loads certain metadata like message count.
        remoteFolder = remoteStore.getFolder(mailbox.mServerId);
        // Opened before the try, so a failed open leaves nothing to close.
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {

        // If this is a new search, do it.
        if (offset == 0) {
            // With no hits, an earlier search's stored results stay in the map, but this call
            // returns 0.
            searchResults = new SortableMessage[0];
            Message[] messages = remoteFolder.getMessages(searchParams, null);
            numSearchResults = messages.length;

            if (numSearchResults > 0) {
                searchResults = new SortableMessage[numSearchResults];
                int i = 0;
                for (Message message : messages) {
                    searchResults[i++] = new SortableMessage(message, Long.parseLong(message.getUid()));
                }
                // Sort this SortableMessage array so the highest UID comes first
                Arrays.sort(searchResults, new Comparator<SortableMessage>() {
                    @Override
                    public int compare(SortableMessage lhs, SortableMessage rhs) {
                        return (lhs.mUid > rhs.mUid) ? -1 : ((lhs.mUid < rhs.mUid) ? 1 : 0);
                    }
                });
                sSearchResults.put(accountId, searchResults);
            }
        } else {
            // Reuse the original search results
            if (searchResults == null) {
                searchResults = new SortableMessage[0];
            }
        }

        numSearchResults = searchResults.length;
        // How many can we return?
        int numToLoad = Math.min(numSearchResults - offset, searchParams.mLimit);
        if (numToLoad <= 0) {
            return 0;
        }

        // Create a List<> of the current page of messages
        ArrayList<Message> messageList = new ArrayList<Message>();
        for (int i = offset; i < (offset + numToLoad); i++) {
            messageList.add(searchResults[i].mMessage);
        }

        // Flags, envelope, structure and the BODY_SANE body are requested together for the page.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.STRUCTURE);
        fp.add(FetchProfile.Item.BODY_SANE);
        
        remoteFolder.fetch(messageList.toArray(new Message[] {}), fp, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message message) {
                try {
                    // Each hit becomes a new row every time its page loads. Nothing here checks
                    // for an earlier row of the same message.
                    EmailContent.Message localMessage = new EmailContent.Message();
                    try {
                        // Copy the fields that are available into the message
                        LegacyConversions.updateMessageFields(localMessage, null, message, account.mId,
                                mailbox.mId);
                        // Engine feed type 2 is set before the first save. updateMessageFields
                        // received the source mailbox id, and the row is then re-read and pointed
                        // at destMailboxId.
                        localMessage.mEngineFeedType = 2;
                        saveOrUpdate(localMessage, mContext);

                        // Now fetch the complete version and stash away the remote id & type
                        localMessage = EmailContent.Message.restoreMessageWithId(mContext,
                                localMessage.mId);
                        localMessage.mMailboxKey = destMailboxId;
                        // The source folder's server id is kept so later loads, moves and deletes
                        // reach the folder the message really lives in. getRemoteMailboxForMessage
                        // and loadMessageForView both read it.
                        localMessage.mProtocolSearchInfo = mailbox.mServerId;

                        // Determine if we're only fetching small parts or the whole thing, and set
                        // the proper flags.
                        final int loadedStatus;
                        // Over 51,200 bytes the message is marked partially loaded (2).
                        // loadMessageForView fetches it in full when opened, because only status 1
                        // counts as loaded there.
                        if (message.getSize() > 51200) {
                            loadedStatus = 2;
                        } else {
                            loadedStatus = 1;
                        }

                        // This overload writes into the row just made and sets flagLoaded last.
                        copyOneMessageToProvider(message, localMessage, loadedStatus,
                                mContext);

                    } catch (MessagingException me) {
                        LOG.error("messageRetrieved() - Error while copying downloaded message.", me);
                    }

                } catch (Exception e) {
                    LOG.error("messageRetrieved () - Error while storing downloaded message.", e);
                }
            }

            @Override
            public void loadAttachmentProgress(int progress) {                
            }
        });

        return numSearchResults;
        } finally {
            closeRemoteFolderSafe(remoteFolder);
        }
    }

    /**
     * Gets a range of message ids, which their INTERNALDATE&gt;=startTs
     * @param accountId
     * @param mailboxId
     * @param startDate
     * @param listener
     * @param bundle
     */
    public void getRangeOfMessagesId(final long accountId, final long mailboxId,
            final long startDate, final MessagingListener listener,
            final Bundle bundle) {
        // Results and failures go only to the given listener, not to mListeners, together with the
        // caller's bundle.
        put("getRangeOfMessages", null, listener, new Runnable() {
          @Override
          public void run() {
              Account account = null;
              try {
                 LogMF.debug(LOG, "getRangeOfMessagesId started", null);
            
                 account = Account.restoreAccountWithId(mContext, accountId);
                 if (account == null) {
                     listener.getRangeOfMessagesIdFailed(accountId, mailboxId, bundle);
                     return;
                 }
            
                 Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                 if (mailbox == null) {
                     listener.getRangeOfMessagesIdFailed(accountId, mailboxId, bundle);
                     return;
                 }
            
                 List<String> result = getRangeOfMessageIdsSync(account, mailbox, startDate);
                 listener.getRangeOfMessagesIdFinished(accountId, mailboxId, result, bundle);
              } catch(MessagingException e) { 
                 // Authentication failures start a token refresh for OAuth accounts, with a
                 // callback that does nothing. The listener is told of the failure in every case.
                 if (e instanceof AuthenticationFailedException) {
                     if (!handleImapOAuthLoginFailedIfNeeded(account, mailboxId, mEmptyOAuthCallback)) {
                         LogMF.warn(LOG, 
                                 "getRangeOfMessagesId() - failed. Invalid authentication. Waiting for sync to fix the issue.", null);
                     }
                 } else {
                        LOG.error("getRangeOfMessagesId() - failed to get ids", e);
                 }
                 listener.getRangeOfMessagesIdFailed(accountId, mailboxId, bundle);
              }
          }
        });
    }
    
    /**
     * Returns the uids of the remote messages since startDate.
     * @param account
     * @param mailbox
     * @param startDate
     * @return
     * @throws MessagingException
     */
    private List<String> getRangeOfMessageIdsSync(final Account account, final Mailbox mailbox, long startDate) throws MessagingException {
        // UIDs in server order. Empty when there is no store, the folder is empty or nothing
        // matches. Once opened, the folder is closed on every path.
        List<String> result = new LinkedList<String>();
        
        Store remoteStore = Store.getInstance(account, mContext);
        if (remoteStore == null) {
            return result;
        }
        Folder remoteFolder = remoteStore.getFolder(mailbox.mServerId);
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {
        int remoteMessageCount = remoteFolder.getMessageCount();
        if (remoteMessageCount == 0) {
            return result;
        }

        // Date-based server search from startDate; the second argument is passed as null.
        com.valvoza.emailcommon.mail.Message[] remoteMessages = remoteFolder.getMessages(startDate, null);
        if (remoteMessages == null || remoteMessages.length == 0) {
            return result;
        }
        for (int i = 0; i < remoteMessages.length; i++) {
            result.add(remoteMessages[i].getUid());
        }
        } finally {
            closeRemoteFolderSafe(remoteFolder);
        }
        
        return result;
    }

    /**
     * Gets headers of the specified messages.
     * @param accountId
     * @param mailboxId
     * @param ids
     * @param listener
     * @param bundle
     */
    public void downloadPendingHeaders(final long accountId, final long mailboxId, 
            final Collection<String> ids,
            final MessagingListener listener,
            final Bundle bundle) {
        // Same shape as getRangeOfMessagesId. The account and mailbox are read on the worker
        // thread, and every outcome goes to the given listener with the caller's bundle.
        put("downloadPendingHeaders", null, listener, new Runnable() {
          @Override
          public void run() {
              Account account = null;
              try {
                 LogMF.debug(LOG, "downloadPendingHeaders started", null);
            
                 account = Account.restoreAccountWithId(mContext, accountId);
                 if (account == null) {
                     listener.downloadPendingHeadersFailed(accountId, mailboxId, bundle);
                     return;
                 }
            
                 Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                 if (mailbox == null) {
                     listener.downloadPendingHeadersFailed(accountId, mailboxId, bundle);
                     return;
                 }
            
                 List<Message> messages = downloadPendingHeadersSync(account, mailbox, ids);
                 // The two counts can differ, because UIDs the server doesn't return produce no
                 // message.
                 LogMF.info(LOG, "downloadPendingHeaders() completed. AccountId = {0}, MailboxId = {1}, Downloaded {2} out of {3}", 
                         accountId, mailboxId, messages.size(), ids.size());
                 listener.downloadPendingHeadersFinished(accountId, mailboxId, messages, bundle);
              } catch(MessagingException e) { 
                 if (e instanceof AuthenticationFailedException) {
                     if (!handleImapOAuthLoginFailedIfNeeded(account, mailboxId, mEmptyOAuthCallback)) {
                         LogMF.warn(LOG, 
                             "downloadPendingHeaders() - failed. Invalid authentication. Waiting for sync to fix the issue.", null);
                     }
                 } else {
                     LOG.error("downloadPendingHeaders() - failed to get headers", e);
                 }
                 listener.downloadPendingHeadersFailed(accountId, mailboxId, bundle);
              }
          }
        });
    }
    
    /**
     * Downloads headers for the specified UIDs
     * @param account
     * @param mailbox
     * @param ids
     * @return List of msgs + their headers. Not necessarily the same order as the UIDs order
     * @throws MessagingException
     */
    private List<Message> downloadPendingHeadersSync(final Account account, final Mailbox mailbox, final Collection<String> ids) throws MessagingException {
        // Filled from the fetch callback, so the order follows the server, not the order of ids.
        final List<Message> result = new LinkedList<Message>();
        
        final FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.ENVELOPE);
        
        final Store remoteStore = Store.getInstance(account, mContext);
        if (remoteStore == null) {
            return result;
        }
        final Folder remoteFolder = remoteStore.getFolder(mailbox.mServerId);
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {
        final List<Message> messages = new ArrayList<Message>();
        for (String id : ids) {
            // Message objects made from UIDs alone; the fetch below asks the server for their
            // flags and envelope.
            com.valvoza.emailcommon.mail.Message message = remoteFolder.createMessage(id);
            messages.add(message);
        }

        remoteFolder.fetch(messages.toArray(new Message[0]), fp, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message remoteMessage) {
                result.add(remoteMessage);
            }
            @Override
            public void loadAttachmentProgress(int progress) {}
        });
        } finally {
            closeRemoteFolderSafe(remoteFolder);
        }
        
        return result;
    }
    
    /**
     * Fully downloads the MIME bodies of the specified messages.
     * @param accountId
     * @param mailboxId
     * @param ids
     * @param listener
     * @param bundle
     */
    public void fullyDownloadPendingEmails(final long accountId, final long mailboxId,
            final Collection<String> ids, final MessagingListener listener, final Bundle bundle) {
        
        // Same pattern as the header download. The result pairs come from fetchMimeBodies.
        put("fullyDownloadPendingEmails", null, listener, new Runnable() {
            @Override
            public void run() {
                Account account = null;
                try {
                    LogMF.debug(LOG, "fullyDownloadPendingEmails started for: accountId = {0}, mailboxId = {1}", accountId, mailboxId);                    
                    account = Account.restoreAccountWithId(mContext, accountId);
                    if (account == null) {
                        listener.fullyDownloadPendingEmailsFailed(accountId, mailboxId, bundle);
                        return;
                    }
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                    if (mailbox == null) {
                        listener.fullyDownloadPendingEmailsFailed(accountId, mailboxId, bundle);
                        return;
                    }

                    List<Pair<String, String>> result = fullyDownloadPendingEmailsSync(account, mailbox,
                            ids);
                    LogMF.info(LOG, "fullyDownloadPendingEmails() completed. AccountId = {0}, MailboxId = {1}, Downloaded {2} out of {3}",
                            accountId, mailboxId, result.size(), ids.size());
                    listener.fullyDownloadPendingEmailsFinished(accountId, mailboxId, result, bundle);
                } catch (MessagingException e) {
                    if (e instanceof AuthenticationFailedException) {
                        if (!handleImapOAuthLoginFailedIfNeeded(account, mailboxId, mEmptyOAuthCallback)) {
                            LogMF.warn(LOG,
                                    "fullyDownloadPendingEmails() - failed. Invalid authentication. Waiting for sync to fix the issue.",
                                    null);
                        }
                    } else {
                        LOG.error("fullyDownloadPendingEmails() - failed to get headers", e);
                    }
                    listener.fullyDownloadPendingEmailsFailed(accountId, mailboxId, bundle);
                }
            }
        });
    }
    
    /**
     * 
     * @param account
     * @param mailbox
     * @param ids
     * @return List of (msg id, msg content)
     * @throws MessagingException 
     */
    private List<Pair<String, String>> fullyDownloadPendingEmailsSync(final Account account, final Mailbox mailbox,
            final Collection<String> ids) throws MessagingException {
        // A missing store logs an error and returns an empty list, which the command then reports
        // as a finished download of 0.
        List<Pair<String, String>> results = new ArrayList<Pair<String, String>>();

        final Store remoteStore = Store.getInstance(account, mContext);
        if (remoteStore == null) {
            LogMF.error(LOG,
                    "fullyDownloadPendingEmailsSync() failed to get remote store: AccountId = {0}, MailboxId = {1}",
                    new Object[] { account.mId, mailbox.mId });
            return results;
        }
        final Folder remoteFolder = remoteStore.getFolder(mailbox.mServerId);
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {
        String[] idsArray = ids.toArray(new String[0]);
        results.addAll(remoteFolder.fetchMimeBodies(idsArray, mContext));
        } finally {
            closeRemoteFolderSafe(remoteFolder);
        }
        return results;
    }
  
    /**
     * Synchronizes the local mailbox with the remote folder: downloads new messages, syncs
     * flags of existing messages and removes messages deleted on the server.
     * 
     * If the specified folder does not exist and cannot be created, no error will be
     * thrown and an empty result is returned.
     * 
     * @param account
     * @param mailbox
     * @param uiDriven
     * @return null if there is no remote store
     * @throws MessagingException
     */
    private SyncResults synchronizeMailboxGeneric(final Account account, final Mailbox mailbox, boolean uiDriven)
            throws MessagingException, IOException {
        // Ids of unread messages added by this sync. Every SyncResults returned carries this list.
        final ArrayList<Long> unseenMessages = new ArrayList<Long>();

        LOG.info(String.format("synchronizeMailboxGeneric start: Account id [%d], Mailbox [%d], triggered by ui [%s], local next-unique-identifier value [%d]",
                account.mId, mailbox.mId, uiDriven, mailbox.mNextUniqueIdentifierValue));

        final ContentResolver resolver = mContext.getContentResolver();
        // Background syncs, with uiDriven false, run in new-messages-only mode. They may stop
        // early on an unchanged next UID, and they sync flags for a chosen subset only.
        boolean syncNewMessagesOnly = uiDriven ? false : true;

        // When sync is blocked for the account, only the local count is returned.
        if (RemoteBlockingHelper.isSyncBlockedForAccountId(mContext, account.mId)) {
            LOG.info("synchronizeMailboxSynchronous() - sync Is blocked for Account :" + account.mId + " mailBoxId: " + mailbox.mId );
            //Skip the Sync, but we still need to return the count of the mails
            int totalMessages = EmailContent.count(mContext, mailbox.getUri(), null, null);
            return new SyncResults(totalMessages, unseenMessages);
        }

        // Drafts and outbox report their local count and are never fetched.
        if (mailbox.mType == Mailbox.TYPE_DRAFTS || mailbox.mType == Mailbox.TYPE_OUTBOX) {
            /*
             * Drafts and outbox are not synced from the server
             */
            int totalMessages = EmailContent.count(mContext, mailbox.getUri(), null, null);

            return new SyncResults(totalMessages, unseenMessages);
        }

        Store remoteStore = Store.getInstance(account, mContext);
        if (remoteStore == null) {
            return null;
        }

        if (syncNewMessagesOnly) {
            LogMF.info(LOG,
                    "synchronizeMailboxGeneric() - Mailbox [{0}] - a bg sync (sync-new-messages only mode) is in progress, with next-unique-identifier-value of [{1}].",
                    mailbox.mId, mailbox.mNextUniqueIdentifierValue);
            // The background shortcut casts to ImapStore, so that path expects an IMAP store.
            ImapStore remoteStoreAsImapStore = (ImapStore) remoteStore;
            // True when the server's next UID equals the stored one. The sync then ends with a
            // total of 0 and no mailbox fields updated.
            boolean hasNoNewMessages = remoteStoreAsImapStore.syncNextUidValue(mailbox);
            if (hasNoNewMessages) {
                LogMF.info(LOG,
                        "*** synchronizeMailboxGeneric() - End Sync  *** Mailbox [{0}] has no new messages. The remote next-unique-identifier-value is the same as the local - [{1}]. Since this is a sync-new-messages only mode, we don't need to do anything.",
                        mailbox.mId, mailbox.mNextUniqueIdentifierValue);
                return new SyncResults(0, unseenMessages);
            }
        }

        HashMap<String, LocalMessageInfo> localMessageMap = new HashMap<String, LocalMessageInfo>();
        Cursor localUidCursor = null;

        // Oldest server time stamp among local rows with a server id; Long.MAX_VALUE when there
        // are none.
        long oldestMessageMillis = Long.MAX_VALUE;

        try {
            localUidCursor = resolver.query(EmailContent.Message.CONTENT_URI, LocalMessageInfo.PROJECTION,
                    "accountKey=? AND mailboxKey=?",
                    new String[] { String.valueOf(account.mId), String.valueOf(mailbox.mId) }, null);

            while (localUidCursor.moveToNext()) {
                LocalMessageInfo info = new LocalMessageInfo(localUidCursor);
                // Rows without a server id, such as local sent copies awaiting a match, stay out
                // of the map. They are neither compared nor deleted below.
                if (info.mServerId != null && !"".equals(info.mServerId)){
                    localMessageMap.put(info.mServerId, info);
                    if (info.mServerTimeStamp < oldestMessageMillis) {
                        oldestMessageMillis = info.mServerTimeStamp;
                    } 
                } else { 
                    LogMF.debug(LOG, "Encountered a local message with empty server id while getting messages in the local folder for syncing." +
                            "This probably means that the message is a local copy of a sent item, which we expect will soon be marked so we'll know it is the equivalent" +
                            "of a remote message. Message id: {0}", info.mId);
                }
            }

        } finally {
            if (localUidCursor != null) {
                localUidCursor.close();
            }
        }

        // Set in memory only. It is written back as 0 after the remote list has been read.
        if (oldestMessageMillis == Long.MAX_VALUE) {
            /*
             * The local mailbox is empty, do an initial sync (reset mode)
             */
            mailbox.mSyncLookbackMode = -1;
        }

        // Open the remote folder. This pre-loads certain metadata like message count.
        Folder remoteFolder = remoteStore.getFolder(mailbox.mServerId);

        // Trash, sent and drafts folders are created on the server when they are missing
        boolean createIfNotExists = mailbox.mType == Mailbox.TYPE_DRAFTS
                || mailbox.mType == Mailbox.TYPE_TRASH || mailbox.mType == Mailbox.TYPE_SENT;
        // A folder that is missing and can't be created ends the sync with zero results instead of
        // an error.
        if (createIfNotExists && !remoteFolder.exists() && !remoteFolder.create(Folder.FolderType.HOLDS_MESSAGES)) {
            return new SyncResults(0, unseenMessages);
        }

        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {

        // This count picks the window and is also the reported total.
        int remoteMessageCount = remoteFolder.getMessageCount();
        Message[] remoteMessages = new Message[0];

        ArrayList<Message> unsyncedMessages = new ArrayList<Message>();
        HashMap<String, Message> remoteUidMap = new HashMap<String, Message>();

        if (remoteMessageCount > 0) {
            // Legacy mode takes the newest messages by sequence number; the regular mode asks the
            // per-mailbox date cache.
            if (account.useLegacyLoadMessages()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("synchronizeMailboxGeneric() - IMAP legacy mode - load message with sequence mode");
                }
                remoteMessages = getLegacyRemoteMessages(remoteFolder, remoteMessageCount,
                        localMessageMap.size(), mailbox.mSyncLookbackMode);
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("synchronizeMailboxGeneric() - load mesages - regular mode");
                }
                CachedFolderMessageGetter datesCache = getMailboxDatesCache(account.mId,
                        mailbox.mId);

                remoteMessages = datesCache.getUpdatedMessageList(oldestMessageMillis,
                        mailbox.mSyncLookbackMode, remoteFolder, mContext);
            }

            // An empty result from the date search is taken to mean the server doesn't support it.
            // The event is recorded, the account flag is set, and the legacy sequence range is
            // used for this sync.
            if (remoteMessages == null || remoteMessages.length == 0) {
                LOG.warn("synchronizeMailboxGeneric() - IMAP search since return 0 result - use legacy mode");
                handleUnsupportedImapSearchLoadMessages(account);
                remoteMessages = getLegacyRemoteMessages(remoteFolder, remoteMessageCount,
                        localMessageMap.size(), mailbox.mSyncLookbackMode);
            }

            // A reset or load-more request is carried out once. The mode is stored back as 0, so
            // the next sync only refreshes.
            if (mailbox.mSyncLookbackMode != 0) {
                SyncUtilities.storeMailboxSyncLookbackMode(mailbox, 0, mContext);
            }

            // remoteUidMap records which UIDs are still present. A message is unsynced when it has
            // no local row or its row has flagLoaded 0.
            for (com.valvoza.emailcommon.mail.Message remoteMessage : remoteMessages) {
                remoteUidMap.put(remoteMessage.getUid(), remoteMessage);
                LocalMessageInfo localMessageInfo = localMessageMap.get(remoteMessage.getUid());
                if (localMessageInfo == null || localMessageInfo.mFlagLoaded == 0) {
                    unsyncedMessages.add(remoteMessage);
                }
            }
        }

        // Order matters. Rows are created from envelopes before the body download, which only
        // updates existing rows. Flags and deletions work from the local map read at the start.
        if (unsyncedMessages.size() > 0) {
            downloadFlagAndEnvelope(account, mailbox, remoteFolder, unsyncedMessages,
                    localMessageMap, unseenMessages);
        }
        syncFLagsOfExistingMessages(resolver, localMessageMap, remoteFolder, remoteMessages,
                syncNewMessagesOnly);
        // Every local UID not in remoteMessages is removed, including messages older than the
        // selected window.
        removeDeletedMessages(account, resolver, localMessageMap, remoteFolder, remoteMessages,
                remoteUidMap, syncNewMessagesOnly);
        
        loadUnsyncedMessages(account, remoteFolder, unsyncedMessages, mailbox);
        
        // Runs only when the sync gets this far; the early returns leave syncTime unchanged.
        updateMailboxFieldsAfterSync(mailbox, remoteFolder);
        if (LOG.isDebugEnabled()){
            LOG.debug("*** synchronizeMailboxGeneric() - End Sync  ***");
        }
        // The total is the remote folder's message count, not the window size.
        return new SyncResults(remoteMessageCount, unseenMessages);
        } finally {
            closeRemoteFolderSafe(remoteFolder);
        }
    }

    /**
     * Stamps the sync time and, for IMAP folders, the next UID. The background shortcut compares
     * against this stored UID on the next run.
     */
    private void updateMailboxFieldsAfterSync(final Mailbox mailbox, Folder remoteFolder) {
        // Update the Mailbox's sync time and next unique identifier value
        ContentValues cv = new ContentValues();

        mailbox.mSyncTime = System.currentTimeMillis();

        cv.put("syncTime", mailbox.mSyncTime);

        if (remoteFolder instanceof ImapFolder) {
            ImapFolder imapFolder = (ImapFolder) remoteFolder;
            /*
             * With the unique identifier value reported by the IMAP server, we update our local
             * Mailbox data
             */
            if (imapFolder.mNextUniqueIdentifierValue > 0) {
                // A server value of 0 or less keeps the previous value, which is still written.
                mailbox.mNextUniqueIdentifierValue = imapFolder.mNextUniqueIdentifierValue;
            }
            cv.put("nextUniqueIdentifierValue", mailbox.mNextUniqueIdentifierValue);
            LOG.info(String.format(
                    "updateMailboxFieldsAfterSync() - Mailbox [%d], setting (whether or not it has actually changed) next unique identifier value (in DB) to [%d]",
                    mailbox.mId, mailbox.mNextUniqueIdentifierValue));

        }

        mailbox.update(mContext, cv);
    }

    /**
     * Deletes the local messages whose uid is no longer found among the remote messages.
     */
    private void removeDeletedMessages(Account account, ContentResolver resolver,
            HashMap<String, LocalMessageInfo> localMessageMap, Folder remoteFolder,
            com.valvoza.emailcommon.mail.Message[] remoteMessages, HashMap<String, Message> remoteUidMap,
            boolean dontSyncFlags) throws MessagingException {

        // Local UIDs minus remote UIDs. With local {1, 2, 3} and remote {2, 3, 4}, only 1 is
        // deleted.
        HashSet<String> localUidsToDelete = new HashSet<String>(localMessageMap.keySet());
        localUidsToDelete.removeAll(remoteUidMap.keySet());

        for (String uidToDelete : localUidsToDelete) {
            LocalMessageInfo infoToDelete = localMessageMap.get(uidToDelete);

            // Delete associated data (attachment files)
            AttachmentUtilities.deleteAllAttachmentFiles(mContext, account.mId, infoToDelete.mId);


            // Attachment files go first, then the message row and its rows under the updated URI.
            Uri uriToDelete = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                    infoToDelete.mId);
            resolver.delete(uriToDelete, null, null);

            Uri syncRowToDelete = ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI,
                    infoToDelete.mId);
            resolver.delete(syncRowToDelete, null, null);


            Uri deletERowToDelete = ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI,
                    infoToDelete.mId);
            resolver.delete(deletERowToDelete, null, null);
        }
    }
    
    /**
     * Look for remote message flags in the local DB. If those messages are found amend them
     * @param resolver
     * @param localMessageMap
     * @param remoteFolder
     * @param remoteMessages
     * @param syncNewMessagesOnly
     * @throws MessagingException
     */
    private void syncFLagsOfExistingMessages(final ContentResolver resolver, final HashMap<String, LocalMessageInfo> localMessageMap,
            Folder remoteFolder, com.valvoza.emailcommon.mail.Message[] remoteMessages,boolean syncNewMessagesOnly) throws MessagingException
    {
        // In background mode only a subset of messages is fetched and compared; see
        // choseMessagesToSync.
        Message[] chosenRemoteMessages = choseMessagesToSync(localMessageMap, remoteMessages, syncNewMessagesOnly);
        
        final FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        remoteFolder.fetch(chosenRemoteMessages, fp, null);

        boolean remoteSupportsSeen = false;
        boolean remoteSupportsFlagged = false;
        boolean remoteSupportsAnswered = false;
        // Only flags the server keeps permanently are compared. If none of the three is permanent,
        // nothing is written.
        for (Flag flag : remoteFolder.getPermanentFlags()) {
            if (flag == Flag.SEEN) {
                remoteSupportsSeen = true;
            }
            if (flag == Flag.FLAGGED) {
                remoteSupportsFlagged = true;
            }
            if (flag == Flag.ANSWERED) {
                remoteSupportsAnswered = true;
            }
        }
        if (remoteSupportsSeen || remoteSupportsFlagged || remoteSupportsAnswered) {
            for (com.valvoza.emailcommon.mail.Message remoteMessage : chosenRemoteMessages) {
                LocalMessageInfo localMessageInfo = localMessageMap.get(remoteMessage.getUid());
                // Remote messages without a local row were handled by downloadFlagAndEnvelope.
                if (localMessageInfo == null) {
                    continue;
                }
                boolean localSeen = localMessageInfo.mFlagRead;
                boolean remoteSeen = remoteMessage.isSet(Flag.SEEN);
                // A difference counts only for a flag the server keeps permanently.
                boolean newSeen = (remoteSupportsSeen && (remoteSeen != localSeen));
                boolean localFlagged = localMessageInfo.mFlagFavorite;
                boolean remoteFlagged = remoteMessage.isSet(Flag.FLAGGED);
                boolean newFlagged = (remoteSupportsFlagged && (localFlagged != remoteFlagged));
                boolean localAnswered;
                final int localFlags = localMessageInfo.mFlags;
                // 0x40000 marks a replied-to message
                if ((localFlags & 0x40000) != 0) {
                    localAnswered = true;
                } else {
                    localAnswered = false;
                }
                boolean remoteAnswered = remoteMessage.isSet(Flag.ANSWERED);
                boolean newAnswered = (remoteSupportsAnswered && (localAnswered != remoteAnswered));

                // Once any counted flag differs, all three columns are written from the remote
                // values. Example: local unread and starred, remote read and starred. flagRead
                // becomes 1, flagFavorite stays 1, and the answered bit follows the remote
                // ANSWERED flag.
                if (newSeen || newFlagged || newAnswered) {
                    Uri uri = ContentUris.withAppendedId(
                            EmailContent.Message.CONTENT_URI, localMessageInfo.mId);
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("flagRead", remoteSeen);
                    updateValues.put("flagFavorite", remoteFlagged);
                    if (remoteAnswered) {
                        // Only the 0x40000 bit changes; the other bits of flags are kept.
                        updateValues.put("flags", localFlags | 0x40000);
                    } else {
                        updateValues.put("flags", localFlags & ~0x40000);
                    }
                    resolver.update(uri, updateValues, null, null);
                }
            }
        }
    }
    
    /**
     * When only new messages are synced, picks the remote messages whose flags are synced: the
     * most recent local messages and some more recent unread ones.
     * @param localMessageMap
     * @param remoteMessages
     * @param syncNewMessagesOnly
     * @return
     */
    private Message[] choseMessagesToSync(HashMap<String, LocalMessageInfo> localMessageMap, Message[] remoteMessages, boolean syncNewMessagesOnly){
        // UI syncs compare flags for every remote message in the window.
        if (!syncNewMessagesOnly) {
            return remoteMessages;
        }
        Set<String> chosenUids = new HashSet<String>();
        LocalMessageInfo[] sortedMessags = localMessageMap.values().toArray(LocalMessageInfo.EMPTY_ARRAY);
        /*
         * We will sort the local messages in descending order -> most recet message up
         */
        Arrays.sort(sortedMessags, new LocalMessageInfoComparator());

        /*
         * take some N recent messages regardless of their read flag-
         */
        int i = 0;
        // First, the 20 newest local messages by server time stamp, whatever their read state.
        for (; i < 20; i++) {
            if (i >= sortedMessags.length){
                break;
            }
            LocalMessageInfo recentMessage = sortedMessags[i];
            chosenUids.add(recentMessage.mServerId);
        }
        /*
         * Then some more recent unread messages
         */
        for (int j = 0; j < 20; i++) {
            // The second loop continues from where i stopped and advances i on every pass, while j
            // counts only the unread rows taken. With 100 local rows it scans from index 20 until
            // 20 unread ones are chosen or the rows run out.
            if (i >= sortedMessags.length){
                break;
            }
            LocalMessageInfo oldMessage = sortedMessags[i];
            if (!oldMessage.mFlagRead){
                chosenUids.add(oldMessage.mServerId);
                j++;
            }
        }
        
        // Keeps the remote order. The early break fires once every chosen UID is matched; chosen
        // UIDs missing remotely let the loop run to the end.
        ArrayList<Message> result = new ArrayList<Message>(chosenUids.size());
        for (Message message : remoteMessages){
            if (chosenUids.contains(message.getUid())){
                result.add(message);
            }
            if (result.size() >= chosenUids.size()){
                break;
            }
        }
        return result.toArray(Message.EMPTY_ARRAY);
    }
    
    /**
     * Records the unsupported-search event with the account's address and display name. Then it
     * sets bit value 0x4000 in the account flags and saves them.
     */
    private void handleUnsupportedImapSearchLoadMessages(final Account account) {
        /*
         * Report the unsupported search and record it in the account flags
         */

        Map<String, String> mapResult = new HashMap<String, String>();
        mapResult.put("email", account.mEmailAddress);
        mapResult.put("displayName", account.mDisplayName);
        mAnalyticsManager.logEvent("ERR_imap_search_not_supported", mapResult);
        int accountFlags = account.mFlags;
        accountFlags |= 0x4000;
        ContentValues cv = new ContentValues();
        cv.put("flags", accountFlags);
        account.update(mContext, cv);
    }

    /**
     * Takes the newest messages by sequence number, from remoteStart to remoteMessageCount
     * inclusive. With 500 remote and 100 local messages, load-more with an increment of 25 gives a
     * limit of 125 and the range 376 to 500. Mode 0 gives 401 to 500, and reset uses the default
     * count.
     */
    private Message[] getLegacyRemoteMessages(Folder remoteFolder, int remoteMessageCount, int localMessageCount, int mSyncLookbackMode)
            throws MessagingException {
        // An unknown mode keeps a limit of 1, which is the newest message only.
        int visibleLimit = 1;

        switch (mSyncLookbackMode) {

            case 1: {
                int incrementSyncCount = Preferences.getPreferences(mContext).getIMAPMaximumSyncCountIncrement();
                visibleLimit = localMessageCount + incrementSyncCount;
                break;
            }
            case -1: {
                int defaultSyncCount = Preferences.getPreferences(mContext).getIMAPMaximumSyncCountDefault();
                visibleLimit = defaultSyncCount;
                break;
            }
            case 0:
                visibleLimit = localMessageCount;
                break;

        }

        // Math.max keeps the start at 1 when the limit exceeds the count.
        int remoteStart = Math.max(0, remoteMessageCount - visibleLimit) + 1;
        int remoteEnd = remoteMessageCount;
        return remoteFolder.getMessages(remoteStart, remoteEnd, null);
    }
    
    /**
     * Returns the mailbox's cache, creating it on first use. Its only caller runs inside queued
     * commands, so the map is used from the worker thread.
     */
    private static CachedFolderMessageGetter getMailboxDatesCache(long accountId, long mailboxId) {
        CachedFolderMessageGetter datesCache = sMailboxDatesCache
                .get(new Pair<Long, Long>(accountId, mailboxId));

        if (datesCache == null) {
            datesCache = new CachedFolderMessageGetter();
            sMailboxDatesCache.put(new Pair<Long, Long>(accountId, mailboxId), datesCache);
        }

        return datesCache;
    }

    /**
     * Copy one downloaded message (which may have partially-loaded sections) into the provider The
     * message will be placed in its appropriate real folder/mailbox and will replace any previous
     * copy (e.g. as a placeholder).
     * 
     * @param message the message from Store
     * @param account the account we are saving to
     * @param folder the folder we are saving to
     * @param loadStatus when the message was loaded with all required data
     * @return the id of the message's row, or -1 when there is none
     */
    public long copyOneMessageToProvider(Message message, Account account, Mailbox folder, int loadStatus) {
        Cursor c = null;
        try {
            // Finds the row by account, mailbox and server id. When none exists, nothing is stored
            // and -1 is returned, so callers must create the row first.
            c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                    EmailContent.Message.CONTENT_PROJECTION,
                    "accountKey=? AND mailboxKey=? AND syncServerId=?",
                    new String[] { String.valueOf(account.mId), String.valueOf(folder.mId),
                            String.valueOf(message.getUid()) }, null);
            if (c.moveToNext()) {
                // The stored row is reused, with its keys reset to the target account and mailbox
                // before the update.
                EmailContent.Message localMessage = EmailContent.getContent(c, EmailContent.Message.class);
                localMessage.mMailboxKey = folder.mId;
                localMessage.mAccountKey = account.mId;

                copyOneMessageToProvider(message, localMessage, loadStatus, mContext);
                return localMessage.mId;
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Copy one downloaded message (which may have partially-loaded sections) into the provider The
     * message will be placed in its appropriate real folder/mailbox and will replace any previous
     * copy (e.g. as a placeholder).
     * 
     * @param message the message from Store
     * @param localMessage the prepared Message in provider
     */
    public void copyOneMessageToProvider(Message message, EmailContent.Message localMessage, int loadStatus,
            Context context) {
        try {
            
            if(LOG.isDebugEnabled()){
                LOG.debug("copyOneMessageToProvider() - Copy one downloaded message into an already-created EmailProvider Message.");
            }

            // Existing body and contacts rows are reused, so a second download updates them
            // instead of adding rows.
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, localMessage.mId);
            if (body == null) {
                body = new EmailContent.Body();
            }
            
            MessageContacts messageContacts = MessageContacts.restoreWithMessageId(context, localMessage.mId);
            if (messageContacts == null){
                messageContacts = new MessageContacts();
            }

            try {
                // Copy the fields that are available into the message
                LegacyConversions.updateMessageFields(localMessage, messageContacts, message, localMessage.mAccountKey, localMessage.mMailboxKey);

                // Commit message body to the DB
                ArrayList<Part> viewables = new ArrayList<Part>();
                ArrayList<Part> attachments = new ArrayList<Part>();
                MimeUtility.collectParts(message, viewables, attachments);
                // Body text is built from the viewable parts; attachments go to updateAttachments
                // below.
                ConversionUtilities.updateBodyFields(body, localMessage, viewables);

                // The message is saved before the body and contacts, so a new message has an id
                // for the other rows.
                saveOrUpdate(localMessage, context);
                saveOrUpdate(body, context);

                messageContacts.mMessageId = localMessage.mId;
                saveOrUpdate(messageContacts, context);

                // Save the attachments and their parent-pointers etc.
                LegacyConversions.updateAttachments(context, localMessage, attachments);

                // One last update of message with two updated flags
                localMessage.mFlagLoaded = loadStatus;

                // flagLoaded is written in its own update after the body and attachments. If any
                // earlier step throws, the row keeps its previous load status, and
                // loadMessageForView fetches it again unless that status was 1.
                ContentValues cv = new ContentValues();
                cv.put("flagAttachment", localMessage.mFlagAttachment);
                cv.put("flagLoaded", localMessage.mFlagLoaded);
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                        localMessage.mId);
                context.getContentResolver().update(uri, cv, null, null);

            } catch (MessagingException me) {
                // Errors are logged and swallowed, so the caller gets no signal that the copy
                // failed.
                LOG.error("copyOneMessageToProvider() - Error while copying downloaded message." + me);
            }

        } catch (RuntimeException rte) {
            LOG.error("copyOneMessageToProvider() -Error while storing downloaded message.", rte);
        } catch (IOException ioe) {
            LOG.error("copyOneMessageToProvider() -Error while storing attachment.", ioe);
        }
    }

    public void processPendingActions(final long accountId) {
        // Queued with a null listener, so it always runs.
        put("processPendingActions", null, null, new Runnable() {
            @Override
            public void run() {
                try {
                    Account account = Account.restoreAccountWithId(mContext, accountId);
                    if (account == null) {
                        return;
                    }
                    // Exchange accounts have no Store here; their pending changes are left to an
                    // Exchange sync.
                    if (account.isEasAccount(mContext)) {
                        // no Store for Exchange: the Exchange service sends the changes in its Sync
                        EmailServiceUtils.startExchangeSync(mContext, accountId, -1);
                        return;
                    }
                    processPendingActionsSynchronous(account);
                } catch (MessagingException me) {
                    // Failures are only logged, and only when debug logging is on.
                    if (Logging.LOGD) {
                        Log.v("Email", "processPendingActions", me);
                    }
                }
            }
        });
    }

    /**
     * Find messages/etc that are in need of action and run the action.
     */
    private void processPendingActionsSynchronous(Account account) throws MessagingException {
        TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(mContext, account));
        ContentResolver resolver = mContext.getContentResolver();
        // Each step catches its own MessagingException, so a failure in one doesn't stop the next.
        // Deletes run first, then uploads, then updates. The upload step can already remove update
        // rows that the last step would otherwise see.
        String[] accountIdArgs = new String[] { Long.toString(account.mId) };

        // Handle deletes first
        processPendingDeletesSynchronous(account, resolver, accountIdArgs);

        // Handle uploads (to sent messages)
        processPendingUploadsSynchronous(account, resolver, accountIdArgs);

        // Now handle updates / upsyncs
        processPendingUpdatesSynchronous(account, resolver, accountIdArgs);

    }
    
    /**
     * Returns the remote mailbox of the message. For a search result this is the mailbox named
     * by its protocol search info; this can return null if that mailbox isn't found.
     * @param message
     * @return
     */
    private Mailbox getRemoteMailboxForMessage(EmailContent.Message message) {
        // A search result's row sits in the search mailbox, so its real folder is found through
        // the server id kept in mProtocolSearchInfo.
        if (!TextUtils.isEmpty(message.mProtocolSearchInfo)) {
            
            final long accountKey = message.mAccountKey;
            final String protocolSearchInfo = message.mProtocolSearchInfo;

            // One-entry cache. Repeated lookups for the same account and folder, as for a page of
            // search results, skip the query.
            if (accountKey == mLastSearchAccountKey && protocolSearchInfo.equals(mLastSearchServerId)) {
                return mLastSearchRemoteMailbox;
            }
            Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                    Mailbox.CONTENT_PROJECTION, "serverId=? and accountKey=?",
                    new String[] {protocolSearchInfo, Long.toString(accountKey)}, null);
            try {
                if (c.moveToNext()) {
                    Mailbox mailbox = new Mailbox();
                    mailbox.restore(c);
                    
                    mLastSearchAccountKey = accountKey;
                    mLastSearchServerId = protocolSearchInfo;
                    mLastSearchRemoteMailbox = mailbox;

                    return mailbox;
                } else {
                    return null;
                }
            } finally {
                c.close();
            }
        } else {
            // Other messages use the mailbox they are stored in.
            return Mailbox.restoreMailboxWithId(mContext, message.mMailboxKey);
        }
    }

    /**
     * Step 1: Process pending deletions. Messages deleted from the trash are deleted on the
     * server as well; the deletion records are then removed.
     */
    private void processPendingDeletesSynchronous(Account account, ContentResolver resolver,
            String[] accountIdArgs) {
        // Deletion records are ordered by mailbox, so consecutive rows usually share a mailbox.
        Cursor deletes = resolver.query(EmailContent.Message.DELETED_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION,
                "accountKey=?", accountIdArgs,
                "mailboxKey");
        // Defer setting up the store until we know we need to access it
        Store remoteStore = null;
        try {
            long lastMessageId = -1;
            try {
                LogMF.debug(LOG, "Porcess pending delete email STARTED: accountId = {0}",account.mId);
                // Demand load mailbox (note order-by to reduce thrashing here)
                Mailbox mailbox = null;
                while (deletes.moveToNext()) {
                    EmailContent.Message oldMessage = EmailContent.getContent(deletes,
                            EmailContent.Message.class);
                    if (oldMessage != null) {
                        lastMessageId = oldMessage.mId;
                        // Only deletions from the trash reach the server. Records for other
                        // mailboxes just lose their record below.
                        mailbox = getRemoteMailboxForMessage(oldMessage);
                        // When the mailbox can't be found, continue also skips the record deletion
                        // below. The record stays and is tried again on the next run.
                        if (mailbox == null) {
                            continue;
                        }
                        final boolean deleteFromTrash = mailbox.mType == Mailbox.TYPE_TRASH;
                        // Load the remote store if it will be needed
                        if (remoteStore == null && deleteFromTrash) {
                            // The store is created lazily, only once a trash deletion comes up.
                            remoteStore = Store.getInstance(account, mContext);
                        }
                        // Dispatch here for specific change types
                        if (deleteFromTrash) {
                            processPendingDeleteFromTrash(remoteStore, account, mailbox, oldMessage);
                        }
                    }
                    // Finally, delete the deletion record
                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI, oldMessage.mId);
                    resolver.delete(uri, null, null);
                }
            } catch(MessagingException me) {
                // A MessagingException ends the loop. The failing record and all later ones stay
                // for the next run.
                LOG.warn("Unable to process pending delete for id=" + lastMessageId, me);
            }
        } finally {
            deletes.close();
        }
        LogMF.debug(LOG, "Porcess pending delete email ENDED: accountId = {0}", account.mId);
    }

    /**
     * Step 2: Upload pending new or changed messages of the sent-items folders
     */
    private void processPendingUploadsSynchronous(Account account, ContentResolver resolver,
            String[] accountIdArgs) {
        
        LogMF.debug(LOG, "Porcess pending uploads STARTED: accountId = {0}",account.mId);
        // Mailboxes of this account matched by the type in the query. For each one, rows without a
        // server id are appended first, then rows that have a pending update.
        Cursor mailboxes = resolver.query(Mailbox.CONTENT_URI,
                Mailbox.ID_PROJECTION,
                "accountKey=? and type=5",
                accountIdArgs, null);
        try {
            long lastMessageId = -1;
            
            try {
                // Defer setting up the store until we know we need to access it
                Store remoteStore = null;
                while (mailboxes.moveToNext()) {
                    long mailboxId = mailboxes.getLong(0);
                    String[] mailboxKeyArgs = new String[] {Long.toString(mailboxId)};
                    // Demand load mailbox
                    Mailbox mailbox = null;
                    // Upsync added messages
                    Cursor upsyncs1 = resolver.query(EmailContent.Message.CONTENT_URI,
                            EmailContent.Message.ID_PROJECTION,
                            "mailboxKey=? and (syncServerId is null or syncServerId='')", mailboxKeyArgs, null);
                    try {
                        while (upsyncs1.moveToNext()) {
                            // Load the remote store if it will be needed
                            if (remoteStore == null) {
                                remoteStore = Store.getInstance(account, mContext);
                            }
                            // Load the mailbox if it will be needed
                            if (mailbox == null) {
                                // A missing mailbox stays null, so the lookup is repeated for each
                                // row and each row is skipped.
                                mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                                if (mailbox == null) {
                                    continue;
                                }
                            }
                            // Get the data we need and upsync the message
                            long id = upsyncs1.getLong(0);
                            lastMessageId = id;
                            // May delete the row's pending update when the append is handled.
                            processUploadMessage(resolver, remoteStore, account, mailbox, id);
                        }
                    } finally {
                        if (upsyncs1 != null) {
                            upsyncs1.close();
                        }
                    }
                    // Upsync changed messages
                    Cursor upsyncs2 = resolver.query(EmailContent.Message.UPDATED_CONTENT_URI,
                            EmailContent.Message.ID_PROJECTION,
                            "mailboxKey=?", mailboxKeyArgs, null);
                    try {
                        // Second pass, over rows of this mailbox that have pending updates. A row
                        // appended in the first pass comes up again here if it still has one.
                        while (upsyncs2.moveToNext()) {
                            // Load the remote store if it will be needed
                            if (remoteStore == null) {
                                remoteStore = Store.getInstance(account, mContext);
                            }
                            // Load the mailbox if it will be needed
                            if (mailbox == null) {
                                mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                                if (mailbox == null) {
                                    continue;
                                }
                            }
                            // Get the data we need and upsync the message
                            long id = upsyncs2.getLong(0);
                            lastMessageId = id;
                            processUploadMessage(resolver, remoteStore, account, mailbox, id);
                        }
                    } finally {
                        if (upsyncs2 != null) {
                            upsyncs2.close();
                        }
                    }
                }
            } catch (MessagingException me) {
                // A MessagingException stops every remaining mailbox and row. Unprocessed rows
                // stay for the next run.
                LOG.warn("Unable to process pending upsync for id=" + lastMessageId, me);
            }
        } finally {
            if (mailboxes != null) {
                mailboxes.close();
            }
        }
        
        LogMF.debug(LOG, "Porcess pending uploads ENDED: accountId = {0}", account.mId);
    }

    /**
     * Step 3: Handle updates
     * Scan for messages that are in "updated" state, and upsync moves to trash, moves between
     * mailboxes and changes to read/starred/answered state.
     */
    private void processPendingUpdatesSynchronous(Account account, ContentResolver resolver,
            String[] accountIdArgs) {
        
        LogMF.debug(LOG, "Porcess pending updates STARTED: accountId = {0}",account.mId);

        // Each update row is a snapshot of the message before its local change. Comparing it with
        // the current row shows what changed.
        Cursor updates = resolver.query(EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION,
                "accountKey=?",
                accountIdArgs,
                "mailboxKey");

        // Demand load mailbox
        long lastMessageId = -1;
        Store remoteStore = null;
        Mailbox mailbox = null;
        try {
            while (updates.moveToNext()) {
                boolean changeMoveToTrash = false;
                boolean changeRead = false;
                boolean changeFlagged = false;
                boolean changeMailbox = false;
                boolean changeAnswered = false;

                EmailContent.Message oldMessage = EmailContent.getContent(updates,
                        EmailContent.Message.class);
                lastMessageId = oldMessage.mId;
                EmailContent.Message newMessage = EmailContent.Message.restoreMessageWithId(
                        mContext, oldMessage.mId);
                // When the message is gone locally, all change flags stay false and only the
                // update row is removed.
                if (newMessage != null) {
                    mailbox = Mailbox.restoreMailboxWithId(mContext, newMessage.mMailboxKey);
                    if (mailbox == null) {
                        // An unknown mailbox skips the row and keeps its update row for a later
                        // run.
                        continue;
                    }
                    // Test for mailbox changes
                    if (oldMessage.mMailboxKey != newMessage.mMailboxKey) {
                        if (mailbox.mType == Mailbox.TYPE_TRASH) {
                            changeMoveToTrash = true;
                        } else {
                            changeMailbox = true;
                        }
                    }
                    // Test for read status change
                    changeRead = oldMessage.mFlagRead ^ newMessage.mFlagRead;
                    // Test for flagged (starred) change
                    changeFlagged = oldMessage.mFlagFavorite ^ newMessage.mFlagFavorite;
                    // Test for answered changed
                    changeAnswered = ((oldMessage.mFlags ^ newMessage.mFlags) &
                            0x40000) != 0;
                }
                // Load the remote store if it will be needed
                if (remoteStore == null && 
                        (changeMoveToTrash ||
                         changeRead ||
                         changeFlagged ||
                         changeMailbox ||
                         changeAnswered)){
                    // Created only once some change needs the server.
                    remoteStore = Store.getInstance(account, mContext);
                }
                // Dispatch here for specific change types
                if (changeMoveToTrash) {
                    // Move message to trash
                    processPendingMoveToTrash(remoteStore, account, mailbox, oldMessage, newMessage);
                } else if (changeRead || changeFlagged || changeMailbox || changeAnswered) {
                    // A move to trash takes precedence. Read or star changes made alongside it are
                    // not sent separately.
                    processPendingDataChange(remoteStore, mailbox, changeRead, changeFlagged, changeMailbox, changeAnswered, oldMessage, newMessage);
                }
                // Finally, delete the update
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, oldMessage.mId);
                // The update row is removed after handling, also when the handler returned early
                // without contacting the server.
                resolver.delete(uri, null, null);
            }
        } catch (MessagingException me) {
            // A MessagingException stops the scan; the failing row and later ones keep their
            // update rows.
            LOG.warn("Unable to process pending update for id=" + lastMessageId, me);
        } finally {
            updates.close();
        }
        
        LogMF.debug(LOG, "Porcess pending updates END: accountId = {0}",account.mId);
    }
    
    /**
     * Upsync an entire message, unless its mailbox is drafts, outbox or trash or it was moved
     * to another mailbox.
     */
    private void processUploadMessage(ContentResolver resolver, Store remoteStore,
            Account account, Mailbox mailbox, long messageId) throws MessagingException {
        EmailContent.Message newMessage = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        // True only for a vanished message or a handled append. The skipped cases keep their
        // update row.
        boolean deleteUpdate = false;
        if (newMessage == null) {
            deleteUpdate = true;
            Log.d("Email", "Upsync failed for null message, id=" + messageId);

        } else if (mailbox.mType == Mailbox.TYPE_DRAFTS) {
            deleteUpdate = false;
            Log.d("Email", "Upsync skipped for mailbox=drafts, id=" + messageId);
        } else if (mailbox.mType == Mailbox.TYPE_OUTBOX) {
            deleteUpdate = false;
            Log.d("Email", "Upsync skipped for mailbox=outbox, id=" + messageId);
        } else if (mailbox.mType == Mailbox.TYPE_TRASH) {
            deleteUpdate = false;
            Log.d("Email", "Upsync skipped for mailbox=trash, id=" + messageId);
        } else if (newMessage != null && newMessage.mMailboxKey != mailbox.mId) {
            // Earlier move was not upsynced, so never upsync this change
            deleteUpdate = false;
            Log.d("Email", "Upsync skipped; mailbox changed, id=" + messageId);
        } else {
            // Upload the sent message
            Log.d("Email", "Upsyc triggered for message id=" + messageId);
            
            // processPendingAppend returns false when the message must wait, such as a recent sent
            // message that still has no server id.
            deleteUpdate = processPendingAppend(remoteStore, account, mailbox, newMessage);
        }
        if (deleteUpdate) {
            // Delete the old copy (no longer relevant)
            Uri uri = ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, messageId);
            resolver.delete(uri, null, null);
        }
    }

    /**
     * Upsync changes to read state, starred, answered and mailbox of a message.
     * 
     * @param newMessage a copy of the message, with the *new* flags set to the desired values
     */
    private void processPendingDataChange(Store remoteStore, Mailbox mailbox, boolean changeRead,
            boolean changeFlagged, boolean changeMailbox, boolean changeAnswered,
            EmailContent.Message oldMessage, final EmailContent.Message newMessage)
            throws MessagingException {
        // The old copy's mailbox is the folder the message currently sits in on the server. For
        // search results it comes from mProtocolSearchInfo.
        final Mailbox oldMailbox = getRemoteMailboxForMessage(oldMessage);
        
        // 0. No remote update if the message is local-only
        if (newMessage.mServerId == null || newMessage.mServerId.equals("") 
                || newMessage.mServerId.startsWith(LOCAL_SERVERID_PREFIX)) {
            // The caller still deletes the update row after this return, so changes to a
            // local-only message never reach the server.
            return;
        }
        // 0. No remote update if the message's mailbox isn't found
        if (oldMailbox ==  null) {
            return;
        }
        // 1. No remote update for DRAFTS or OUTBOX
        if (oldMailbox.mType == Mailbox.TYPE_DRAFTS || oldMailbox.mType == Mailbox.TYPE_OUTBOX) {
            return;
        }
        // 2. Open the remote folder.
        Folder remoteFolder = remoteStore.getFolder(oldMailbox.mServerId);
        if (!remoteFolder.exists()) {
            return;
        }
        // 2a. No remote update if the folder could not be opened for READ_WRITE
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {
        // The open may not end up in READ_WRITE; any other mode skips the change.
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            return;
        }
        // 3. Finally, apply the changes to the message
        com.valvoza.emailcommon.mail.Message remoteMessage = remoteFolder.getMessage(newMessage.mServerId);
        // A UID that no longer exists on the server drops the change.
        if (remoteMessage == null) {
            closeRemoteFolderSafe(remoteFolder);
            return;
        }
        if (Email.DEBUG) {
            Log.d("Email", "Update for msg id=" + newMessage.mId
                    + " read=" + newMessage.mFlagRead
                    + " flagged=" + newMessage.mFlagFavorite
                    + " answered=" + ((newMessage.mFlags & 0x40000) != 0)
                    + " new mailbox=" + newMessage.mMailboxKey);
        }
        com.valvoza.emailcommon.mail.Message[] messages = new com.valvoza.emailcommon.mail.Message[] { remoteMessage };
        // Each changed flag is sent on its own, with the value taken from the current row.
        if (changeRead) {
            remoteFolder.setFlags(messages, FLAG_LIST_SEEN, newMessage.mFlagRead);
        }
        if (changeFlagged) {
            remoteFolder.setFlags(messages, FLAG_LIST_FLAGGED, newMessage.mFlagFavorite);
        }
        if (changeAnswered) {
            remoteFolder.setFlags(messages, FLAG_LIST_ANSWERED,
                    (newMessage.mFlags & 0x40000) != 0);
        }
        if (changeMailbox) {
            // The target folder comes from the new mailbox.
            Folder toFolder = remoteStore.getFolder(mailbox.mServerId);
            if (!remoteFolder.exists()) {
                return;
            }
            remoteMessage.setMessageId(newMessage.mMessageId);
            // After the copy, the callback writes the UID the server gave the copy in the target
            // folder into the local row, so later updates address the copy.
            remoteFolder.copyMessages(messages, toFolder, new Folder.MessageUpdateCallbacks() {
                @Override
                public void onMessageUidChange(Message message, String newUid) {
                    // update the messages serverId
                    ContentValues cv = new ContentValues();
                    cv.put("syncServerId", newUid);
                    mContext.getContentResolver().update(
                            ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, newMessage.mId),
                            cv, null, null);
                }

                @Override
                public void onMessageNotFound(Message message) {
                }
            });
            // The source copy is then flagged deleted and expunged, which completes the move.
            remoteMessage.setFlag(Flag.DELETED, true);
            remoteFolder.expunge();
        }
        } finally {
            closeRemoteFolderSafe(remoteFolder);
        }
    }

    /**
     * Upsync a message move to the Trash folder.
     * 
     * @param oldMessage the local message, not yet updated
     * @param newMessage the local message, already updated
     */
    private void processPendingMoveToTrash(Store remoteStore, Account account,
            Mailbox newMailbox, EmailContent.Message oldMessage, final EmailContent.Message newMessage)
            throws MessagingException {
        
        // 0. Validate sanity of inputs
        if (newMessage.mServerId == null || newMessage.mServerId.equals("") 
                || newMessage.mServerId.startsWith(LOCAL_SERVERID_PREFIX)) {
            // Local-only messages have no server copy to move.
            return;
        }
        // 0. Get the message's original mailbox
        final Mailbox oldMailbox = getRemoteMailboxForMessage(oldMessage);

        if (oldMailbox == null) {
            return;
        }
        // 1. No remote update if the message was already in the trash
        if (oldMailbox.mType == Mailbox.TYPE_TRASH) {
            return;
        }
        // 2. If the account never deletes from the server, keep a placeholder instead
        if (account.getDeletePolicy() == 0) {
            // Create a placeholder message so we don't immediately resync the deleted message
            EmailContent.Message placeholder = new EmailContent.Message();
            // The placeholder keeps the old mailbox and server id, with flagLoaded 3. While the
            // message stays on the server inside the synced window, the next sync finds its UID in
            // the local map with a non-zero load status. So the message is neither downloaded
            // again nor deleted.
            placeholder.mAccountKey = oldMessage.mAccountKey;
            placeholder.mMailboxKey = oldMessage.mMailboxKey;
            placeholder.mFlagLoaded = 3;
            placeholder.mFlagRead = true;
            placeholder.mServerId = oldMessage.mServerId;  // We'll use this to find the message
            placeholder.save(mContext);
            return;
        }
        if (remoteStore == null) {
            return;
        }
        // 3. Open the remote folder.
        Folder remoteFolder = remoteStore.getFolder(oldMailbox.mServerId);
        if (!remoteFolder.exists()) {
            return;
        }
        // 3a. No remote update if the folder failed to open for READ_WRITE
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        Folder remoteTrashFolder = null;
        try {
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            remoteFolder.close(false);
            return;
        }
        // 4. Find the remote message.  If it doesn't exist, there's no point in trying
        // to create the trash message.
        com.valvoza.emailcommon.mail.Message remoteMessage = remoteFolder.getMessage(oldMessage.mServerId);
        if (remoteMessage == null) {
            remoteFolder.close(false);
            return;
        }
        // 5. Find the remote trash folder, creating it if it doesn't exist.
        remoteTrashFolder = remoteStore.getFolder(newMailbox.mServerId);
        // A missing trash folder is created. If it still doesn't exist, the copy is skipped, but
        // step 7 still removes the message from its source folder.
        if (!remoteTrashFolder.exists()) {
            remoteTrashFolder.create(Folder.FolderType.HOLDS_MESSAGES);
        }
        // 5a. No remote update if the folder failed to open for READ_WRITE
        if (remoteTrashFolder.exists()) {
            remoteTrashFolder.open(Folder.OpenMode.READ_WRITE);
            if (remoteTrashFolder.getMode() != Folder.OpenMode.READ_WRITE) {
                remoteFolder.close(false);
                remoteTrashFolder.close(false);
                return;
            }
            // 6. Try to copy the message into the remote trash folder
            remoteFolder.copyMessages(new com.valvoza.emailcommon.mail.Message[] { remoteMessage },
                    remoteTrashFolder, new Folder.MessageUpdateCallbacks() {
                // The copy's new UID goes into the local row that is now in the trash.
                @Override
                public void onMessageUidChange(Message message, String newUid) {
                    // Update the UID in the updated item, if still present
                    ContentValues cv = new ContentValues();
                    cv.put("syncServerId", newUid);
                    mContext.getContentResolver().update(newMessage.getUri(), cv, null, null);
                }
                @Override
                public void onMessageNotFound(Message message) {
                    // The message was not found on the server; delete the local copy.
                    mContext.getContentResolver().delete(newMessage.getUri(), null, null);
                }
            });
            remoteTrashFolder.close(false);
        }
        // 7. Delete the remote message from the original folder.
        remoteMessage.setFlag(Flag.DELETED, true);
        remoteFolder.expunge();
        } finally {
            closeRemoteFolderSafe(remoteFolder);
            closeRemoteFolderSafe(remoteTrashFolder);
        }
    }

    /**
     * Process a pending trash message command.
     * 
     * @param remoteStore the remote store we're working in
     * @param account The account in which we are working
     * @param oldMailbox The local trash mailbox
     * @param oldMessage The message copy that was saved in the updates shadow table
     */
    private void processPendingDeleteFromTrash(Store remoteStore, Account account,
            Mailbox oldMailbox, EmailContent.Message oldMessage) throws MessagingException {
        // 0. Validate sanity
        if (oldMailbox.mType != Mailbox.TYPE_TRASH) {
            // Only trash mailboxes are handled; processPendingDeletesSynchronous calls this only
            // for them.
            return;
        }
        // 1. Find the remote trash folder (that we are deleting from), and open it
        Folder remoteTrashFolder = remoteStore.getFolder(oldMailbox.mServerId);
        if (!remoteTrashFolder.exists()) {
            return;
        }
        remoteTrashFolder.open(Folder.OpenMode.READ_WRITE);
        try {
        if (remoteTrashFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            remoteTrashFolder.close(false);
            return;
        }
        // 2. Find the remote original message
        com.valvoza.emailcommon.mail.Message remoteMessage = remoteTrashFolder.getMessage(oldMessage.mServerId);
        if (remoteMessage == null) {
            remoteTrashFolder.close(false);
            return;
        }
        // 3. Drop the message
        remoteMessage.setFlag(Flag.DELETED, true);
        // IMAP expunge removes every message flagged deleted in the folder, not only this one.
        remoteTrashFolder.expunge();
        } finally {
            closeRemoteFolderSafe(remoteTrashFolder);
        }
    }

    /**
     * Process a pending append message command. This command uploads a local message to the
     * server, first checking to be sure that the server message is not newer than
     * the local message.
     * 
     * @return true if the pending update is handled and can be deleted
     */
    private boolean processPendingAppend(Store remoteStore, Account account, Mailbox newMailbox, EmailContent.Message message)
            throws MessagingException {
        // updateInternalDate asks the server for its date after an append. updateMessage writes
        // the server id and time stamp to the row. deleteMessage removes the local row.
        boolean updateInternalDate = false;
        boolean updateMessage = false;
        boolean deleteMessage = false;

        // False keeps the pending work for a later run.
        if (!isMessageValidForAppend(newMailbox, message)){
            return false; //don't sync it, don't delete it
        }
        
        if (LOG.isInfoEnabled()) {
            LOG.info(String
                    .format("About to start append (send) command: accountId = %d, mailboxId = %d, messageId = %d",
                            account.mId, newMailbox.mId, message.mId));
        }
        
        // 1. Find the remote folder that we're appending to and create and/or open it
        Folder remoteFolder = remoteStore.getFolder(newMailbox.mServerId);
        if (!remoteFolder.exists()) {
            if (!remoteFolder.canCreate(Folder.FolderType.HOLDS_MESSAGES)) {
                // When the folder can't exist on the server, the message gets the server id Local-
                // plus its row id, which the move and flag handlers treat as local-only. Returning
                // true lets the caller drop the update.
                if (message.mServerId == null || message.mServerId.length() == 0) {
                    // Mark the message as a local message, so it will never be upsynced
                    message.mServerId = LOCAL_SERVERID_PREFIX + message.mId;
                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.mId);
                    ContentValues cv = new ContentValues();
                    cv.put("syncServerId", message.mServerId);
                    mContext.getContentResolver().update(uri, cv, null, null);
                }
                // Return that we did in fact handle the upload
                return true;
            }
            
            // A failed create returns false, so the upload is tried again on a later run.
            if (!remoteFolder.create(Folder.FolderType.HOLDS_MESSAGES)) {
                closeRemoteFolderSafe(remoteFolder);
                return false;
            }
        }
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            return false;
        }
        // 2. If possible, load a remote message with the matching UID
        com.valvoza.emailcommon.mail.Message remoteMessage = null;
        if (message.mServerId != null && message.mServerId.length() > 0) {
            remoteMessage = remoteFolder.getMessage(message.mServerId);
        }
        // 3. If a remote message could not be found, upload our local message
        if (remoteMessage == null) {
            // 3a. Create a legacy message to upload
            Message localMessage = LegacyConversions.makeMessage(mContext, message);
            // 3b. Upload it
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);

            // The message is appended, and then the UID the store set on it becomes the row's
            // server id.
            remoteFolder.appendMessages(new com.valvoza.emailcommon.mail.Message[] { localMessage });
            message.mServerId = localMessage.getUid();
            updateInternalDate = true;
            updateMessage = true;
        }
        // 4. If the remote message exists we need to determine which copy is newer.
        else {
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            remoteFolder.fetch(new com.valvoza.emailcommon.mail.Message[] { remoteMessage }, fp, null);
            // Compares the stored server time stamp with the server's internal date.
            Date localDate = new Date(message.mServerTimeStamp);
            Date remoteDate = remoteMessage.getInternalDate();
            // Without a server date, neither copy is touched and the append still counts as
            // handled.
            if (remoteDate != null) {
                int dateCompare = remoteDate.compareTo(localDate);
                if (dateCompare > 0) {
                    // 4a. If remote is newer, delete the local copy and let the remote
                    // message replace it during the next sync
                    deleteMessage = true;
                } else if (dateCompare >= 0) {
                    LogMF.debug(
                            LOG,
                            "Encountered a local message with the same timestamp of a remote message while syncing updates to local messages to server."
                                    + "This probably means that the message is a local copy of a sent item, which is not really different from the remote message. The change in "
                                    + "the local message is only the fact that it was marked as the equivalent of the remote message. "
                                    + "Message id: {0}", message.mId);
                    // Equal dates return false: nothing is uploaded and the caller keeps the
                    // update row.
                    return false;
                } else {
                    // 4b. If local is newer, upload our local copy and delete the remote copy
                    Message localMessage = LegacyConversions.makeMessage(mContext, message);
                    fp.clear();
                    fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);

                    remoteFolder.appendMessages(new com.valvoza.emailcommon.mail.Message[] { localMessage });
                    message.mServerId = localMessage.getUid();
                    updateInternalDate = true;
                    // The older server copy is flagged deleted just below; no expunge follows in
                    // this method.
                    updateMessage = true;
                    // 6. Remember to delete the old message from the server
                    remoteMessage.setFlag(Flag.DELETED, true);
                }
            }
 
        }
    
        // After an upload, the server's internal date replaces the local time stamp, so the next
        // comparison finds equal dates and takes the no-upload branch. A failure here is ignored,
        // and the new server id is still saved.
        if (updateInternalDate && message.mServerId != null) {
            try {
                remoteMessage = remoteFolder.getMessage(message.mServerId);
                if (remoteMessage != null) {
                    FetchProfile refreshProfile = new FetchProfile();
                    refreshProfile.add(FetchProfile.Item.ENVELOPE);
                    remoteFolder.fetch(new Message[]{remoteMessage}, refreshProfile, null);
                    if (remoteMessage.getInternalDate() != null) {
                        message.mServerTimeStamp = remoteMessage.getInternalDate().getTime();
                    }
                    updateMessage = true;
                }
            } catch (MessagingException ignoreMe) { 
            }
        }
    
        // 7. Update or delete the local message copy if requested
        if (deleteMessage || updateMessage) {
            // If both are set, delete wins over update.
            Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.mId);
            ContentResolver resolver = mContext.getContentResolver();
            if (deleteMessage) {
                resolver.delete(uri, null, null);
            } else if (updateMessage) {
                ContentValues cv = new ContentValues();
                cv.put("syncServerId", message.mServerId);
                cv.put("syncServerTimeStamp", message.mServerTimeStamp);
                resolver.update(uri, cv, null, null);               
            }
        }
        } finally {
            closeRemoteFolderSafe(remoteFolder);
        }
        
        if (LOG.isInfoEnabled()) {
            LOG.info(String
                    .format("Succesfully finished append (send) command: accountId = %d, mailboxId = %d, messageId = %d",
                            account.mId, newMailbox.mId, message.mId));
        }
        
        // 8. Return successful completion
        return true;
    }
    
    /**
     * A sent-items message without a server id is not appended while it is recent
     * @param newMailbox
     * @param message
     * @return 
     */
    private boolean isMessageValidForAppend(Mailbox newMailbox,EmailContent.Message message) {
        final long MINUTES = 60 * 1000;
        // 20 minutes, measured from the row's mTimeStamp. A sent message without a server id is
        // held back while it is younger than this. A sync of the sent folder in that time can
        // match the server's copy by Message-ID and give the row a server id, so no duplicate is
        // appended. At 5 minutes old it waits; at 25 minutes it is appended.
        final long MAX_SENT_TIME_TO_FETCH_SERVER_ID = 20 * MINUTES;
        long currentTimestamp = System.currentTimeMillis();
        if (newMailbox.mType != Mailbox.TYPE_SENT){
            return true;
        }
        else{
            if (message.mServerId == null || "".equals(message.mServerId)){
                if (currentTimestamp - message.mTimeStamp >= MAX_SENT_TIME_TO_FETCH_SERVER_ID){
                    return true;
                }
                else{
                    Log.d("Email", String.format("processPendingAppend() - when handling a sent-items message with no server id (mId %d), the timestamp of the message" +
                            "is recent - %d. We will ignore this message and not sync it", message.mId,message.mTimeStamp) );
                    
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Loads the complete message from the server unless it is already fully loaded.
     * @param messageId
     * @param listener
     */
    public void loadMessageForView(final long messageId, MessagingListener listener) {
        // Started goes out on the caller's thread; finished or failed comes later from the worker
        // thread.
        mListeners.loadMessageForViewStarted(messageId);


        if (LOG.isInfoEnabled()){
            LOG.info(String.format("About to to complete loading message in new thread: messageId = %d",messageId));
        }
        put("loadMessageForViewRemote", null, listener, new Runnable() {
            @Override
            public void run() {
                Folder remoteFolder = null;
                Account account = null;
                Mailbox mailbox = null;
                try {
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
                    if (message == null) {
                        mListeners.loadMessageForViewFailed(messageId, "Unknown message");
                        return;
                    }
                    // Status 1 counts as fully loaded. Any other status, such as 0 or 2, is
                    // downloaded.
                    if (message.mFlagLoaded == 1) {
                        mListeners.loadMessageForViewFinished(messageId);
                        return;
                    }

                    account = Account.restoreAccountWithId(mContext, message.mAccountKey);
                    mailbox = Mailbox.restoreMailboxWithId(mContext, message.mMailboxKey);
                    if (account == null || mailbox == null) {
                        mListeners.loadMessageForViewFailed(messageId, "null account or mailbox");
                        return;
                    }

                    TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(mContext, account));
                    Store remoteStore = Store.getInstance(account, mContext);

                    // A search result is loaded from the mailbox it was found in
                    String remoteServerId = mailbox.mServerId;
                    // Search results sit in the search mailbox locally but are fetched from their
                    // source folder.
                    if (!TextUtils.isEmpty(message.mProtocolSearchInfo)) {
                        remoteServerId = message.mProtocolSearchInfo;
                    }
                    remoteFolder = remoteStore.getFolder(remoteServerId);
                    remoteFolder.open(Folder.OpenMode.READ_WRITE);

                    // Get the remote message and fully download it
                    com.valvoza.emailcommon.mail.Message remoteMessage = remoteFolder.getMessage(message.mServerId);
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);
                    remoteFolder.fetch(new com.valvoza.emailcommon.mail.Message[] { remoteMessage }, fp, null);
                    // The row is found again by account, mailbox and server id. Its load status
                    // becomes 1 once the full body is stored.
                    copyOneMessageToProvider(remoteMessage, account, mailbox, 1);

                    mListeners.loadMessageForViewFinished(messageId);
                    if (LOG.isInfoEnabled()){
                        LOG.info(String.format("Succesfully loaded message in new thread: messageId = %d",messageId));
                    }

                } catch (MessagingException me) {
                    if (Logging.LOGD) {
                        Log.v("Email", "", me);
                    }
                    mListeners.loadMessageForViewFailed(messageId, me.getMessage());
                    return;

                } catch (RuntimeException rte) {
                    mListeners.loadMessageForViewFailed(messageId, rte.getMessage());
                    return;

                } finally {

                    closeRemoteFolderSafe(remoteFolder);
                }
            }
        });
    }

    /**
     * Attempts to load an attachment
     * 
     * @param accountId
     * @param messageId
     * @param mailboxId
     * @param attachmentId The attachment to load.
     * @param listener
     * @param background
     */
    public void loadAttachment(final long accountId, final long messageId, final long mailboxId,
            final long attachmentId, final MessagingListener listener,
            final boolean background) {
        mListeners.loadAttachmentStarted(accountId, messageId, attachmentId, true);
        if (LOG.isInfoEnabled()){
            LOG.info(String.format("About to start loading attachment in new thread: accountId = %d, mailboxId = %d, messageId = %d, attachmentId = %d",accountId,mailboxId,messageId,attachmentId));
        }
        put("loadAttachment", null, listener, new Runnable() {
            @Override
            public void run() {
                Folder remoteFolder = null;
                try {
                    EmailContent.Attachment attachment = EmailContent.Attachment.restoreAttachmentWithId(mContext, attachmentId);
                    if (attachment == null) {
                        mListeners.loadAttachmentFailed(
                                accountId, messageId, attachmentId,
                                new MessagingException("The attachment is null"),
                                background);
                        return;
                    }
                    // An attachment file that is already present finishes without a server call.
                    if (Utility.attachmentExists(mContext, attachment)) {
                        mListeners.loadAttachmentFinished(accountId, messageId, attachmentId);
                        return;
                    }


                    Account account = Account.restoreAccountWithId(mContext, accountId);
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
                    if (account == null || mailbox == null || message == null) {
                        mListeners.loadAttachmentFailed(
                                accountId, messageId, attachmentId,
                                new MessagingException("Account, mailbox, message or attachment are null"),
                                background);
                        return;
                    }

                    TrafficStats.setThreadStatsTag(TrafficFlags.getAttachmentFlags(mContext, account));
                    Store remoteStore = Store.getInstance(account, mContext);
                    remoteFolder = remoteStore.getFolder(mailbox.mServerId);
                    if (remoteFolder == null) {
                        mListeners.loadAttachmentFailed(
                                accountId, messageId, attachmentId,
                                new MessagingException("Can't download attachment from server"),
                                background);
                        return;
                    }
                    remoteFolder.open(Folder.OpenMode.READ_WRITE);

                    // A bare message for the UID. Its body is built locally, so the fetch asks
                    // only for the single part below.
                    com.valvoza.emailcommon.mail.Message storeMessage = remoteFolder.createMessage(message.mServerId);

                    // Mock a message with a single part to fetch the attachment.
                    MimeBodyPart storePart = new MimeBodyPart();
                    storePart.setSize((int) attachment.mSize);
                    // The part carries the location saved for the attachment in this header, plus
                    // its MIME type, file name and base64 encoding, so the fetch can target and
                    // decode that one part.
                    storePart.setHeader("X-Android-Attachment-StoreData",
                            attachment.mLocation);
                    storePart.setHeader("Content-Type", String.format("%s;\n name=\"%s\"",
                            attachment.mMimeType,
                            attachment.mFileName));
                    storePart.setHeader("Content-Transfer-Encoding", "base64");

                    MimeMultipart multipart = new MimeMultipart();
                    multipart.setSubType("mixed");
                    multipart.addBodyPart(storePart);

                    storeMessage.setHeader("Content-Type", "multipart/mixed");
                    storeMessage.setBody(multipart);

                    FetchProfile fp = new FetchProfile();
                    fp.add(storePart);
                    // Progress goes through the controller's bridge for this message and
                    // attachment.
                    remoteFolder.fetch(new com.valvoza.emailcommon.mail.Message[] {storeMessage}, fp, 
                            mController.new MessageRetrievalListenerBridge(messageId, attachmentId));

                    // A missing body means the part wasn't delivered; that becomes a failure
                    // below.
                    if (storePart.getBody() != null) {
                        LegacyConversions.saveAttachmentBody(mContext, storePart,
                                attachment, accountId);
                    } else {
                        // The attachment could not be loaded from the server
                        throw new MessagingException("Attachment not loaded.");
                    }

                    if (LOG.isInfoEnabled()){
                        LOG.info(String.format("Loading attachment completed: accountId = %d, mailboxId = %d, messageId = %d, attachmentId = %d",accountId,mailboxId,messageId,attachmentId));
                    }
                    mListeners.loadAttachmentFinished(accountId, messageId, attachmentId);

                } catch (MessagingException me) {
                    if (Logging.LOGD) {
                        Log.v("Email", "", me);
                    }
                    mListeners.loadAttachmentFailed(accountId, messageId, attachmentId, me, background);
                } catch (IOException ioe) {
                    // An IOException is only logged; listeners get neither finished nor failed for
                    // it.
                    Log.e("Email", "Error while storing attachment." + ioe.toString());
                } finally {
                    closeRemoteFolderSafe(remoteFolder);
                }
            }
        });
    }

    /**
     * Closes without expunge (false). It accepts null and swallows errors so it can run in finally
     * blocks; callers here ignore its result.
     */
    private boolean closeRemoteFolderSafe(Folder remoteFolder) {
        
        if (remoteFolder == null) {
            return false;
        }
        try { 
            remoteFolder.close(false);
            return true;
        } catch(Exception e) {
            Log.e("Email", "Fail close the remote folder", e);
            return false;
        }
    }
    
    
    /**
     * Attempt to send any messages that are sitting in the Outbox.
     * 
     * @param account
     * @param sentFolderId
     * @param listener
     */
    public void sendPendingMessages(final Account account, final long sentFolderId, MessagingListener listener) {
        // Queued, and dropped if a non-null listener is no longer registered when its turn comes.
        put("sendPendingMessages", null, listener, new Runnable() {
            @Override
            public void run() {
                sendPendingMessagesSynchronous(account, sentFolderId);
            }
        });
    }
    
    /**
     * Orders newest server time stamp first, with nulls last. Time stamps 300, 100 and 200 sort as
     * 300, 200, 100.
     */
    public class LocalMessageInfoComparator implements Comparator<LocalMessageInfo>{

        @Override
        public int compare(LocalMessageInfo o1, LocalMessageInfo o2) {
            if (o1 == null){
                return 1;
            } else if (o2 == null){
                return -1;
            }
            
            try{
                return o2.mServerTimeStamp != o1.mServerTimeStamp ? (o2.mServerTimeStamp > o1.mServerTimeStamp) ? 1 : -1 : 0;
            }
            catch (Exception e) { /*No good reson for failing*/ }
            
            return 0;
        }
        
    }
    
    /**
     * Snapshot of one local message row used during a sync: read, star, load status, server id,
     * flags and server time stamp.
     */
    public static class LocalMessageInfo {
        /**
         * Indices into PROJECTION. mailboxKey and accountKey, at positions 5 and 6, are selected
         * but not read, and the indices must stay in step with the array's order.
         */
        private static final int COLUMN_ID = 0;
        private static final int COLUMN_FLAG_READ = 1;
        private static final int COLUMN_FLAG_FAVORITE = 2;
        private static final int COLUMN_FLAG_LOADED = 3;
        private static final int COLUMN_SERVER_ID = 4;
        private static final int COLUMN_FLAGS = 7;
        private static final int COLUMN_SERVER_TIMESTAMP = 8;

        private static final String[] PROJECTION = new String[] { "_id",
                "flagRead", "flagFavorite",
                "flagLoaded", "syncServerId", "mailboxKey",
                "accountKey", "flags",
                "syncServerTimeStamp" };

        final long mId;

        final boolean mFlagRead;

        final boolean mFlagFavorite;

        /**
         * 0 makes synchronizeMailboxGeneric treat the message as unsynced.
         */
        final int mFlagLoaded;

        final String mServerId;

        final int mFlags;

        /**
         * Used to find the oldest local message and to order messages in choseMessagesToSync.
         */
        final long mServerTimeStamp;

        public static final LocalMessageInfo[] EMPTY_ARRAY = new LocalMessageInfo[0];

        public LocalMessageInfo(Cursor c) {
            mId = c.getLong(COLUMN_ID);
            // Stored as integers; any non-zero value reads as true.
            mFlagRead = c.getInt(COLUMN_FLAG_READ) != 0;
            mFlagFavorite = c.getInt(COLUMN_FLAG_FAVORITE) != 0;
            mFlagLoaded = c.getInt(COLUMN_FLAG_LOADED);
            mServerId = c.getString(COLUMN_SERVER_ID);
            mFlags = c.getInt(COLUMN_FLAGS);
            mServerTimeStamp = c.getLong(COLUMN_SERVER_TIMESTAMP);
        }
    }
    
    /**
     * Send any pending messages contained in the outbox.
     * 
     * Sending is deferred for messages that have unloaded attachments.
     * 
     * @param account
     * @param sentFolderId
     */
    public void sendPendingMessagesSynchronous(final Account account, final long sentFolderId) {
        LogMF.info(LOG_SEND_MESSAGE,
                "sendPendingMessagesSynchronous() - About to start sending SMTP message: accountId = {0}, sentFolder = {1}",
                account.mId, sentFolderId);

        // Tags this thread's traffic with the account's SMTP flags.
        TrafficStats.setThreadStatsTag(TrafficFlags.getSmtpFlags(mContext, account));

        final NotificationController nc = NotificationController.getInstance(mContext);
        // 1.  Find outbox
        long outboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX);
        // Without an outbox, only a log line is written and no listener event is sent.
        if (outboxId == Mailbox.NO_MAILBOX) {
            LogMF.warn(LOG_SEND_MESSAGE,
                    "sendPendingMessagesSynchronous() - failed to send - no outbox", null);
            return;
        }

        final ContentResolver resolver = mContext.getContentResolver();
        // Set up a cursor of the outbox messages that didn't fail to send
        Cursor c =
                resolver.query(EmailContent.Message.CONTENT_URI,
                        EmailContent.Message.ID_COLUMN_PROJECTION,
                        MAILBOX_KEY_AND_NOT_SEND_FAILED, new String[] { Long.toString(outboxId) },
                        null);
        try {
            // An empty outbox returns before sendPendingMessagesStarted, so listeners see nothing.
            if (c.getCount() <= 0) {
                LogMF.debug(LOG_SEND_MESSAGE,
                        "sendPendingMessagesSynchronous() - No messages to send", null);
                return;
            }
            // Id -1 announces the batch; each message then gets its own started event with its id.
            mListeners.sendPendingMessagesStarted(account.mId, -1);
            
            Sender sender = Sender.getInstance(mContext, account);

            Store remoteStore = Store.getInstance(account, mContext);

            int failInSendingMailsCounter = 0;

            // When the store needs the sent copy, a sent message's row is moved into sentFolderId;
            // otherwise the row is deleted.
            boolean requireMoveMessageToSentFolder = remoteStore.requireCopyMessageToSentFolder();
            ContentValues moveToSentValues = null;
            if (requireMoveMessageToSentFolder) {
                // Reused across messages. engineFeed is overwritten before each update.
                moveToSentValues = new ContentValues();
                moveToSentValues.put("mailboxKey", sentFolderId);
            }

            while (c.moveToNext()) {

                long sendingMessageId = -1;
                try {
                    sendingMessageId = c.getLong(0);
                    mListeners.sendPendingMessagesStarted(account.mId, sendingMessageId);

                    // Messages with unloaded attachments are skipped and not counted as failures,
                    // so they stay in the outbox.
                    if (Utility.hasUnloadedAttachments(mContext, sendingMessageId)) {
                        // Don't send messages whose attachments are not loaded yet
                        if (Email.DEBUG) {
                            Log.d("Email", "Can't send #" + sendingMessageId + "; unloaded attachments");
                        }
                        LogMF.debug(LOG_SEND_MESSAGE,
                                "Can't send #" + sendingMessageId + "; unloaded attachments", null);
                        continue;
                    }

                    LogMF.debug(
                            LOG_SEND_MESSAGE,
                            "sendPendingMessagesSynchronous() - about to send message: messageId = {0}",
                            sendingMessageId);
                    sender.sendMessage(sendingMessageId);

                } catch (MessagingException me) {
                    LogMF.debug(LOG_SEND_MESSAGE, "Internal exception while sending the message: {0}",me.getMessage());
                    
                    // Here, we handle IMAP new login if needed
                    if ((me instanceof AuthenticationFailedException)
                            && !handleImapOAuthLoginFailedIfNeeded(account, outboxId, mAuthLoginCallback)) {
                        nc.showLoginFailedNotification(account.mId);
                    }
                    // Each failure is reported with the message id, handed to the retry manager,
                    // and counted for the summary error.
                    mListeners.sendPendingMessagesFailed(account.mId, sendingMessageId, me);

                    SendMessageRetryManager.onMessageFailedToSend(mContext,sendingMessageId);
                    failInSendingMailsCounter++;
                    continue;
                } catch (Exception e) {
                    
                    // Other exceptions are counted and handed to the retry manager the same way,
                    // but not reported per message.
                    SendMessageRetryManager.onMessageFailedToSend(mContext,sendingMessageId);
                    failInSendingMailsCounter++;
                    continue;
                }

                // The synced-table row of the sent message is updated or deleted together with the
                // message.
                Uri syncedUri = ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI, sendingMessageId);
                LogMF.debug(LOG_SEND_MESSAGE,
                        "sendPendingMessagesSynchronous() - about to move message to sent folder: messageId = {0}",
                        sendingMessageId);
                if (requireMoveMessageToSentFolder) {
                    EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext,
                            sendingMessageId);
                    // A row that vanished after sending is left alone.
                    if (msg == null) {
                        continue;
                    }

                    // The stored body is rewritten only when the 0x20000 bit is clear. The
                    // attachment files are deleted only when bit value 2 is set.
                    if ((msg.mFlags & 0x20000) == 0) {
                        Rfc822Output.updateImapEmailBodyAfterSent(mContext, sendingMessageId,
                                false, true);
                    }

                    if ((msg.mFlags & 2) != 0) {
                        AttachmentUtilities.deleteAllAttachmentFiles(mContext, account.mId,
                                sendingMessageId);
                    }

                    msg.mEngineFeedType = 0;
                    moveToSentValues.put("engineFeed", msg.mEngineFeedType);

                    // Writes mailboxKey = sentFolderId and engineFeed = 0 through the synced URI.
                    resolver.update(syncedUri, moveToSentValues, null, null);

                } else {
                    AttachmentUtilities.deleteAllAttachmentFiles(mContext, account.mId,
                            sendingMessageId);
                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                            sendingMessageId);
                    // Without a sent copy, both the message row and its synced row are deleted.
                    resolver.delete(uri, null, null);
                    resolver.delete(syncedUri, null, null);

                }
            } // while sending messages
            
            // Completed is sent and the login notification cleared even when some messages failed.
            mListeners.sendPendingMessagesCompleted(account.mId);
            nc.cancelLoginFailedNotification(account.mId);
            
            // With failures, a displayable plural message is thrown and caught below, so listeners
            // then also get sendPendingMessagesFailed with id -1. With 3 messages and 1 failure,
            // listeners get completed, then failed with the plural text for 1.
            if (failInSendingMailsCounter > 0) {
                Resources res = mContext.getResources();
                String failMessage = res.getQuantityString(
                        R.plurals.unsent_messages_error_message, failInSendingMailsCounter,
                        failInSendingMailsCounter);
                throw new MessagingException(MessagingException.DISPLAYABLE_MESSAGE, failMessage);
            }
        } catch (MessagingException e) {

            // If there is an authentication issue, try to refresh the login and
            // notify the user on failure
            if ((e instanceof AuthenticationFailedException)
                    && !handleImapOAuthLoginFailedIfNeeded(account, outboxId, mAuthLoginCallback)) {
                nc.showLoginFailedNotification(account.mId);
            }
            mListeners.sendPendingMessagesFailed(account.mId, -1, e);
        } catch (Exception e) {
            mListeners.sendPendingMessagesFailed(account.mId, -1, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }
    
    /**
     * Checks mail for one account in the background: sends pending messages, then synchronizes
     * the inbox and the sent folder. Skipped if the same check is already queued or running.
     * 
     * @param accountId the account to check
     * @param tag optional nonce to use for identifying results
     * @param listener optional completion/progress listener
     */
    public void checkMailInBackground(final long accountId, final long tag, final MessagingListener listener) {

        // Check and enqueue happen under one lock, so two callers can't both queue the same
        // account's check.
        synchronized (mCheckMailBackgroundEnqueSyncObj) {

            // Ids look like checkMail-7 for account 7.
            String commandId = genCheckMailInBackgroundCommandId(accountId);

            // Skipped when a command with this id is running or waiting.
            if (checkIfShouldEnqueueCheckMailInBackgroundCommand(commandId)) {
                mListeners.checkMailStarted(mContext, accountId, tag);

                if (LOG.isInfoEnabled()){
                    LOG.info(String.format("About to start checkMail (IMAP timeout sync) in new thread: accountId = %d, tag = %d",accountId,tag));
                }
                BatteryStatusReporter.reportCurrentBatteryLevel(mContext);
                
                // A folder-list command that is due is queued ahead of checkMail, so it runs
                // first.
                enqueueListFolderActionIfNeeded(accountId);

                put("checkMail", commandId, listener, new Runnable() {
                    @Override
                    public void run() {
                        long inboxId = Mailbox.NO_MAILBOX;
                        Account account = Account.restoreAccountWithId(mContext, accountId);
                        if (account != null) {
                            // first handle outgoing mail (if needed)
                            long sentFolderId = Mailbox.findMailboxOfType(mContext, accountId,
                                    Mailbox.TYPE_SENT);

                            // if we have no sent folder log a warning
                            if (sentFolderId != Mailbox.NO_MAILBOX) {
                                // Sending runs before the syncs, so queued outbox messages go out
                                // first.
                                sendPendingMessagesSynchronous(account, sentFolderId);
                            } else {
                                LogMF
                                        .warn(LOG,
                                                "checkMailInBackground - sendPendingMessagesSynchronous will not run "
                                                        + "because there is no sent folder for this account. (No sending messages from alarm): accountId = {0}",
                                                accountId);
                            }

                            // sync the inbox

                            inboxId = Mailbox.findMailboxOfType(mContext, accountId,
                                    Mailbox.TYPE_INBOX);
                            if (inboxId != Mailbox.NO_MAILBOX) {
                                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, inboxId);
                                if (mailbox != null) {
                                    // uiDriven false selects new-messages-only mode with the
                                    // next-UID shortcut.
                                    synchronizeMailboxSynchronous(account, mailbox, false);
                                }
                            }

                            // sync sent after inbox
                            if (sentFolderId != Mailbox.NO_MAILBOX) {
                                Mailbox mailbox = Mailbox
                                        .restoreMailboxWithId(mContext, sentFolderId);
                                if (mailbox != null) {
                                    synchronizeMailboxSynchronous(account, mailbox, false);
                                }
                            }

                        }

                        if (LOG.isInfoEnabled()){
                            LOG.info(String.format("checkMail finished succesfully (IMAP timeout sync): accountId = %d, tag = %d",accountId,tag));
                        }
                        
                        BatteryStatusReporter.reportCurrentBatteryLevel(mContext);

                        // Sent in every case. inboxId stays NO_MAILBOX when the account is missing
                        // or has no inbox.
                        mListeners.checkMailFinished(mContext, accountId, inboxId, tag);

                    }
                });

            } else {
                if (LOG.isInfoEnabled()){
                    LOG.info(String.format("CANCELLED because already exists in queue - checkMail (IMAP timeout sync): accountId = %d, tag = %d",accountId,tag));
                }

            }
        }

    }

    private String genCheckMailInBackgroundCommandId(long accountId) {
        return "checkMail-" + accountId;
    }
    
    /**
     * Returns false when the id equals the running command's id or the id of a queued command; an
     * empty id always allows the enqueue.
     */
    private boolean checkIfShouldEnqueueCheckMailInBackgroundCommand(final String commandId) {
        if (TextUtils.isEmpty(commandId)) {
            // always enqueue when the command ID isn't defined
            return true;
        }

        if (commandId.equals(mCurrentActiveCommandId)) {
            return false;
        }
        
        // Command.equals compares its id with a String, which is why a String id can be matched
        // against queued commands here. The queue's iterator is weakly consistent, so the worker
        // taking commands meanwhile doesn't make the scan throw.
        for (Command command : mCommands) {
            if (command.equals(commandId)) {
                return false;
            }
        }
        return true;
        
    }

    private void enqueueListFolderActionIfNeeded(final long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        
        long currTime = System.currentTimeMillis();
        // Example: a last full sync 5 hours ago returns here, while one 7 hours ago passes on.
        if(currTime - account.mLastFullSyncTime < MIN_TIME_BETWEEN_BACKGROUND_FOLDER_LIST_SYNC_MILLIS) {
            return;  
        }
        
        // full-sync wasn't done for this account for a long time, so do it now
        LogMF.info(LOG, "enqueueListFolderActionIfNeeded(), account [{0}] - enough time (at least [{1}]) has passed since previous account "
                + "full-sync, so we will enqueue a 'listFolders' action. prev sync time: [{2}], now: [{3}].",
                accountId, MIN_TIME_BETWEEN_BACKGROUND_FOLDER_LIST_SYNC_MILLIS, account.mLastFullSyncTime, currTime);
        
        // The time is stored before listFolders runs, so even a failed folder sync is not tried
        // again for six hours.
        account.mLastFullSyncTime = currTime;
        ContentValues cv = new ContentValues();
        cv.put("lastFullSyncTime", account.mLastFullSyncTime);
        account.update(mContext, cv);
        
        // With a null listener, the command runs whatever listeners are registered.
        listFolders(accountId, null);
    }

    /**
     * One queued unit of work: the runnable, a listener that must still be registered for it to
     * run, a description for toString, and an optional id for duplicate checks.
     */
    private static class Command {
        public Runnable runnable;

        public MessagingListener listener;

        public String description;

        public String id;

        @Override
        public String toString() {
            return description;
        }

        /**
         * Matches a String equal to the id, never another Command. A command without an id matches
         * nothing. The queue scan in checkIfShouldEnqueueCheckMailInBackgroundCommand depends on
         * this.
         */
        @Override
        public boolean equals(Object o) {
            if (id == null) {
                return false;
            }
            if (o == null) {
                return false;
            }
            if (!(o instanceof String)) {
                return false;
            }
            String otherId = (String) o;
            return id.equals(otherId);
        }

        @Override
        public int hashCode() {
            if (id != null) {
                return id.hashCode();
            } else {
                return super.hashCode();
            }
        }
    }

    /**
     * Total message count and ids of unread messages added by a sync. The list must not be null,
     * since the finished event reads its size.
     */
    private static class SyncResults {
        public final int mTotalMessages;
        public final ArrayList<Long> mAddedMessages;

        public SyncResults(int totalMessages, ArrayList<Long> addedMessages) {
            if (addedMessages == null) {
                throw new IllegalArgumentException("addedMessages must not be null");
            }
            mTotalMessages = totalMessages;
            mAddedMessages = addedMessages;
        }
    }

}
