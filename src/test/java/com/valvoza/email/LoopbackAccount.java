package com.valvoza.email;

import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;

/** An account on mail servers on loopback, as the tests' GreenMail runs them. */
public class LoopbackAccount {

    /** An account, not saved yet, on IMAP and SMTP at the given ports, both logged in as the address. */
    public static Account imap(Context context, String address, String password, int imapPort, int smtpPort) {
        Account account = new Account();
        account.mEmailAddress = address;
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        recv.mProtocol = "imap";
        recv.mAddress = "127.0.0.1";
        recv.mPort = imapPort;
        recv.setLogin(address, password);
        HostAuth send = account.getOrCreateHostAuthSend(context);
        send.mProtocol = "smtp";
        send.mAddress = "127.0.0.1";
        send.mPort = smtpPort;
        send.setLogin(address, password);
        return account;
    }
}
