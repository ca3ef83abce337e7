package com.valvoza.booklib.infra.init;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Indicate an injection which refers to the reverse proxy implementation and NOT to the actual implementation.
 * Injections which explicitly should refer to the actual impl must have the Actual annotation. 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface Proxy {
}
