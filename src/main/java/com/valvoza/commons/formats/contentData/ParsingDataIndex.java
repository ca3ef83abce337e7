/*
 * Represents an immutable position made of a plaintext offset and an optional metadata slot,
 * folded into one int location identifier that is used for ordering. equals and hashCode compare
 * the two fields, while compareTo compares identifiers. Its constructors are not public, so
 * instances come from ParsingDataIndexFactory, which may hand the same cached object to many
 * callers. getCopyWithOffset moves a position backwards and clamps it at plaintext zero.
 */
package com.valvoza.commons.formats.contentData;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Describes a location inside the content of the processed message.
 */

public class ParsingDataIndex implements Serializable, Comparable<ParsingDataIndex> {
	/**
	 * The value 999 serves both as the largest metadata slot and as the slot for a plain plaintext
	 * index, so each plaintext location spans 1000 identifiers.
	 */
	private static final int MAX_METADATA_PER_PLAINTEXT = 999; //This determines the maximum metadata per location identifier.
	private static final long serialVersionUID = 2106998862872543338L;
	private static final Logger _log = Logger.getLogger(ParsingDataIndex.class);

	private final int _plaintextIndex;
	private final Integer _metadataIndex;
	private final int _locationIdentifier;
	
	/**
	 * 
	 * @param plaintext Plaintext location.
	 * @param metadataLocation Null for a plaintext index.
	 */
	ParsingDataIndex(Integer plaintext, Integer metadataLocation){
		// plaintext is unboxed here, so a null value throws NullPointerException.
		_plaintextIndex = plaintext;
		_metadataIndex = metadataLocation;
		_locationIdentifier = calculateLocationIdentifier();
	}
	
	private ParsingDataIndex(ParsingDataIndex newDataIndex) {
		_plaintextIndex = newDataIndex.getPlaintextIndex();
		_metadataIndex = newDataIndex.getMetadataIndex();
		_locationIdentifier = calculateLocationIdentifier();
	}

	private int calculateLocationIdentifier()
	{
		return calculateLocationIdentifier(_plaintextIndex, _metadataIndex); 
	}
		
	/**
	 * For plaintext 5, metadata 3 gives 5003 and null metadata gives 5999, while plaintext 6 with
	 * metadata 0 gives 6000.
	 */
	private static int calculateLocationIdentifier(int plaintextLocation, Integer metadataIndex) {
		// A plaintext index (no metadata) sorts after all metadata indices of the same plaintext location.
		return (plaintextLocation * (MAX_METADATA_PER_PLAINTEXT+1) ) + (metadataIndex == null ?  MAX_METADATA_PER_PLAINTEXT : metadataIndex);
	}

	public int getLocationIdentifier()
	{
		return _locationIdentifier;
	}
	
	/**
	 * A null index counts as a plaintext index.
	 */
	public static boolean isPlaintextIndex(ParsingDataIndex index)
	{
		return index == null || index.getMetadataIndex() == null;
	}
	
	public boolean isPlaintextIndex()
	{
		return isPlaintextIndex(this);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_metadataIndex == null) ? 0 : _metadataIndex.hashCode());
		result = prime * result + _plaintextIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ParsingDataIndex))
			return false;
		
		ParsingDataIndex other = (ParsingDataIndex) obj;
		if (_metadataIndex == null) {
			if (other._metadataIndex != null)
				return false;
		} else if (!_metadataIndex.equals(other._metadataIndex))
			return false;
		
		return (_plaintextIndex == other._plaintextIndex);
	}
	
	/**
	 * A non-null index sorts before null, matching compare, which places a null first argument
	 * after any non-null one.
	 */
	@Override
	public int compareTo(ParsingDataIndex other) {
		if(other == null) {
			return -1;
		}
		return getLocationIdentifier() - other.getLocationIdentifier();
		
	}

	public static int compare(ParsingDataIndex first, ParsingDataIndex second) {
		if(first == null) {
			if(second == null)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		return first.compareTo(second);
	}
	
	@Override
	public String toString() {
		return "ParsingDataIndex [_plaintextLocation=" + _plaintextIndex + ", _metadataIndex=" + _metadataIndex + "]";
	}

	public Integer getMetadataIndex() {
		return _metadataIndex;
	}

	public Integer getPlaintextIndex() {
		return _plaintextIndex;
	}
	
	/**
	 * Subtracts offset and keeps the metadata slot; a negative offset moves the position forward.
	 * For example, plaintext 10 with offset 15 would be -5, so the result is clamped to plaintext
	 * 0.
	 */
	public ParsingDataIndex getCopyWithOffset(int offset)
	{
		final int newPlaintextIndex = _plaintextIndex - offset;
		if(newPlaintextIndex < 0) {
			return ParsingDataIndexFactory.getParsingDataIndex(0, _metadataIndex);
		}
		
		return ParsingDataIndexFactory.getParsingDataIndex(newPlaintextIndex, _metadataIndex);
	}
	
	public static ParsingDataIndex getCopyWithOffset(ParsingDataIndex orig, int offset)
	{
		if(orig == null) {
			return null;
		}
		return orig.getCopyWithOffset(offset);
	}


	
}
