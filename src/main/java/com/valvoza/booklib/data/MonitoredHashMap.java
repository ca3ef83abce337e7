/*
 * Adds a change flag to a HashMap: each overridden mutator sets it before delegating, and callers
 * read it with isChanged and clear it with resetIsChanged.
 */
package com.valvoza.booklib.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple HashMap that knows to tell if it was changed
 */
public class MonitoredHashMap<K, V> extends HashMap<K, V> {
  private static final long serialVersionUID = 1L;

  private boolean           mIsChanged       = false;

  public boolean isChanged() {
    return mIsChanged;
  }

  public void resetIsChanged() {
    mIsChanged = false;
  }

  public void setAsChanged() {
    mIsChanged = true;
  }

  @Override
  public void clear() {
    // The flag is set even when nothing changes, such as clearing an empty map.
    mIsChanged = true;
    super.clear();
  }

  @Override
  public V put(K key, V value) {
    mIsChanged = true;
    return super.put(key, value);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> map) {
    mIsChanged = true;
    super.putAll(map);
  }

  @Override
  public V remove(Object key) {
    mIsChanged = true;
    return super.remove(key);
  }

  public boolean removeAll(Collection<? extends K> keys) {
    mIsChanged = true;
    // The key set is a view of this map, so removing keys from it drops their entries.
    Set<K> allKeys = super.keySet();
    return allKeys.removeAll(keys);
  }

}
