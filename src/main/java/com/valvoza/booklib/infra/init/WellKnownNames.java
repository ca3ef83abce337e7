package com.valvoza.booklib.infra.init;

/**
 * Declares no names or members.
 */
public class WellKnownNames {
}
