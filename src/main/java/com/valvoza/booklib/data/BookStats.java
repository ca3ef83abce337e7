/*
 * Aggregates statistics per account in a map keyed by account id, creating entries on demand, and
 * converts the approved counts summed over all accounts into a volume value.
 */
package com.valvoza.booklib.data;

import com.valvoza.emailcommon.BookApprovedVolumeValues;

import java.util.HashMap;

public class BookStats {
    
    // stats per account, keyed by account id

    HashMap<Long, BookStatsForAccount> bookStatsByAccount = new HashMap<Long, BookStatsForAccount>();

    /**
     * Returns the live map itself, so changes a caller makes show up in later totals.
     */
    public HashMap<Long, BookStatsForAccount> getBookStatsByAccount() {
        return bookStatsByAccount;
    }

    /**
     * Returns the existing entry or stores a new zeroed one, so callers can update counters
     * without a null check.
     */
    public BookStatsForAccount getOrCreateAccount(long accountId) {
        BookStatsForAccount result = bookStatsByAccount.get(accountId);
        if (result == null) {
            result = new BookStatsForAccount();
            bookStatsByAccount.put(accountId, result);
        }
        return result;
    }

    /**
     * Sums approved counts over every account (for example 3 and 4 give 7) and passes the total to
     * getVolumeByNumber; with no accounts the total is 0.
     */
    public BookApprovedVolumeValues getApprovedVolume() {
        int approvedSum = 0;
        for (BookStatsForAccount account : bookStatsByAccount.values()) {
            approvedSum += account.getApprovedCount();    
        }
        return BookApprovedVolumeValues.getVolumeByNumber(approvedSum);
    }

}
