package com.valvoza.commons.formats.ept;

/**
 * Types of elements as given from {@link EptIterator}
 * 
 * 
 */
public enum EptIteratorNextType {
    /**
     * There are no more chars/elements
     */
    NONE, CHAR, /**
     * Metadata
     */
    META_DATA;
}
