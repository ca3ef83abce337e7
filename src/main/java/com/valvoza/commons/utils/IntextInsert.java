package com.valvoza.commons.utils;

import java.io.Serializable;

import com.valvoza.commons.formats.ept.EPT;

/**
 * Inserts content at index. Value equality uses both fields.
 */
public class IntextInsert implements IIntextOperation, Serializable {
  private static final long serialVersionUID = 4513245960245361183L;
  private final int _index;
  private final EPT _content;

  public IntextInsert(int index, EPT content) {
    _index = index;
    _content = content;
  }

  @Override
  public int index() {
    return _index;
  }

  public EPT getContent() {
    return _content;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + _index;
    result = prime * result + ((_content == null) ? 0 : _content.hashCode());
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
    IntextInsert other = (IntextInsert) obj;
    if (_index != other._index)
      return false;
    if (_content == null) {
      if (other._content != null)
        return false;
    } else if (!_content.equals(other._content))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "IntextInsert [_index=" + _index + ", _content=" + _content + "]";
  }
}
