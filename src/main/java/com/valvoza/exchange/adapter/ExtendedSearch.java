package com.valvoza.exchange.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.report.ErrorAnalyticsAgent;
import com.valvoza.exchange.EasResponse;
import com.valvoza.exchange.EasSyncService;
import com.valvoza.exchange.utility.EasPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class implements the extended email search logic.
 * It searches the server for message headers received between a start date and an end date. The end date is
 * chosen (see {@link ExtendedSearchUtil}) so that the number of messages in the range lies between a minimum and
 * a maximum amount, which are stored per account. The headers are then fetched in pages of {@link #RANGE} messages.
 * It also fetches full message bodies with ItemOperations requests.
 */
public class ExtendedSearch{
    private static final Logger LOG = Logger.getLogger(ExtendedSearch.class);
    
    /**
     * Default minimum and maximum amount of messages that a search range should contain.
     */ 
    private static final int DEFAULT_MIN_AMOUT = 10;
    private static final int DEFAULT_MAX_AMOUT = 50;
    private static final int MIN_MAX_VALUE     = 10;
    private static final int MIN_MIN_VALUE     =  5;
    /**
     * Page size for header requests, including the first request.
     */
    private static final int RANGE = 25;
    /**
     * Per-account values, falling back to 10 and 50 when none is stored.
     */
    private static int getMinAmountToSearch(Context context, long accountId) {
        return EasPreferences.getInstance(context).getEasExtendedSearchMinTargetCount(accountId, DEFAULT_MIN_AMOUT);
    }
    private static int getMaxAmountToSearch(Context context, long accountId) {
        return EasPreferences.getInstance(context).getEasExtendedSearchTargetCount(accountId, DEFAULT_MAX_AMOUT);
    }
    
    /**
     * Hanle when server returned error code 12 on search, we try to reduce the amount of emails to fetch.
     */
    private static void onError12(final Context context, final long accountId, final int countReturned) {
        // Halve both targets, floor them at 10 and 5, and store them per account, so every later
        // search for this account uses the smaller values. Nothing here raises them again.
        // Example: 50/10 becomes 25/5, then 12/5, then 10/5, where it stays.
        final int previousMaxValue = getMaxAmountToSearch(context, accountId);
        int newMaxValue = previousMaxValue / 2;
        
        final int previousMinValue = getMinAmountToSearch(context, accountId);
        int newMinValue = previousMinValue / 2;
        
        if (newMaxValue < MIN_MAX_VALUE) {
            newMaxValue = MIN_MAX_VALUE;
        }
        if (newMinValue < MIN_MIN_VALUE) {
            newMinValue = MIN_MIN_VALUE;
        }
        EasPreferences.getInstance(context).setEasExtendedSearchTargetCount(accountId, newMaxValue);
        EasPreferences.getInstance(context).setEasExtendedSearchMinTargetCount(accountId, newMinValue);
        
        // Report on this event...
        final ErrorAnalyticsAgent errorAnalyticsAgent = new ErrorAnalyticsAgent(context);
        // The detail reads accountId=oldMin/oldMax-newMin/newMax followed by the count of results
        // parsed.
        errorAnalyticsAgent.reportError(
                "reduce_extended_search", String.valueOf(accountId) + "=" + previousMinValue + "/" + previousMaxValue 
                        + "-" + newMinValue + "/" + newMaxValue + " Count=" + countReturned, ExtendedSearch.class.getName(), false);
        
        LogMF.warn(LOG, "onError12() - reduced the search target from {0} to {1}, search min from {2} to {3} ", previousMaxValue, newMaxValue, previousMinValue, newMinValue);
        
    }

    /**
     * Search for emails accordingly to extended search algorithm. The end of the search range is chosen so that the
     * amount of messages in the range fits the configured minimum and maximum, and at most the maximum amount of
     * headers is fetched.
     * @param context
     * @param accountId
     * @param startDate
     * @param dontuse not used
     * @param messages output list. Emails will be appended to this list
     * @return Whether the search end time was moved before the current time. If so you should not delete messages
     * outside the range as it probably contains messages that we haven't got from the operation.
     * @throws MessagingException 
     * @throws IOException 
     */
    public static synchronized boolean searchForHeadersInRange(final Context context, final long accountId, final long startDate, 
            final long dontuse, final List<EmailContent.Message> out_messages) throws MessagingException, IOException {
        
        LogMF.info(LOG, "searchForHeadersInRange() - started: accountId = {0}, startDate = {1} ", accountId, startDate);
        
        ExtendedSearchUtil.Callback callback = new ExtendedSearchUtil.Callback() {
            
            @Override
            public int getTotalMessages(long endDate) throws MessagingException, IOException {
                // This count asks only for the single slot "0-0" into a throwaway list, since only
                // the server's total is used. It passes endDate without the rounding up to the next
                // second that the final fetch adds. It runs before any Wi-Fi check, so every counting step is a
                // server request on whatever network is active.
                return ExtendedSearch.searchForHeadersInRange(context, accountId, startDate, endDate, 0, 1, new ArrayList<EmailContent.Message>());
            }
        };
        
        ExtendedSearchUtil searchUtil = new ExtendedSearchUtil(callback, getMinAmountToSearch(context, accountId), getMaxAmountToSearch(context, accountId));
        long now = System.currentTimeMillis();
        long endDate = searchUtil.getEndTimeForHeadersRange(startDate, now);
        
        // Nothing on the server up to now, so nothing is fetched and the caller may treat the full
        // range as complete.
        if (searchUtil.getTotalMessages() == 0) {
            LogMF.info(LOG, "searchForHeadersInRange() - finished. Toltal messages in search = 0", null);
            return false;
        }
        
        // Wi-Fi is required only from here on. Without it the search fails with MessagingException
        // instead of returning a partial list.
        if (!isConnectedToWifi(context)) {
            LogMF.info(LOG, "Get headers aborted. No wifi connection: AccountId = {0}", accountId);
            throw new MessagingException("No wifi connection");
        }
        
        // Now when we know our boundries, lets fill the messages.
        long searchEndDate = (endDate / 1000 + 1) * 1000;  // The end of the range is sent as "less than" in whole seconds, so round up past endDate to include it.
        final int maxAmount = getMaxAmountToSearch(context, accountId);
        int totalResults = searchForHeadersInRange(context, accountId, startDate, searchEndDate, 0, Math.min(RANGE, maxAmount), out_messages);
        
        // we don't want to get too much emails as well. If we got more than we want, lets drop this.
        totalResults = Math.min(totalResults, maxAmount);
        
        // Fetch the remaining pages of RANGE emails.
        for (int iteration = 1; iteration <= ((totalResults - 1) / RANGE); iteration++) {
            // Checked before each page. A drop part way through throws, and pages already fetched
            // stay in out_messages.
            if (!isConnectedToWifi(context)) {
                LogMF.info(LOG, "Get headers aborted. No wifi connection: AccountId = {0}", accountId);
                throw new MessagingException("No wifi connection");
            }
            searchForHeadersInRange(context, accountId, startDate, searchEndDate, iteration * RANGE, Math.min(RANGE, totalResults - iteration * RANGE), out_messages); 
        }
        
        // After searching all ranges, lets notify the number of messages received
        LogMF.info(LOG, "searchForHeadersInRange() - finished. Toltal messages in search = {0}, Total messages received = {1}. AccountId = {2}, startDate = {3} ", totalResults, out_messages.size(), accountId, startDate);
        
        // Returns false both when the full range up to now was kept and when it held fewer than
        // the minimum. Returns true only when the end was pulled back, so messages after endDate
        // were not fetched.
        return endDate != now;
    }

    
    
    /**
     * sends the search query request to the server.
     * @param context
     * @param accountId
     * @param startDate
     * @param endDate
     * @param startInd - offset start index (0-based inclusive).
     * @param count - max amount of emails to return
     * @param out_messages output list. Emails will be appended to this list
     * @return total amount of messages in the range on the server
     * @throws IOException 
     * @throws MessagingException 
     */
    private static int searchForHeadersInRange(final Context context, final long accountId, final long startDate, final long endDate, 
            final int startInd, final int count, final List<EmailContent.Message> out_messages) throws MessagingException, IOException{       
        LogMF.debug(LOG, "searchForHeadersInRange() stated. accountId={0}, startDate={1}, endDate={2}, offset={3}, limit={4}",
                new Object[]{Long.valueOf(accountId), Long.valueOf(startDate), Long.valueOf(endDate),
                Integer.valueOf(startInd), Integer.valueOf(count)});
        // Get the sync service for the account       
        Account acct = Account.restoreAccountWithId(context, accountId);
        // An unknown account fails before any request is built.
        if (acct == null)
            throw new MessagingException("Unknown accountId: " + accountId);
        
        EasSyncService svc = EasSyncService.setupServiceForAccount(context, acct);
        if (svc == null)
            throw new MessagingException("Failed to get sync service for accountId: " + accountId);
        
        try {
           
            Serializer s = new Serializer();
            s.start(Tags.SEARCH_SEARCH).start(Tags.SEARCH_STORE);
            s.data(968, "Mailbox");
            s.start(969).start(979);
            s.data(Tags.SYNC_CLASS, "Email"); 
            // The pattern writes a literal '.000Z', so milliseconds are always dropped, and the
            // zone must be UTC for the Z to hold. Locale.ENGLISH keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
            final String startStr = sdf.format(startDate);
            final String endStr = sdf.format(endDate);
            s.start(Tags.SEARCH_GREATER_THAN);
            s.tag(Tags.EMAIL_DATE_RECEIVED);
            s.data(Tags.SEARCH_VALUE, startStr); // format accepted - for example: 2013-02-20T00:00:00.000Z
            s.end(); // GREATER_THAN
            s.start(Tags.SEARCH_LESS_THAN);
            s.tag(Tags.EMAIL_DATE_RECEIVED);
            s.data(Tags.SEARCH_VALUE, endStr); // format accepted - for example: 2013-02-20T00:00:00.000Z
            s.end(); // LESS_THAN
            
            s.end().end(); // AND, QUERY

            s.start(970);
            
            // The index range is inclusive: startInd 25 with count 25 gives "25-49", and count 1
            // gives "0-0". count must be at least 1, or the end falls before the start.
            s.tag(983).data(Tags.SEARCH_RANGE,
                    String.valueOf(startInd) + "-" + (startInd + count - 1));
            s.end().end().end().done();   
            EasResponse resp;
    
            resp = svc.sendHttpClientPost("Search", s.toByteArray());
            try {
                int code = resp.getStatus();
                if (code == HttpStatus.SC_OK) {
                    InputStream is = resp.getInputStream();
                    try {
                        ExtendedSearchParser sp = new ExtendedSearchParser(is, svc);
                        sp.parse();
                        // Status 12 lowers the stored targets for later searches and still fails
                        // this call, because isSuccess requires a store status of 1. The lowering
                        // has to come before that check, or it would never run.
                        if (sp.getStoreStatus() == 12) {
                            onError12(context, accountId, sp.getResult().size());
                        }
                        
                        if (!sp.isSuccess()) {
                            LogMF.error(LOG, null, "searchForHeadersInRange() Error. Store status code = {0}",
                                    new Object[]{Integer.valueOf(sp.getStoreStatus())});
                            throw new MessagingException("Server failed to search. Store status code = " + sp.getStoreStatus());
                        }
                        List<EmailContent.Message> parsedMessages = sp.getResult();
                        int totalResultsOnServer = sp.getTotalResults();
                        out_messages.addAll(parsedMessages);
                        LogMF.info(LOG, "searchForHeadersInRange() finished. Total Messages = {0}, Received Messages = {1}", totalResultsOnServer, parsedMessages.size());
                        // This is the server's total for the whole date range, not the number of
                        // headers this page appended.
                        return totalResultsOnServer;
                    } finally {
                        // The inner finally closes the stream before the outer one closes the
                        // response.
                        is.close();
                    }
                } else {
                    LogMF.error(LOG, null, "searchForHeadersInRange() Error. Code = {0}",
                            new Object[]{Integer.valueOf(code)});
                    svc.userLog("Search returned " + code);
                    throw new MessagingException("Request to exchange server failed. HttpStatus = " + code);
                }
            } finally {   
                resp.close();   
            }        
        } catch (IOException e) {
            // IOExceptions are noted in the user log and rethrown unchanged, including the one the
            // parser throws for an unexpected top element.
            svc.userLog("Search exception " + e);
            throw e;
        }
    }
    
    /**
     * Fetches full bodies one id at a time and appends each one found. It shares the class lock
     * with the header search, so the two never run at once.
     */
    public static synchronized int fetchFullBodies(final Context context, final long accountId, final long mailboxId, final List<String> messageIdsToFetch,
            final List<EmailContent.Message> out_messages) throws MessagingException {
        
        LogMF.info(LOG, "About to fetch message bodies: AccountId = {0}, MailboxId = {1} ids = {2}}", accountId, mailboxId, messageIdsToFetch.size());
        
        Account acct = Account.restoreAccountWithId(context, accountId);
        if (acct == null) {
            throw new MessagingException("Unknown accountId: " + accountId);
        }
        
        EasSyncService svc = EasSyncService.setupServiceForAccount(context, acct);
        if (svc == null) {
            throw new MessagingException("Failed to get sync service for accountId: " + accountId);
        }
        
        String serverId = null;
        
        // With -1 there is no mailbox, so bodies are fetched by search id across the account
        // instead of by server id inside one mailbox.
        if (mailboxId != -1L) {
            Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
            if (mailbox == null) {
                LOG.error("Failed to get mailbox for mailboxId:" + mailboxId);
                // Returns 0 without touching out_messages or sending any request.
                return 0;
            }
            serverId = mailbox.mServerId;
            if (serverId == null) {
                LOG.error("Failed to get serverID for mailboxId:" + mailboxId);
                return 0;
            }
        }
        
        // Each id is a separate request. An IOException skips only that id, while a
        // MessagingException ends the loop and propagates, leaving bodies already fetched in
        // out_messages.
        for (final String messageId : messageIdsToFetch) {
            try {
                EmailContent.Message message = null;
                if (serverId == null) {
                    message = fetchSingleBodyGlobal(acct, svc, messageId);
                } else {
                    message = fetchSingleBodyForMailbox(acct, svc, messageId, serverId);
                }
                
                if (message != null) {
                    out_messages.add(message);
                } else {
                    LogMF.warn(LOG, "Failed to fetch message body. No body found in response: AccountId = {0}, id = {1}}", accountId, messageId);
                    
                    // Report on this event.
                    final ErrorAnalyticsAgent errorAnalyticsAgent = new ErrorAnalyticsAgent(context);
                    errorAnalyticsAgent.reportError("fetch_body_error", messageId, ExtendedSearch.class.getName(), false);

                }
            } catch (IOException e) {
                LogMF.warn(LOG, e, "Failed to fetch message body: AccountId = {0}, id = {1}}",
                        new Object[]{Long.valueOf(accountId), messageId});
            }
        }
        
        // This counts everything in out_messages, including entries the list held before this
        // call.
        return out_messages.size();
     
    }


    private static boolean isConnectedToWifi(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or an active network not of type Wi-Fi such as mobile or Ethernet,
        // counts as not connected.
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    


    /**
     * Fetch single message body from server by its search id, without supplying mailbox id.
     * See also fetchSingleBodyForMailbox().
     * @param account
     * @param svc
     * @param messageSearchId
     * @return the fetched message, or null if none was returned
     * @throws MessagingException
     * @throws IOException
     */
    private static EmailContent.Message fetchSingleBodyGlobal(final Account account, final EasSyncService svc, final String messageSearchId) 
        throws MessagingException, IOException{
        
        LogMF.debug(LOG, "About to fetch single message body: SearchId = {0}", messageSearchId);
        
        Serializer s = new Serializer();
        s.start(Tags.ITEMS_ITEMS).start(Tags.ITEMS_FETCH);
        s.data(1287, "Mailbox");
        s.data(Tags.SEARCH_LONG_ID, messageSearchId); 
        s.start(1288);
        s.data(34, "2"); //Get data as MIME data which doesn't requires MIME body Parts.
        s.start(Tags.BASE_BODY_PREFERENCE);
        s.data(Tags.BASE_TYPE, "4"); 
        // Both fetch methods send the same value, 4 * 1024 * 1024 = 4194304, and should be kept in
        // step.
        s.data(1095, String.valueOf(4*1024*1024)); 
        s.end();
        
        s.end().end().end().done();
        
        return fetchSingleBodyInternal(svc, messageSearchId, s);
    }

   
    /**
     * Fetch single message body from server by its server id within the given mailbox.
     * @param account
     * @param svc
     * @param messageServerId
     * @param mailboxServerId
     * @return the fetched message, or null if none was returned
     * @throws MessagingException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    private static EmailContent.Message fetchSingleBodyForMailbox(final Account account, final EasSyncService svc, final String messageServerId, final String mailboxServerId)
    throws MessagingException, IOException{
        
        LogMF.debug(LOG, "About to fetch single message body: SearchId = {0}, MailboxId = {1}", messageServerId, mailboxServerId);
        
        Serializer s = new Serializer();
        s.start(Tags.ITEMS_ITEMS).start(Tags.ITEMS_FETCH);
        s.data(1287, "Mailbox");
        s.data(Tags.SYNC_COLLECTION_ID, mailboxServerId); 
        s.data(Tags.SYNC_SERVER_ID, messageServerId); 
        s.start(1288);
        s.data(34, "2"); //Get data as MIME data which doesn't requires MIME body Parts.
        s.start(Tags.BASE_BODY_PREFERENCE);
        s.data(Tags.BASE_TYPE, "4"); 
        s.data(1095, String.valueOf(1024*1024*4)); 
        s.end();
        
        s.end().end().end().done();
        
        return fetchSingleBodyInternal(svc, messageServerId, s);
    }


    /**
     * Returns null on a non-200 status or an empty body, and callers treat that as no body found.
     * The response is closed on every path, including when the parser throws.
     */
    private static EmailContent.Message fetchSingleBodyInternal(final EasSyncService svc, final String messageSearchId, Serializer s)
            throws IOException {
        final EasResponse resp = svc.sendHttpClientPost("ItemOperations", s.toByteArray());
        try {
            final int status = resp.getStatus();
            if (status == HttpStatus.SC_OK) {
                if (!resp.isEmpty()) {
                    final InputStream is = resp.getInputStream();
                    @SuppressWarnings("unused")
                    final int len = resp.getLength();
                    MimeItemOperationsParser p = new MimeItemOperationsParser(svc, is, messageSearchId);
                    p.parse();
                    return p.getMessage();
                }
                else {
                    LogMF.error(LOG, "Failed to fetch single message body. Restponce is empty: SearchId = {0}", new Object[]{messageSearchId});
                }
            } else {
                LogMF.error(LOG, "Failed to fetch single message body: SearchId = {0}, Status = {1}", new Object[]{messageSearchId, Integer.valueOf(status)});
            }
        } finally {
            resp.close();
        }
        return null;
    }
 
    
    static class ExtendedSearchParser extends Parser {
        private List<EmailContent.Message> mResults = new ArrayList<EmailContent.Message>();
        private int mSearchStatus;
        private int mStoreStatus;
        private int mTotalResults;
        private final EasSyncService mService;

        private ExtendedSearchParser(InputStream in, EasSyncService service) throws IOException {
            super(in);
            mService = service;
        }

        public List<EmailContent.Message> getResult() {
            return mResults;
        }

        public int getTotalResults() {
            return mTotalResults;
        }

        /**
         * Both statuses default to 0, so a reply missing either status element counts as a
         * failure.
         */
        public boolean isSuccess() {
            return mSearchStatus == 1 &&  mStoreStatus == 1;
        }
        public int getStoreStatus() {
            return mStoreStatus;
        }

        @Override
        public boolean parse() throws IOException {
            boolean res = false;
            if (nextTag(START_DOCUMENT) != Tags.SEARCH_SEARCH) {
                throw new IOException();
            }
            while (nextTag(START_DOCUMENT) != END) {
                if (tag == Tags.SEARCH_STATUS) {
                    final String status = getValue();
                    mSearchStatus = Integer.parseInt(status);
                    LogMF.debug(ExtendedSearch.LOG, "Search status = {0}", status);
                } else if (tag == Tags.SEARCH_RESPONSE) {
                    res |= parseResponse();
                } else {
                    skipTag();
                }
            }
            return res;
        }
       
        /**
         * Parse the "response" element
         * @throws IOException
         */
        private boolean parseResponse() throws IOException {
            boolean res = false;   
            while (nextTag(Tags.SEARCH_RESPONSE) != END) {

                if (tag == Tags.SEARCH_STORE) {
                    res |= parseStore();
                } else {
                    skipTag();
                }
            }
            return res;
        }
       
        /**
         * Parse the "store" element
         * @throws IOException
         */
        private boolean parseStore() throws IOException {      
            // One sync adapter and parser is created per store element and shared by all of its
            // results.
            EmailSyncAdapter adapter = new EmailSyncAdapter(mService);
            EmailSyncAdapter.EasEmailSyncParser parser = adapter.new EasEmailSyncParser(this, adapter);
            boolean res = false;
            while (nextTag(Tags.SEARCH_STORE) != END) {
                if (tag == Tags.SEARCH_STATUS) {
                    final String status = getValue();
                    mStoreStatus = Integer.parseInt(status);
                    LogMF.debug(ExtendedSearch.LOG, "Store parsed status = {0}", status);
                } else if (tag == Tags.SEARCH_TOTAL) {
                    // If a reply holds several store elements, the status and total of the last
                    // one win, and a missing total stays 0.
                    mTotalResults = getValueInt();
                } else if (tag == Tags.SEARCH_RESULT) {
                    res |= parseResult(parser);
                } else {
                    skipTag();
                }
            }
            return res;
        }
       
        private boolean parseResult(EmailSyncAdapter.EasEmailSyncParser parser)
            throws IOException {
            boolean res = false;
            
            // Each result element gets a fresh message, which is added only if a 975 element
            // appears inside it.
            EmailContent.Message msg = new EmailContent.Message();
            
            while (nextTag(Tags.SEARCH_RESULT) != END) {
                if (tag == Tags.SYNC_CLASS) {
                    getValue(); // skip class
                } else if (tag == Tags.SYNC_COLLECTION_ID) {
                    getValue();
                } else if (tag == Tags.SEARCH_LONG_ID) {
                    msg.mProtocolSearchInfo = getValue();
                } else if (tag == Tags.SEARCH_PROPERTIES) {
                    // The message is added by reference, so a SEARCH_LONG_ID element that follows this one
                    // still sets its search info. Results take the service's mailbox id, or -1
                    // when the service has no mailbox.
                    msg.mAccountKey= mService.mAccount.mId;
                    long resultsMailboxId = -1L;
                    if (mService.mMailbox != null) {
                        resultsMailboxId = mService.mMailbox.mId;
                    }
                    msg.mMailboxKey = resultsMailboxId;
                    msg.mFlagLoaded = 1; 
                    msg.mEngineFeedType = 2;
                    parser.pushTag(tag);
                    parser.addData(msg, tag);
                    mResults.add(msg);
                } else {
                    skipTag();
                }
            }
            return res;
        }
    }
}
