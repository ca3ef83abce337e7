/*
 * Immutable holder passed from DeviceAccountsLoader to AccountSelectionActivity. It keeps all
 * device accounts, the accounts not yet in the app, their unique addresses (primary excluded), and
 * the primary account with its optional photo. Arrays and list are stored as given; primary fields
 * may be null.
 */
package com.valvoza.email.activity.setup.accountselect;

import android.accounts.Account;
import android.graphics.Bitmap;

import java.util.List;

public class DeviceAccountsModel {

    public final Account[] allEmailAccounts;
    public final Account[] unExistingAccounts;
    public final List<String> uniqueUnExistingEmails;
    public final Account primaryAccount;
    public final Bitmap primaryAccountImage;

    public DeviceAccountsModel(Account[] allAccounts, Account[] unExistingAccounts, List<String> uniqueEmails, Account primaryAccount, Bitmap primaryAccountImg) {
        this.allEmailAccounts = allAccounts;
        this.unExistingAccounts = unExistingAccounts;
        this.uniqueUnExistingEmails = uniqueEmails;
        this.primaryAccount = primaryAccount;
        this.primaryAccountImage = primaryAccountImg;
    }


}
