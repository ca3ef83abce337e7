package com.valvoza.ui.texttospeach.service;

import android.content.Context;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.engine.db.DBManager;

import org.apache.log4j.Logger;

/**
 * Loads the conversation to read aloud, in the background. The engine's digested conversation
 * gives one entry per atomic message; while the engine has not digested it (or its db is not
 * loaded), the conversation's message and its body are read instead. The pager goes to the
 * callback on the UI thread; nothing goes there when neither could be loaded.
 */
public class InitConversationPagerTask extends EmailAsyncTask<Void, Void, AutoReadingConversationPager> {
    private static Logger LOG = Logger.getLogger(InitConversationPagerTask.class);

    public interface Callback {
        void onConversationLoaded(AutoReadingConversationPager result);
    }

    private final Context mContext;
    private final long mAccountId;
    private final long mConversationId;
    private final long mMessageId;
    private final Callback mCallback;

    public InitConversationPagerTask(Tracker tracker, Context context, long accountId, long conversationId,
            long messageId, Callback callback) {
        super(tracker);
        mContext = context;
        mAccountId = accountId;
        mConversationId = conversationId;
        mMessageId = messageId;
        mCallback = callback;
    }

    @Override
    protected AutoReadingConversationPager doInBackground(Void... params) {
        try {
            AutoReadingConversationPager pager = new AutoReadingConversationPager();
            Conversation conversation = Conversation.restoreConversationWithId(mContext, mConversationId);
            DBManager dbManager = DBManager.getInstance();
            if (conversation != null && conversation.mEngineConversationId > 0 && dbManager.isInitialize()) {
                IConversationEx conversationEx = dbManager.getConversation(mAccountId,
                        (int) conversation.mEngineConversationId);
                if (conversationEx != null && conversationEx.getMessages() != null
                        && conversationEx.getMessages().length > 0) {
                    pager.init(mAccountId, mConversationId, conversationEx);
                    return pager;
                }
            }
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, mMessageId);
            if (message == null) {
                return null;
            }
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext, mMessageId);
            String bodyText = null;
            if (body != null) {
                bodyText = (body.mHtmlContent != null) ? body.mHtmlContent : body.mTextContent;
            }
            pager.init(mAccountId, mConversationId, message, bodyText);
            return pager;
        } catch (Exception e) {
            LOG.error("InitConversationPagerTask - failed to load conversation " + mConversationId, e);
            return null;
        }
    }

    @Override
    protected void onSuccess(AutoReadingConversationPager result) {
        if (result != null && mCallback != null) {
            mCallback.onConversationLoaded(result);
        }
    }
}
