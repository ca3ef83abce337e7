/*
 * Three match kinds for string fields: EXACT, CONTAINS and CONTAINED.
 */
package com.valvoza.commons.utils;

public enum StringFieldMatchType {
    EXACT, CONTAINS, CONTAINED
}
