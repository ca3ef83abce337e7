package com.valvoza.email.activity.uniquenotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valvoza.emailcommon.report.context.BaseActivity;

/**
 * Hosts the list of senders with their own notification sound
 * (UniqueNotificationsSettingsFragment).
 */
public class UniqueNotificationsSettingsActivity extends BaseActivity {

    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, UniqueNotificationsSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new UniqueNotificationsSettingsFragment()).commit();
        }
    }

    @Override
    public String getBaseReportId() {
        return "unique_notifications_settings_SCR";
    }
}
