/*
 * Holds a static helper that reports whether an htmlparser node is a tag named PRE, ignoring case;
 * text, remark and other non-tag nodes give false.
 */
package com.valvoza.commons.utils.htmlUtils;

import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.nodes.TagNode;

class htmlExtractorUtils {
	private static final Logger log = Logger
			.getLogger(htmlExtractorUtils.class);


	/**
	 * Returns whether the node is a PRE tag.
	 */
	static boolean isPreTag(Node node) {
		if (!(node instanceof TagNode)) {
			return false;
		}
		TagNode tagNode = (TagNode) node;
		if (tagNode.getTagName().equalsIgnoreCase("PRE")) {
			return true;
		}
		return false;
	}
}
