package com.valvoza.emailcommon.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.valvoza.emailcommon.ads.AdsConversationsCursorFactory;

/**
 * Wraps a passed in cursor (@see wrappedConversationListCursor) with more enhanced functionality,
 * that currently includes <ol>
 *  <li>Support for applying a filter of conversation types (@see Mailbox.Filter)</li>
 *  <li>Support for delaying the handling of deleted conversations, to ensure we only update
 *      at the right time (@see IgnoredConversationsCursorFactory)</li> 
 */
public class ConversationsCursor extends CursorWrapper {

  public final boolean mIsFound;
  public final Account mAccount;
  public final Mailbox mMailbox;
  public final boolean mIsEasAccount;
  public final boolean mIsRefreshable;
  public final int mCountTotalAccounts;
  public final Mailbox.Filter mMailboxFilter;

  /**
   * Ctor.
   * @param wrappedConversationListCursor - the base cursor to wrap
   * @param conversationsCursorFactory - the current ignoredConversationCursor to use for filtering out
   *        conversations that already have delete requests in updates we might not have been handle due to the delay
   * @param isShowAdsConversations show/hide the ads conversations
   * @param adsConversationsCursorFactory cursor factory to add conversations for ads
   */
  public ConversationsCursor(Cursor wrappedConversationListCursor, IgnoredConversationsCursorFactory conversationsCursorFactory,
      boolean isFound, Account account, Mailbox mailbox, boolean easAccount, boolean refreshable, int countTotalAccounts,
      Mailbox.Filter mailboxFilter, boolean isShowAdsConversations, final AdsConversationsCursorFactory adsConversationsCursorFactory,
      Context context) {
    // Wrapping order matters: the mailbox filter is applied first, then deleted conversations are
    // dropped, and the ads cursor wraps the result. The sort order is read once, when the cursor
    // is built.
    super(adsConversationsCursorFactory.wrapCursor(
        conversationsCursorFactory.wrapCursor(
            MailboxFilterCursorFactory.getFilterCursor(wrappedConversationListCursor, mailboxFilter)),
            isShowAdsConversations, SortOrderManager.getInstance(context).getCurrentSortOrder()));
    mIsFound = isFound;
    mAccount = account;
    mMailbox = mailbox;
    mIsEasAccount = easAccount;
    mIsRefreshable = refreshable;
    mCountTotalAccounts = countTotalAccounts;
    mMailboxFilter = mailboxFilter;
  }
  
}
