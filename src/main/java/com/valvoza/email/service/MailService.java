package com.valvoza.email.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.valvoza.email.Controller;
import com.valvoza.email.MessagingController;
import com.valvoza.emailcommon.AccountManagerTypes;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.service.EmailServiceUtils;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Background mail check. An alarm wakes the service when the first account's sync interval is
 * due; it then checks mail for every account that is due (outbox, inbox and sent, see
 * MessagingController.checkMailInBackground) and sets the alarm for the next one. With no account
 * to sync, the alarm is cancelled and the service stops.
 */
public class MailService extends Service {
    private static Logger LOG = Logger.getLogger(MailService.class);

    private static final String ACTION_RESCHEDULE =
            "com.valvoza.email.intent.action.MAIL_SERVICE_RESCHEDULE";
    private static final String ACTION_CHECK_MAIL =
            "com.valvoza.email.intent.action.MAIL_SERVICE_WAKEUP";
    private static final String EXTRA_DELAY_IF_IMMEDIATE =
            "com.valvoza.email.intent.extra.DELAY_IF_IMMEDIATE";

    /** When a check is already due at reschedule time, the alarm goes off this much later. */
    public static final long ALARM_RESCHEDULE_DELAY_IF_IMMEDIATE_MILLIS = 30 * 1000;

    private static final long MINUTE_MILLIS = 60 * 1000;

    /** Keys of the options the account authenticators read. */
    public static final String OPTIONS_USERNAME = "username";
    public static final String OPTIONS_PASSWORD = "password";
    public static final String OPTIONS_CONTACTS_SYNC_ENABLED = "contacts";
    public static final String OPTIONS_CALENDAR_SYNC_ENABLED = "calendar";
    public static final String OPTIONS_EMAIL_SYNC_ENABLED = "email";

    /** Elapsed-realtime of the last background check, per account id. */
    private static final HashMap<Long, Long> sLastCheckTimes = new HashMap<Long, Long>();

    public static void actionReschedule(Context context) {
        actionReschedule(context, 0);
    }

    /**
     * @param delayIfImmediateMillis how long to wait when a check is already due.
     */
    public static void actionReschedule(Context context, long delayIfImmediateMillis) {
        final Intent intent = new Intent(context, MailService.class);
        intent.setAction(ACTION_RESCHEDULE);
        intent.putExtra(EXTRA_DELAY_IF_IMMEDIATE, delayIfImmediateMillis);
        context.startService(intent);
    }

    /**
     * Adds the account to the system AccountManager under the app's Exchange or POP/IMAP type.
     */
    public static void setupAccountManagerAccount(Context context, Account account,
            boolean email, boolean calendar, boolean contacts,
            AccountManagerCallback<Bundle> callback) {
        final HostAuth hostAuthRecv = account.getOrCreateHostAuthRecv(context);
        final Bundle options = new Bundle();
        options.putString(OPTIONS_USERNAME, account.mEmailAddress);
        options.putString(OPTIONS_PASSWORD, hostAuthRecv.mPassword);
        options.putBoolean(OPTIONS_CONTACTS_SYNC_ENABLED, contacts);
        options.putBoolean(OPTIONS_CALENDAR_SYNC_ENABLED, calendar);
        options.putBoolean(OPTIONS_EMAIL_SYNC_ENABLED, email);
        final String accountType = account.isEasAccount(context) ? AccountManagerTypes.TYPE_EXCHANGE
                : AccountManagerTypes.TYPE_POP_IMAP;
        AccountManager.get(context).addAccount(accountType, null, null, options, null, callback,
                null);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String action = intent == null ? ACTION_RESCHEDULE : intent.getAction();
        final long delayIfImmediate = intent == null ? 0
                : intent.getLongExtra(EXTRA_DELAY_IF_IMMEDIATE, 0);
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                if (ACTION_CHECK_MAIL.equals(action)) {
                    checkDueAccounts(MailService.this);
                }
                reschedule(MailService.this, delayIfImmediate);
                // The alarm starts the service again when the next check is due.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Starts a background check for each account whose interval has passed.
     */
    private static void checkDueAccounts(Context context) {
        final long now = SystemClock.elapsedRealtime();
        final MessagingController controller =
                MessagingController.getInstance(context, Controller.getInstance(context));
        for (Account account : Account.getAllAccounts(context)) {
            if (isBackgroundSynced(account) && nextCheckTime(account) <= now) {
                LOG.info("checkDueAccounts() - check mail of account " + account.mId);
                synchronized (sLastCheckTimes) {
                    sLastCheckTimes.put(account.mId, now);
                }
                if (account.isEasAccount(context)) {
                    EmailServiceUtils.startExchangeSync(context, account.mId, -1);
                } else {
                    controller.checkMailInBackground(account.mId, now, null);
                }
            }
        }
    }

    /**
     * Sets the alarm for the earliest next check, or cancels it when no account syncs.
     */
    private static void reschedule(Context context, long delayIfImmediate) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent checkIntent = PendingIntent.getService(context, 0,
                new Intent(context, MailService.class).setAction(ACTION_CHECK_MAIL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long next = Long.MAX_VALUE;
        for (Account account : Account.getAllAccounts(context)) {
            if (isBackgroundSynced(account)) {
                next = Math.min(next, nextCheckTime(account));
            }
        }
        if (next == Long.MAX_VALUE) {
            LOG.info("reschedule() - no account to sync, alarm cancelled");
            alarmManager.cancel(checkIntent);
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        if (next <= now) {
            next = now + delayIfImmediate;
        }
        LOG.info("reschedule() - next mail check in " + (next - now) + " ms");
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, checkIntent);
    }

    /**
     * Accounts with a sync interval are checked here; an Exchange account's check is a sync in
     * the Exchange service.
     */
    private static boolean isBackgroundSynced(Account account) {
        return account.mSyncInterval > 0;
    }

    /** An account not yet checked in this process is due at once. */
    private static long nextCheckTime(Account account) {
        final Long last;
        synchronized (sLastCheckTimes) {
            last = sLastCheckTimes.get(account.mId);
        }
        return last == null ? 0 : last + account.mSyncInterval * MINUTE_MILLIS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
