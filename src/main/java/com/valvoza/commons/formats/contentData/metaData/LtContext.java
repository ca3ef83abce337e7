/*
 * Marks a content range with an LT sequence number and tells parsing to take no text from inside
 * it. It can be copied with both indices shifted, and it can be written to and read from an object
 * stream. The stream form is the base range followed by the number as a 4-byte int;
 * initFromDataStream reads both back in that order into an existing instance. equals and hashCode
 * add the number to the base comparison.
 */
package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

/**
 * Marks an area of the content together with the current LT sequence number.
 */
public class LtContext extends ContentMetaData implements IContentMetaDataSerializable {
	private static final long serialVersionUID = -2854855641456365094L;


	private static final Logger _log = Logger.getLogger(LtContext.class);

	/**
	 * Not final because initFromDataStream sets it after construction.
	 */
	private int _currentSequencNumberLts;
	
	/**
	 * @return the _currentSequencNumberLts
	 */
	public int getCurrentSequencNumberLts() {
		return _currentSequencNumberLts;
	}

	/**
	 * CTOR
	 * @param startIndex The start index of the LT context
	 * @param endIndex The end index of the LT context
	 * @param currentSequencNumberLts The sequence number of the LT
	 */
	public LtContext(ParsingDataIndex startIndex, ParsingDataIndex endIndex, int currentSequencNumberLts) {
		super(startIndex, endIndex);
		_currentSequencNumberLts = currentSequencNumberLts;
	}
	
	
	@Override
	public String toString() {
		return "LtContext [_currentSequencNumberLts="
				+ _currentSequencNumberLts + ", _startIndex=" + _startIndex
				+ ", _endIndex=" + _endIndex + "]";
	}

	@Override
	public boolean shouldIgnoreDataInside(ParsingContentData parsingData, boolean useEntireContent){
		//Do not take text from the area
		return true;
	}


	@Override
	public boolean shouldBeCopied() {
		return true;
	}


	/**
	 * Both indices are shifted through ParsingDataIndex.getCopyWithOffset, and the sequence number
	 * is kept.
	 */
	@Override
	public ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy) {
		return new LtContext(ParsingDataIndex.getCopyWithOffset(_startIndex, offset), ParsingDataIndex.getCopyWithOffset(_endIndex, offset), _currentSequencNumberLts);
	}


	@Override
	public int serializeToDataStream(ObjectOutputStream out) throws IOException {
		// The base range is written first; writeInt adds exactly 4 bytes to the count.
		int bytesToWrite = super.serializeContentMetadataToDataStream(out);
		out.writeInt(_currentSequencNumberLts);
		bytesToWrite += 4;
		return bytesToWrite;
	}


	@Override
	public void initFromDataStream(ObjectInputStream in, ParsingContentData parsingContentData) throws IOException {
		// Must read in the same order serializeToDataStream wrote: the base range, then the int.
		super.initContentMetadataFromDataStream(in);
		_currentSequencNumberLts = in.readInt();
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + _currentSequencNumberLts;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Compares exact classes, so a subclass instance is never equal to an LtContext.
		if (getClass() != obj.getClass())
			return false;
		LtContext other = (LtContext) obj;
		if (_currentSequencNumberLts != other._currentSequencNumberLts)
			return false;
		return true;
	}
	
}
