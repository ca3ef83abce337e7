package com.valvoza.email;

/**
 * A mailbox and its account.
 */
public class MailboxAccountPair {
    public final long accountId;
    public final long mailboxId;

    public MailboxAccountPair(long accountId, long mailboxId) {
        this.accountId = accountId;
        this.mailboxId = mailboxId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MailboxAccountPair)) {
            return false;
        }
        MailboxAccountPair other = (MailboxAccountPair) o;
        return accountId == other.accountId && mailboxId == other.mailboxId;
    }

    @Override
    public int hashCode() {
        return (int) (accountId * 31 + mailboxId);
    }
}
