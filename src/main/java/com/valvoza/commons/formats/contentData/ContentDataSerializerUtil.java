/*
 * Converts arrays of content metadata to and from a compact binary stream. The stream holds a
 * count, then, for each entry, a type byte followed by that entry's payload. HTML metadata and the
 * types that implement their own data-stream format are written field by field, while any other
 * metadata falls back to standard Java serialization wrapped with a length prefix. Both directions
 * share static state: a transaction manager, polled for each entry, and an exception holder that
 * collects failures, so both setters must be called before any array is processed. The two array
 * methods never throw; they record failures and return -1 or null.
 */
package com.valvoza.commons.formats.contentData;

import com.valvoza.commons.formats.contentData.metaData.CompleteLineMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.HtmlMetaData;
import com.valvoza.commons.formats.contentData.metaData.HtmlMetaDataSerializer;
import com.valvoza.commons.formats.contentData.metaData.IContentMetaDataSerializable;
import com.valvoza.commons.formats.contentData.metaData.LtContext;
import com.valvoza.commons.formats.contentData.metaData.LtContextChange;
import com.valvoza.commons.formats.contentData.metaData.MessageEnd;
import com.valvoza.commons.formats.contentData.metaData.MessageStartMetaData;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ExceptionHolder;
import com.valvoza.commons.utils.serialization.ByteArrayHolder;
import com.valvoza.commons.utils.serialization.SerializationBaosPool;
import com.valvoza.commons.utils.serialization.SerializationByteBufferPool;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Utility class to know how to serialize metaDataArrays
 */
public class ContentDataSerializerUtil {
    /**
     * Marks an entry stored as a length-prefixed block of standard Java serialization; it is also
     * the code the type-specific writer uses when no other type matches.
     */
    private static final byte SERIALIZED_OBJECT_TYPE = 63;

    /**
     * Codes 1 to 7 identify entries with their own compact format; the reader switches on the same
     * values, so writer and reader must keep the same value for each type.
     */
    private static final byte HTML_META_DATA_TYPE = 1;

    private static final byte MESSAGE_END_TYPE = 2;

    private static final byte LT_CONTEXT_TYPE = 3;

    private static final byte COMPLETE_LINE_TYPE = 4;

    private static final byte RESERVED_TYPE = 5;

    private static final byte LT_CONTEXT_CHANGE_TYPE = 6;

    private static final byte MESSAGE_START_TYPE = 7;

    private static final Logger LOGGER = Logger.getLogger(ContentDataSerializerUtil.class);

    /**
     * Gates the per-array statistics gathering in serializeMetaDataArr; it is a separate logger
     * under a performance prefix, so it can be enabled independently of LOGGER.
     */
    private static final Logger performanceLogger = Logger.getLogger("performance." + LOGGER.getName());

    /**
     * Polled before each entry in both directions and after each deserialized entry, so a long
     * array can be interrupted; set it through setTransactionManager before any call.
     */
    private static CurrentTransactionManager transactionManager;

    /**
     * Collects failures from both directions; actionFailed reports whether it holds any.
     */
    private static ExceptionHolder exceptionHolder;

    /**
     * Counts entries that took the Java-serialization path during the current serializeMetaDataArr
     * call; it is static, so every caller shares it.
     */
    static int nonHtmlObjectCount = 1;

    private static IDigestionContext digestionContext = null;

    /**
     * Writes the entry count as an int, then each entry, and returns the total bytes written. For
     * example, one entry whose Java-serialized form is 100 bytes gives 4 + (1 + 4 + 100) = 109.
     * Any failure is recorded in the exception holder and counted, and -1 is returned instead of
     * throwing.
     */
    public static int serializeMetaDataArr(ContentMetaData[] obj, ObjectOutputStream out) {
        // Reset so the statistics below cover only this array.
        nonHtmlObjectCount = 0;
        int bytesCount = 0;
        try {
            if (obj.length > Integer.MAX_VALUE) {
                LogMF.warn(LOGGER,
                        "Number of metadatas at parsingContentData is {0}. Max supported is {1}. Serialization failed.",
                        obj.length, Short.MAX_VALUE);

                throw new NotSerializableException();
            }

            // The count comes first so the reader can size its result array before reading
            // entries.
            out.writeInt(obj.length);
            bytesCount += 4;

            for (ContentMetaData comd : obj) {
                LogMF.trace(LOGGER,
                        "length of all serialized data until now (before new meta data): [{0}], object: [{1}]",
                        bytesCount, comd);
                bytesCount += serializeMetaData(comd, out);
            }
            LogMF.trace(LOGGER, "length of all serialized data until now (after ALL meta data): [{0}]", bytesCount);

            if (performanceLogger.isDebugEnabled()) {
                StateCounterUtil serializationStats = StatisticsCollector
                        .getStateCounterUtilByName("Serialization statistics");
                if (nonHtmlObjectCount != 0) {
                    serializationStats.addToValue("arrays serialized with non-trivial objects", 1L);
                    serializationStats.addToValue("Non-html-Objects", nonHtmlObjectCount);
                } else {
                    serializationStats.addToValue("Arrays serialized without non-trivial objects", 1L);
                }
            }

            return bytesCount;
        } catch (Throwable t) {
            markDigestionAsFailed(t);
            StatisticsCollector.getStateCounterUtilByName("Serialization statistics").addToValue("Serialization failed",
                    1L);

            return -1;
        }
    }

    /**
     * Logs the cause at debug level and hands it to the shared exception holder, which then makes
     * actionFailed return true.
     */
    public static void markDigestionAsFailed(Throwable t) {
        LOGGER.debug("Encountered the following exception during serialization/deserialization action :", t);
        exceptionHolder.markDigestionAsFailed(t);
    }

    /**
     * Reads the count, then that many entries, and returns them in stream order. It returns null
     * when any entry comes back null or when reading throws; a thrown failure is also recorded and
     * counted.
     */
    public static ContentMetaData[] deserializeMetaDataArr(ObjectInputStream objectInput,
            ParsingContentData parsingContentData) {
        ContentMetaData[] ret;
        try {
            int numMetaDatas = objectInput.readInt();
            LogMF.trace(LOGGER, "starting to deserializing new meta data array, with [{0}] objects", numMetaDatas);
            ret = new ContentMetaData[numMetaDatas];
            for (int index = 0; index < numMetaDatas; index++) {
                ContentMetaData contentMetaData = deserializeMetaData(objectInput, parsingContentData);
                // A null entry arises when the class of a Java-serialized entry cannot be loaded;
                // the whole array is then discarded.
                if (contentMetaData == null) {
                    LOGGER.warn("Failed to deserialize content metadata");
                    return null;
                }
                ret[index] = contentMetaData;
                stopTransactionIfNeeded();
            }
        } catch (Throwable t) {
            markDigestionAsFailed(t);

            StatisticsCollector.getStateCounterUtilByName("Deserialization statistics").addToValue(
                    "Deserialization failed", 1L);

            return null;
        }
        return ret;
    }

    /**
     * Writes a single metadata object, preceded by its type byte.
     * @return the number of bytes used for serialization
     */
    private static int serializeMetaData(ContentMetaData obj, ObjectOutputStream out) throws IOException {
        // Entries are dispatched by runtime type: the self-serializing interface is checked first,
        // then HTML metadata. Anything else is Java-serialized into a pooled buffer, so its length
        // can be written before its bytes.
        stopTransactionIfNeeded();

        int bytesCount = 0;
        if (obj instanceof IContentMetaDataSerializable) {
            IContentMetaDataSerializable iContentMetaDataSerializable = (IContentMetaDataSerializable) obj;
            bytesCount = writeTypeByte(out, iContentMetaDataSerializable);
            bytesCount += iContentMetaDataSerializable.serializeToDataStream(out);
            return bytesCount;
        } else if (obj instanceof HtmlMetaData) {
            //special case for HtmlMetaDataObject
            out.writeByte(HTML_META_DATA_TYPE);
            bytesCount++;
            HtmlMetaData htmlMetaData = (HtmlMetaData) obj;

            bytesCount += HtmlMetaDataSerializer.serializeToDataStream(out, htmlMetaData);
            return bytesCount;
        } else {
            // The object goes to a separate buffer first because its size must precede its bytes
            // in the stream; the finally block returns the buffer to the pool even if writing
            // fails.
            ByteArrayOutputStream pickled = SerializationBaosPool.getBaos();
            try {
                serializeObject(obj, pickled);
                // The counter is incremented while building the log arguments, so it counts even
                // when trace logging is off.
                LogMF.trace(LOGGER, "Encountered non special metadata object to serialize", nonHtmlObjectCount++);
                out.writeByte(SERIALIZED_OBJECT_TYPE);
                bytesCount++;
                out.writeInt(pickled.size());
                bytesCount += 4;
                pickled.writeTo(out);
                // One type byte plus four length bytes plus the payload.
                return bytesCount + pickled.size();
            } finally {
                SerializationBaosPool.releaseBaos(pickled);
            }
        }

    }

    /** 
     * write into the stream the type byte, and return the size of the type - always 1
     */
    private static int writeTypeByte(ObjectOutputStream out, IContentMetaDataSerializable obj) throws IOException {
        // The first matching check wins, so an object that matches several of these types is
        // tagged with the earliest one.
        if (obj instanceof MessageEnd) {
            out.writeByte(MESSAGE_END_TYPE);
        } else if (obj instanceof MessageStartMetaData) {
            out.writeByte(MESSAGE_START_TYPE);
        } else if (obj instanceof LtContext) {
            out.writeByte(LT_CONTEXT_TYPE);
        } else if (obj instanceof LtContextChange) {
            out.writeByte(LT_CONTEXT_CHANGE_TYPE);
        } else if (obj instanceof CompleteLineMetaData) {
            out.writeByte(COMPLETE_LINE_TYPE);
        } else {
            out.writeByte(SERIALIZED_OBJECT_TYPE);
        }
        return 1;
    }

    /**
     * Reads one type byte and picks the decoding path matching serializeMetaData. Code 63 reads a
     * length and a Java-serialized block, 1 goes to the HTML serializer, and any other code builds
     * an empty instance that reads its own fields.
     */
    private static ContentMetaData deserializeMetaData(ObjectInputStream objectInput,
            ParsingContentData parsingContentData) throws IOException, ClassNotFoundException {
        stopTransactionIfNeeded();
        byte type = objectInput.readByte();
        LogMF.trace(LOGGER, "type byte for deserializatione is [{0}]", type);
        if (type == SERIALIZED_OBJECT_TYPE) {
            int length = objectInput.readInt();
            // The pooled array is read and wrapped only up to length, so any extra capacity in it
            // is ignored; the buffer is released in the finally block.
            ByteArrayHolder bytesHolder = SerializationByteBufferPool.getBufferOfSize(length);
            try {
                byte[] objectBytes = bytesHolder.getByteArray();
                objectInput.readFully(objectBytes, 0, length);//if we get a incomplete reading from readFully the exception will be caught
                InputStream inBytes = new ByteArrayInputStream(objectBytes, 0, length);
                ObjectInputStream ois = new ObjectInputStream(inBytes);
                Object object = null;
                try {
                    object = ois.readObject();
                } catch (ClassNotFoundException e) {
                    LOGGER.error("caught exception: ", e);
                    markDigestionAsFailed(e);
                }
                return ((ContentMetaData) object);
            } finally {
                SerializationByteBufferPool.releaseBuffer(bytesHolder);
            }
        } else if (type == HTML_META_DATA_TYPE) {
            return HtmlMetaDataSerializer.deserializeFromDataStream(objectInput, parsingContentData);
        } else {
            IContentMetaDataSerializable ret = createMetaDataForType(type);
            ret.initFromDataStream(objectInput, parsingContentData);
            return (ContentMetaData) ret;
        }
    }

    /**
     * Uses a fresh ObjectOutputStream so each block carries its own stream header and can be read
     * back alone by the ObjectInputStream in deserializeMetaData.
     */
    private static void serializeObject(Object original, ByteArrayOutputStream output) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(output);

        out.writeObject(original);
        out.close();
        out.flush();
    }

    /**
     * Builds an instance from placeholder constructor arguments whose fields initFromDataStream
     * then overwrites; codes without a case yield null.
     */
    private static IContentMetaDataSerializable createMetaDataForType(byte type) {
        switch (type) {
        case MESSAGE_END_TYPE:
            return new MessageEnd(null, null);
        case LT_CONTEXT_TYPE:
            return new LtContext(null, null, -1);
        case COMPLETE_LINE_TYPE:
            return new CompleteLineMetaData(null, null, null, null, null);
        case LT_CONTEXT_CHANGE_TYPE:
            return new LtContextChange(null, null, LtContextChange.ChangeType.INCREASE, -1);
        case MESSAGE_START_TYPE:
            return new MessageStartMetaData(null, null);
        default:
            return null;
        }
    }

    int unusedCounter = 0;

    private static void stopTransactionIfNeeded() {
        transactionManager.stopIfNeeded();
    }

    /**
     * True once the shared exception holder contains anything, such as a failure recorded by
     * markDigestionAsFailed.
     */
    public static boolean actionFailed() {
        return !exceptionHolder.isEmpty();
    }

    /**
     * Must be called before any array is serialized or deserialized, since every entry polls this
     * manager.
     */
    public static void setTransactionManager(CurrentTransactionManager transactionManager) {
        ContentDataSerializerUtil.transactionManager = transactionManager;
    }

    public static void setExceptionHolder(ExceptionHolder exceptionHolder) {
        ContentDataSerializerUtil.exceptionHolder = exceptionHolder;
    }

}
