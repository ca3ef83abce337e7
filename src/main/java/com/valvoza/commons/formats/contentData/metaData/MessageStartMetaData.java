/*
 * Marks the start of a message. When html is rebuilt, it wraps the content in html, body and pre
 * tags, but only when parsingData reports that no html is available. Like MessageEnd, its stream
 * form is only the base range, and copies shift both indices by the offset.
 */
package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MessageStartMetaData extends ContentMetaData implements IContentMetaDataHtmlTag,IContentMetaDataSerializable{

	private static final long serialVersionUID = -3194233534010331034L;

	public MessageStartMetaData(ParsingDataIndex startIndex, ParsingDataIndex endIndex) {
		super(startIndex, endIndex);
	}

	@Override
	public boolean shouldBeCopied() {
		return true;
	}

	@Override
	public ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy) {
		return new MessageStartMetaData(ParsingDataIndex.getCopyWithOffset(
				_startIndex, offset), ParsingDataIndex.getCopyWithOffset(
						_endIndex, offset));
	}

	@Override
	public boolean shouldIgnoreDataInside(ParsingContentData parsingData,boolean useEntireContent) {
		return false;
	}

	@Override
	public boolean shouldPrintHtmlTag(ParsingContentData parsingData) {
		// For example, if isHtmlAvailable returns false (plain text), this returns true and the
		// wrapper is printed; for html content it is not printed.
		return !parsingData.isHtmlAvailable();
	}

	@Override
	public String getTagStart() {
		// Opens the tags that getTagEnd closes in reverse order.
		return "<html><body><pre>";
	}

	@Override
	public String getTagEnd() {
		return "</pre></body></html>";
	}

	@Override
	public int serializeToDataStream(ObjectOutputStream out) throws IOException {
		return serializeContentMetadataToDataStream(out);
	}

	@Override
	public void initFromDataStream(ObjectInputStream in, ParsingContentData parsingContentData) throws IOException {
		initContentMetadataFromDataStream(in);
	}
	
}
