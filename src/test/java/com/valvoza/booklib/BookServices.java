package com.valvoza.booklib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.valvoza.booklib.provider.BookContent.BookEmailHeader;
import com.valvoza.emailcommon.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the services Book's work goes through as Android would, one started intent at a time on the
 * test's thread (the mail commands then run on the mail's own threads), and reads Book's catalog.
 */
public class BookServices {
    private final long mTimeoutMillis;
    private final List<Class<? extends IntentService>> mTypes;
    private final Map<Class<?>, IntentService> mServices = new HashMap<Class<?>, IntentService>();
    private final List<Intent> mRun = new ArrayList<Intent>();
    /** The started intents of other services, which this runs none of. */
    public final List<Intent> mOthers = new ArrayList<Intent>();

    @SafeVarargs
    public BookServices(long timeoutMillis, Class<? extends IntentService>... types) {
        mTimeoutMillis = timeoutMillis;
        mTypes = Arrays.asList(types);
    }

    /** Runs the started intents until the condition holds and no intent is waiting. */
    public void runUntil(Callable<Boolean> until) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + mTimeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next);
            } else if (until.call()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                fail("timed out; status " + Preferences.getPreferences(app).getBookSyncStatus());
            } else {
                Thread.sleep(20);
            }
        }
    }

    private void run(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        for (Class<? extends IntentService> type : mTypes) {
            if (name.equals(type.getName())) {
                IntentService service = mServices.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    mServices.put(type, service);
                }
                mRun.add(intent);
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
                return;
            }
        }
        mOthers.add(intent);
    }

    /** The actions of the intents that the service of the type ran, in order. */
    public List<String> actionsRunBy(Class<? extends IntentService> type) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : mRun) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /** Book's catalog rows of the account, by subject */
    public static Map<String, BookEmailHeader> bookRows(Context context, long accountId) {
        Map<String, BookEmailHeader> rows = new HashMap<String, BookEmailHeader>();
        Cursor c = context.getContentResolver().query(BookEmailHeader.CONTENT_URI, BookEmailHeader.PROJECTION_ALL,
                "accountId=?", new String[] { Long.toString(accountId) }, null);
        try {
            while (c.moveToNext()) {
                BookEmailHeader row = new BookEmailHeader();
                row.restore(c);
                rows.put(row.subject, row);
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
