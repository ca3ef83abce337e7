/*
 * Stores objects in app-private files using Java object serialization, and reads them back by the
 * same file name. Errors are logged, never thrown. A failed load returns null, except the map
 * variant, which falls back to the map the caller passes in.
 */
package com.valvoza.booklib.utils;

import android.content.Context;

import com.valvoza.booklib.data.MonitoredHashMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class PersistencyUtil implements IPersistencyUtil {
  private static final Logger LOG = Logger.getLogger(PersistencyUtil.class.getName());
  private Context mContext;

  public PersistencyUtil(Context context) {
    mContext = context;
  }

  /* (non-Javadoc)
   * @see com.valvoza.booklib.utils.IPersistencyUtil#save(java.io.Serializable, java.lang.String)
   */
  @Override
  public void save(Serializable serializableObj, String fileName) {
    try {
      // MODE_PRIVATE replaces any existing file of that name and keeps the file private to this
      // app.
      FileOutputStream fileouts = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
      try {
        ObjectOutputStream os = new ObjectOutputStream(fileouts);
        os.writeObject(serializableObj);
        os.close();
      }
      finally {
        // Runs even when writeObject throws and the object stream's close is skipped, so the file
        // handle is still released.
        fileouts.close();
      }
    }
    catch (FileNotFoundException fnfe) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get this
      // message.
      LOG.error("Failed to persist object to the givan file: " + fileName);
    }
    catch (IOException ioe) {
      LOG.error("Failed to persist object", ioe);
    }

  }

  /* (non-Javadoc)
   * @see com.valvoza.booklib.utils.IPersistencyUtil#load(java.lang.Class, java.lang.String)
   */
  @Override
  public <T> T load(Class<T> outClazz, String fileName) {
    T result = null;
    try {
      FileInputStream is = mContext.openFileInput(fileName);
      try {
        ObjectInputStream ois = new ObjectInputStream(is);
        // Class.cast checks the type at runtime; on a mismatch it throws ClassCastException, which
        // is caught below and leaves result null.
        result = outClazz.cast(ois.readObject());
        ois.close();
      }
      finally {
        is.close();
      }
    }
    catch (ClassCastException cce) {
      LOG.error("Failed to cast object", cce);
    }
    catch (FileNotFoundException fnfe) {
      LOG.error("Failed to persist object to the givan file: " + fileName);
    }
    catch (IOException ioe) {
      LOG.error("Failed to read object", ioe);
    }
    catch (ClassNotFoundException e) {
      LOG.error("Restoring wrong object, perhaps wrong verssion", e);
    }
    // Null on every failure path, including a missing file, so callers must check for it.
    return result;
  }

  /* (non-Javadoc)
   * @see com.valvoza.booklib.utils.IPersistencyUtil#load(com.valvoza.booklib.data.MonitoredHashMap, java.lang.String)
   */
  @Override
  public <K, V> MonitoredHashMap<K, V> load(
      MonitoredHashMap<K, V> emptyMonitoredHashMap, String fileName) {
    MonitoredHashMap<K, V> result = null;
    try {
      FileInputStream is = mContext.openFileInput(fileName);
      try {
        ObjectInputStream ois = new ObjectInputStream(is);
        // This cast checks only that the object is a MonitoredHashMap; the key and value types are
        // not verified at runtime.
        result = (MonitoredHashMap<K, V>) ois.readObject();
        ois.close();
      }
      finally {
        is.close();
      }
    }
    catch (ClassCastException cce) {
      LOG.error("Failed to cast object", cce);
    }
    catch (FileNotFoundException fnfe) {
      // a missing file is not an error here; the empty map is returned
    }
    catch (IOException ioe) {
      LOG.error("Failed to read object", ioe);
    }
    catch (ClassNotFoundException e) {
      LOG.error("Restoring wrong object, perhaps wrong verssion", e);
    }
    // Any failure, including a missing file, returns the caller's map instead, so the result is
    // null only if that argument is null.
    if (result == null) {
      result = emptyMonitoredHashMap;
    }

    return result;
  }

}
