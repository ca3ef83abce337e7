package com.valvoza.email.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvoza.emailcommon.provider.Account;

import org.apache.log4j.Logger;

/**
 * Configures a new mailbox widget: lists the accounts and shows the widget for the account
 * picked.
 */
public class WidgetConfiguration extends ListActivity {
    private static Logger LOG = Logger.getLogger(WidgetConfiguration.class);

    private int mAppWidgetId;
    private Account[] mAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home screen drops the widget unless an account is picked.
        setResult(RESULT_CANCELED);
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        mAccounts = Account.getAllAccounts(this);
        final String[] names = new String[mAccounts.length];
        for (int i = 0; i < mAccounts.length; i++) {
            names[i] = mAccounts[i].getDisplayName();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final long accountId = mAccounts[position].mId;
        LOG.info("onListItemClick() - widget " + mAppWidgetId + " shows account " + accountId);
        EmailWidgetProvider.setAccountId(this, mAppWidgetId, accountId);
        configureWidget(AppWidgetManager.getInstance(this), mAppWidgetId);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        finish();
    }

    /**
     * Draws the configured widget for the first time.
     */
    protected void configureWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
        EmailWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId);
    }
}
