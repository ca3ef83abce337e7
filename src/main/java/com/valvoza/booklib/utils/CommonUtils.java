package com.valvoza.booklib.utils;

import android.os.Bundle;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;

import java.io.Serializable;

public class CommonUtils {
  private static final String BUNDLE_COMMAND_KEY = "SyncCommand";
  private static final String BUNDLE_CONTEXT_KEY = "SyncContext";

  /**
   * Stores both objects under fixed keys; the two getters below read the same keys, so all three
   * must change together.
   */
  public static Bundle syncContextAndCommnadToBundle(SyncContext syncContext, SyncCommand command){
    Bundle result = new Bundle();
    result.putSerializable(BUNDLE_CONTEXT_KEY, syncContext);
    result.putSerializable(BUNDLE_COMMAND_KEY, command);
    return result;
  }

  public static SyncCommand getSyncCommandFromBundle(Bundle bundle){
    Serializable obj = bundle.getSerializable(BUNDLE_COMMAND_KEY);
    // Returns null when the key is absent; a value of any other type throws ClassCastException
    // here.
    return (SyncCommand) obj;
  }

  public static SyncContext getSyncContextFromBundle(Bundle bundle){
    Serializable obj = bundle.getSerializable(BUNDLE_CONTEXT_KEY);
    return (SyncContext) obj;
  }

}
