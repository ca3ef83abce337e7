/*
 * Runs logcat as a child process to dump its most recent 40,000 lines in threadtime format. It
 * keeps only lines containing "Email" or "valvoza" (case-sensitive), holds at most the newest
 * 20,000 matches, and joins them with newlines. A read failure is logged, and whatever was
 * collected up to that point is still returned.
 */
package com.valvoza.emailcommon.logging;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

/**
 * Collects the logs from logcat output.
 * 
 * Log messages are collected from logcat into a string.
 */
public class LogCatProcessor {

	private static final int DEFAULT_LOGCAT_QUERY_SIZE = 40000;
	private static final int ESTIMATED_CHARS_PER_LINE = 100;
	/**
	 * The list drops its oldest line once it reaches 20,001 entries, so only the newest 20,000
	 * matches survive.
	 */
	private static final int NUMBER_RETURNED_LINES = 20000; 
	private static final String LOGCAT_OUTPUT_FORMAT = "threadtime";
	public static final String VALVOZA_NAME = "valvoza";
	
	/**
	 * Collect Email logs.
	 */
	public static String collectLogCat() {
		// dump the log
		String logcatCommand = String.format("logcat -t %d -v %s",
				DEFAULT_LOGCAT_QUERY_SIZE, LOGCAT_OUTPUT_FORMAT);

		Log.i("Email",
				String.format(
						"About to collect logs from logcat using command [%s].",
						logcatCommand));

		LinkedList<String> logMsgs = new LinkedList<String>();
		Process logcatProc = null;
		BufferedReader reader = null;
		try {
			// "-t" makes logcat print the requested lines and exit, so readLine below reaches end
			// of stream.
			logcatProc = Runtime.getRuntime().exec(logcatCommand);
			reader = new BufferedReader(new InputStreamReader(
					logcatProc.getInputStream()), 64 * 1024);
			String line = null;

			while ((line = reader.readLine()) != null) {
				// Only collect Email and valvoza logs
				if (line.contains("Email") || line.contains(VALVOZA_NAME)) {
					logMsgs.add(line);

					if (logMsgs.size() > NUMBER_RETURNED_LINES) {
						logMsgs.removeFirst();
					}
				}
			}

		} catch (IOException e) {
			Log.e("Email", "Failed getting logs from logcat buffer.", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e("Email", "Failed closing logcat reader.", e);
				}
			}
			if (logcatProc != null) {
				// Ends the child process even when reading stopped early.
				logcatProc.destroy();
			}
		}

		return msgsToString(logMsgs);
	}

	/**
	 * Convert messages list to string containing the messages (line by line).
	 */
	private static String msgsToString(LinkedList<String> logMsgs) {
		// Never returns an empty string; no matches give a fixed message instead.
		if (logMsgs == null || logMsgs.isEmpty()) {
			return "No log messages could be found. Better luck next time :)";
		}

		// Presized at about 100 characters per line, e.g. 20,000 lines reserve 2,000,000
		// characters.
		StringBuilder sb = new StringBuilder(logMsgs.size() * ESTIMATED_CHARS_PER_LINE);
		boolean isFirstLine = true;
		for (String line : logMsgs) {
			// Puts a newline between lines but none after the last one.
			if (isFirstLine) {
				isFirstLine = false;
			} else {
				sb.append("\n");
			}

			sb.append(line);
		}

		return sb.toString();
	}
}
