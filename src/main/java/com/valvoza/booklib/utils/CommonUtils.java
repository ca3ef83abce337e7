/*
 * Packs a SyncContext and a SyncCommand into one Bundle and reads each back out. The readers use
 * the same private keys as the writer, so the key constants must not change between writing and
 * reading.
 */
package com.valvoza.booklib.utils;

import android.os.Bundle;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;

public class CommonUtils {
  private static final String BUNDLE_COMMAND_KEY = "SyncCommand";
  private static final String BUNDLE_CONTEXT_KEY = "SyncContext";

  public static Bundle syncContextAndCommnadToBundle(SyncContext syncContext, SyncCommand command){
    Bundle result = new Bundle();
    result.putSerializable(BUNDLE_CONTEXT_KEY, syncContext);
    result.putSerializable(BUNDLE_COMMAND_KEY, command);
    return result;
  }

  public static SyncCommand getSyncCommandFromBundle(Bundle bundle){
    return (SyncCommand) bundle.getSerializable(BUNDLE_COMMAND_KEY);
  }

  public static SyncContext getSyncContextFromBundle(Bundle bundle){
    return (SyncContext) bundle.getSerializable(BUNDLE_CONTEXT_KEY);
  }

}
