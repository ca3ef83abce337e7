/*
 * Keeps a per-app set of VIP email addresses in a private SharedPreferences file, keyed by trimmed
 * address with the display name as value, behind a lazily created singleton. Adds and removes set
 * two dirty flags. One flag makes isContainingVIPContactAddress rebuild a single case-insensitive
 * regex over all stored addresses before its next match. The other makes commitUpdatesIfNeeded
 * start VipContactUpdateIntentService once, which asks the conversation provider to update its
 * highlights.
 */
package com.valvoza.emailcommon.vip;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A class for storing/getting information about VIP contact address
 * 
 */
public class VipContactStore {

    private static final Logger LOG = Logger.getLogger(VipContactStore.class);

    // The file name of the shared preferences
    private static final String PREFERENCES_FILE = "MailWise.VIP";

    private static VipContactStore sInstance = null;

    private final SharedPreferences mSharedPreferences;

    private Context mContext;

    /**
     * Starts true, so the first commitUpdatesIfNeeded call starts the service even when nothing
     * was edited.
     */
    private boolean mIsVipContactStoreChanged = true;

    /**
     * False means mContactsRegx is stale; only addContact and removeContact set it false.
     */
    private boolean mIsContactsRegxUpdated = false;

    /**
     * Null means the store was empty at the last rebuild, so nothing matches.
     */
    private Pattern mContactsRegx = null;

    private VipContactStore(Context context) {

        mContext = context;
        mSharedPreferences = context.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        updateContactsRegx();
    }

    public static synchronized VipContactStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VipContactStore(context);
        }
        return sInstance;
    }

    public void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void addContact(String emailAddress, String displayName) {
        if (Strings.isNullOrEmpty(emailAddress) || !emailAddress.contains("@")) {
            LOG.error("illegal email address added");
            return;
        }
        markDirtyFlags();
        mSharedPreferences.edit().putString(emailAddress.trim(), displayName).commit();
    }

    public void removeContact(String emailAddress) {
        if (Strings.isNullOrEmpty(emailAddress)) {
            return;
        }
        markDirtyFlags();
        mSharedPreferences.edit().remove(emailAddress.trim()).commit();
    }

    public String getDisplayName(String emailAddress) {
        return mSharedPreferences.getString(emailAddress.trim(), null);
    }

    public boolean isExists(String emailAddress) {
        return emailAddress != null && mSharedPreferences.contains(emailAddress.trim());
    }

    public boolean isContainingVIPContactAddress(String fromEmailList) {
        if (!mIsContactsRegxUpdated) {
            updateContactsRegx();
        }

        if(Strings.isNullOrEmpty(fromEmailList) || mContactsRegx == null){
            return false;
        }

        Matcher matcher = mContactsRegx.matcher(fromEmailList);
        return matcher.find();
    }

    /**
     * Clears the flag before starting the service, so repeated calls without edits return false
     * and start nothing.
     */
    public boolean commitUpdatesIfNeeded() {
        if (!mIsVipContactStoreChanged) {
            return false;
        }

        mIsVipContactStoreChanged = false;
        VipContactUpdateIntentService.actionStart(mContext);
        return true;
    }

    private void markDirtyFlags() {
        mIsVipContactStoreChanged = true;
        mIsContactsRegxUpdated = false;
    }

    private void updateContactsRegx() {
        mIsContactsRegxUpdated = true;
        Map<String, ?> map = mSharedPreferences.getAll();
        if(!map.isEmpty()) {
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : map.keySet()) {
                keys.add(Pattern.quote(key));
            }
            String regularExpression = "\\b" + TextUtils.join("\\b|\\b", keys) + "\\b";
            mContactsRegx = Pattern.compile(regularExpression, Pattern.CASE_INSENSITIVE);
        }else{
            mContactsRegx = null;
        }
    }

    public int getContactListSize() {
        if (mSharedPreferences == null) {
            return 0;
        } else {
            return mSharedPreferences.getAll().size();
        }
    }

    public ArrayList<String> getContactsList() {
        Map<String, ?> map = mSharedPreferences.getAll();
        return new ArrayList<String>(map.keySet());
    }

}
