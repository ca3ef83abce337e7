/*
 * Writes an HtmlMetaData to an object stream and reads it back. It writes one flag byte for the
 * four booleans, then the tag name and the tag text through two StringSerializationTool instances
 * built from fixed string tables, then the base range fields. deserializeFromDataStream reads the
 * same parts in the same order. Both entry points call initSerializers first. The read side
 * rebuilds the object through the protected HtmlMetaData constructor and then fills its start and
 * end indices from the stream.
 */
package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.utils.serialization.StringSerializationTool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class HtmlMetaDataSerializer {
	
	//flag bits:
	private static final byte END_TAG_FLAG       = 1; // 00000001
	/**
	 * Each flag is its own bit of the props byte, so any mix of the four booleans fits in one
	 * byte; for example, an end tag that should be printed gives 1 | 8 = 9.
	 */
	private static final byte PRINTABLE_FLAG  	 = 2; // 00000010
	private static final byte IGNORE_INSIDE_FLAG = 4; // 00000100
	private static final byte PRINT_TAG_FLAG     = 8; // 00001000
				 
	private static final Logger LOG = Logger.getLogger(HtmlMetaDataSerializer.class);	

	/**
	 * The name tool's first table; the two node class names appear both here and in
	 * NODE_CLASS_NAMES.
	 */
	private static final String[] TAG_NAMES = new String[] { "html", "body", "br", 
		"table", "tr", "td", "hr", "h1", "h2", "h3", "h4", "h5", "h6", "span", 
		"font", "b", "i", "u", "a", "div", "img", "ul", "ol", "li", "p", 
	   	"blockquote","style","meta","xml","o:shapelayout","o:p", "head", "org.htmlparser.nodes.TextNode", "org.htmlparser.nodes.RemarkNode" };
	
	
	private static final String[] NODE_CLASS_NAMES = new String[] { "org.htmlparser.nodes.TextNode", "org.htmlparser.nodes.RemarkNode"};
	
    
	/**
	 * Not final because initSerializers assigns it again; that call passes the same tables used
	 * here.
	 */
	private static StringSerializationTool TAG_NAME_SERIALIZER = new StringSerializationTool(TAG_NAMES, NODE_CLASS_NAMES);

	
	
	/**
	 * The text tool's first table: a no-break space, a space, single digits, and common open and
	 * close tags.
	 */
	private static final String[] TAG_TEXTS = new String[] { "\u00A0", " ", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", 
		"<html>", "</html>", "<body>", "</body>", "<br>", "<br/>", "<br />", "<table>", "</table>", "<tr>", "</tr>", 
		"<td>", "</td>", "<hr>", "<hr/>", "<h1>", "</h1>", "</h2>", "<h2>", "</h3>", "<h3>", 
		"</h4>", "<h4>", "</h5>", "<h5>", "</h6>", "<h6>", "<span>", "</span>", "<font>", "</font>", "<b>", "</b>", "<i>", "</i>", "<u>", 
		"</u>", "<a>", "</a>", "<div>", "</div>", "</img>", "<ul>", "</ul>", "<ol>", "</ol>", "<li>", "</li>", 
		"<p>", "</p>", "<blockquote>", "</blockquote>","<style>","</style>","<meta>","</meta>","<xml>","</xml>","<o:shapelayout>", "</o:shapelayout>", "<o:p>", "</o:p>","<head>", "</head>" };
	
	private static final String[] EXTRA_TAG_TEXTS = new String[] { "<p class=MsoNormal dir=RTL>", "<p class=MsoNormal dir=LTR>", 
		"Sent:", "From:", "To:", "Cc:", "Subject:", "<span dir=LTR>", "<span dir=RTL>", "<div class=WordSection1>" };
	
	private static StringSerializationTool TAG_TEXT_SERIALIZER = new StringSerializationTool(TAG_TEXTS, EXTRA_TAG_TEXTS);
	
	/**
	 * Set by the first initSerializers call; after that the method returns at once.
	 */
	private static boolean initialized = false;

	/**
	 * Returns the byte count: one for props, plus the counts the name tool, the text tool and the
	 * base serializer report. The write order here must match the read order in
	 * deserializeFromDataStream.
	 */
	public static int serializeToDataStream(ObjectOutputStream out, HtmlMetaData htmlMetaData) throws IOException { 
		
		initSerializers();
		
		int bytesToWrite = 0;

		if (LOG.isTraceEnabled()) {
			LogMF.trace(LOG, "Serializing: [{0}]", htmlMetaData.toString());
		}

		// Starts at zero, so the first flag can be assigned directly and the rest are ORed in.
		byte props = 0;
		if (htmlMetaData.isEndTag()) {
			props = END_TAG_FLAG;
		}
	
		if (htmlMetaData.shouldHtmlTagBePrintable()) {
			props |= PRINTABLE_FLAG;
		}
		
		if (htmlMetaData.shouldIgnoreDataInside()) {
			props |= IGNORE_INSIDE_FLAG;
		}
		
		if (htmlMetaData.shouldPrintHtmlTag()) {
			props |= PRINT_TAG_FLAG;
		}
		
		// The flags go first so the reader can decode them before it reads the strings.
		out.writeByte(props);

		bytesToWrite += 1 /* props byte */+ TAG_NAME_SERIALIZER.serializeToDataStream(out, htmlMetaData.getTagName());
		bytesToWrite += TAG_TEXT_SERIALIZER.serializeToDataStream(out, htmlMetaData.getTagText());
		// The base range fields go last, where initContentMetadataFromDataStream expects them.
		bytesToWrite += htmlMetaData.serializeContentMetadataToDataStream(out);
		
		LogMF.trace(LOG, "html tag serialization took {0} bytes", bytesToWrite);
				
		return bytesToWrite;		
	}


	private static void initSerializers() {
		if (initialized) {
			return;
		}
		TAG_NAME_SERIALIZER = new StringSerializationTool(TAG_NAMES, NODE_CLASS_NAMES);
		TAG_TEXT_SERIALIZER = new StringSerializationTool(TAG_TEXTS, EXTRA_TAG_TEXTS);
		initialized = true;
	}
	


	/**
	 * Reads props, tag name, tag text and the base fields, in exactly the order
	 * serializeToDataStream wrote them.
	 */
	public static HtmlMetaData deserializeFromDataStream(ObjectInputStream in, ParsingContentData parsingContentData) throws IOException, ClassNotFoundException {
		initSerializers();
		
		// Each bit is tested on its own; for example, props 5 (1 | 4) gives an end tag that
		// ignores data inside, and is neither printable nor printed.
		byte props = in.readByte();
		
		boolean isEndTag;
		if ((props & END_TAG_FLAG) != 0) {
			isEndTag = true;
		} else {
			isEndTag = false;
		}
		
		boolean shouldHtmlTagBePrintable;
		if ((props & PRINTABLE_FLAG) != 0) {
			shouldHtmlTagBePrintable = true;
		} else {
			shouldHtmlTagBePrintable = false;
		}
		boolean shouldIgnoreDataInside;
		if ((props & IGNORE_INSIDE_FLAG) != 0) {
			shouldIgnoreDataInside = true;
		} else {
			shouldIgnoreDataInside = false;
		}
		
		boolean shouldPrintHtmlTag;
		if ((props & PRINT_TAG_FLAG) != 0) {
			shouldPrintHtmlTag = true;
		} else {
			shouldPrintHtmlTag = false;
		}
		
		String tagName = TAG_NAME_SERIALIZER.deserializeFromDataStream(in);

		String tagText = TAG_TEXT_SERIALIZER.deserializeFromDataStream(in);
		// The hash is recomputed from the text, not read from the stream, just as the public
		// constructors derive it.
		int tagTextHash = tagText.hashCode();

		// This constructor passes null start and end indices, so the next step must run before the
		// object is used.
		HtmlMetaData htmlMetaData = new HtmlMetaData(isEndTag, shouldHtmlTagBePrintable, shouldIgnoreDataInside, shouldPrintHtmlTag, tagName, tagText, tagTextHash);

		htmlMetaData.initContentMetadataFromDataStream(in);
	
		if (LOG.isTraceEnabled()) {
			LogMF.trace(LOG, "Deserialized: [{0}]", htmlMetaData.toString());
		}
		
		return htmlMetaData;		
	}

}
