package com.valvoza.email;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.utility.IIntLongCallbale;
import com.valvoza.emailcommon.utility.TimeoutTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Deals with the sync status of a mailbox / messagelist.<br>
 * In particular it:
 * <ul>
 * <li>Keeps the "state" of a mailbox / messagelist refresh, per mailbox id.</li>
 * <li>Makes required checks to this state - "is mailbox refreshing"? can mailbox refresh? is it stale? etc.</li>
 * <li>Schedules required rechecking of the mailbox syncing status. After the sync itself is done,
 * hidden conversations may still remain in the folder, and we wait until there are none before
 * considering the mailbox as finished refreshing.</li>
 * </ul>
 */
public class MailboxRefreshStatusController {
	private static Logger LOG = Logger.getLogger(MailboxRefreshStatusController.class);
	/**
	 * Delay before re-checking whether the refreshing mailboxes still have hidden conversations.
	 */
	private static final long REFRESH_FINISHED_CHECKING_INTERVAL_MILLIS = 1000;

	private final Context mContext;
	private final ContentResolver mContentResolver;

	/**
	 * Refresh status per mailbox id.
	 */
	private final RefreshStatusMap mMessageListStatus;

	/**
	 * the time-controlled trigger that re-checks mailbox syncing state / existence of hidden
	 * messages after a delay
	 */
	private final TimeoutTrigger mTaskLaunchingTrigger;
	/**
	 * The mailboxes that were last requested to be re-checked after a delay
	 */
	private final MailboxInfosTracker mLastRequestedMailboxInfoTracker;
	IMailboxRefreshStatusChangeCallback mRefreshStatusChangeCallback;
	/**
	 * Running id of the scheduled re-check tasks
	 */
 	private volatile int mCheckForHiddenMessagesTaskId = 1;
	private final Clock mClock;

	/**
	 * Invoked after every sync status update, and after each delayed re-check pass that had
	 * mailboxes to check.
	 */
	interface IMailboxRefreshStatusChangeCallback {
		void notifyOnRefreshStatusChanged();
	}

	public MailboxRefreshStatusController(Clock clock, IMailboxRefreshStatusChangeCallback refreshStatusChangeCallback,
            Context context) {
		mMessageListStatus = new RefreshStatusMap(true);
		mClock = clock;
		mRefreshStatusChangeCallback = refreshStatusChangeCallback;
		mContext = context;
        mContentResolver = context.getContentResolver();
		mTaskLaunchingTrigger = TimeoutTrigger.createAndStartTimeoutTrigger(new IIntLongCallbale() {

			@Override
			public void run(int curTaskId, long time) {
				updateRefreshStatusAndInvokeStatusChangeCallback(curTaskId);
			}
		});
		mLastRequestedMailboxInfoTracker = new MailboxInfosTracker();
	}

	/**
	 * Handles sync status events that arrive from the outer syncing mechanism.
	 * @param exception - the exception this sync operation has ended with, if any
	 * @param accountId account.
	 * @param mailboxId mailbox.
	 * @param progress in percents
	 */
	public void onSyncStatusUpdated(MessagingException exception, final long accountId,
			final long mailboxId, int progress) {
		LogMF.debug(LOG, "onSyncStatusUpdated called. accountId {0}, mailboxId {1}, progress {2}",
                accountId, mailboxId, progress);
		// Progress 100 only ends the sync. The mailbox counts as refreshing until no hidden
		// conversations are left in the folder.
		if (progress == 100) {
			// The sync is finished, but while hidden conversations remain in the folder
			// the mailbox is still considered as refreshing.
			int numHiddenConvsInFolder = getNumberOfHiddenConversationsInFolder(mContext, accountId, mailboxId);
			if (numHiddenConvsInFolder != 0) {
				// This is reported as partial progress, so the status is not marked finished here.
				// The delayed re-check passes 100 once the hidden count drops to zero.
				progress = 50;
			} else {
				LogMF.debug(LOG, "onSyncStatusUpdated with progress FINISHED - normally this means we're waiting for digestion to finish, but " +
						"there are no hidden messages in the folder, so we consider the sync as completely finished. accountId {0}, mailboxId {1}",
                        accountId, mailboxId);
			}

		}
        RefreshStatus messageListRefreshStatus = mMessageListStatus.get(mailboxId);
        messageListRefreshStatus.onCallback(exception, progress, mClock);
        // Runs any pending re-check now instead of waiting out its delay, so the new status is
        // examined at once.
        if (mTaskLaunchingTrigger != null) {
            mTaskLaunchingTrigger.fireCurrentTriggerImmediately();
        }
        // Listeners are notified only after the status has been updated.
        mRefreshStatusChangeCallback.notifyOnRefreshStatusChanged();
	}


	/**
	 * Notifies the mailbox state should be changed to 'refreshing', (unless it can not be refreshed).
	 *
	 * @param accountId
	 * @param mailboxId
	 * @param uiDriven
	 * @param userRequest
	 * @return
	 *             true if can refresh, false otherwise.
	 */
	public boolean setRefreshRequestedIfAllowed(long accountId, long mailboxId, boolean uiDriven,
			boolean userRequest) {
		RefreshStatus refreshStatus = mMessageListStatus.get(mailboxId);
		// When refresh is not allowed, the status is left untouched.
		if (!refreshStatus.canRefresh(uiDriven)) {
			return false;
		}
		refreshStatus.onRefreshRequested(uiDriven, userRequest);
		return true;
	}

	private void checkIfMailboxesAreRefreshingAfterDelay(
			ArrayList<MailboxAccountPair> mailboxInfosToCheckAfterDelay) {
		// Returns true only when the tracked set of mailboxes was replaced.
		boolean hasCheckListChanged = mLastRequestedMailboxInfoTracker.updateMailboxAccountPairs(mailboxInfosToCheckAfterDelay);
		if (hasCheckListChanged) {
			// A changed list restarts the delay with a new task id.
			mTaskLaunchingTrigger.startTrigger(mCheckForHiddenMessagesTaskId++, REFRESH_FINISHED_CHECKING_INTERVAL_MILLIS);
		} else {
			// An unchanged list is queued after the current delay expires, so repeated calls do
			// not keep pushing the re-check further out.
			mTaskLaunchingTrigger.startTriggerAfterCurrentTriggerExpires(mCheckForHiddenMessagesTaskId++, REFRESH_FINISHED_CHECKING_INTERVAL_MILLIS);
		}

	}

	/**
	 * The task id is used only for logging.
	 */
	private void updateRefreshStatusAndInvokeStatusChangeCallback(int taskId) {
		MailboxAccountPairs lastRequestedInfos = mLastRequestedMailboxInfoTracker.getLastMailboxAccountPairsList();
		// With nothing tracked, no status is touched and no listener is notified.
		if (lastRequestedInfos == null || lastRequestedInfos.infos == null || lastRequestedInfos.infos.length == 0) {
			LogMF.debug(LOG, "notifyIfRefreshing called, but no one has made a request to check any mailbox for existence of hidden messages. " +
					"task id - {0}, next task id - {1}", taskId, mCheckForHiddenMessagesTaskId);
		} else {
			for (MailboxAccountPair mailboxInfo : lastRequestedInfos.infos) {
				long accountId = mailboxInfo.accountId;
				long mailboxId = mailboxInfo.mailboxId;
				RefreshStatus refreshStatus = mMessageListStatus.get(mailboxId);
				// Only mailboxes whose sync has ended but that still count as refreshing need the
				// hidden-conversation count.
				if (!refreshStatus.isAfterSyncAndStillRefreshing()) {
					LogMF.debug(LOG, "notifyIfRefreshing. accountId {0}, mailboxId {1}. Task id - {2}. " +
							"Status - status is NOT After-Sync-And-Still-Refreshing, so no need to check the number of hidden conversations in the folder.",
                            accountId, mailboxId, taskId);
				} else {
					// The sync has finished; the mailbox keeps refreshing while there are
					// hidden conversations in the folder.
					int numHiddenConvsInFolder = getNumberOfHiddenConversationsInFolder(mContext, accountId, mailboxId);
					LogMF.debug(LOG, "notifyIfRefreshing. accountId {0}, mailboxId {1}. Task id - {2}. Status - status " +
							"is After-Sync-And-Still-Refreshing, number of hidden conversations in the folder is {3} (if 0 - we consider the refreshing to be finished).",
                            accountId, mailboxId, taskId, numHiddenConvsInFolder);
					// A zero count finishes the refresh. Nothing is rescheduled here; another
					// re-check happens only when a caller asks again through
					// checkIfMailboxesAreRefreshingAndScheduleRecheckIfNeeded.
					if (numHiddenConvsInFolder == 0) {
						// No hidden conversations left - mark the refresh as finished.
						refreshStatus.onCallback(null, 100, mClock);
					}
				}
			}
			// Fires once per pass, even when no mailbox status changed.
			mRefreshStatusChangeCallback.notifyOnRefreshStatusChanged();
		}
	}

	private int getNumberOfHiddenConversationsInFolder(Context context,
			long accountId, long mailboxId) {
		Cursor cursor = null;
		try {
			// The selection depends on the current clock time, so the count can change without any
			// new data arriving.
			String hiddenConversationSelection = Conversation.getHiddenConversationsSelection(mContext, accountId, mailboxId, mClock.getTime());
			cursor = mContentResolver.query(
					Conversation.CONTENT_URI,
					Conversation.ID_PROJECTION,
					hiddenConversationSelection, null, null);
			return cursor.getCount();
		} catch (Exception e) {
			LOG.error("Error handling cursor while trying to determine if there are hidden messages in mailbox " +
					mailboxId, e);
			// Any failure counts as zero hidden conversations. This ends the after-sync refresh
			// instead of leaving the mailbox refreshing.
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * @see RefreshStatus#isStale(long, Clock)
	 * @param mailboxId
	 * @param autoRefreshIntervalMillis
	 * @return
	 */
	public boolean isMailboxStale(long mailboxId, long autoRefreshIntervalMillis) {
		return mMessageListStatus.get(mailboxId).isStale(autoRefreshIntervalMillis, mClock);
	}

	/**
	 * @param mailboxId
	 * @return
	 *            true if the current refresh of the mailbox was requested by user.
	 */
	public boolean isMailboxRefreshedByUser(long mailboxId) {
		return mMessageListStatus.get(mailboxId).isCurrentRefreshRequestByUser();
	}

	/**
	 * @param mailboxId
	 * @return
	 *            the last refresh time of the given mailbox.
	 */
	public long getLastMessageListRefreshTime(long mailboxId) {
		return mMessageListStatus.get(mailboxId).getLastRefreshTime();
	}

	/**
	 * If the mailbox is refreshing - this method will check it again after a short delay
	 * till it is no longer refreshing.
	 * @param accountId
	 * @param mailboxId
	 * @return
	 * 			true if refreshing unfinished.
	 */
	public boolean checkIfMailboxIsRefreshingAndScheduleRecheckIfNeeded(long accountId, long mailboxId) {
		// A single-item input always yields exactly one result, so get(0) is always present.
		MailboxRefreshStatusImmutable mailboxStatus = checkIfMailboxesAreRefreshingAndScheduleRecheckIfNeeded(Arrays.asList(new MailboxAccountPair(accountId, mailboxId))).get(0);
		return mailboxStatus.isRefreshing;
	}

	/**
	 * If any of the mailboxes are refreshing - this method will check them again after a short delay
	 * till they are no longer refreshing.
	 * @param mailboxInfos
	 * 			list of mailboxes to check for refresh.
	 * @return
	 * 			list of mailbox info instances that indicate if the mailbox is refreshing or not.<br>
	 * 			the returned list of items is the list at the same order as the input list items order.
	 * 			to easy matching items with input list items.
	 */
	public List<MailboxRefreshStatusImmutable> checkIfMailboxesAreRefreshingAndScheduleRecheckIfNeeded(
			List<MailboxAccountPair> mailboxInfos) {
		// The result has the same size and order as the input.
		List<MailboxRefreshStatusImmutable> ret = new ArrayList<MailboxRefreshStatusImmutable>(mailboxInfos.size());
		ArrayList<MailboxAccountPair> mailboxInfosToCheckAfterDelay = new ArrayList<MailboxAccountPair>();
		for (MailboxAccountPair mailboxInfo : mailboxInfos) {
			long accountId = mailboxInfo.accountId;
			long mailboxId = mailboxInfo.mailboxId;
			if (!mMessageListStatus.get(mailboxId).isRefreshing()) {
				LogMF.trace(LOG, "checkIfMailboxIsRefreshingAndScheduleRecheckIfNeeded called. accountId {0}, mailboxId {1} - not refreshing.", accountId, mailboxId);
				ret.add(new MailboxRefreshStatusImmutable(accountId, mailboxId, false));
				continue;
			}
			ret.add(new MailboxRefreshStatusImmutable(accountId, mailboxId, true));
			mailboxInfosToCheckAfterDelay.add(mailboxInfo);
			LogMF.trace(LOG, "checkIfMailboxIsRefreshingAndScheduleRecheckIfNeeded called. accountId {0}, mailboxId {1} - currently refreshing.", accountId, mailboxId);
		}
		// When nothing is refreshing, the tracked list is kept as it was and no re-check is
		// scheduled.
		if (mailboxInfosToCheckAfterDelay.isEmpty()) {
			LogMF.trace(LOG, "checkIfMailboxIsRefreshingAndScheduleRecheckIfNeeded called. No accounts (of {0} specified) are refreshing.", mailboxInfos.size());
			return ret;
		}
		checkIfMailboxesAreRefreshingAfterDelay(mailboxInfosToCheckAfterDelay);
		return ret;

	}

	public boolean isRefreshingAnyMessageListForTest() {
		return mMessageListStatus.isRefreshingAny();
	}

	/**
	 * A pending re-check is dropped, not run.
	 */
	public void close() {
		mTaskLaunchingTrigger.closeWithoutFiringCurrentTrigger();
	}
	/**
	 * Meant only for UTs
	 * @param mailboxId
	 * @return
	 */
	RefreshStatus getMessageListStatusForTest(long mailboxId) {
		return mMessageListStatus.get(mailboxId);
	}

	private static class MailboxInfosTracker {
		private volatile MailboxAccountPairs mMailboxAccountPairs;
		/**
		 * Order is ignored: [A, B] and [B, A] count as unchanged. Matching uses MailboxAccountPair
		 * equality.
		 */
		boolean updateMailboxAccountPairs(List<MailboxAccountPair> mailboxAccountsList) {
			if (mMailboxAccountPairs == null) {
				if (mailboxAccountsList == null) {
					return false;
				}
			} else if (mailboxAccountsList == null || mMailboxAccountPairs.infos.length != mailboxAccountsList.size()) {
				// We have a mismatch right away - the lists don't have the same size - no reason to
				// contain() every single item.
				/* pass */
			} else {
				// Same size - the lists are equal if every tracked item is contained in the new list.
				boolean foundNotEqual = false;
				for (MailboxAccountPair info : mMailboxAccountPairs.infos) {
					if (!mailboxAccountsList.contains(info)) {
						foundNotEqual = true;
						break;
					}
				}
				if (!foundNotEqual) {
					return false;
				}
			}
			mMailboxAccountPairs = new MailboxAccountPairs(mailboxAccountsList);
			return true;
		}

		MailboxAccountPairs getLastMailboxAccountPairsList() {
			return mMailboxAccountPairs;
		}
	}

	private static class MailboxAccountPairs {
		/**
		 * toArray with a zero-length array allocates a new array of the right size, so the tracker
		 * keeps its own copy of the caller's list.
		 */
		private static final MailboxAccountPair[] EMPTY_INFOS_FOR_CASTING = new MailboxAccountPair[0];
		public MailboxAccountPairs(List<MailboxAccountPair> mailboxInfos) {
			infos = mailboxInfos.toArray(EMPTY_INFOS_FOR_CASTING);
		}
		final MailboxAccountPair[] infos;
	}
}
