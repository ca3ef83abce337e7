/*
 * A checked exception adding nothing beyond Exception except a fixed serialVersionUID.
 */
package com.valvoza.exchange;

public class EasException extends Exception {
	private static final long serialVersionUID = 5894556952470989968L;

}
