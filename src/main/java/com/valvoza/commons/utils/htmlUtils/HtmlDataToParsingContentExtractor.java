/*
 * Turns an HTML string into plain text and per-node metadata on a ParsingContentData.
 * extractDataFromHTML preprocesses and parses the HTML, then extractNodes walks the node tree
 * depth first with an explicit stack. It calls startNode when a node is reached and endNode after
 * all of that node's children. One StringBean gathers the visible text across the whole walk;
 * collectNodeText appends only its newly added part, and the resulting plain-text length becomes
 * each node's start and end index. The bean, the counters and the body flag are instance fields
 * reset by initStringBean, so one instance runs one extraction at a time, and a
 * CurrentTransactionManager must be set before use.
 */
package com.valvoza.commons.utils.htmlUtils;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.contentData.metaData.HtmlMetaData;
import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.EmailDataUtils;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.Pair;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.beans.StringBean;
import org.htmlparser.nodes.RemarkNode;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.BodyTag;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.tags.HeadTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

public class HtmlDataToParsingContentExtractor {
	private static final Logger log = Logger.getLogger(HtmlDataToParsingContentExtractor.class);
	private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());
	private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());

	/**
	 * Must be set through setCurrentTransactionManager before extractDataFromHTML runs; that
	 * method calls it between stages and on every traversal step.
	 */
	private CurrentTransactionManager transactionManager;


	/**
	 * Length of parsingData's plain text after the last collectNodeText; startNode and endNode use
	 * it as the node's start and end index.
	 */
	private int lastPlainTextLength;
	/**
	 * Created anew for each extraction; the text it returns keeps growing as more nodes are
	 * visited.
	 */
	private StringBean stringBean;
	// Keeps track of how much of the retrieved text we already added to the plain text
	private int lastTextLength;
	/**
	 * True from the start of a BODY tag until finishNodeVisit handles that tag's end.
	 */
	private boolean insideBody;

	/**
	 * Returns true for null or empty input and when parsing succeeds, and false only when the
	 * parser throws. In that case nodeList stays null, no text or metadata is added, and the
	 * method still completes normally.
	 */
	public boolean extractDataFromHTML(ParsingContentData parsingData, String halfCleanHtmlString) {		
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("extractDataFromHtml");
		if (StringUtils.isEmpty(halfCleanHtmlString)){
			return true;
		}
		boolean parseSuccess = true;
		transactionManager.stopIfNeeded();
		String cleanHtmlString = EmailDataUtils.preprocessHtml(halfCleanHtmlString);		
		transactionManager.stopIfNeeded();
		
		initStringBean();
		log.trace("Parsing nodes of html.");
		NodeList nodeList = null;
		Parser parser = null;
		try {
			// Preprocessing can yield an empty string; then no parser is created and extractNodes
			// receives a null list and adds nothing.
			if (!cleanHtmlString.isEmpty()){
				PerformanceUtil htmlParse = StatisticsCollector.getPerformanceUtilByName("extractDataFromHtml: htmlParse");
				try {
					parser = Parser.createParser(cleanHtmlString, null);
					nodeList = parser.parse(null);
				}
				catch (ParserException exception) {
					parseSuccess = false;
					log.warn("Failed to parse html. See exception in private log. Continuing without html.");
					userDataLog.warn("Failed to parse html.", exception);
					userDataLog.warn("Problematic html: " + cleanHtmlString);
				}
				finally {
					htmlParse.stop();
				}
				
			}
			log.trace("Setting html nodes on parsing content.");
			LogMF.trace(userDataLog, "HTML parsing nodes are : {0}", nodeList);
			extractNodes(parsingData, nodeList);
			if (userDataLog.isTraceEnabled()){
				userDataLog.trace("The extracted string from the message is:" + parsingData.getPlainTextContent());
			}
		}
		finally {
			// Runs even if node extraction throws, so the parser's page is closed on every path
			// once a parser exists.
			closeParser(parser);
		}
		LogMF.trace(performanceLog, "Parsing html data for analysis. Handling time was {0} milliseconds.", perfUtil.stop());
		transactionManager.stopIfNeeded();
		return parseSuccess;
	}

	private void initStringBean() {
		log.trace("Creating string bean.");
		try {
			stringBean = new StringBean();
		} catch (Exception exception) {
			log.error("Encountered an exception when creating string bean. This shouldn't happen.",exception);
		}
		lastTextLength = 0;
		lastPlainTextLength = 0;

		insideBody = false;
	}

	private void closeParser(Parser parser) {
		if (parser!=null){
			try {
				parser.getLexer().getPage().close();
				parser.setInputHTML("");
			} catch (IOException exception) {
				log.error("caught exception: ", exception);
			} catch (ParserException exception) {
				log.error("caught exception: ", exception);
			}

		}
	}

	private void markTableAndImageTags(ParsingContentData parsingData, Node node) {
		if (isTableTag(node)) {
			parsingData.setHasTableTag(true);
		}
		if (isNonCidImageTag(node)) {
			parsingData.setHasImageTag(true);
		}
	}

	private boolean isNonCidImageTag(Node node) {
		if (!(node instanceof ImageTag)) {
			return false;
		}
		ImageTag img = (ImageTag) node;
		String srcAttribute = img.getAttribute("SRC");
		if (srcAttribute == null) {
			return false;
		}
		return !StringUtils.startsWithIgnoreCase(srcAttribute, "cid:");
	}

	private boolean isTableTag(Node node) {
		return (node instanceof TableTag);
	}

	/**
	 * Non-tag nodes such as text and remarks are named by their full class name, for example
	 * org.htmlparser.nodes.TextNode.
	 */
	private String getNodeTagName(Node node) {
		if (node instanceof TagNode){
			return ((TagNode) node).getTagName();
		}
		return node.getClass().getName();
	}

	/**
	 * Builds a readable form for logs and metadata: remarks get comment delimiters, tags get angle
	 * brackets around getText, and other nodes return getText unchanged.
	 */
	private String getNodeDescription(Node node) {
		if (node instanceof RemarkNode) {
			return "<!--" + node.getText() + "-->";
		}
		if (node instanceof TagNode){
			return "<" + node.getText() + ">";
		}
		return node.getText();
	}

	/**
	 * Extract the text from the string bean and append it to the parsing data.
	 *
	 * @param parsingData
	 * @param node
	 */
	private void collectNodeText(ParsingContentData parsingData, Node node) {
		if (node instanceof BodyTag) {
			insideBody = true;
		}
		// Passing a CompositeTag only to visitTag leaves its children to extractNodes, which
		// visits each child itself, and leaves its end tag to finishNodeVisit.
		if (node instanceof CompositeTag) {
			stringBean.visitTag((Tag) node);
		} else {
			// The visitTag will get called automatically
			node.accept(stringBean);	
		}
		// Reset the cached strings through reflection, so that getStrings() rebuilds them
		// from the visited content instead of returning the previous result.
		// TODO - create a more clean StringBean handler.
		try {
			Field field = stringBean.getClass().getDeclaredField("mStrings");
			field.setAccessible(true);
			field.set(stringBean, null);
		} catch (Exception exception) {
			log.error("caught exception: ", exception);
		}
		// getStrings returns all text gathered since the bean was created, not just this node's
		// text.
		String text = stringBean.getStrings();
		if (text==null){
			text = "";
		}
		// Only the part beyond lastTextLength is new. Example: if the previous result was "Hello"
		// (lastTextLength 5) and this one is "Hello world", " world" is appended and
		// lastTextLength becomes 11. This relies on each result starting with the previous one.
		appendText(parsingData, text, lastTextLength);


		lastTextLength = text.length();
		// Recorded after the append, so the next startNode or endNode gets the offset just past
		// this node's own text.
		lastPlainTextLength = parsingData.getPlainTextContentLength();	
	}

	/**
	 * Called from endNode after all children are handled. End tags that are missing, or that are
	 * the tag itself, are not visited.
	 */
	private void finishNodeVisit(ParsingContentData parsingData, Node node) {
		if (node instanceof TagNode) {
			TagNode tagNode = (TagNode) node;
			if (null != tagNode.getEndTag() && tagNode != tagNode.getEndTag()) {
				stringBean.visitEndTag(tagNode);
			}
		}	
		if (node instanceof BodyTag) {
			insideBody = false;
		}
	}

	/**
	 * Depth-first walk without recursion. Each stack entry pairs an iterator over one sibling list
	 * with the context of the node it last returned. When that node has children, their iterator
	 * is pushed. When an iterator runs out it is popped, and the entry below it names the parent
	 * that must now be ended. Example for <p>a</p>: P starts and its child list is pushed; "a"
	 * starts and ends at once; the child list runs out and is popped; then P ends.
	 */
	private void extractNodes(ParsingContentData parsingData, NodeList nodeList) {
		log.trace("Handling node list");
		if (nodeList==null){
			log.trace("The nodelist is empty.");
			return;
		}
		// The pair contains the current SimpleNodeIterator and the context of the node it last returned
		List<Pair<SimpleNodeIterator, HtmlDataToParsingContentNodeParsingContext>> nodeListStack = new ArrayList<Pair<SimpleNodeIterator, HtmlDataToParsingContentNodeParsingContext>>();
		SimpleNodeIterator nodeIterator = nodeList.elements();
		// The root entry's context has no node; when the top-level list runs out this entry is
		// popped and never ended.
		nodeListStack.add(new Pair<SimpleNodeIterator, HtmlDataToParsingContentNodeParsingContext>(nodeIterator, new HtmlDataToParsingContentNodeParsingContext(null)));
		// TODO: I use the next cell to pass variables between the startNode invocation and the endNode invocation for the same node. 
		// This is a bit ugly, but a change in the way we traverse the node list here will fix that.
		while(!nodeListStack.isEmpty()){
			transactionManager.stopIfNeeded();
			HtmlDataToParsingContentNodeParsingContext nextNode = nextNodeContext(nodeListStack);
			if (nextNode!=null){
				startNode(parsingData, nextNode);
				// A node whose child list exists but is empty still gets an iterator; it is
				// pushed, popped on the next step, and the node is ended then.
				SimpleNodeIterator specificNodeIterator = getChildIterator(nextNode);
				if (specificNodeIterator!=null){
					nodeListStack.add(new Pair<SimpleNodeIterator, HtmlDataToParsingContentNodeParsingContext>(specificNodeIterator, new HtmlDataToParsingContentNodeParsingContext(null)));	
				}
				else{
					// Nodes without a child list end right after they start.
					endNode(parsingData, nextNode);
				}
			}
			else{
				nodeListStack.remove(nodeListStack.size()-1);
				if (nodeListStack.isEmpty()){
					// An empty stack means the top-level list is done, and the loop condition then
					// stops the walk.
					continue;
				}
				// The entry now on top holds the node whose children were just finished, as stored
				// there by nextNodeContext.
				Integer indexOfNode = nodeListStack.size()-1;
				Pair<SimpleNodeIterator, HtmlDataToParsingContentNodeParsingContext> currentNodePair = nodeListStack.get(indexOfNode);
				endNode(parsingData, currentNodePair.second);
			}			
		}
	}

	private SimpleNodeIterator getChildIterator(
			HtmlDataToParsingContentNodeParsingContext nodeWithContext) {
		Node node = nodeWithContext.getNode();
		NodeList children = node.getChildren();
		if (children==null){
			return null;
		}
		return children.elements();
	}



	/**
	 * The start index is the plain-text length before this node's own text is appended. Metadata
	 * is added in document order, so a parent's metadata comes before any of its descendants'.
	 */
	private void startNode(ParsingContentData parsingData, HtmlDataToParsingContentNodeParsingContext nodeWithContext) {
		Node node = nodeWithContext.getNode();
		if (log.isTraceEnabled()) {
			log.trace(String.format("Handling node that starts at %s", node.getStartPosition()));
		}
		if (userDataLog.isTraceEnabled()) {
			userDataLog.trace(String.format("Handling the following node : %s", getNodeDescription(node)));
		}
		int nodeStartPosition = lastPlainTextLength;
		ParsingDataIndex startIndex = ParsingDataIndexFactory.getParsingDataIndex(nodeStartPosition, null);

		// The result depends only on whether the node is a TextNode, so remarks count as tags
		// here.
		nodeWithContext.isTag = isNonTextNode(node, insideBody);
		nodeWithContext.metaData = new HtmlMetaData(startIndex, null, node, getNodeDescription(node), isNonEmptyHead(node), nodeWithContext.isTag, getNodeTagName(node));
		parsingData.addMetadataAfterExisting(nodeWithContext.metaData);
		markTableAndImageTags(parsingData, node);

		collectNodeText(parsingData, node);

	}

	/**
	 * The end index is the plain-text length after every descendant's text, so a node's range
	 * covers its own text and its children's text.
	 */
	private void endNode(ParsingContentData parsingData, HtmlDataToParsingContentNodeParsingContext nodeWithContext) {
		Node node = nodeWithContext.getNode();
		finishNodeVisit(parsingData, node);
		int nodeEndPosition = lastPlainTextLength;


		ParsingDataIndex endIndex = ParsingDataIndexFactory.getParsingDataIndex(nodeEndPosition, null);

		parsingData.setMetadataEndIndex(nodeWithContext.metaData, endIndex);

		if (log.isTraceEnabled()) {
			log.trace(String.format("Html node recieved is %s", nodeWithContext.metaData));
		}

		if (node instanceof TagNode){
			TagNode tag = (TagNode) node;
			Tag endTag = tag.getEndTag();
			if (endTag != null && endTag != tag){
				// The closing tag gets its own zero-width metadata at the parent's end index,
				// reusing the opening node's head and isTag values.
				HtmlMetaData htmlEndMetaData = new HtmlMetaData(endIndex,
						endIndex,
						endTag, getNodeDescription(endTag), 
						isNonEmptyHead(node),
						nodeWithContext.isTag,
						getNodeTagName(endTag));
				parsingData.addMetadataAfterExisting(htmlEndMetaData);
				if (log.isTraceEnabled()) {
					log.trace(String.format("Html end node recieved is %s", htmlEndMetaData));
				}
			}
		}
	}

	/**
	 * Returns null when the top iterator is exhausted. Otherwise it stores a new context for the
	 * returned node in the top pair, so endNode can find it after the node's children.
	 */
	private HtmlDataToParsingContentNodeParsingContext nextNodeContext(
			List<Pair<SimpleNodeIterator, HtmlDataToParsingContentNodeParsingContext>> nodeListStack) {
		if (ListUtil.isEmpty(nodeListStack)){
			log.warn("nodeListStack should not be empty when trying to digest nodes");
		}
		Integer indexOfNode = nodeListStack.size()-1;
		Pair<SimpleNodeIterator, HtmlDataToParsingContentNodeParsingContext> currentNodePair = nodeListStack.get(indexOfNode);
		SimpleNodeIterator iterator = currentNodePair.first;


		if (!iterator.hasMoreNodes()){
			return null;
		}

		Node resultNode = iterator.nextNode();
		currentNodePair.second = new HtmlDataToParsingContentNodeParsingContext(resultNode);

		nodeListStack.set(indexOfNode, currentNodePair);
		return currentNodePair.second;
	}

	private boolean isNonEmptyHead(Node node) {
		if (!(node instanceof HeadTag)) {
			return false;
		}
		HeadTag headTag = (HeadTag) node;
		Tag endTag = headTag.getEndTag();
		// A HEAD counts only when its end tag exists and spans at least one character of the
		// source; an end tag whose start and end positions are equal does not count.
		return (endTag != null && endTag.getEndPosition() != endTag.getStartPosition());
	}

	private void appendText(ParsingContentData parsingData, String content, int textLengthAlreadyHandled) {
		// textLengthAlreadyHandled must not exceed content.length(), or substring throws.
		parsingData.append(content.substring(textLengthAlreadyHandled));
	}

	private boolean isNonTextNode(Node node,boolean parsingBody) {
		return !(node instanceof TextNode);
	}

	/**
	 * Returns null for null input, OK/true below 150000 characters, and EMAIL_TOO_BIG/false
	 * otherwise; for example, 149999 characters passes and 150000 does not.
	 */
	public static BooleanResult checkIfValidHtmlForProcessing(String html) {
		if (html == null) {
			return null;
		}
		else if (html.length() < 150000) {
			return new BooleanResult(ExternalResultsStatus.OK, true);
		}

		else {
			return new BooleanResult(ExternalResultsStatus.EMAIL_TOO_BIG, false);
		}
	}

	public CurrentTransactionManager getCurrentTransactionManager() {
		return transactionManager;
	}

	public void setCurrentTransactionManager(
			CurrentTransactionManager currentTransactionManager) {
		this.transactionManager = currentTransactionManager;		
	}



}
