/*
 * Implements IDBPriorityRule and holds one public, mutable conversation id.
 */
package com.valvoza.commons.utils;

public class SingleConversationRule implements IDBPriorityRule {
    public int conversationId;

    public SingleConversationRule(int convId) {
        conversationId = convId;
    }
}
