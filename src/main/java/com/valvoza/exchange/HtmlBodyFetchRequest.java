package com.valvoza.exchange;

/**
 * A request to fetch the HTML body of a message: the message's id here, and its server id in its
 * mailbox.
 */
public class HtmlBodyFetchRequest {
    public final long mMessageId;
    public final String mServerId;

    public HtmlBodyFetchRequest(long messageId, String serverId) {
        mMessageId = messageId;
        mServerId = serverId;
    }
}
