package com.valvoza.emailcommon.uniquenotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores the contacts that require unique notifications
 *
 */
public class UniqueNotificationsStore {

    private static final String PREFERENCES_FILE = "MailWise.UniqueNotificationsStore";
    /**
     * Stored in the same file as the contacts, so a contact with this exact name shares the entry.
     * getContactsList leaves it out.
     */
    private final static String DEFAULT_VIP_SOUND_ACCOUNT_KEY = "DEFAULT";
    /**
     * Stored for "no sound" so the contact stays in the store; it is read back as null.
     */
    private final static String NO_SOUND_URI = "";

    private final SharedPreferences mSharedPreferences;
    /**
     * Keeps the Context from the first getInstance call.
     */
    private static UniqueNotificationsStore sInstance = null;

    private UniqueNotificationsStore(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * @param context
     * @return an instance of {@link UniqueNotificationsStore} that serve as Facade class that will manage the VIP notifications
     */
    public static synchronized UniqueNotificationsStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UniqueNotificationsStore(context);
        }
        
        return sInstance;
    }

    /**
     * Registers to notify on the changes in the store.
     * @param listener
     */
    public void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unregisters on notification for changes in the store.
     * @param listener
     */
    public void unregisterOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Add contact to the VIP contact store with with default notification sound.
     * @param contact
     */
    public void addContact(String contact) {
        // The sound is copied at add time; later default changes do not update existing contacts.
        String sound = getDefaultNotificationUri();
        addContact(contact, sound);
    }

    /**
     *  @return the default notification uri for VIP contacts.
     */
    public String getDefaultNotificationUri() {
        String sound;
        // Uses the phone's notification sound until a VIP default has been set.
        if (!isExists(DEFAULT_VIP_SOUND_ACCOUNT_KEY)) {
            //get phone default sound
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        } else {
            // May return null if the default was set to no sound.
            sound = getContactNotificationUri(DEFAULT_VIP_SOUND_ACCOUNT_KEY);
        }
        return sound;
    }

    /**
     * sets default notification sound uri for VIP contacts.
     * @param sound
     */
    public void setDefaultNotificationUri(String sound) {
        addContact(DEFAULT_VIP_SOUND_ACCOUNT_KEY, sound);
    }

    /**
     * Add contact to store, set notification sound
     * @param contact
     * @param sound
     */
    public void addContact(String contact, String sound) {
        sound = sound == null ? NO_SOUND_URI : sound;
        mSharedPreferences.edit().putString(contact, sound).commit();
    }
    /**
     * Removes contact from contacts storage
     * @param contact
     */
    public void removeContact(String contact) {
        mSharedPreferences.edit().remove(contact).commit();
    }

    /**
     * @param contact
     * @return the ringtone for given contact name.
     */
    public String getContactNotificationUri(String contact){
        // Also null for unknown contacts; use isExists to tell these apart from no sound.
        String uri = mSharedPreferences.getString(contact, null);
        if (NO_SOUND_URI.equals(uri)) {
            return null;
        } else {
            return uri;
        }
    }

    /**
     * @param contact
     * @return whether store contains given contact
     */
    public boolean isExists(String contact) {
        return mSharedPreferences.contains(contact);
    }

    /** 
     * @return list of contact account names that has unique sound.
     */
    public List<String> getContactsList() {
        Map<String, ?> all = mSharedPreferences.getAll();
        List<String> stringList = new ArrayList<String>(all.keySet());
        // Every other key is treated as a contact.
        stringList.remove(DEFAULT_VIP_SOUND_ACCOUNT_KEY);
        return stringList;
    }
    /**
     * @return number of entries in the store, including the default sound entry if set.
     */
    public int getContactListSize(){
        int returnSize;
        if (mSharedPreferences == null) {
            returnSize = 0;
        }
        else {
            Map<String,?> keys = mSharedPreferences.getAll();
            // Counts the default sound entry too, unlike getContactsList.
            returnSize = keys.size();
        }
        return returnSize;
    }
}
