/*
 * A serializable generic class over comparable keys and values, with no fields.
 */
package com.valvoza.commons.utils;

import java.io.Serializable;

public class SortedHash<K extends Comparable<K>, V> implements Serializable {

    private static final long serialVersionUID = -8081473624039452777L;

}
