package com.valvoza.email;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.AttachmentUtilities;

/**
 * What the message views know about one attachment: its row values and what the user may do with
 * it (view, save, install). Two infos for the same attachment row are equal.
 */
public class AttachmentInfo {

    /** No application can view the attachment's type. */
    public static final int DENY_NOINTENT = 0x01;

    private static final String INSTALLABLE_EXTENSION = "apk";
    private static final String INSTALL_TYPE = "application/vnd.android.package-archive";

    public final long mId;
    public final String mName;
    public final String mContentType;
    public final long mSize;
    public final long mAccountKey;
    public final boolean mAllowView;
    public final boolean mAllowSave;
    public final boolean mAllowInstall;
    public final int mDenyFlags;

    public AttachmentInfo(Context context, AttachmentInfo info) {
        mId = info.mId;
        mName = info.mName;
        mContentType = info.mContentType;
        mSize = info.mSize;
        mAccountKey = info.mAccountKey;
        mAllowView = info.mAllowView;
        mAllowSave = info.mAllowSave;
        mAllowInstall = info.mAllowInstall;
        mDenyFlags = info.mDenyFlags;
    }

    public AttachmentInfo(Context context, EmailContent.Attachment attachment) {
        mId = attachment.mId;
        mName = attachment.mFileName;
        mSize = attachment.mSize;
        mAccountKey = accountKeyOf(context, attachment);
        mAllowInstall = INSTALLABLE_EXTENSION.equals(AttachmentUtilities.getFilenameExtension(mName));
        mContentType = mAllowInstall ? INSTALL_TYPE
                : (attachment.mMimeType != null ? attachment.mMimeType : "application/octet-stream");

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setType(mContentType);
        boolean hasViewer = !context.getPackageManager()
                .queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        mDenyFlags = hasViewer ? 0 : DENY_NOINTENT;
        mAllowView = mDenyFlags == 0;
        mAllowSave = true;
    }

    private static long accountKeyOf(Context context, EmailContent.Attachment attachment) {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, attachment.mMessageKey);
        return message == null ? -1 : message.mAccountKey;
    }

    /**
     * The intent that opens (or installs) the attachment in another application.
     */
    public Intent getAttachmentIntent(Context context, long accountId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForIntent(context, accountId), mContentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    protected Uri getUriForIntent(Context context, long accountId) {
        Uri attachmentUri = AttachmentUtilities.getAttachmentUri(accountId, mId);
        return AttachmentUtilities.resolveAttachmentIdToContentUri(context.getContentResolver(), attachmentUri);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttachmentInfo && ((AttachmentInfo) other).mId == mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}
