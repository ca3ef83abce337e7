package org.apache.james.mime4j;

/**
 * Factory to get a journal.
 */
public final class LogFactory {
   /**
    * Returns the log appropriate for the given class.  Allows user classes that
    * need logging to do so in the most lightweight way possible by getting
    * the logger through this factory.
    * @return Log
    * @param clazz A class the user wants to log messages for 
    */
    public static Log getLog(Class clazz) {
        // Builds a new Log on every call; nothing is cached per class.
        return new Log(clazz);
    } //getLog()

}
