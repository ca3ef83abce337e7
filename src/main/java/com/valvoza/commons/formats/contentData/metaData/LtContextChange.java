/*
 * Marks a content range where LT detection changes, as INCREASE or DECREASE, together with a
 * sequence length; text inside is not ignored. The stream form is the base range, then a boolean
 * that is true only for DECREASE, then the length as a 4-byte int. initFromDataStream decodes
 * these in the same order into an existing instance. Copies shift both indices and keep the type
 * and the length.
 */
package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents a change in the content that should effect the LT detection.
 * Such as block quotes
 */
public class LtContextChange extends ContentMetaData implements IContentMetaDataSerializable {
	
	
	public ChangeType getChangeType() {
		return _changeType;
	}
	
	public int getSequenceLength() {
		return _sequenceLength;
	}

	public LtContextChange(ParsingDataIndex startIndex, ParsingDataIndex endIndex, ChangeType changeType, int sequenceLength) {
		super(startIndex, endIndex);
		_changeType = changeType;
		_sequenceLength = sequenceLength;
	}

	
	public static enum ChangeType {
		INCREASE, DECREASE;
	}
	
	private static final long serialVersionUID = -7005193272458289262L;
	
	/**
	 * Not final because initFromDataStream sets both fields after construction.
	 */
	private ChangeType _changeType;
	private int _sequenceLength;
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null type adds zero instead of throwing.
		result = prime * result
				+ ((_changeType == null) ? 0 : _changeType.hashCode());
		result = prime * result + _sequenceLength;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LtContextChange other = (LtContextChange) obj;
		// Enum constants are compared by identity.
		if (_changeType != other._changeType)
			return false;
		if (_sequenceLength != other._sequenceLength)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LtContextChange [_changeType=" + _changeType
				+ ", _sequenceLength=" + _sequenceLength + ", _startIndex="
				+ _startIndex + ", _endIndex=" + _endIndex + "]";
	}

	@Override
	public boolean shouldBeCopied() {
		return true;
	}


	@Override
	public ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy) {
		return new LtContextChange(ParsingDataIndex.getCopyWithOffset(_startIndex, offset), ParsingDataIndex.getCopyWithOffset(_endIndex, offset), _changeType, _sequenceLength);
	}


	@Override
	public boolean shouldIgnoreDataInside(ParsingContentData parsingData, boolean useEntireContent) {
		//Do not ignore
		return false;
	}


	@Override
	public int serializeToDataStream(ObjectOutputStream out) throws IOException {
		int bytesCount = super.serializeContentMetadataToDataStream(out);
		// Any value other than DECREASE, null included, writes false and so reads back as
		// INCREASE.
		boolean isDecrease = false;
		if (_changeType == ChangeType.DECREASE) {
			isDecrease = true;
		}
		out.writeBoolean(isDecrease);
		// writeBoolean takes one byte; the int takes four, so the total is the base count plus 5.
		++bytesCount;
		out.writeInt(_sequenceLength);
		bytesCount += 4;
		return bytesCount;
	}


	@Override
	public void initFromDataStream(ObjectInputStream in, ParsingContentData parsingContentData)throws IOException {
		super.initContentMetadataFromDataStream(in);
		boolean isDecrease = in.readBoolean();
		// Defaults to INCREASE; a true read switches it, so false gives INCREASE and true gives
		// DECREASE.
		_changeType = ChangeType.INCREASE;
		if (isDecrease) {
			_changeType = ChangeType.DECREASE;
		}
		_sequenceLength = in.readInt();
	}


}
