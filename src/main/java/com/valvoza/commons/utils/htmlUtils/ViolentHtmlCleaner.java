/*
 * Rewrites parsed HTML to remove empty vertical spacing. DIV and P tags with no visible content
 * become span tags, and BR tags in a run before the next non-blank text are partly or fully turned
 * into spans. cleanHtml parses the trimmed input, rebuilds the node list with cleaned clones of
 * each tag, flushes any BR tags still pending, and renders the result. The flow flags and
 * pendingTags are static and shared by all calls; cleanHtml resets them at its start. If parsing
 * or cloning fails, the trimmed input is returned unchanged.
 */
package com.valvoza.commons.utils.htmlUtils;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.nodes.RemarkNode;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

public class ViolentHtmlCleaner {
	private static boolean textEndsWithNewline = false;
	/**
	 * True after a flow-breaking tag until non-blank text appears; while it is true, BR tags are
	 * gathered in pendingTags.
	 */
	private static boolean atFlowStart = false;
	/**
	 * True when a flow-breaking tag other than BR was seen in the current run; then every pending
	 * BR becomes a span.
	 */
	private static boolean nonBlockTagSeen = false;
	/**
	 * Holds the cloned BR tags of the current run. These clones are the ones in the output list,
	 * so renaming them here changes the rendered HTML.
	 */
	private static List<TagNode> pendingTags = null;

	private static final Logger log = Logger.getLogger(ViolentHtmlCleaner.class);
	private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());

	protected static final Hashtable<String,Boolean> lineBreakTags;
	protected static final Hashtable<String,Boolean> blockLevelTags;

	static {
		lineBreakTags = new Hashtable<String, Boolean>();
		// Flow-breaking tags of this kind are collected as pending tags until text is reached
		lineBreakTags.put("BR",Boolean.TRUE);

		blockLevelTags = new Hashtable<String, Boolean>();
		// Tags of this kind that have no visible content are converted to span tags
		blockLevelTags.put("DIV", Boolean.TRUE);
		blockLevelTags.put("P", Boolean.TRUE);
		// NOTICE - don't add other tags, if you do please reconsider the usage of this map.
	}
	
	public static String clean(String html){
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ViolentHtmlCleaner: clean");
		final String res = cleanHtml(html);
		perfUtil.stop();
		return res;

	}

	private static String cleanHtml(String html) {
		LogMF.trace(userDataLog, "Cleaning the following html: {0}", html);
		html = StringUtils.trim(html);
		textEndsWithNewline = true;
		nonBlockTagSeen = false;
		atFlowStart = true;
		pendingTags = new ArrayList<TagNode>();

		NodeList nodeList;
		try {
			nodeList = Parser.createParser(html, null).parse(null);
		}
		catch (ParserException exception) {
			log.warn("Failed to parse html before outputting to application. See exception in private log. Continuing without html.");
			userDataLog.warn("Failed to parse html.", exception);
			userDataLog.warn("Problematic html: " + html);
			// On parse failure the trimmed input is returned, not the original string.
			return html;
		}

		NodeList newNodeList;
		try {
			newNodeList = cleanNodeList(nodeList);
			// Flushes BR tags still pending at the end of the document; for example, "a<br><br>"
			// keeps the first BR and turns the second into a span.
			processPendingTags();
		} catch (CloneNotSupportedException exception) {
			log.error("caught exception: ",exception);
			return html;
		}
		String cleanHtml = newNodeList.toHtml();
		


		LogMF.trace(userDataLog, "Cleaned html is: {0}", cleanHtml);
		return cleanHtml;
	}


	private static NodeList cleanNodeList(NodeList originalNodeList) throws CloneNotSupportedException {
		NodeList newNodeList = new NodeList();
		if (originalNodeList == null){
			return newNodeList;
		}
		SimpleNodeIterator iterator = originalNodeList.elements();
		while (iterator.hasMoreNodes())
			cleanNode(newNodeList, iterator.nextNode());
		return newNodeList;
	}

	private static void cleanNode(NodeList nodeList, Node node) throws CloneNotSupportedException {

		// Remark nodes are copied to the output; they are neither text nor tags, so no later
		// branch handles them.
		if (node instanceof RemarkNode) {
			nodeList.add(node);
		}		

		if (node instanceof TextNode) {
			TextNode origText = (TextNode) node;
			String text = origText.getText();
			if (text.endsWith("\n")) {
				textEndsWithNewline = true;
			} else {
				textEndsWithNewline = false;
			}
			
			// Only non-blank text ends the flow start; blank text leaves the pending BR tags
			// gathering.
			if (atFlowStart) {
				for(int i = 0; i < text.length(); i++) {
					if (!EPT.isEmptyChar(text.charAt(i))) {
						atFlowStart = false;
						processPendingTags();
						break;
					}
				}
			}
			
			// Text nodes are kept as they are, even when blank.
			nodeList.add(node);  

			return;
		} 			

		if (node instanceof TagNode) {
			TagNode tagNode = (TagNode) node;
			// The clone, not the original, is cleaned and added to the output, and only clones go
			// into pendingTags. The original's children are cleaned and set on the clone.
			TagNode cloneNode = (TagNode) node.clone();

			// The parent tag is tracked before its children are cleaned, so a flow break it causes
			// applies to the text inside it.
			cleanTagNode(cloneNode);

			if (tagNode instanceof CompositeTag) {
				NodeList newChildren = cleanNodeList(tagNode.getChildren());
				cloneNode.setChildren(newChildren);
			}

			nodeList.add(cloneNode);

			// Nodes of any other type are left out of the output.
			return;
		}
	}
	
	/**
	 * With only BR tags pending, a single one is kept, and for more than one the first is kept and
	 * the rest become spans. If another flow-breaking tag was seen, every pending BR becomes a
	 * span. Example: "x<br><br><br>y" keeps the first BR and turns the other two into spans.
	 */
	private static void processPendingTags() throws CloneNotSupportedException {
		if (ListUtil.isEmpty(pendingTags)){
			return;
		}
		if (!nonBlockTagSeen){
			// Only consecutive line break tags were found ahead of a text node.
			// If we have a single tag in the list, it is probably an unused tag/
			// We keep this tag, to avoid unexpected data loss.
			if (pendingTags.size()==1){
				return;
			}
		}
		
		int index = 0;
		if (!nonBlockTagSeen){
			index = 1;
		}
		for (;index < pendingTags.size(); index++){
			convertToSpan(pendingTags.get(index));
		}
	}

	private static void cleanTagNode(TagNode node) throws CloneNotSupportedException {
		if (isEmptyBlockTag(node)) {
			convertToSpan(node);
		}

		trackFlowBreak(node);
		if (node.breaksFlow()) {
			atFlowStart = true;
		}
	}

	// A DIV or P tag without visible content
	private static boolean isEmptyBlockTag(Node node){
		if (!(node instanceof TagNode)) {
			return false;
		}
		TagNode tagNode = (TagNode) node;
		return blockLevelTags.containsKey(tagNode.getTagName()) && isEmptyNode(tagNode);
	}

	private static void trackFlowBreak(TagNode node) {
		if (!node.breaksFlow()){
			return;
		}
		// Text has appeared since the last break, so a new run starts and the previous run's tags
		// are dropped from tracking.
		if (!atFlowStart) {
			pendingTags.clear();
			nonBlockTagSeen = false;
		}

		atFlowStart = true;
		if (lineBreakTags.containsKey(node.getTagName())) {
			pendingTags.add(node);
		}
		else{
			nonBlockTagSeen = true;
		}
	}

	/**
	 * Recursive check: a tag is empty when every descendant is blank text, a remark, or a tag with
	 * no children. Example: <div> <br><!--c--></div> is empty.
	 */
	private static boolean isEmptyNode(Node node) {
		if (node == null) return true;
		if (node instanceof TextNode) return StringUtils.isBlank(node.getText());
		if (node instanceof RemarkNode) return true;
		if (node instanceof TagNode) {
			TagNode tagNode = (TagNode) node;
			if (tagNode.getChildren() == null || tagNode.getChildren().size() == 0) {
				return true;
			}
			NodeList children = tagNode.getChildren();
			for (int i = 0; i < children.size(); ++i) {
				if (!isEmptyNode(children.elementAt(i))) return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Start tags become span and end tags become /span. A start tag with no separate end tag is
	 * marked as an empty XML tag, so it renders self-closing. A composite tag's separate end tag
	 * is renamed too and set back on the tag.
	 */
	private static void convertToSpan(Tag tag) throws CloneNotSupportedException {
		String newTagName;

		if (tag.isEndTag()) {
			newTagName = "/span";
		}
		else {
			newTagName = "span";

			if (tag.getEndTag() == null || tag.getEndTag() == tag) {
				tag.setEmptyXmlTag(true);
			}
		}

		tag.setTagName(newTagName);

		if (tag.isEndTag() || !(tag instanceof CompositeTag)) {
			return;
		}


		// Handle the end tag
		CompositeTag compNode = (CompositeTag) tag;
		Tag endNode = compNode.getEndTag();
		if (endNode == null || endNode == compNode) {
			return;
		}
		convertToSpan(endNode);
		tag.setEndTag(endNode);
	}	
}
