/*
 * How a preset rule decides whether to group a sender's messages.
 */
package com.valvoza.engine.group;

public enum RuleType {
    AlwaysGroup, DoNotGroup,VarientGrouping
}
