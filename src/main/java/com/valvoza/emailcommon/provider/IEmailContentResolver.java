package com.valvoza.emailcommon.provider;

import android.database.Cursor;

/**
 * This interface is injected to the main digestion loop, in order to get all the needed resources 
 * to perform its routine.
 * This abstraction will be used during the automated email scenario testing, while a fake implementation
 * will be used, which will return all the relevant local resources until allowing us to keep focus
 * on the digestion itself. 
 */
public interface IEmailContentResolver {

  /**
   * @see com.valvoza.emailcommon.provider.EmailContent.Message.restoreMessageWithId 
   */
  EmailContent.Message restoreMessageWithId(long id);

  /**
   * @see com.valvoza.emailcommon.provider.EmailContent.Body.restoreBodyWithMessageId 
   */
  EmailContent.Body restoreBodyWithMessageId(long id);
  
  /**
   * @see com.valvoza.emailcommon.provider.Account.restoreAccountWithId 
   */
  Account restoreAccountWithId(long id);
  
  /**
   * @see com.valvoza.emailcommon.provider.Mailbox.restoreMailboxWithId 
   */
  Mailbox restoreMailboxWithId(long id);

  /**
   * Will issue a query to check the email that corresponds to the given email id and account id
   * @return true only if the email is found
   */
  boolean isEmailFedByEngine(long emailId, long emailAccountId);

  /**
 * Query all the emails that need to be taken care on digestion or notification
 * @param projection The specific fields that need to be presented from the emails table.
 * @param sortOrder The order of emails in the result
 * @return A cursor of all the emails newer the last we already digested or notified on.
 * In case columns will be specified, they will be returned to the cursor.
 */
Cursor queryMessages(final String[] projection,String selection,
		               String[] selectionArgs,String sortOrder,
		               String groupBy, String having, String limit);
  
}
