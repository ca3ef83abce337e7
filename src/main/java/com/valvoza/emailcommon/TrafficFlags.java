package com.valvoza.emailcommon;

import android.content.Context;

import com.valvoza.emailcommon.provider.Account;

/**
 * The TrafficStats tags of the mail traffic: the account id in the low bits, the kind of
 * traffic above it.
 */
public class TrafficFlags {
    private static final int TRAFFIC_ACCOUNT_MASK = 0x0000FFFF;
    private static final int TRAFFIC_TYPE_SYNC = 0x00010000;
    private static final int TRAFFIC_TYPE_ATTACHMENT = 0x00020000;
    private static final int TRAFFIC_TYPE_SMTP = 0x00030000;

    private static int getAccountFlags(Account account) {
        return (int) account.mId & TRAFFIC_ACCOUNT_MASK;
    }

    public static int getSyncFlags(Context context, Account account) {
        return getAccountFlags(account) | TRAFFIC_TYPE_SYNC;
    }

    public static int getAttachmentFlags(Context context, Account account) {
        return getAccountFlags(account) | TRAFFIC_TYPE_ATTACHMENT;
    }

    public static int getSmtpFlags(Context context, Account account) {
        return getAccountFlags(account) | TRAFFIC_TYPE_SMTP;
    }
}
