package com.valvoza.commons.utils.serialization;

import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Serialize ParsingDataIndex effectively by making it as short as possible<br>
 * This is done by encoding the integers as small as possible, but reserving enough space to not lose accuracy.<br>
 * A leading properties byte holds a null flag and a size descriptor for each value; the descriptor determines how
 * many bytes (if any) follow for that value.<br>
 * Values that are null, 0 or 1 are stored in the descriptor only. If both values fit in a nibble they share a single
 * byte. Otherwise each value is written as a byte, a short or an int.
 *
 */
public class ParsingDataIndexSerializationUtil {
  private final static Logger logger = Logger.getLogger(ParsingDataIndexSerializationUtil.class);

  static int codeTwo = 2;
  static int codeOne = 1;
  static int codeThree = 3;

  static byte nullFlag = 1, flagBit2 = 1 << 1, flagBit4 = 1 << 2, flagBit8 = 1 << 3;
  static byte descriptorNull = 0, descriptorZero = 1, descriptorOne = 2, descriptor2Bit = 3,
      descriptor4Bit = 4, descriptorByte = 5, descriptorShort = 6, descriptorInt = 7;

  private static byte toSizeDescriptor(Integer i) {
    if (i == null) {
      return descriptorNull;
    }
    int val = i.intValue();
    if (val == 0) {
      return descriptorZero;
    }
    if (val == 1) {
      return descriptorOne;
    }
    if ((val & ~0x3) == 0) {
      return descriptor2Bit;
    }
    if ((val & ~0xF) == 0) {
      return descriptor4Bit;
    }
    if ((val & ~0xFF) == 0) {
      return descriptorByte;
    }
    if ((val & ~0xFFF) == 0) {
      return descriptorShort;
    }
    return descriptorInt;
  }

  private static boolean isCompactDescriptor(int sizeDescriptor) {
    if (sizeDescriptor == descriptorNull) {
      return true;
    }
    if (sizeDescriptor == descriptorZero) {
      return true;
    }
    return (sizeDescriptor == descriptorOne);
  }

  private static boolean isNibbleDescriptor(int sizeDescriptor) {
    if (isCompactDescriptor(sizeDescriptor)) {
      return true;
    }
    if (sizeDescriptor == descriptor2Bit) {
      return true;
    }
    return (sizeDescriptor == descriptor4Bit);
  }

  private static boolean isByteDescriptor(int sizeDescriptor) {
    if (isNibbleDescriptor(sizeDescriptor)) {
      return true;
    }
    return (sizeDescriptor == descriptorByte);
  }

  public static int serialize(ParsingDataIndex parsingDataIndex, ObjectOutputStream out) throws IOException {
    int numberOfBytes = 0;
    byte properties;
    if (parsingDataIndex == null) {
      properties = (byte) (nullFlag | 0);
      LogMF.trace(logger, "props for serialize: {0}", properties);
      out.writeByte(properties);
      numberOfBytes++;
      return numberOfBytes;
    }
    int plainTextIndex = parsingDataIndex.getPlaintextIndex();
    Integer metaDataIndex = parsingDataIndex.getMetadataIndex();
    int metaDataIndexVal = Integer.MIN_VALUE;
    if (metaDataIndex != null) {
      metaDataIndexVal = metaDataIndex.intValue();
    }

    // get the size type for each value and create combined descriptor
    byte plainTextSizeDescriptor = toSizeDescriptor(plainTextIndex);
    byte metaDataSizeDescriptor = toSizeDescriptor(metaDataIndex);
    properties = (byte) (plainTextSizeDescriptor << 1 | 0);
    properties = (byte) (metaDataSizeDescriptor << 4 | properties);

    LogMF.trace(logger, "props for serialize: {0}", properties);
    out.writeByte(properties);
    numberOfBytes++;

    // if both fields are simple descriptors - write the properties byte only
    if (isCompactDescriptor(plainTextSizeDescriptor) && isCompactDescriptor(metaDataSizeDescriptor)) {
      return numberOfBytes;
    }

    // if both are nibble descriptors, save them both in one byte (note that they are not both compact)
    if (isNibbleDescriptor(plainTextSizeDescriptor) && isNibbleDescriptor(metaDataSizeDescriptor)) {
      byte plainTextVal = (byte) plainTextIndex;
      if (metaDataIndex != null) {
        byte metaDataVal = (byte) metaDataIndexVal;
        plainTextVal = (byte) ((metaDataVal << 4) | plainTextVal);
      }
      out.writeByte(plainTextVal);
      numberOfBytes++;
      return numberOfBytes;
    }

    // write first int if it can't be saved in descriptor
    if (!isCompactDescriptor(plainTextSizeDescriptor)) {
      if (isByteDescriptor(plainTextSizeDescriptor)) {
        out.writeByte(plainTextIndex);
        numberOfBytes++;
      } else if (plainTextSizeDescriptor == descriptorShort) {
        out.writeShort((short) plainTextIndex);
        numberOfBytes += 2;
      } else {
        out.writeInt(plainTextIndex);
        numberOfBytes += 4;
      }
    }

    // if the second field is a simple descriptor - it is already stored in the properties byte
    if (isCompactDescriptor(metaDataSizeDescriptor)) {
      return numberOfBytes;
    }

    // write second int since it can't be saved in descriptor
    if (isByteDescriptor(metaDataSizeDescriptor)) {
      out.writeByte(metaDataIndexVal);
      numberOfBytes++;
    } else if (metaDataSizeDescriptor == descriptorShort) {
      out.writeShort((short) metaDataIndexVal);
      numberOfBytes += 2;
    } else {
      out.writeInt(metaDataIndexVal);
      numberOfBytes += 4;
    }

    return numberOfBytes;
  }

  public static ParsingDataIndex deserialize(ObjectInputStream in) throws IOException {
    byte props = in.readByte();
    boolean isNull = ((nullFlag & props) != 0);
    byte plainTextSizeDescriptor = (byte) ((props >> 1) & 7);
    byte metaDataSizeDescriptor = (byte) ((props >> 4) & 7);
    LogMF.trace(logger, "props for deserialize: {0}", props);

    if (isNull) {
      return null;
    }

    int plaintextIndex = 0;
    Integer metadataIndex = null;

    // if both fields are simple descriptors - the properties byte holds everything
    if (isCompactDescriptor(plainTextSizeDescriptor) && isCompactDescriptor(metaDataSizeDescriptor)) {
      if (plainTextSizeDescriptor == descriptorOne) {
        plaintextIndex = 1;
      }
      if (metaDataSizeDescriptor == descriptorZero) {
        metadataIndex = 0;
      } else if (metaDataSizeDescriptor == descriptorOne) {
        metadataIndex = 1;
      }
      return ParsingDataIndexFactory.getParsingDataIndex(plaintextIndex, metadataIndex);
    }

    // if both are nibble descriptors, both are stored in one byte
    if (isNibbleDescriptor(plainTextSizeDescriptor) && isNibbleDescriptor(metaDataSizeDescriptor)) {
      byte bothVals = in.readByte();
      plaintextIndex = (0xF & bothVals);
      if (metaDataSizeDescriptor != descriptorNull) {
        metadataIndex = (0xF & (bothVals >> 4));
      }
      return ParsingDataIndexFactory.getParsingDataIndex(plaintextIndex, metadataIndex);
    }

    // load first and then second
    if (isCompactDescriptor(plainTextSizeDescriptor)) {
      if (plainTextSizeDescriptor == descriptorOne) {
        plaintextIndex = 1;
      }
    } else {
      if (isByteDescriptor(plainTextSizeDescriptor)) {
        plaintextIndex = 0xFF & in.readByte();
      } else if (plainTextSizeDescriptor == descriptorShort) {
        plaintextIndex = 0xFFFF & in.readShort();
      } else {
        plaintextIndex = in.readInt();
      }
    }
    if (isCompactDescriptor(metaDataSizeDescriptor)) {
      if (metaDataSizeDescriptor == descriptorZero) {
        metadataIndex = 0;
      } else if (metaDataSizeDescriptor == descriptorOne) {
        metadataIndex = 1;
      }
    } else {
      if (isByteDescriptor(metaDataSizeDescriptor)) {
        metadataIndex = 0xFF & in.readByte();
      } else if (metaDataSizeDescriptor == descriptorShort) {
        metadataIndex = 0xFFFF & in.readShort();
      } else {
        metadataIndex = in.readInt();
      }
    }

    return ParsingDataIndexFactory.getParsingDataIndex(plaintextIndex, metadataIndex);
  }

}
