/*
 * Builds the account-selection model off the main thread. It reads every AccountManager account
 * and collects the addresses already held by the app's own account types. Accounts with a valid
 * email name that the app does not hold are treated as not yet added. The first Google account
 * among them becomes the primary account, and its contact photo is loaded rounded. The model is
 * cached in mData; onStartLoading delivers the cache instead of loading again.
 */
package com.valvoza.email.activity.setup.accountselect;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.common.collect.ImmutableMap;
import com.valvoza.email.EmailAddressValidator;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.ui.loader.SenderInfoLoader;
import com.valvoza.ui.photomanager.BitmapUtil;
import com.valvoza.ui.photomanager.model.ContactInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A wrapper around all the logic we need to accomplish and get the accounts info we need for the account selection.
 * Also supply contact info we can find.
 */
public class DeviceAccountsLoader extends AsyncTaskLoader<DeviceAccountsModel> {

    /**
     * Cached result; once set, onStartLoading redelivers it and does not reload.
     */
    private DeviceAccountsModel mData;

    private static final String NATIVE_GOOGLE_ACCOUNT_TYPE = "com.google";

    public DeviceAccountsLoader(Context context) {
        super(context);
    }

    @Override
    public DeviceAccountsModel loadInBackground() {

        Account primaryAccount = null;

        Account[] allAccountManagerAccounts = AccountManager.get(getContext()).getAccounts();

        HashSet<Account> allMailWiseAccounts = new HashSet<Account>();
        HashSet<String> allMailWiseAccountsEmails = new HashSet<String>();
        HashSet<Account> allUnExistingAccounts = new HashSet<Account>();
        HashSet<String> uniqueUnExistingAccountEmails = new HashSet<String>();

        Account[] allGoogleAccounts = AccountManager.get(getContext()).getAccountsByType(NATIVE_GOOGLE_ACCOUNT_TYPE);

        List<Account> easAccounts = Arrays.asList(AccountManager.get(getContext()).getAccountsByType("com.valvoza.exchange"));
        // Stores the count of Exchange accounts in Preferences on every load.
        Preferences.getPreferences(getContext()).setNumberOfConfiguredExchangeAccounts(easAccounts.size());
        allMailWiseAccounts.addAll(easAccounts);
        allMailWiseAccounts.addAll(Arrays.asList(AccountManager.get(getContext()).getAccountsByType("com.valvoza.email")));


        EmailAddressValidator emailValidator = new EmailAddressValidator();

        // Comparison is by name only, because Account equality also compares the type. An address
        // the app holds under its own type still excludes the same address registered as a Google
        // account.
        for ( Account account : allMailWiseAccounts ) {
            allMailWiseAccountsEmails.add(account.name);
        }

        // Loops over every device account, including the app's own; those are dropped by the name
        // check.
        for ( Account account : allAccountManagerAccounts ) {
            final String possibleAccountEmail = account.name;

            // Validate that we can handle this:
            if ( emailValidator.isRegExValid(possibleAccountEmail) ) {

                // We only consider it as an "un-existing" account if it is one thats not already in the app
                if ( !allMailWiseAccountsEmails.contains(account.name)) {
                    // Accounts and addresses are kept in separate sets. One address registered
                    // under two account types gives two entries here but one address in the unique
                    // set.
                    allUnExistingAccounts.add(account);
                    uniqueUnExistingAccountEmails.add(possibleAccountEmail);
                }
            }
        }

        // Takes the first Google account, in AccountManager order, whose address is not yet in the
        // app.
        for ( Account account : allGoogleAccounts) {
            final String possibleAccountEmail = account.name;
            if ( primaryAccount == null && uniqueUnExistingAccountEmails.contains(possibleAccountEmail)) {
                // The primary account is a google account that doesn't already exist in the app.
                primaryAccount = account;
            }
        }

        Account[] allUnExistingAccountsArr = new Account[allUnExistingAccounts.size()];
        allUnExistingAccounts.toArray(allUnExistingAccountsArr);

        Bitmap primaryAccountImage = null;
        if ( primaryAccount != null) {
            // After removal, uniqueUnExistingEmails no longer lists the primary address, while the
            // unExistingAccounts array still contains its Account.
            uniqueUnExistingAccountEmails.remove(primaryAccount.name);
            primaryAccountImage = getPrimaryContactImage(primaryAccount.name);
        }

        // The list order comes from the HashSet and is not sorted.
        List<String> uniqueAccountsEmailsList = new ArrayList<String>(uniqueUnExistingAccountEmails);
        // allEmailAccounts receives every AccountManager account, including names that failed the
        // email check.
        mData = new DeviceAccountsModel(allAccountManagerAccounts, allUnExistingAccountsArr, uniqueAccountsEmailsList, primaryAccount, primaryAccountImage);

        return mData;
    }

    /**
     * Return the rounded image bitmap for the specified email if we have one, otherwise null.
     */
    private Bitmap getPrimaryContactImage(String email) {

        // A one-element set, because the contact loader works on a set of addresses.
        Set<String> emails = new HashSet<String>();
        emails.add(email);

        // Load that person's picture from the contacts:
        ImmutableMap<String, ContactInfo> map = SenderInfoLoader.loadContactPhotos(getContext().getContentResolver(), emails, true);
        // A missing map, a missing contact or a missing photo each yields null, so the activity
        // falls back to its placeholder.
        if (map == null) {
            return null;
        }

        ContactInfo contactInfo = map.get(email);
        if ( contactInfo == null) {
            return null;
        }

        Bitmap photo = getContactBigPhoto(contactInfo.contactUri, getContext().getContentResolver());
        if ( photo == null )
        {
            return null;
        }
        // The corner radius is half the width; for example, a 96 px wide photo gets a 48 px
        // radius.
        Bitmap roundedPhoto = BitmapUtil.createRoundedCornersBitmap(photo, photo.getWidth() / 2);
        return roundedPhoto;
    }

    /**
     * Opens the contact's photo stream, preferring the high-resolution photo, and decodes it. Any
     * exception returns null. The stream is closed in finally, and errors on close are ignored.
     */
    private static Bitmap getContactBigPhoto(Uri contactUri, ContentResolver contentResolver) {
        InputStream photoDataStream = null;
        Bitmap photo = null;
        try {
            photoDataStream =
                    ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                            contactUri, true);
            photo = BitmapFactory.decodeStream(photoDataStream);
        } catch (Exception e) {
            return null;
        } finally {
            if (photoDataStream != null) {
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                }
            }
        }

        return photo;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // The cached model is delivered whenever one exists; forceLoad runs only before the first
        // result.
        if (mData != null) {
            // Since this is an object, we use the cached value when we have one, regardless of the loaders observe-ability
            deliverResult(mData);
        } else {
            forceLoad();
        }
    }
}
