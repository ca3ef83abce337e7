/*
 * Per-node state for the traversal in HtmlDataToParsingContentExtractor. startNode fills metaData
 * and isTag for the node, and endNode reads them back to set the end index and to build end-tag
 * metadata.
 */
package com.valvoza.commons.utils.htmlUtils;

import com.valvoza.commons.formats.contentData.metaData.HtmlMetaData;

import org.apache.log4j.Logger;
import org.htmlparser.Node;

class HtmlDataToParsingContentNodeParsingContext {
	private static final Logger log = Logger.getLogger(HtmlDataToParsingContentNodeParsingContext.class);

	// Holder for data required when iterating the node's children
	HtmlMetaData metaData = null;

	Boolean isTag = null;
	Node node;

	public HtmlDataToParsingContentNodeParsingContext(Node node) {
		super();
		this.node = node;
	}


	public Node getNode() {
		return node;
	}
}
