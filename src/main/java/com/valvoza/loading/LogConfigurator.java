/*
 * Loads log4j settings from an XML file and keeps watching it for changes.
 */
package com.valvoza.loading;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j.
 *
 */
public class LogConfigurator {

    public static void configure(final String logConfigFilePath) {
        DOMConfigurator.configureAndWatch(logConfigFilePath);
    }
}
