package com.valvoza.emailcommon.provider;

import android.net.Uri;

/**
 * The QuickResponse table (text, accountKey); the compose screen only counts its rows.
 */
public final class QuickResponse {
    public static final String TABLE_NAME = "QuickResponse";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/quickresponse");

    private QuickResponse() {
    }
}
