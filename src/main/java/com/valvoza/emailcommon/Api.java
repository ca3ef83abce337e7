/*
 * Exposes a single constant API level with the value 2.
 */
package com.valvoza.emailcommon;

public class Api {

	public static final int LEVEL = 2;
}
