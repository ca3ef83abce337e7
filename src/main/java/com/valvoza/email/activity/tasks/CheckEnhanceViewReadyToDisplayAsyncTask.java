/*
 * Decides off the main thread whether a message can be shown in the enhanced view and reports the
 * answer through ICheckEnhanceViewReadyToDisplayCallback. doInBackground loads the email from
 * DBManager by account id and engine key. It answers false when the email is missing, or when the
 * thread has fewer than two messages and contains an image or table tag, and true otherwise.
 */
package com.valvoza.email.activity.tasks;

import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.engine.db.DBManager;

import org.apache.log4j.Logger;

public class CheckEnhanceViewReadyToDisplayAsyncTask extends EmailAsyncTask<Void, Void, Boolean> {
    
    private static Logger LOG = Logger.getLogger(CheckEnhanceViewReadyToDisplayAsyncTask.class);    
    private ICheckEnhanceViewReadyToDisplayCallback  m_callback;    
    private String m_messageEngineKey;    
    private long m_accountId;

    public CheckEnhanceViewReadyToDisplayAsyncTask(EmailAsyncTask.Tracker tracker, long accountId, String messageEngineKey, ICheckEnhanceViewReadyToDisplayCallback callback) {
        super(tracker);
        m_callback = callback;
        m_messageEngineKey = messageEngineKey;
        m_accountId = accountId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (LOG.isDebugEnabled()){
            LOG.debug("doInBackground() - check if message can be displayed as valvoza or not");
        }
        // check if enhance view can be presented.
        IEmailEx emailEx = DBManager.getInstance().getEmail(m_accountId, m_messageEngineKey);
        
        if(emailEx == null){
            return false;
        }
        
        int messagesInThread = emailEx.getMessageCount();
        
        // Only threads with fewer than two messages are rejected for images or tables. For
        // example, a thread of 3 messages that contains tables still returns true.
        if ((emailEx.hasImageTag() || emailEx.hasTableTag()) && messagesInThread < 2) {
            if (LOG.isDebugEnabled()){
                LOG.debug("doInBackground() - Message is best displayed as original - complex email");
            }
            return false;
        }
        if (LOG.isDebugEnabled()){
            LOG.debug("doInBackground() - Message can be displayed as ");
        }
        
        return true;
    }

    @Override
    protected void onSuccess(Boolean isReady) {
        // doInBackground only ever returns true or false, so unboxing here never meets null.
        m_callback.onComplete(isReady);
    }
    
    public interface ICheckEnhanceViewReadyToDisplayCallback{        
        public void onComplete(boolean isReady);
    }

}
