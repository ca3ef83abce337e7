package com.valvoza.booklib.data;

import java.io.Serializable;

/**
 * A command to sync an account (and mailbox) with a given {@link SyncType}.
 */
public class SyncCommand implements Serializable {
  private static final long serialVersionUID = 1L;

  public final long         mailboxId;
  // set to true <==> when constructing a command that doesn't state anything - should be handled as "do nothing" on
  // running - for internal use
  private final boolean     mIsEmptyCommand;
  public final long         syncRequestTimeId;
  public final long         accountId;
  public final AccountType  accountType;

  public final SyncType     syncType;

  /**
   * constructs an empty command
   */
  public SyncCommand() {
    mIsEmptyCommand = true;
    syncRequestTimeId = 0;
    accountId = 0;
    accountType = AccountType.Unknown;
    mailboxId = 0;
    syncType = SyncType.NothingToSync;
  }

  /**
   * constructs an almost empty command - with only sync type set
   */
  public SyncCommand(SyncType syncType) {
    // Still an empty command, even though the sync type is set.
    mIsEmptyCommand = true;
    syncRequestTimeId = 0;
    accountId = 0;
    accountType = AccountType.Unknown;
    mailboxId = 0;
    this.syncType = syncType;
  }

  public SyncCommand(long syncRequestId, long accountId, long mailboxId, AccountType accountType, SyncType syncType) {
    super();
    this.mailboxId = mailboxId;
    mIsEmptyCommand = false;
    this.syncRequestTimeId = syncRequestId;
    this.accountId = accountId;
    this.accountType = accountType;
    this.syncType = syncType;
  }

  /**
   * 
   * @return true if the command is an empty command - i.e. doesn't point for any action to be taken
   */
  public boolean isEmptyCommand() {
    return mIsEmptyCommand;
  }

  /**
   * @return the id (time) of the sync request this command was created for, 0 for an empty command
   */
  public long getSyncRequestTimeId() {
    return syncRequestTimeId;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Ids are truncated to int here, which matches equals because equal longs give equal ints.
    result = prime * result + (int) accountId;
    result = prime * result + (int) mailboxId;
    result = prime * result + ((accountType == null) ? 0 : accountType.hashCode());
    result = prime * result + (int) syncRequestTimeId;
    result = prime * result + ((syncType == null) ? 0 : syncType.hashCode());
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
    // The empty flag is not compared, so SyncCommand(type) equals a full command with zero ids,
    // Unknown account type and the same sync type.
    SyncCommand other = (SyncCommand) obj;
    if (accountId != other.accountId)
      return false;
    if (mailboxId != other.mailboxId)
      return false;
    if (accountType != other.accountType)
      return false;
    if (syncRequestTimeId != other.syncRequestTimeId)
      return false;
    if (syncType != other.syncType)
      return false;
    return true;
  }

  @Override
  public String toString() {
    // syncType.name() throws if syncType is null, which the full constructor accepts.
    return "SyncCommand [syncRequestId=" + syncRequestTimeId + ", accountId=" + accountId + ", accountType=" + accountType + ", syncType=" + syncType.name()
        + ", mIsEmptyCommand=" + mIsEmptyCommand + ", mailboxId=" + mailboxId + "]";
  }

  /**
   * 
   * @return the sync type of the sync command
   */
  public SyncType getSyncType() {
    return syncType;
  }

}
