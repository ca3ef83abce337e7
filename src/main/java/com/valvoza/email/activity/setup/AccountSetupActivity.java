package com.valvoza.email.activity.setup;

import com.valvoza.emailcommon.report.context.BaseActivity;

/**
 * The base of the account setup screens.
 */
public abstract class AccountSetupActivity extends BaseActivity {
}
