/*
 * Marks the end range of a message. Copies shift both indices by the offset, and parsing does not
 * ignore text inside it. Its stream form is only the base range, so serializing and reading just
 * delegate to the base methods.
 */
package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MessageEnd extends ContentMetaData implements IContentMetaDataSerializable {

	private static final long serialVersionUID = 5970289064253696513L;

	public MessageEnd(ParsingDataIndex startIndex, ParsingDataIndex endIndex) {
		super(startIndex, endIndex);
	}

	@Override
	public boolean shouldBeCopied() {
		return true;
	}

	@Override
	public ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy) {
		return new MessageEnd(ParsingDataIndex.getCopyWithOffset(
				_startIndex, offset), ParsingDataIndex.getCopyWithOffset(
						_endIndex, offset));
	}

	@Override
	public boolean shouldIgnoreDataInside(ParsingContentData parsingData, boolean useEntireContent) {
		return false;
	}

	@Override
	public int serializeToDataStream(ObjectOutputStream out) throws IOException {
		// The count is only the base range's bytes, since nothing else is written.
		return serializeContentMetadataToDataStream(out);
	}

	@Override
	public void initFromDataStream(ObjectInputStream in, ParsingContentData parsingContentData) throws IOException {
		initContentMetadataFromDataStream(in);
	}
	
}
