package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.utils.serialization.ByteArrayHolder;
import com.valvoza.commons.utils.serialization.ParsingDataIndexSerializationUtil;
import com.valvoza.commons.utils.serialization.SerializationBaosPool;
import com.valvoza.commons.utils.serialization.SerializationByteBufferPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Data value object that holds meta data for the input content.
 */
public abstract class ContentMetaData implements Serializable, Comparable<ContentMetaData>
{
	private static final long serialVersionUID = -3363553747113792303L;
	
	private static final Logger _log = Logger.getLogger(ContentMetaData.class);
	
	/**
	 * Start index of the data that this meta data encapsulates. The index holds the indices in both
	 * in the ept and the html.
	 */
	protected transient ParsingDataIndex _startIndex;
	/**
	 * End index of the data that this meta data encapsulates. The index holds the indices in both
	 * in the ept and the html.
	 */
	protected transient ParsingDataIndex _endIndex;
	
	public ContentMetaData(ParsingDataIndex startIndex, ParsingDataIndex endIndex) 
	{
		_startIndex = startIndex;
		_endIndex = endIndex;
	}

	/**
	 * we assume that this parseable belongs to the same batch as the input parameter 
	 * @param o The compared parseable
	 * @return comparison based on position in batch (based on start index)
	 */
	@Override
	public int compareTo(ContentMetaData o)
	{
		// A null argument sorts before any metadata.
		if (o == null)
		{
			return 1;
		}
		
		// Orders by start index first; equal starts fall back to the end index.
		int compareStartIndex = ParsingDataIndex.compare(getStartIndex(), o.getStartIndex());
		
		if (compareStartIndex == 0)
		{
			return ParsingDataIndex.compare(getEndIndex(), o.getEndIndex());
		}
		else
		{
			return compareStartIndex;
		}
	}	
	
	public ParsingDataIndex getStartIndex() {
		return _startIndex;
	}

	public void setStartIndex(ParsingDataIndex startIndex) {
		_startIndex = startIndex;
	}

	public ParsingDataIndex getEndIndex() {
		return _endIndex;
	}

	public void setEndIndex(ParsingDataIndex endIndex) {
		_endIndex = endIndex;
	}
	
	@Override
	public String toString()
	{
		return "ContentMetaData [_startIndex=" + _startIndex + ", _endIndex=" + _endIndex + "]";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_endIndex == null) ? 0 : _endIndex.hashCode());
		result = prime * result + ((_startIndex == null) ? 0 : _startIndex.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ContentMetaData other = (ContentMetaData)obj;
		if (_endIndex == null)
		{
			if (other._endIndex != null) return false;
		}
		else if (!_endIndex.equals(other._endIndex)) return false;
		if (_startIndex == null)
		{
			if (other._startIndex != null) return false;
		}
		else if (!_startIndex.equals(other._startIndex)) return false;
		return true;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The two indices are transient, so they are not written here. They follow as a separate
		// length-prefixed block.
		out.defaultWriteObject();		
		
		// The transient indices are written manually as a length-prefixed block
		ByteArrayOutputStream baos = SerializationBaosPool.getBaos();
		try
		{
			// Pooled streams may still hold bytes from an earlier use.
			baos.reset();
			getContentMetadataSerializedBytes(baos);
			// The block length is written as a single byte, so the block must stay within 255
			// bytes for readObject to read it back.
			out.writeByte(baos.size());
			baos.writeTo(out);
		}
		finally
		{
			SerializationBaosPool.releaseBaos(baos);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// Masking turns the signed byte back into a length from 0 to 255.
		int len = in.readByte() & 0xFF ;
		ByteArrayHolder bytesHolder = SerializationByteBufferPool.getBufferOfSize(len);
		try
		{
			byte[] bytes = bytesHolder.getByteArray();
			// The pooled buffer may be larger than len, so only its first len bytes are filled and
			// read.
			in.readFully(bytes, 0, len);

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, len);

			initContentMetadataFromSerializedBytes(bais);
		}
		finally
		{
			// The buffer goes back to the pool even when reading fails.
			SerializationByteBufferPool.releaseBuffer(bytesHolder);
		}
	}
				
	/**
	 * A nested ObjectOutputStream writes its own stream header into the block.
	 * initContentMetadataFromSerializedBytes opens a matching ObjectInputStream to consume it.
	 */
	private void getContentMetadataSerializedBytes(ByteArrayOutputStream baos) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream(baos);
		serializeContentMetadataToDataStream(out);
		out.close();
		out.flush();
	}
	
	public void initContentMetadataFromSerializedBytes(ByteArrayInputStream bais) throws IOException
	{
		// Expects a block made by getContentMetadataSerializedBytes, stream header included.
		ObjectInputStream in = new ObjectInputStream(bais);
		initContentMetadataFromDataStream(in);
		in.close();
	}

	/**
	 * Should be called by subclasses to serialize the common data of ContentMetadata
	 */
	protected int serializeContentMetadataToDataStream(ObjectOutputStream out) throws IOException
	{		
		int numberOfBytes = 0;
		
		numberOfBytes += ParsingDataIndexSerializationUtil.serialize(_startIndex, out);
		numberOfBytes += ParsingDataIndexSerializationUtil.serialize(_endIndex, out);
		
		LogMF.trace(_log, "Total size of ContentMetaData after serialization[{0}]", numberOfBytes);
		
		return numberOfBytes;
	}		
	
	/**
	 * Should be called by subclasses to init the common data of ContentMetaData
	 */
	public void initContentMetadataFromDataStream(ObjectInputStream in) throws IOException
	{
		// Start index is read before end index, matching serializeContentMetadataToDataStream.
		_startIndex = ParsingDataIndexSerializationUtil.deserialize(in);		
		_endIndex = ParsingDataIndexSerializationUtil.deserialize(in);		
	}
	
	public abstract ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy);

	/**
	 * Indicates whether the container of this metadata should keep direct reference of this
	 * metadata in order to enable fast access and manipulation.
	 */
	public boolean keepDirectReference()
	{
		// The default key in getDirectReferenceKey is shared by every type. A subclass returning
		// true here also needs its own unique key.
		return false;
	}
	
	/**
	 * Returns the key with which this metadata should be accessed if it is relevant for keeping
	 * direct references in the relevant container. In that case the key should be unique for this
	 * metadata type. @see keepDirectReference.
	 */
	public String getDirectReferenceKey()
	{
		return "ContentMetaData";
	}
	
	public abstract boolean shouldBeCopied();
	
	/**
	 * If true than the html content inside start and end index should be skipped.
	 * This method should not change the metadata (though it is allowed to initialize lazy-serialized-fields)
	 * nor any input data.
	 * 
	 * @param parsingData The data holding the browser position info of this document.
	 * @param useEntireContent Determines if we should take the entire content, even if it is marked in some way as being unwanted. 
	 */
	public abstract boolean shouldIgnoreDataInside(ParsingContentData parsingData, boolean useEntireContent);
	
	/**
	 * Returns true if this is a marker for the end of the content. Default is false, which would be most cases.
	 * The end of the content would be some specific email marker.
	 */
	public boolean isEndContentMarker()
	{
		return false;
	}
}
