package org.apache.james.mime4j;

import org.apache.log4j.Logger;

/**
 * A journal for one class, written through log4j.
 */
public class Log {
    private final Logger logger;

    public Log(Class clazz) {
        logger = Logger.getLogger(clazz);
    }
}
