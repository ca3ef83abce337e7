/*
 * Builds per-email lookups of image src strings from a list of atomic-message-to-email mappings,
 * along with the union of all original src keys. Only the constructor fills the two collections,
 * and the getters return them directly rather than copies. getSrcStringForEmail looks up the
 * email's map first and then the original src inside it. Mappings whose image map is null or empty
 * are skipped, so isEmpty is true when no mapping contributed an image.
 */
package com.valvoza.db.dbProxy;

import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IImageToSourceMapping;
import com.valvoza.commons.utils.ListUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Default implementation for {@link IImageToSourceMapping}
 */
public class ImageToSourceMapping implements IImageToSourceMapping {

	/**
	 * Maps an email id to its map of src strings. These are the images of this
	 * email
	 */
	Map<Integer, Map<String, String>> srcStringsByEmailId = new HashMap<Integer, Map<String, String>>();
	/** All src strings in all emails of this image set */
	Set<String> allSrcStrings = new HashSet<String>();

	private static final Logger log = Logger
			.getLogger(ImageToSourceMapping.class);

	public ImageToSourceMapping(
			final List<IAtomicMessageToEmailMapping> atomicMessageToEmailMapping) {
		// A list that ListUtil.isEmpty treats as empty leaves both collections empty.
		if (ListUtil.isEmpty(atomicMessageToEmailMapping)) {
			return;
		}
		for (IAtomicMessageToEmailMapping iAtomicMessageToEmailMapping : atomicMessageToEmailMapping) {
			final Map<String, String> imageSrcStringsMap = iAtomicMessageToEmailMapping
					.getHtmlImgStringsMap();

			if ((imageSrcStringsMap != null) && !imageSrcStringsMap.isEmpty()) {
				// A repeated email id replaces the earlier map, but allSrcStrings keeps the keys
				// of both. For example, maps {a} then {b} for email 7 give 7 -> {b} and
				// allSrcStrings {a, b}.
				srcStringsByEmailId.put(iAtomicMessageToEmailMapping
						.getEmailId(), imageSrcStringsMap);
				for (final String srcString : imageSrcStringsMap.keySet()) {
					allSrcStrings.add(srcString);
				}
			} else if (log.isDebugEnabled()) {
				log.debug("Empty HtmlImgStringsMap, Skipng EmailId="
						+ iAtomicMessageToEmailMapping.getEmailId() + " ,AMId= "
						+ iAtomicMessageToEmailMapping.getAtomicMessageId());

			}
		}
	}

	@Override
	public Collection<Integer> getPossibleCorrespondingEmailIds() {
		// This is the map's live key view, so removing from it removes the email's mapping.
		return srcStringsByEmailId.keySet();
	}

	@Override
	public String getSrcStringForEmail(final String originalSrc,
			final Integer emailId) {
		final Map<String, String> emailSpecificMap = srcStringsByEmailId
				.get(emailId);
		if (emailSpecificMap == null) {
			// Returns null both for an unknown email and, two lines below, for an unknown src
			// within a known email.
			return null;
		}
		return emailSpecificMap.get(originalSrc);
	}

	@Override
	public boolean isEmpty() {
		return srcStringsByEmailId.isEmpty();
	}

	@Override
	public String toString() {
		if (isEmpty()) {
			return "Empty ImageToSourceMapping";
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("Image src mapping per email[")
				.append(srcStringsByEmailId.size()).append("]:\n");
		for (Integer emailId : srcStringsByEmailId.keySet()) {
			sb.append("Mapping for email with id [");
			sb.append(emailId);
			sb.append("] is:");
			sb.append(srcStringsByEmailId.get(emailId));
			sb.append("\n");
		}
		return sb.toString();
	}

	@Override
	public Set<String> getPossibleSrcStrings() {
		// This is the internal set itself, so changes made by callers affect this instance.
		return allSrcStrings;
	}

}
