package com.valvoza.emailcommon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Sending logs: the logs and the device details are zipped and handed to a mail intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportUtilTest {

    @Test
    public void sendReportZipsTheLogsIntoAMailIntent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<IReportExtraInfo> extraInfo = new ArrayList<IReportExtraInfo>();
        extraInfo.add(new DeviceInfoExtraInfo(activity));

        ReportUtil.sendReport(activity, null, -1L, -1L, extraInfo, true, false);

        Intent sent = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (sent == null && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sent = Shadows.shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("message/rfc822", sent.getType());
        Uri zip = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(zip);
        Set<String> entries = new HashSet<String>();
        try (ZipFile file = new ZipFile(new File(zip.getPath()))) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("ValvozaLogs.log"));
        assertTrue(entries.toString(), entries.contains("deviceInfo.txt"));
    }

    @Test
    public void theCrashReportKeepsTheStackTraceLinesAndBrackets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String trace = "java.lang.IllegalStateException: boom\n"
                + "\tat com.example.Foo.<init>(Foo.java:12)\n"
                + "\tat com.example.Bar.run(Bar.java:34)";

        ReportUtil.sendCrashReport(activity, trace);

        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("boom\n"));
        assertTrue(text, text.contains("com.example.Foo.<init>(Foo.java:12)\n"));
        assertTrue(text, text.contains("com.example.Bar.run(Bar.java:34)"));
    }
}
