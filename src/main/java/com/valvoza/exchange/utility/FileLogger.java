/*
 * Writes debug entries to one log4j logger through LogMF, with both methods synchronized on the
 * class. Exceptions are logged with an empty message, and text is logged as the tag and message
 * joined by a space.
 */
package com.valvoza.exchange.utility;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Debug logger for exchange specific backend operations
 *
 */
public class FileLogger {
	private static Logger LOG = Logger.getLogger("ExachangeFileLog"); 
	
	private FileLogger(){
	}
	
	synchronized public static void log(Exception e)
	{
		LogMF.debug(LOG, e, "", (Object[]) null);
	}
	
	synchronized public static void log(String tag, String msg)
	{
		LogMF.debug(LOG, tag + " " + msg, (Object[]) null);
	}
}
