package com.valvoza.additionIdentification;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.formats.ept.EptAddition;
import com.valvoza.commons.utils.ListUtil;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Replaces known suffixes on a message's EPT with metadata and updates its parsing data to match.
 */
public class ContentAdditionRemover {

	private static final Logger logger = Logger
			.getLogger(ContentAdditionRemover.class);

	private ISuffixKnownDecider suffixKnownDecider;

	/**
	 * Returns how many leading suffixes were replaced. Handling stops at the first unknown suffix,
	 * and every later entry is left in the content even if known. suffixKnownDecider must be set
	 * before a non-empty list is passed.
	 */
	public int handleSuffixes(IAtomicMessage message,
			List<AdditionIdentificationData> suffixes) {
		if (ListUtil.isEmpty(suffixes)) {
			return 0;
		}

		LogMF.debug(logger, "Handling suffixes on message [{0}].", new Object[] { message.getId() });
		
		EPT currEpt = message.getEpt();
		int currSuffixIdx;
		for (currSuffixIdx = 0; currSuffixIdx < suffixes.size(); currSuffixIdx++) {
			AdditionIdentificationData identificationData = suffixes
					.get(currSuffixIdx);

			if (!suffixKnownDecider
					.isSuffixKnown(message, suffixes, currSuffixIdx)) {
				LogMF.debug(logger, "Found an unknown suffix on message [{0}]. Suffix id [{1}]. Stopping suffix handling", new Object[] {
							message.getId(), identificationData.addition.getId() });
				break;
			}
			
			LogMF.debug(logger, "Found a known suffix on message [{0}]. Suffix id [{1}]. Replacing by metadata", new Object[] {
					message.getId(), identificationData.addition.getId() });
			
			// The replaced span is [index, index + suffix EPT length). For example, index 120 with
			// a 35-char suffix replaces 120..155.
			currEpt = currEpt.replaceByMetaData(identificationData.index,
					identificationData.index
							+ identificationData.addition.getEpt().length(),
					new EptAddition(identificationData.addition, message
							.getFrom()));
		}
		
		// Zero replaced leaves both the EPT and the parsing data of the message untouched.
		if (currSuffixIdx == 0) {
			// did not suspend any suffixes, return.
			LogMF.debug(logger, "No suffixes were applied on message {0}.",
					new Object[] { message.getId() });
			return 0;
		}
		
		LogMF.debug(logger, "Applying EPT parsing data on message {0}",
				new Object[] { message.getId() });
		
		ParsingContentData parsingData = message.getParsingData();
		// The parsing data is brought in line with the new EPT before both are stored back on the
		// message.
		parsingData.applyEptChangesToContent(currEpt);
		
		LogMF.debug(logger, "Applyied EPT parsing data on message {0}",
				new Object[] { message.getId() });

		message.setParsingData(parsingData);
		message.setEpt(currEpt);
		
		return currSuffixIdx;
	}

	public void setSuffixKnownDecider(ISuffixKnownDecider suffixKnownDecider) {
		this.suffixKnownDecider = suffixKnownDecider;
	}

}
