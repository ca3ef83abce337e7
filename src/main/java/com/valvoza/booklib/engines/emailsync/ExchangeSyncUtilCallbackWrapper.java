/*
 * Each finished method reads the messages stored under a uri, converts them one by one into
 * EmailHeader or EmailBodyModel objects, and reports them to the sync manager with a success
 * value. When nothing is stored, it falls through to the matching failed method, which reports a
 * null collection with UnknownError. For every report, the sync context and the sync command are
 * both rebuilt from the same bundle.
 */
package com.valvoza.booklib.engines.emailsync;

import android.os.Bundle;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.utils.CommonUtils;
import com.valvoza.exchange.utility.EasMessage;
import com.valvoza.exchange.utility.ExchangeCallbackHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * This object wraps calls for Exchange messages to the callback of the EmailSyncUtils. 
 * It reads the data stored by the Exchange provider for the given uri, converts it
 * to local headers or messages and forwards the result to the sync manager.
 */
public class ExchangeSyncUtilCallbackWrapper {
    private static final Logger LOG = Logger.getLogger(ExchangeSyncUtilCallbackWrapper.class);                                  

    /**
     * Receives every report from this class; only the constructor assigns it.
     */
    private IEmailSyncMgr mSyncMgrProxy;

    @Inject
    public ExchangeSyncUtilCallbackWrapper(@Proxy IEmailSyncMgr callback){
        mSyncMgrProxy = callback;
    }

    public void getRangeOfMessagesIdFinished(long accountId, long mailboxId,
            String uri, Bundle syncContextBundle, boolean userMonth) {
        
        ArrayList<EasMessage> messages = ExchangeCallbackHelper.getStoredData(uri);
        // A null read means no data for the uri: it is reported through the failed path first and
        // logged afterwards. An empty list is not null, so it is forwarded as a success with no
        // headers.
        if(messages == null){
            getRangeOfMessagesIdFailed(accountId, mailboxId, syncContextBundle);
            LOG.error("getRangeOfMessagesIdFinished() - failed to get the data from uri: " + uri);
            return;
        }

        // The headers keep the input order; userMonth true reports HasMore and false reports
        // NoMoreEmailsInWindow, and both count as success in EmailSyncUtilReturnValues.isSuccess.
        List<EmailHeader> headers = messagesToEmailHeaders(messages, accountId, mailboxId);
        //Forward call to callback
        mSyncMgrProxy.
          emailSyncUtilDiscoverIdsCallback(accountId, mailboxId, headers,CommonUtils.getSyncContextFromBundle(syncContextBundle),
              CommonUtils.getSyncCommandFromBundle(syncContextBundle),
              userMonth ? EmailSyncUtilReturnValues.HasMore: EmailSyncUtilReturnValues.NoMoreEmailsInWindow);
        
          
    }

    /**
     * Reports a null header collection with UnknownError, so the manager must check the result
     * before reading the headers.
     */
    public void getRangeOfMessagesIdFailed(long accountId, long mailboxId,
            Bundle syncContextBundle) {
        //Forward call to callback
        mSyncMgrProxy.emailSyncUtilDiscoverIdsCallback(accountId, mailboxId, null,CommonUtils.getSyncContextFromBundle(syncContextBundle), 
                CommonUtils.getSyncCommandFromBundle(syncContextBundle), 
                EmailSyncUtilReturnValues.UnknownError);

    }

    public void fullyDownloadMessagesFinished(long accountId, long mailboxId,
            Bundle bundle, String uri) {
        
        
        ArrayList<EasMessage> messages = ExchangeCallbackHelper.getStoredData(uri);
        if(messages == null){
            fullyDownloadMessagesFailed(accountId, mailboxId, bundle);
            LOG.error("fullyDownloadMessagesFinished() - failed to get the data from uri: " + uri);
            return;
        }
        // Unlike the header path, a successful download is always reported as NoMoreEmailsInWindow
        // and never as HasMore.
        List<EmailBodyModel> localMessages = messagesToLocalEmailData(messages, accountId, mailboxId);
        //Forward call to callback
        mSyncMgrProxy.emailSyncUtilDowloadFullEmailCallback(accountId, mailboxId, localMessages,
                CommonUtils.getSyncContextFromBundle(bundle), CommonUtils.getSyncCommandFromBundle(bundle), EmailSyncUtilReturnValues.NoMoreEmailsInWindow);
    }

    /**
     * Same contract as getRangeOfMessagesIdFailed: a null message collection with UnknownError.
     */
    public void fullyDownloadMessagesFailed(long accountId, long mailboxId,
            Bundle bundle) {
        //Forward call to callback
        mSyncMgrProxy.emailSyncUtilDowloadFullEmailCallback(accountId, mailboxId, null,
                CommonUtils.getSyncContextFromBundle(bundle), CommonUtils.getSyncCommandFromBundle(bundle), EmailSyncUtilReturnValues.UnknownError);
    }

    /** Utility functions **/
    private static List<EmailBodyModel> messagesToLocalEmailData(ArrayList<EasMessage> messages, long accountId, long mailboxId) {
        // Builds one EmailBodyModel per message, in list order, from its id and mime field; an
        // empty input gives an empty list.
        List<EmailBodyModel> result = new ArrayList<EmailBodyModel>();
        for(EasMessage message : messages){
            EmailBodyModel data = 
                    new EmailBodyModel(accountId,mailboxId, message.id, message.mime);
            result.add(data);
        }
        return result;
    }

    
    private static List<EmailHeader> messagesToEmailHeaders(ArrayList<EasMessage> messages, long accountId, long mailboxId) {
        // Same one-to-one, order-preserving mapping, delegating each element to
        // messageToEmailHeader.
        List<EmailHeader> headers = new ArrayList<EmailHeader>();
        for(EasMessage message : messages){
            headers.add(messageToEmailHeader(message,accountId,mailboxId));
        }
        
        return headers;
    }

    private static EmailHeader messageToEmailHeader(EasMessage message, long accountId, long mailboxId) {
        // The header keeps the message's id, subject and timestamp as given; only the sender
        // address goes through EmailHeader.getFrom first.
        long timestamp = message.timestamp;
        String subject = message.subject;

        return new EmailHeader(
                accountId, mailboxId,
                message.id,
                EmailHeader.getFrom(message.senderAddress),
                subject,
                timestamp);
    }
    
}
