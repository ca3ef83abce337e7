package com.valvoza.email.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.valvoza.email.R;
import com.valvoza.email.service.LauncherUnreadCountReceiver;
import com.valvoza.email.service.UpdateLauncherUnreadBadgeIntentService;
import com.valvoza.emailcommon.Preferences;

/**
 * The unread-count widget: the app icon with the number of unread inbox messages of an account,
 * in the text size and colour of the settings; no number while none is unread. A tap opens the
 * account's inbox. WidgetUnreadCountConfiguration picks the account.
 */
public class UnreadCountWidgetProvider extends EmailWidgetProvider {

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final long accountId = getAccountId(context, appWidgetId);
        if (accountId == -1) {
            return;
        }
        final Preferences prefs = Preferences.getPreferences(context);
        final int count = UpdateLauncherUnreadBadgeIntentService.countUnreadInboxMessages(context,
                accountId);
        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_unread_count);
        views.setTextViewText(R.id.widget_unread_count_text, Integer.toString(count));
        views.setViewVisibility(R.id.widget_unread_count_text, count > 0 ? View.VISIBLE : View.GONE);
        // The settings keep the size in the unit of the default dimension: pixels.
        float textSize = prefs.getUnreadWidgetTextSize();
        if (textSize < 0) {
            textSize = context.getResources().getDimension(R.dimen.unread_widget_default_font_size);
        }
        views.setTextViewTextSize(R.id.widget_unread_count_text, TypedValue.COMPLEX_UNIT_PX, textSize);
        final TypedArray colors = context.getResources().obtainTypedArray(R.array.unread_widget_text_colors);
        final int colorIndex = prefs.getUnreadWidgetTextColorIndex();
        views.setTextColor(R.id.widget_unread_count_text, colors.getColor(
                colorIndex >= 0 && colorIndex < colors.length() ? colorIndex : 0, Color.WHITE));
        colors.recycle();
        setOpenInboxOnClick(context, views, R.id.widget_unread_count, appWidgetId, accountId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LauncherUnreadCountReceiver.watchUnreadCount(context);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
