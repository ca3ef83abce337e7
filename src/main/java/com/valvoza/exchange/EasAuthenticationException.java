/*
 * An authentication failure typed as an IOException, so I/O handlers catch it; only this package
 * constructs it.
 */
package com.valvoza.exchange;

import java.io.IOException;

public class EasAuthenticationException extends IOException {

    private static final long serialVersionUID = 1L;

    EasAuthenticationException() {
    }
}
