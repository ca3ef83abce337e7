package com.valvoza.commons.utils.htmlUtils;

import com.valvoza.commons.formats.contentData.metaData.IContentMetaDataHtmlTag;

/**
 * Given tag metadata, returns the HTML substring that tag covers.
 */
interface IHtmlDataTagExtractor {
	
    /**
     * Extracts the substring of a tag from the html text.
     */
    public String getTagText(IContentMetaDataHtmlTag tag);
	
}
