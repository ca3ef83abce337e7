package com.valvoza.commons.utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Parse raw mime input and extract the key fields.
 * If some data is provided as an override, it will be used.
 *
 */
public class MimeInputHandler {
	private static final Logger logger = Logger.getLogger(MimeInputHandler.class);
	private static final Logger markedEmailsLogger = Logger.getLogger("markedEmails."+logger.getName());
	
	
	/**
	 * Header fields are parsed first, and the overrides are applied after them. The raw header
	 * string is stored as mimeHeaderFields, and isMessageIdCertain records whether the message id is certain.
	 */
	public static void handleMime(String mimeHeaderFields, boolean isMessageIdCertain, String messageIdOverride, String inReplyToOverride,
			String referencesOverride, String threadIndexOverride, PCEEmailData emailData) {
		MimeParser.fillMimeData(mimeHeaderFields, emailData);
		emailData.mimeHeaderFields = mimeHeaderFields;
		emailData.isMessageIdCertain = isMessageIdCertain;
		emailData.messageId = chooseOverrideValue(emailData.messageId, messageIdOverride);
		emailData.inReplyTo = chooseOverrideValue(emailData.inReplyTo, inReplyToOverride);
		emailData.references = chooseOverrideReferences(emailData.references, referencesOverride);
		emailData.threadIndex = chooseOverrideValue(emailData.threadIndex, threadIndexOverride);
		
	}
	
	/**
	 * The override is used only when it is non-blank and parses to a non-empty list; otherwise the
	 * parsed references stay.
	 */
	private static List<String> chooseOverrideReferences(List<String> originalReferences, String overrideReferencesStr) {
		if (StringUtils.isBlank(overrideReferencesStr)) {
			return originalReferences;
		}
		List<String> overrideReferences = MimeParser.parseReferencesField(overrideReferencesStr);
		if (ListUtil.isEmpty(overrideReferences)) {
			LogMF.debug(markedEmailsLogger,"References override string provided and was not blank, but could not be parsed: [{0}]. Using original.", overrideReferencesStr);
			return originalReferences;
		} else {
			return overrideReferences;
		}
	}

	/**
	 * A blank override keeps the original. Otherwise the cleaned override always wins, and a
	 * mismatch with the original is only logged.
	 */
	private static String chooseOverrideValue(String original, String override) {
		if (StringUtils.isBlank(override)) {
			return original;
		}
		// clean from <> 
		String cleanOverride = MimeParser.cleanLtGtFromMimeRawField(override);
		if (StringUtils.isBlank(original)) {
			return cleanOverride;
		} else {
			if (!original.equals(cleanOverride)) {
				LogMF.debug(markedEmailsLogger,"Original [{0}] and override [{1}] do not match. Using override.", original, cleanOverride);
			}
			return cleanOverride;
		}
	}
}
