/*
 * Unchecked exception that carries no message or cause.
 */
package com.valvoza.emailcommon.provider;

public class ProviderUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProviderUnavailableException() {
        super();
    }
}
