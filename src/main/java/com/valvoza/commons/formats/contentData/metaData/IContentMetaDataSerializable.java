/*
 * Lets a metadata type write itself to an object stream, returning the byte count, and refill an
 * existing instance from that stream. The implementers shown write the base range first and then
 * their own fields.
 */
package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface IContentMetaDataSerializable {
	public int serializeToDataStream(ObjectOutputStream out) throws IOException;
	public void initFromDataStream(ObjectInputStream in, ParsingContentData parsingContentData) throws IOException;
}
