/*
 * Holds an HTML string, a suffix HTML string and a read-only map from integer keys to IEPTElement
 * values, and serializes them in compressed form. All three fields are transient, so
 * defaultWriteObject writes none of them. writeObject instead serializes them into a pooled
 * in-memory stream and compresses those bytes onto the real stream. readObject reverses this,
 * reading the fields back in the same order.
 */
package com.valvoza.commons.utils.htmlUtils;

import com.valvoza.commons.formats.ept.IEPTElement;
import com.valvoza.commons.utils.ZipUtil;
import com.valvoza.commons.utils.serialization.ByteArrayHolder;
import com.valvoza.commons.utils.serialization.SerializationBaosPool;
import com.valvoza.commons.utils.serialization.SerializationByteBufferPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.log4j.Logger;

/**
 * Holds the html data as transitory objects
 *
 */
public class HtmlDataObject implements Serializable {
	
	private static final long serialVersionUID = -2961595407400943736L;

	private static final Logger _log = Logger.getLogger(HtmlDataObject.class);
	
	private transient String _html;
	private transient String _suffixHtml;
	private transient Map<Integer, IEPTElement> _htmlToEptElementsMap;
	
	public HtmlDataObject(String html, String suffixHtml, Map<Integer, IEPTElement> htmlToEPTElementMap) {
		_html = html;
		_suffixHtml = suffixHtml;
		// Wraps the given map in a read-only view, so callers of getHtmlToAdditionsMap cannot
		// change it; a null map throws NullPointerException here.
		_htmlToEptElementsMap = Collections.unmodifiableMap(htmlToEPTElementMap);
	}
	
		
	public String getHtml() {
		return _html;
	}
	
	
	public String getSuffixHtml() {
		return _suffixHtml;
	}
	
	public Map<Integer, IEPTElement> getHtmlToAdditionsMap() {
		return _htmlToEptElementsMap;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
		// The buffer comes from a pool and is returned in the finally block, so nothing may keep a
		// reference to it after this method exits.
		ByteArrayOutputStream baos = SerializationBaosPool.getBaos(); 
		try{
			ObjectOutputStream outInternal = new ObjectOutputStream(baos);
			// The write order (html, suffix, map) must match the read order in readObject exactly.
			outInternal.writeObject(_html);
			outInternal.writeObject(_suffixHtml);
			outInternal.writeObject(_htmlToEptElementsMap);
			
			outInternal.close();
			outInternal.flush();
			
			final byte[] compressionInput = baos.toByteArray(); 
			ZipUtil.compress(compressionInput, out);
		} finally{
			SerializationBaosPool.releaseBaos(baos);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		ByteArrayHolder decompressedData;
		try{
			// A DataFormatException from decompression is rethrown as IOException, one of the two
			// exception types readObject may throw.
			decompressedData = ZipUtil.decompress(in);
		} catch (DataFormatException exception){
			throw new IOException(exception);
		}
		try{
			 // Only the first actualSize bytes of the pooled array hold the decompressed data; the
			 // array itself can be longer.
			 InputStream is = new ByteArrayInputStream(decompressedData.getByteArray(), 0, decompressedData.actualSize());
		     ObjectInputStream in2 = new ObjectInputStream(is);
		     _html = (String)in2.readObject();
		     _suffixHtml = (String)in2.readObject();
		     _htmlToEptElementsMap = (Map<Integer, IEPTElement>)in2.readObject();
		} finally{
			// Returns the decompressed buffer to its pool even when a read or a cast fails.
			SerializationByteBufferPool.releaseBuffer(decompressedData);		
		}
	}
}
