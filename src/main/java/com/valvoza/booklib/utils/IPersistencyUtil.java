/*
 * Saves a Serializable object under a file name and reads it back, either as a given class or as a
 * MonitoredHashMap.
 */
package com.valvoza.booklib.utils;

import com.valvoza.booklib.data.MonitoredHashMap;

import java.io.Serializable;

public interface IPersistencyUtil {
  public void save(Serializable serializableObj, String fileName);

  public <T> T load(Class<T> clazz, String fileName);

  public <K, V> MonitoredHashMap<K, V> load(
      MonitoredHashMap<K, V> emptyMonitoredHashMap, String fileName);

}
