package com.valvoza.loading;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Loads a PCE instance with the supplied configuration file; you can either load a full blown PCE instance,
 * in standard loading mode, or you can load less components (db-only). see {@link #LoadDbOnly}
 *
 *
 */
public class PceLoader {

    private static final Logger logger = Logger.getLogger(PceLoader.class);

    /**
     * Loads the PCE and the DB module, according to the supplied configuration file.
     *
     * @param configFilePath
     * @param logConfigFilePath
     * @return A container that contains all the interfaces of the PCE modules that we are exposing, or null on failure.
     */
    public static PceInterfaceGetter Load(final String configFilePath, final String logConfigFilePath) {
        try {
            // Logging is set up first so that failures while loading the context go through that
            // configuration.
            LogConfigurator.configure(logConfigFilePath);
            logger.info("Finished configuring logging. Starting to load PCE.");
            FileSystemXmlApplicationContext context = loadContext(configFilePath);
            // The bean name must match an id in the configuration file; a bean of another type
            // throws ClassCastException, caught below.
            PceInterfaceGetter ret = (PceInterfaceGetter)context.getBean("pceInterfaceGetter");
            logger.info("==================================================================================");
            logger.info("                             PCE loaded successfully.");
            logger.info("==================================================================================");
            return ret;
        }
        catch (Exception exception) {
            logger.error("Caught exception while trying to load PCE.", exception);
        }
        // Reached only after a failure, so callers must check for null.
        return null;
    }

    /**
     * Load a DB instance only from the input configuration. Doesn't load PCE.
     * @param configFilePath
     * @param logConfigFilePath
     * @return the DB interfaces container, or null on failure
     */
    public static DbInterfaceGetter LoadDbOnly(final String configFilePath, final String logConfigFilePath) {
        try {
            LogConfigurator.configure(logConfigFilePath);
            logger.info("Finished configuring logging. Starting to load DB-only configuration.");
            FileSystemXmlApplicationContext context = loadContext(configFilePath);
            DbInterfaceGetter ret = (DbInterfaceGetter)context.getBean("dbInterfaceGetter");
            logger.info("DB loaded successfully.");
            return ret;
        }
        catch (Exception exception) {
            logger.error("Caught exception while trying to load db-only configuration.", exception);
        }
        return null;
    }

    private static FileSystemXmlApplicationContext loadContext(final String configFilePath) {

        FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext();
        // Bean classes and resources are resolved through this class's loader rather than the
        // default one.
        ctx.setClassLoader(PceLoader.class.getClassLoader());
        ctx.setConfigLocation(configFilePath);
        // Parses the file and creates the singleton beans; throws if the file is missing or
        // invalid.
        ctx.refresh();

        return ctx;
    }

    private static void loadH2Driver() {
        try {
            // Loads and initializes the driver class so it can register itself; a missing driver
            // is only logged.
            Class.forName("org.h2.Driver", true, PceLoader.class.getClassLoader());
        }
        catch (ClassNotFoundException exception) {
            logger.error("caught exception: ", exception);
        }
    }
}
