// Stand-in for the UserVoice SDK entry points the app calls (the SDK is not served, and its
// help-desk site can't be reached from here). The help center can't open, so launchUserVoice shows
// the SDK's "help center unavailable" message, which offers to send the report by e-mail. A
// background report collects the logs as the SDK does and files the ticket in the local outbox
// (model.Ticket).
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;

import com.uservoice.uservoicesdk.model.Ticket;
import com.uservoice.uservoicesdk.model.TicketAttachment;
import com.uservoice.uservoicesdk.task.CollectBackgroundLogs;
import com.uservoice.uservoicesdk.ui.GeneralHelpCenterErrorMessage;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;

public class UserVoice {
    private static Config sConfig;

    public static Config createConf(Context context) {
        return new Config();
    }

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        if (context instanceof Activity) {
            new GeneralHelpCenterErrorMessage((Activity) context).show();
        }
    }

    /** Runs onSuccess once the logs are filed, else onFailure; both on the UI thread. */
    public static void launchBackgroudReport(final Context context, EmailAsyncTask.Tracker tracker,
            final Runnable onSuccess, final Runnable onFailure) {
        new CollectBackgroundLogs(context, tracker) {
            @Override
            protected void onSuccess(ArrayList<TicketAttachment> attachments) {
                if (attachments != null && !attachments.isEmpty() && Ticket.file(context, attachments)) {
                    onSuccess.run();
                } else {
                    onFailure.run();
                }
            }

            @Override
            protected void onCancelled(ArrayList<TicketAttachment> attachments) {
                onFailure.run();
            }
        }.executeParallel();
    }
}
