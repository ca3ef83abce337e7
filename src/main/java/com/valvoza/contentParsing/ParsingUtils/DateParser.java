package com.valvoza.contentParsing.ParsingUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Finds a date (and time) written at the start of a line, in one of the configured
 * {@link SimpleDateFormat} patterns.
 */
public class DateParser {

	private static final Logger log = Logger.getLogger(DateParser.class);
	private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());

	private List<String> dateFormats = new ArrayList<String>();
	private Locale locale = Locale.ENGLISH;

	/**
	 * Returns the date text exactly as it appears at the start of the line (the longest match of
	 * all patterns), or null when the line does not start with a date.
	 */
	public String parseAsDate(String line) {
		if (StringUtils.isEmpty(line)) {
			return null;
		}
		int longestMatch = 0;
		for (String dateFormat : dateFormats) {
			SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			if (format.parse(line, position) != null && position.getIndex() > longestMatch) {
				longestMatch = position.getIndex();
			}
		}
		if (longestMatch == 0) {
			return null;
		}
		String ret = line.substring(0, longestMatch);
		LogMF.trace(userDataLog, "Found date [{0}] at the start of line [{1}]", ret, line);
		return ret;
	}

	public List<String> getDateFormats() {
		return dateFormats;
	}

	public void setDateFormats(List<String> dateFormats) {
		this.dateFormats = dateFormats;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
