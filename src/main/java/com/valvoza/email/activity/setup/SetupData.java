package com.valvoza.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;

import com.valvoza.emailcommon.provider.Account;

/**
 * The account being set up, handed from one setup screen and task to the next, and the
 * AccountManager response to answer when the setup was started from the system's accounts screen.
 */
public class SetupData {
    private static Account sAccount;
    private static AccountAuthenticatorResponse sAccountAuthenticatorResponse;

    public static synchronized Account getAccount() {
        return sAccount;
    }

    public static synchronized void setAccount(Account account) {
        sAccount = account;
    }

    public static synchronized AccountAuthenticatorResponse getAccountAuthenticatorResponse() {
        return sAccountAuthenticatorResponse;
    }

    public static synchronized void setAccountAuthenticatorResponse(AccountAuthenticatorResponse response) {
        sAccountAuthenticatorResponse = response;
    }
}
