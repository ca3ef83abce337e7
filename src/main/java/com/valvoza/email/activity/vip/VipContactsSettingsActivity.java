package com.valvoza.email.activity.vip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valvoza.emailcommon.report.context.BaseActivity;

/**
 * Hosts the list of VIP senders (VipManageContactsFragment).
 */
public class VipContactsSettingsActivity extends BaseActivity {

    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, VipContactsSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VipManageContactsFragment()).commit();
        }
    }

    @Override
    public String getBaseReportId() {
        return "vip_contacts_settings_SCR";
    }
}
