package com.valvoza.email.widget;

import android.appwidget.AppWidgetManager;

/**
 * Configures a new unread-count widget: lists the accounts and shows the widget for the account
 * picked.
 */
public class WidgetUnreadCountConfiguration extends WidgetConfiguration {

    @Override
    protected void configureWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
        UnreadCountWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId);
    }
}
