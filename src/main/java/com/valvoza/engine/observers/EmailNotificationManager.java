/*
 * Keeps one shared manager that watches the email provider from its own background looper thread,
 * through observers for accounts, messages and high-priority emails. watchForEmails and stop do no
 * provider work on the caller's thread; they post it to that looper. stop unregisters every
 * observer, quits the thread and clears the singleton, so the next getInstance builds a fresh
 * manager. Account ids live in a set shared with the account observer, which keeps it up to date
 * through a callback. hasEmailChangesInLastMinute answers from the message observer's last
 * recorded change.
 */
package com.valvoza.engine.observers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HighPriorityEmail;
import com.valvoza.engine.common.NewAccountCallback;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class EmailNotificationManager {
    /**
     * releaseObservers sets this back to null, so after stop() has run, getInstance creates a new
     * manager.
     */
    private static EmailNotificationManager s_instance;

    private ContentObserver m_accountObserver;

    private ContentObserver m_highPriorityEmailObserver;

    private NewEmailObserver m_messagesObserver;

    /**
     * These are instance fields. ensureHandlerExists creates both together and releaseObservers
     * clears both together.
     */
    private Handler s_notificationHandler;
    private NotificationThread s_notificationThread;

    private static Logger LOG = Logger.getLogger(EmailNotificationManager.class);

    /**
     * NewAccountObserver calls this from its onChange, which runs on the notification handler.
     * Adding or removing ids here keeps m_accounts matched to the latest account query.
     */
    private NewAccountCallback m_accountsCallback = new NewAccountCallback() {

        @Override
        public void onNewAccount(long p_newAccountId) {
            LOG.debug("onNewAccount() new account added");
            m_accounts.add(p_newAccountId);
        }

        @Override
        public void onDeleteAccount(long p_deleteAccountId) {
            LOG.debug("onDeleteAccount() account been deleted");
            m_accounts.remove(p_deleteAccountId);
        }
    };


    private final Context m_context;
    /**
     * The same set object is passed to NewAccountObserver, which compares each query against it.
     * It starts empty, so the first account change reports every queried account as new.
     */
    private HashSet<Long> m_accounts;

    EmailNotificationManager(Context p_context) {
        // Only the application context is kept, so this long-lived singleton holds no reference to
        // the caller's context.
        m_context = p_context.getApplicationContext();
        m_accounts = new HashSet<Long>();
    }

    public static synchronized EmailNotificationManager getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new EmailNotificationManager(context);
        }
        return s_instance;
    }

    /**
     * Creating NotificationThread blocks until its looper exists, so the Handler can be built at
     * once. The lock on this means concurrent callers share one thread.
     */
    private synchronized void ensureHandlerExists() {
        if (s_notificationThread == null) {
            s_notificationThread = new NotificationThread();
            s_notificationHandler = new Handler(s_notificationThread.getLooper());
        }
    }


    public void watchForEmails() {
        LOG.debug("watchForEmails()");

        synchronized (this) {
            // The registration is posted to the notification thread. Each register method returns
            // early when its observer already exists, so repeated calls add no duplicate
            // observers.
            ensureHandlerExists();
            s_notificationHandler.post(new Runnable() {
                @Override
                public void run() {
                    registerAccountsObserver();
                    registerMessageObserver();
                    registerHighPriorityEmailObserver();
                }
            });
        }
    }


    public void stop() {
        LOG.debug("stop() - stop the manager ");

        synchronized (this) {
            // If stop() runs before watchForEmails, this starts a thread whose only job is to be
            // quit by releaseObservers.
            ensureHandlerExists();
            s_notificationHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failure here is logged and not rethrown, so it cannot end the looper
                        // thread's loop.
                        releaseObservers();
                    } catch (Exception e) {
                        LOG.error("releaseObservers() - fail", e);
                    }
                }
            });
        }
    }

    /**
     * This runs as a message on the notification thread. Quitting its own looper takes effect only
     * after this message returns. Once it finishes, this object has no thread or handler left, and
     * callers must go through getInstance again.
     */
    private synchronized void releaseObservers() {
        LOG.debug("stop() - unRegisterMessageObserver from all accounts : ");
        unRegisterMessageObserver();
        m_accounts.clear();
        unRegisterAccountsObserver();
        unRegisterHighPriorityEmailObserver();
        LOG.debug("stop() - thread notification ");
        s_notificationThread.quit();
        s_notificationThread = null;
        s_notificationHandler = null;
        s_instance = null;
    }

    private void registerAccountsObserver() {
        if(m_accountObserver != null)
        {
            return;
        }
        LOG.debug("registerAccountsObserver catch changes in all accounts");
        m_accountObserver =
                new NewAccountObserver(s_notificationHandler, m_context, m_accountsCallback, m_accounts);
        final ContentResolver resolver = m_context.getContentResolver();
        // With true, changes to URIs below the notifier URI also reach the observer.
        resolver.registerContentObserver(Account.NOTIFIER_URI, true, m_accountObserver);
    }

    private void unRegisterAccountsObserver() {
        LOG.debug("stop() - unRegisterAccountsObserver accounts ");
        if (m_accountObserver != null) {
            final ContentResolver resolver = m_context.getContentResolver();
            resolver.unregisterContentObserver(m_accountObserver);
            m_accountObserver = null;
        }
    }

    private void registerHighPriorityEmailObserver() {
        if(m_highPriorityEmailObserver != null)
        {
            return;
        }
        LOG.debug("registerHighPriorityEmailObserver()- start catch changes");
        m_highPriorityEmailObserver =
                new NewHighPriorityEmailObserver(s_notificationHandler, m_context);
        final ContentResolver resolver = m_context.getContentResolver();
        resolver.registerContentObserver(HighPriorityEmail.NOTIFIER_URI, true,
                                                m_highPriorityEmailObserver);
    }

    private void unRegisterHighPriorityEmailObserver() {
        LOG.debug("stop() - unRegisterHighPriorityEmailObserver ");
        if (m_highPriorityEmailObserver != null) {
            final ContentResolver resolver = m_context.getContentResolver();
            resolver.unregisterContentObserver(m_highPriorityEmailObserver);
            m_highPriorityEmailObserver = null;
        }
    }

    private void registerMessageObserver() {
        if(m_messagesObserver != null)
        {
            return;
        }
        LOG.debug("registerMessageObserver for messages in all accounts");
        final ContentResolver resolver = m_context.getContentResolver();
        // The observer runs its onChange on the notification handler, the same thread that is
        // registering it.
        m_messagesObserver = new NewEmailObserver(s_notificationHandler, m_context);
        resolver.registerContentObserver(EmailContent.Message.NOTIFIER_URI, true, m_messagesObserver);
        // trigger an initial check right after registering
        m_messagesObserver.onChange(true);
    }

    private void unRegisterMessageObserver() {
        LOG.debug("unRegisterMessageObserver() ");
        if (m_messagesObserver != null) {
            final ContentResolver resolver = m_context.getContentResolver();
            resolver.unregisterContentObserver(m_messagesObserver);
            m_messagesObserver = null;
        }
    }


    /**
     * The constructor blocks until run has published mLooper under mLock, so getLooper never gives
     * ensureHandlerExists a null looper.
     */
    private static class NotificationThread implements Runnable {
        private Looper mLooper;
        private final Object mLock = new Object();

        NotificationThread() {
            new Thread(null, this, "NewEmailNotificationManager thread").start();
            synchronized (mLock) {
                while (mLooper == null) {
                    try {
                        // An interrupt is ignored and the wait repeats, because the Handler must
                        // not be built before the looper exists.
                        mLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        @Override
        public void run() {
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            // The priority is lowered only after the lock is released, so the constructor waiting
            // on it is not held back.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // This blocks and handles posted messages until quit() is called.
            Looper.loop();
        }

        void quit() {
            mLooper.quit();
        }

        Looper getLooper() {
            return mLooper;
        }
    }

    /**
     * The lock stops releaseObservers from clearing the observer in the middle of this call. The
     * method returns false when no message observer exists, either before the posted registration
     * has run or after stop. Creating the observer counts as a change: if it registers at time t,
     * a call at t+30s returns true, and a call at t+61s returns false unless another change has
     * arrived in between.
     */
    public synchronized boolean hasEmailChangesInLastMinute() {
        boolean changed = false;
        if (m_messagesObserver != null)
        {
            changed = m_messagesObserver.hasChangesInLastMinute();
        }
        return changed;
    }
}
