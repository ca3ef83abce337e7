/*
 * Kinds of statistics util that StatisticsCollector creates by name.
 */
package com.valvoza.commons.utils.statistics;

enum StatisticsUtilEnum {
    PERFORMANCE,
    STATE_COUNTER,
    SLA_COUNTER
}
