/*
 * Declares an empty public class with no fields or methods.
 */
package com.valvoza.commons.formats.ept;

public class EPTCodec {
}
