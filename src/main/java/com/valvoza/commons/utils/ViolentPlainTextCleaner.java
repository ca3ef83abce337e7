package com.valvoza.commons.utils;

import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ViolentPlainTextCleaner {
	/**
	 * The initial capacity of the buffer that holds the current line.
	 */
	private static final int initialLineCapacity = 100;

	private static final Logger logger =  Logger.getLogger(ViolentPlainTextCleaner.class);
	/**
	 * Carries the user's text itself, kept apart from the main log.
	 */
	private static final Logger userDataLogger =  Logger.getLogger("userdata." + logger.getName());

	/**
	 * Cleans the plain text contents:
	 *  - trims the text
	 *  - removes '\r' characters
	 *  - replaces non-breaking spaces with regular spaces
	 *  - trims each line, and drops lines that hold only whitespace and '>' characters.
	 * On error, the original (trimmed) text is returned.
	 * @param plainText
	 * @return the cleaned text
	 */
	static public String clean(String plainText){
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ViolentPlainTextCleaner: clean");
		try {
			logger.trace("Cleaning content");
			plainText = plainText.trim();
			plainText = plainText.trim();
			// The output is never longer than the trimmed input, so this capacity is never
			// exceeded.
			StringBuilder goodLines = new StringBuilder(plainText.length());

			StringBuilder currLine = new StringBuilder(initialLineCapacity);
			boolean lineHasContent = false;


			// Example: "  > \r\n  Hi there \n>>\nbye" becomes "Hi there\nbye". The lines "> " and
			// ">>" are dropped, and the kept lines are trimmed.
			for (int i = 0; i < plainText.length(); i++) {
				char ch = plainText.charAt(i);

				// \r
				if (ch == '\r'){
					continue;
				}

				if (ch == '\u00A0'){
					ch = ' ';
				}

				if (ch == '\n') {
					appendLine(currLine.toString(),
							lineHasContent,
							goodLines);
					currLine.setLength(0);
					lineHasContent = false;
				} else {
					currLine.append(ch);
					if ( ! (	Character.isWhitespace(ch) ||
								Character.isSpaceChar(ch) ||
								ch == '>')){ // quote markers alone are not content
						lineHasContent = true;
					}
				}

			}

			// The last line has no trailing '\n', so it is flushed here.
			appendLine(currLine.toString(),
					lineHasContent,
					goodLines);

			return goodLines.toString();
		} catch (Exception exception){
			logger.error("Error while cleaning plain-text. Returning the original text.", exception);
			userDataLogger.error("Error while cleaning plain-text. Returning the original text: " + plainText, exception);
			return plainText;
		} finally {
			perfUtil.stop();
		}
	}


	/**
	 * A newline is added only between kept lines, so the result has no leading or trailing
	 * newline.
	 */
	private static void appendLine(String line, boolean lineHasContent, StringBuilder linesRes) {
		LogMF.trace(userDataLogger, "handling line [{0}]", line);
		if (lineHasContent){
			String s = line.trim();
			if (linesRes.length() != 0){
				linesRes.append("\n");
			}
			LogMF.trace(userDataLogger, "line has content. Line after trim: [{0}]", s);
			linesRes.append(s);
		} else {
			// We don't add an empty line.
			return;
		}

	}

}
