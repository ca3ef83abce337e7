package com.valvoza.commons.utils.serialization;

/**
 * A holder for ByteArray to return both the real size which is being stored, and the Byte array
 *
 */
public class ByteArrayHolder {
  private final byte[] byteArray;
  int storedSize;
  ByteArrayHolder(byte[] byteArray, int actualSize) {
    this.byteArray=byteArray;
    this.storedSize = actualSize;
  }
  
  int capacity(){
    return byteArray.length;
  }
  public int actualSize() {
    return storedSize;
  }
  
  public byte[] getByteArray() {
    return byteArray;
  }
  void setUsedSize(int actualSize) {
    this.storedSize=actualSize;
  }
}
