/*
 * An immutable, serializable holder for one string, set once in the constructor and returned
 * unchanged by the getter, with no processing of its own.
 */
package com.valvoza.db.utils;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 *         Has the string without the links\signatures\quotes.
 */
public class CleanString implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Logger _log           = Logger.getLogger(CleanString.class);

    private final String        _string;

    public CleanString(String string)
    {
        _string = string;
    }

    public String getString()
    {
        return _string;
    }
}
