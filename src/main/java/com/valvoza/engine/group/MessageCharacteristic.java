package com.valvoza.engine.group;

/**
 * Represents characteristic that can define group and its messages.
 */
public enum MessageCharacteristic {

    // When there is to much data to load.
    MessageTooBig,
    /**
     * Each constant raises one GroupStatistics counter; SimpleMessage raises only the total.
     */
    IgnoredMessage,
    ComplexMessage,
    SimpleMessage,
    MessageInConversation,
    SentMessage

}
