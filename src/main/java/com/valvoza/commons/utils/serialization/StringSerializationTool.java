/*
 * Encodes strings onto an object stream, each with a one-byte code: a negative marker for null,
 * empty or explicit strings, or a positive id for a registered common string. Explicit strings are
 * Java-serialized into a pooled ByteArrayOutputStream and written with an int length prefix.
 * Reading borrows a pooled byte buffer of at least that length and decodes it with a stream that
 * refuses class descriptors other than String. Writer and reader must register the same common
 * strings in the same order, because ids come from one counter shared by both lookup maps.
 */
package com.valvoza.commons.utils.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class StringSerializationTool {

  /**
   * The markers are negative, so they never collide with ids, which start at 1 and are written
   * only while they are at most Byte.MAX_VALUE (127).
   */
  final static int EXPLICIT_STRING_MARKER = -1;
  final static int EMPTY_STRING_MARKER = -2;
  final static int NULL_STRING_MARKER = -3;

  private final static Logger logger = Logger.getLogger(StringSerializationTool.class);
  private final static Logger userDataLogger = Logger.getLogger("userdata."
      + StringSerializationTool.logger.getName());

  private int nextStringId;
  private final Map<String, Integer> lowerCaseIds;
  private final Map<String, Integer> exactCaseIds;
  private final Map<Integer, String> stringsById;

  /**
   * Case-insensitive strings get their ids first. For example, arrays of 2 and 3 strings give ids
   * 1–2 and 3–5.
   */
  public StringSerializationTool(String[] commonStringsWithoutCapitalization,
      String[] commonStringsWithCapitalization) {
    this.nextStringId = 1;
    this.lowerCaseIds = new HashMap<String, Integer>();
    this.exactCaseIds = new HashMap<String, Integer>();
    this.stringsById = new HashMap<Integer, String>();

    for (String string : commonStringsWithoutCapitalization) {
      addCommonString(string, false);
    }
    for (String string : commonStringsWithCapitalization) {
      addCommonString(string, true);
    }

  }

  /**
   * Every call takes a new id, even for a duplicate. The duplicate's map entry then points to the
   * later id, while the earlier id still resolves in stringsById. stringsById keeps the casing as
   * registered, not the lowercased key.
   */
  public void addCommonString(String commonString, boolean keepCapitalization) {
    int newStringId = this.nextStringId;
    this.nextStringId++;
    this.stringsById.put(newStringId, commonString);
    if (keepCapitalization) {
      this.exactCaseIds.put(commonString, newStringId);
    } else {
      this.lowerCaseIds.put(commonString.toLowerCase(), newStringId);
    }
  }

  public int serializeToDataStream(ObjectOutputStream out, String str) throws IOException {
    int bytesToWrite = 0;
    if (str == null) {
      out.writeByte(NULL_STRING_MARKER);
      bytesToWrite++;
      return bytesToWrite;
    }
    if (str.isEmpty()) {
      out.writeByte(EMPTY_STRING_MARKER);
      bytesToWrite++;
      return bytesToWrite;
    }
    // Ids above 127 do not fit the code byte, so such strings fall through and are written
    // explicitly.
    Integer stringId = this.exactCaseIds.get(str);
    if (stringId != null && stringId <= Byte.MAX_VALUE) {
      out.writeByte(stringId);
      bytesToWrite++;
      return bytesToWrite;
    }

    // A case-insensitive match reads back in its registered casing. For example, writing "ABC"
    // against a registered "abc" reads back as "abc".
    stringId = this.lowerCaseIds.get(str.toLowerCase());
    if (stringId != null && stringId <= Byte.MAX_VALUE) {
      out.writeByte(stringId);
      bytesToWrite++;
      return bytesToWrite;
    }

    out.writeByte(EXPLICIT_STRING_MARKER);
    bytesToWrite++;
    LogMF.trace(userDataLogger, "writing string explicitly: [{0}]", str);
    bytesToWrite += writeExplicitString(str, out);
    return bytesToWrite;
  }

  public String deserializeFromDataStream(ObjectInputStream in) throws IOException, ClassNotFoundException {
    byte stringCode = in.readByte();
    if (stringCode == NULL_STRING_MARKER) {
      return null;
    }
    if (stringCode == EMPTY_STRING_MARKER) {
      return "";
    }
    if (stringCode == EXPLICIT_STRING_MARKER) {
      return readExplicitString(in);
    }

    // A code with no registered string gives null, as HashMap.get does for a missing key.
    return this.stringsById.get(new Integer(stringCode));
  }

  private int writeExplicitString(String str, ObjectOutputStream out) throws IOException {
    ByteArrayOutputStream baos = SerializationBaosPool.getBaos();
    try {
      writeStringObject(str, baos);
      if (logger.isTraceEnabled()) {
        LogMF.trace(logger, "string of len [{0}] serialized to byte array of len [{1}]. The string: [{2}]",
            str.length(), baos.size(), str);
      }
      if (baos.size() > Integer.MAX_VALUE) {
        LogMF.warn(logger, "Trying to serialize a string longer than {0}. String length {1}", Integer.MAX_VALUE,
            baos.size());
        logger.error(str);
        throw new NotSerializableException("String too long");
      }

      // The returned count covers the 4-byte length plus the payload; serializeToDataStream adds
      // its marker byte on top.
      out.writeInt(baos.size());
      baos.writeTo(out);
      return baos.size() + 4;
    } finally {
      SerializationBaosPool.releaseBaos(baos);
    }
  }

  private String readExplicitString(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int len = in.readInt();
    // The pooled array may be longer than len and hold bytes from earlier use. This is harmless
    // because readObject stops after the single object.
    ByteArrayHolder bufferHolder = SerializationByteBufferPool.getBufferOfSize(len);
    try {
      byte[] bytes = bufferHolder.getByteArray();
      in.readFully(bytes, 0, len);
      return deserializeBytes(bytes);
    } finally {
      SerializationByteBufferPool.releaseBuffer(bufferHolder);
    }
  }

  private void writeStringObject(String str, ByteArrayOutputStream out) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(str);
    // close flushes the object stream's buffered data into baos before its size is read.
    oos.close();
    oos.flush();
  }

  private String deserializeBytes(byte[] stringBytes) throws IOException, ClassNotFoundException {
    InputStream in = new ByteArrayInputStream(stringBytes);
    ObjectInputStream ois = new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Any class descriptor other than String is rejected before a class is resolved, and proxy
        // descriptors are always rejected.
        if (!String.class.getName().equals(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected class in string data");
        }
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Unexpected proxy class in string data");
      }
    };
    Object copy = ois.readObject();
    return (String) copy;
  }
}
