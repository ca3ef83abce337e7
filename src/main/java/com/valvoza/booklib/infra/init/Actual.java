package com.valvoza.booklib.infra.init;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Indicate an injection which refers to the actual implementation and NOT to the reverse proxy implementation.
 * Injections which explicitly do not have this annotation are understood to refer to the proxy impl. 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface Actual {
}
