/*
 * Distinguishes the two addition kinds, prefix and suffix.
 */
package com.valvoza.commons.utils;

public enum AdditionType {
	PREFIX,SUFFIX;

}
