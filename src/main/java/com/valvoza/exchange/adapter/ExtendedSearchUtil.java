package com.valvoza.exchange.adapter;

import com.valvoza.emailcommon.mail.MessagingException;

import java.io.IOException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Utility class that finds the end date of a search range starting at a given start date,
 * so that the amount of messages in the range lies between a minimum and a maximum amount.
 * The range is narrowed or widened by halving, using the callback to count the messages.
 */
public class ExtendedSearchUtil {

    private static final Logger LOG = Logger.getLogger(ExtendedSearchUtil.class.getName());

    /**
     * Ranges shorter than this are not split any further.
     */
    private static final long MIN_TIME_FOR_SEARCH = 10000; // In millisec.
    private final int mMinAmount;
    private final int mMaxAmount;
    private Callback mCallback;
    /**
     * Stays 0 until a range is settled; it is set on every return path.
     */
    private int mTotal = 0;

    public ExtendedSearchUtil(Callback callback, int minAmout, int maxAmout) {
        mCallback = callback;
        mMinAmount = minAmout;
        mMaxAmount = maxAmout;
    }

    public int getTotalMessages() {
        return mTotal;
    }

    /**
     * Get end time for time range when downloading headers.
     * @param startDate
     * @param now
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public long getEndTimeForHeadersRange(long startDate, long now) throws MessagingException, IOException {
        LogMF.debug(LOG, "getEndTimeForHeadersRange() - startDate = {0}, now = {1}", startDate, now);
        // The whole range up to now is counted first. Below the minimum, now is returned, because
        // the end cannot move past now to take in more messages.
        final int total = mCallback.getTotalMessages(now);
        if (total < mMinAmount) {
            mTotal = total;
            return now;
        }
        return getEndTimeForHeadersRangeInternal(total, startDate, now, now);
    }


    /**
     * @param total - amount of messages between startDate and endDate.
     * @param startDate
     * @param endDate - current candidate for the end of the range.
     * @param maxEndDateBoundry - upper bound for the end of the range.
     * @return
     * @throws IOException
     * @throws MessagingException
     */
    private long getEndTimeForHeadersRangeInternal(int total, long startDate, long endDate, long maxEndDateBoundry) throws MessagingException, IOException {
        LogMF.debug(LOG, "getEndTimeForHeadersRangeInternal() - startDate = {0}, endDate = {1}, maxEndDateBoundry = {2}, total = {3}", startDate, endDate, maxEndDateBoundry, total);
        if ( (total >= mMinAmount) && (total <= mMaxAmount)) {
            mTotal = total;
            return endDate;
        }
        // Stop once the current step is shorter than 10 s even if the total is out of bounds.
        // mTotal may then be above the maximum, which the caller caps, or below the minimum.
        if (Math.abs(endDate - startDate) < MIN_TIME_FOR_SEARCH) {
            LogMF.warn(LOG, "getEndTimeForHeadersRangeInternal() - Too much emails in very small period. We will probable not get all the emails. startDate = {0}, endDate = {1}, maxEndDateBoundry = {2}, total = {3}", startDate, endDate, maxEndDateBoundry, total);
            mTotal = total;
            return endDate;
        }

        long effectiveStart = startDate;
        long effectiveEnd = endDate;

        // Totals always count from the original search start, because the callback takes only an
        // end time. The startDate passed here only steers the midpoint and the size stop.
        if (total > mMaxAmount) {
            // too much messages. Lets choose smaller range.
            effectiveEnd = startDate + (endDate - startDate) / 2;
            maxEndDateBoundry = endDate;
        } else if (total < mMinAmount){
            // Too few: move forward from the current end to halfway toward the bound. Example: end
            // 500,000, bound 1,000,000 gives 750,000.
            effectiveStart = endDate;
            effectiveEnd = endDate + (maxEndDateBoundry - endDate) / 2;
        } else {
            // This cannot be reached, since the first check already returned for totals within
            // both bounds.
            throw new IllegalStateException("This shouldn't happen");
        }

        // Every step is one server request. The depth is about log2(span / 10000 ms). For example,
        // 30 days (2,592,000,000 ms) allows about 18 halvings before the size stop applies.
        return getEndTimeForHeadersRangeInternal(
                mCallback.getTotalMessages(effectiveEnd), effectiveStart, effectiveEnd, maxEndDateBoundry);

    }

    public interface Callback {
        /**
         * Number of messages on the server from the search start time till the given time.
         * @param endTime - end of the range
         * @return
         * @throws MessagingException
         * @throws IOException
         */
        int getTotalMessages(long endTime) throws MessagingException, IOException;
    }
}
