/*
 * Analysis service that EmailSyncMgr calls once the header step succeeds.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.data.SyncCommand;

public interface IAnalysisMgr extends IService {

  public void analyzeNewEmails(SyncCommand accountData);
}
