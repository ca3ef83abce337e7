package com.valvoza.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Server, port, security flags and credentials of one side (receive or send) of an account.
 */
public class HostAuth extends EmailContent {
    public static final String TABLE_NAME = "HostAuth";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");

    public static final String[] CONTENT_PROJECTION = {
        "_id", "protocol", "address", "port", "flags", "login", "password", "domain",
        "certAlias"
    };

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public String mClientCertAlias;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
    }

    public void setLogin(String userName, String userPassword) {
        mLogin = userName;
        mPassword = userPassword;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("protocol", mProtocol);
        values.put("address", mAddress);
        values.put("port", mPort);
        values.put("flags", mFlags);
        values.put("login", mLogin);
        values.put("password", mPassword);
        values.put("domain", mDomain);
        values.put("certAlias", mClientCertAlias);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(0);
        mProtocol = cursor.getString(1);
        mAddress = cursor.getString(2);
        mPort = cursor.getInt(3);
        mFlags = cursor.getInt(4);
        mLogin = cursor.getString(5);
        mPassword = cursor.getString(6);
        mDomain = cursor.getString(7);
        mClientCertAlias = cursor.getString(8);
    }
}
