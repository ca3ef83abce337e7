/*
 * Alarm kinds whose ordinals travel in intents, so reordering changes decoding.
 */
package com.valvoza.booklib.pubsub;

public enum BookAlarmType {

    WorkFlowManager,
    ReportManager,
    CNCManager,
    Unknown
}
