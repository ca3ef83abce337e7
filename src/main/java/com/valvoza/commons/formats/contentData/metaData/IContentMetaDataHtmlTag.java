package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;

/**
 * Metadata that supplies the tag text used to rebuild html; shouldPrintHtmlTag decides per parsing
 * data whether that text is written.
 */
public interface IContentMetaDataHtmlTag {

	/**
	 * Should we print the html tag?
	 * @param parsingData The data created by the parsing process
	 * @return True if we should print it, false otherwise
	 */
	public abstract boolean shouldPrintHtmlTag(ParsingContentData parsingData);

	/**
	 * Returns the tag start. when we want to reconstruct the html content.
	 * @return The reconstructed tag start
	 */
	public abstract String getTagStart();

	/**
	 * Returns the tag end. when we want to reconstruct the html content.
	 * @return The reconstructed tag end
	 */
	public abstract String getTagEnd();

}
