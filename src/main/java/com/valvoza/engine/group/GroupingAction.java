/*
 * Outcomes a grouping rule returns for one message.
 */
package com.valvoza.engine.group;

public enum GroupingAction {
    Group,
    DontGroup,
    DismissEmailConversation,
    DismissGroup
}
