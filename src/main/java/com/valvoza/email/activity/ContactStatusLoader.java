package com.valvoza.email.activity;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Loads the device contact of a sender address: its photo and the uri that opens it.
 */
public class ContactStatusLoader extends AsyncTaskLoader<ContactStatusLoader.Result> {

    private static Logger LOG = Logger.getLogger(ContactStatusLoader.class);

    private static final String[] DATA_COLS = {
        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        ContactsContract.Contacts.LOOKUP_KEY
    };

    /** The contact found for an address; UNKNOWN when there is none. */
    public static class Result {
        public static final Result UNKNOWN = new Result(null, null);

        public final Bitmap mPhoto;
        public final Uri mLookupUri;

        public Result(Bitmap photo, Uri lookupUri) {
            mPhoto = photo;
            mLookupUri = lookupUri;
        }
    }

    private final String mEmailAddress;
    private Result mResult;

    public ContactStatusLoader(Context context, String emailAddress) {
        super(context);
        mEmailAddress = emailAddress;
    }

    @Override
    public Result loadInBackground() {
        return getContactInfo(getContext(), mEmailAddress);
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Result result) {
        mResult = result;
        super.deliverResult(result);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        stopLoading();
        mResult = null;
    }

    /**
     * The contact of the address, read on the calling thread.
     */
    public static Result getContactInfo(Context context, String emailAddress) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor c;
        try {
            c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, DATA_COLS,
                    ContactsContract.CommonDataKinds.Email.ADDRESS + "=?", new String[] { emailAddress }, null);
        } catch (Exception e) {
            LOG.warn("getContactInfo() - contacts query failed", e);
            return Result.UNKNOWN;
        }
        if (c == null) {
            return Result.UNKNOWN;
        }
        long contactId;
        String lookupKey;
        try {
            if (!c.moveToFirst()) {
                return Result.UNKNOWN;
            }
            contactId = c.getLong(0);
            lookupKey = c.getString(1);
        } finally {
            c.close();
        }

        Bitmap photo = null;
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        try {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
            if (in != null) {
                try {
                    photo = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            LOG.warn("getContactInfo() - no photo for contact " + contactId, e);
        }
        return new Result(photo, ContactsContract.Contacts.getLookupUri(contactId, lookupKey));
    }
}
