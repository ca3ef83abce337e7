/*
 * Names the five digestion routes that an incoming email can be assigned.
 */
package com.valvoza.pce;

public enum DigestionPathEnum {

    HANDLE_AS_MISSING_USER_EMAIL,
    HANDLE_AS_KNOWN_EMAIL,
    HANDLE_AS_ERROR_EMAIL,
    HANDLE_AS_IGNORED_EMAIL,
    HANDLE_AS_REGULAR_EMAIL

}
