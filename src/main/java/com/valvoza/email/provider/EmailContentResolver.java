package com.valvoza.email.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.IEmailContentResolver;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.provider.ProviderUnavailableException;

/**
 * This class provides some methods for accessing data from main db / body db.
 */
public class EmailContentResolver implements IEmailContentResolver{

    /**
     * The queries performed on main email database
     */
    private final SQLiteDatabase m_emaildb;

    /**
     * The queries performed on body email database
     */
    private final SQLiteDatabase m_bodyDb;

    
    /**
     * Find the appropriate database wrt given provider.
     * @param db
     * @return
     */
    private SQLiteDatabase getDatabase(DataBase db){
        if (db == DataBase.EmailProvider) return m_emaildb;
        if (db == DataBase.BodyProvider) return m_bodyDb;
        
        // Unreachable for the two current enum values; a caller given null here would fail on its
        // query.
        return null;
    }
    
    /**
     * All db queries from this resolver must be read-only 
     * @param context
     */
    public EmailContentResolver(Context context) {
         m_emaildb = EmailProvider.getReadableDatabase(context);
         m_bodyDb = EmailProvider.getReadableBodyDatabase(context);
    }

    /**
     * Restore a Message from the database, given its unique id
     * 
     * @param id The message id that will serve as selection criteria
     * @return the instantiated Message
     */
    @Override public EmailContent.Message restoreMessageWithId(long id) {
        String selection = String.format("_id=%d", id);
        return restoreContentWithId(DataBase.EmailProvider, EmailContent.Message.class, EmailContent.Message.CONTENT_PROJECTION,
                                    "Message", selection);
    }

    public <T extends EmailContent> T restoreContentWithId(DataBase db, Class<T> klass,
            String[] projection, String tablename, String selection) {
        // Only the first matching row is used and any further rows are ignored. When no row
        // matches, the result is null rather than an exception.
        Cursor c = getDatabase(db).query(tablename, projection, selection, null,
                null, null, null, null);
        // A null cursor is reported as the provider being unavailable, unlike an empty result.
        if (c == null) throw new ProviderUnavailableException();
        try {
            if (c.moveToFirst()) {
                return EmailContent.getContent(c, klass);
            }
            return null;
        } finally {
            // The cursor is closed even if building the content object throws.
            c.close();
        }
    }

    /**
     * Restore a Body from the body database, given the message id
     * 
     * @param messageId the message id that will serve as selection criteria
     * @return the instantiated Body
     */
    @Override  public EmailContent.Body restoreBodyWithMessageId(long messageId) {
        // Bodies are keyed by messageKey, not by their own _id.
        String selection = String.format("%s=%s", "messageKey", Long.toString(messageId));
        return restoreContentWithId(DataBase.BodyProvider, EmailContent.Body.class, EmailContent.Body.CONTENT_PROJECTION,
                                    "Body", selection);
    }

    @Override
    public Mailbox restoreMailboxWithId(long mailboxId) {
        String selection = String.format("_id=%d", mailboxId);
        return restoreContentWithId(DataBase.EmailProvider, Mailbox.class, Mailbox.CONTENT_PROJECTION, "Mailbox", selection);
    }
    
    @Override
    public Account restoreAccountWithId(long accountId) {
        String selection = String.format("_id=%d", accountId);
        return restoreContentWithId(DataBase.EmailProvider, Account.class, Account.CONTENT_PROJECTION, "Account", selection);
    }

    @Override
    public Cursor queryMessages(String[] projection, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        // The cursor is returned without a null check, and the caller owns it and must close it.
        Cursor cursor = getDatabase(DataBase.EmailProvider).query("Message", projection, selection, selectionArgs, groupBy, having, orderBy, limit);
        return cursor;
    }
    
    private static final String[] MESSAGE_SELECTION_ARGS =  {String.valueOf(0), 
        String.valueOf(1)};
    private static final String[] PROJECTION_IS_FED_BY_ENGINE = {
        "_id", "engineFeed"};

    /**
     * Checks whether the given email id is fed by the engine
     * @param messageId
     * @param accountId
     * @return true if the message is fed by the engine, false otherwise or message id not found.
     * @throws ProviderUnavailableException If the provider is unavailable
     */
    @Override
    public boolean isEmailFedByEngine(long messageId, long accountId) {
        SQLiteDatabase db = getDatabase(DataBase.EmailProvider);
        // Matching on accountKey as well means a message id that belongs to another account gives
        // false, as a missing id does.
        String selection  = String.format("_id=%d AND %s=%d", messageId, "accountKey", accountId); 
        final Cursor cursor = db.query("Message", PROJECTION_IS_FED_BY_ENGINE, 
                selection, null, null, null, null, null);
        if (null == cursor){
            throw new ProviderUnavailableException();
        }
        boolean fedByEngine = false;
        try{
            if(cursor.moveToFirst()){
                // Column 1 is engineFeed because of the order in PROJECTION_IS_FED_BY_ENGINE, so
                // reordering that array breaks this read. Only a stored value of exactly 1 counts
                // as fed; any other value yields false.
                fedByEngine = cursor.getInt(1) == 1;
            }
        }finally{
            cursor.close();
        }

        return fedByEngine;
    }

    enum DataBase {
        EmailProvider,
        BodyProvider
    }    
    
}
