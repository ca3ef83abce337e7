package com.valvoza.emailcommon.utility;

import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;

import org.apache.log4j.Logger;

/**
 * Factory access and persistence of a mailbox's lookback step, which is kept within the effective
 * lookback of the mailbox or its account.
 */
public class SyncUtilities {

  private static Logger LOG = Logger.getLogger(SyncUtilities.class);
  

  /**
   * Update the mailbox SyncLookbackStep if the SyncLookbackStep is smaller
   * than the SyncLookback of either of mailbox or account.
   * @param account The info object of the account that has the mailbox
   * @param mailbox the mailbox that we would like to update the SyncLookbackStep
   *
   * @return true if the SyncLookbackStep has updated.
   */
  public static boolean updateMailboxSyncLookbackStep(final Account account, final Mailbox mailbox) {
    if (!useLookbackStep(mailbox)) {
      return false;
    }
    // The mailbox's own lookback wins; the account's value is used only when the mailbox value is
    // 0.
    final int syncLookback = getSyncLookbackValue(account, mailbox);

    if (syncLookback == mailbox.mSyncLookbackStep) {
      return false; // No need to update SyncLookbackStep
    }

    if (syncLookback < mailbox.mSyncLookbackStep) {
      // The SyncLookback is smaller than the current step. reset SyncLookbackStep.
      return resetMailboxSyncLookbackStep(account, mailbox);
    }
    // The step grows by one per call until it reaches the lookback. Example: lookback 5, step 3
    // gives 4, then 5, then calls return false.
    mailbox.mSyncLookbackStep++;
    if (LOG.isDebugEnabled()) {
      LOG.debug("updateMailboxSyncLookbackStep() -Update " + mailbox.mDisplayName +
          " SyncLookbackStep, SyncLookback=" + syncLookback + " SyncLookbackStep=" +
          mailbox.mSyncLookbackStep);
    }
    return true;
  }

  /**
   * Update the mailbox SyncLookbackStep smaller than the SyncLookback of either of mailbox or
   * account.
   *
   * @return true if the SyncLookbackStep has updated.
   */
  public static boolean resetMailboxSyncLookbackStep(final Account account,
      final Mailbox mailbox) {
    if (!useLookbackStep(mailbox)) {
      return false;
    }
    final int syncLookback = getSyncLookbackValue(account, mailbox);
    // A zero step or zero lookback restarts the step at 1.
    if ((mailbox.mSyncLookbackStep == 0) || (syncLookback == 0)) {
      final boolean changed = mailbox.mSyncLookbackStep != 1;
      mailbox.mSyncLookbackStep = 1; // reset to the first step
      return changed;
    }
    if (syncLookback < 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("resetMailboxSyncLookbackStep() -Reset " + mailbox.mDisplayName +
            " SyncLookbackStep, SyncLookbackStep will not be changed. SyncLookback=" + syncLookback
            + " SyncLookbackStep=" + mailbox.mSyncLookbackStep);
      }
      return false; // no need to reset SyncLookbackStep if SyncLookback smaller than 0
    }
    // Clamps the step down to the lookback. Example: lookback 3, step 7 gives step 3.
    if (syncLookback < mailbox.mSyncLookbackStep) {
      mailbox.mSyncLookbackStep = syncLookback;
      if (LOG.isDebugEnabled()) {
        LOG.debug("resetMailboxSyncLookbackStep() -Reset " + mailbox.mDisplayName +
            " SyncLookbackStep, SyncLookbackStep = SyncLookback=" + syncLookback);
      }
      return true;
    }
    return false;
  }

  /**
   * Save in DB the changes made to the mailbox in syncLookbackStep field.
   */
  public static void storeMailboxSyncLookbackStep(final Mailbox mailbox, final Context context) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("StoreMailboxSyncLookbackStep() - SyncLookbackStep = " + mailbox.mSyncLookbackStep);
    }
    final ContentValues cv = new ContentValues();
    cv.put("syncLookbackStep", mailbox.mSyncLookbackStep);
    // Only the syncLookbackStep column is written; update and reset change the mailbox in memory
    // only, so call this afterwards to persist.
    mailbox.update(context, cv);
  }

  public static int getSyncLookbackValue(final Account account, final Mailbox mailbox) {
    if (mailbox.mSyncLookback == 0) {
      return account.mSyncLookback;
    } else {
      return mailbox.mSyncLookback;
    }
  }

  public static boolean useLookbackStep(final Mailbox mailbox) {
    // Mailboxes of types 65 and 66 don't use a lookback step.
    return (mailbox.mType != 65) &&
        (mailbox.mType != 66);
  }

  /**
   * Update the mailbox sync lookback mode in DB.
   */
  public static void storeMailboxSyncLookbackMode(final Mailbox mailbox, final int syncLookbackMode,
      final Context context) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("storeMailboxSyncLookbackMode() -Store " + mailbox.mDisplayName +
          " SyncLookbackMode = " + syncLookbackMode);
    }
    // Kept in memory and written to the "visibleLimit" column.
    mailbox.mSyncLookbackMode = syncLookbackMode;
    final ContentValues cv = new ContentValues();
    cv.put("visibleLimit", mailbox.mSyncLookbackMode);
    mailbox.update(context, cv);
  }
}
