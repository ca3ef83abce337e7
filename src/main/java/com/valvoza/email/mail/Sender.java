package com.valvoza.email.mail;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.valvoza.emailcommon.internet.Rfc822Output;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends the messages of an account by SMTP, through javax.mail.
 */
public class Sender {
    private static final Logger LOG = Logger.getLogger(Sender.class);

    private final Context mContext;
    private final HostAuth mHostAuth;
    private final Session mSession;
    private final String mProtocol;

    private Sender(Context context, Account account, HostAuth hostAuth) {
        mContext = context.getApplicationContext();
        mHostAuth = hostAuth;
        mProtocol = (hostAuth.mFlags & Store.FLAG_SSL) != 0 ? "smtps" : "smtp";
        java.util.Properties props = Store.sessionProperties("smtp", hostAuth, account.isUsingOAuth());
        props.setProperty("mail." + mProtocol + ".auth", Boolean.toString(!TextUtils.isEmpty(hostAuth.mLogin)));
        mSession = Session.getInstance(props);
    }

    /**
     * The sender of the account's send settings.
     */
    public static Sender getInstance(Context context, Account account) throws MessagingException {
        HostAuth hostAuth = account.getOrCreateHostAuthSend(context);
        if (hostAuth.mAddress == null) {
            throw new MessagingException("No outgoing server for account " + account.mId);
        }
        return new Sender(context, account, hostAuth);
    }

    /**
     * Sends the message of the provider to all its recipients. A message without a Message-ID
     * keeps the one it is sent with, so its copy on the server can be matched.
     */
    public void sendMessage(long messageId) throws MessagingException {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (message == null) {
            throw new MessagingException("Trying to send non-existent message id=" + messageId);
        }
        MimeMessage mimeMessage = Rfc822Output.buildMimeMessage(mContext, mSession, message, false);
        Transport transport = null;
        try {
            transport = mSession.getTransport(mProtocol);
            transport.connect(mHostAuth.mAddress, mHostAuth.mPort,
                    TextUtils.isEmpty(mHostAuth.mLogin) ? null : mHostAuth.mLogin, mHostAuth.mPassword);
            transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            if (TextUtils.isEmpty(message.mMessageId)) {
                ContentValues cv = new ContentValues();
                cv.put("messageId", mimeMessage.getMessageID());
                message.update(mContext, cv);
            }
            LOG.info("sendMessage() - sent message " + messageId);
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (javax.mail.MessagingException e) {
                    LOG.warn("sendMessage() - closing the connection failed", e);
                }
            }
        }
    }
}
