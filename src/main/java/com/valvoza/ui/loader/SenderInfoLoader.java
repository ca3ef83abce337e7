package com.valvoza.ui.loader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.common.collect.ImmutableMap;
import com.valvoza.ui.photomanager.model.ContactInfo;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Finds the device contacts of sender addresses.
 */
public class SenderInfoLoader {

    private static Logger LOG = Logger.getLogger(SenderInfoLoader.class);

    private static final String[] DATA_COLS = {
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        ContactsContract.Data.PHOTO_ID
    };

    private SenderInfoLoader() {
    }

    /**
     * The contact of each address that has one, by address; null when the contacts cannot be read.
     * With withPhotoOnly only contacts that have a photo are given.
     */
    public static ImmutableMap<String, ContactInfo> loadContactPhotos(ContentResolver resolver, Set<String> emails,
            boolean withPhotoOnly) {
        if (emails == null || emails.isEmpty()) {
            return ImmutableMap.of();
        }
        StringBuilder selection = new StringBuilder(ContactsContract.CommonDataKinds.Email.ADDRESS).append(" IN (");
        for (int i = 0; i < emails.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(')');
        Cursor cursor;
        try {
            cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, DATA_COLS,
                    selection.toString(), emails.toArray(new String[emails.size()]), null);
        } catch (Exception e) {
            LOG.warn("loadContactPhotos() - contacts query failed", e);
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            ImmutableMap.Builder<String, ContactInfo> builder = ImmutableMap.builder();
            HashSet<String> added = new HashSet<String>();
            while (cursor.moveToNext()) {
                String email = cursor.getString(0);
                if (email == null || (withPhotoOnly && cursor.isNull(2)) || !added.add(email)) {
                    continue;
                }
                builder.put(email, new ContactInfo(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(1))));
            }
            return builder.build();
        } finally {
            cursor.close();
        }
    }
}
