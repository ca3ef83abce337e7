/*
 * Immutable value describing the removal of length characters starting at index. The getClass
 * check in equals means an instance never equals an instance of a subclass.
 */
package com.valvoza.commons.utils;

import java.io.Serializable;

public class IntextRemove implements IIntextOperation, Serializable {
  private static final long serialVersionUID = -6637580484366651376L;
  private final int _index;
  private final int _length;
  
  public IntextRemove(int index, int length) {
    _index = index;
    _length = length;
  }
  
  @Override
  public int index() {      
    return _index;
  }

  public int getLength() {
    return _length;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // For example, index 3 and length 2 give 31*1+3 = 34, then 31*34+2 = 1056.
    result = prime * result + _index;
    result = prime * result + _length;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    IntextRemove other = (IntextRemove) obj;
    if (_index != other._index)
      return false;
    if (_length != other._length)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "IntextRemove [_index=" + _index + ", _length=" + _length + "]";
  }
}
