package com.valvoza.booklib.data;

public enum SyncType {
  ScanLocalEmails,
  SendReport,
  SendReportAfterLocalSync,
  /**
   * Enum constants are serialized by name, so removing one breaks reading back a SyncCommand that
   * holds it.
   */
  DeprecatedManual, // deprecated
  ScanForNewEmails,

  // used to indicate that there is nothing to sync
  NothingToSync,

  // indicates that a request to sync is already in progress and the result is still unknown
  RequestInProgress
}
