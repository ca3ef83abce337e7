/*
 * Shows a dialog that offers to e-mail feedback after a rating, with the star count passed in
 * through the fragment arguments. The "no" button only logs an event. The OK button logs an event,
 * then opens a send intent addressed to REPORT_EMAIL, with the app version in the subject and the
 * device id and stars in the body.
 */
package com.valvoza.email.activity.rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Ask the user if he wants to send feedback for the low rating that he has given
 */
public class AskForFeedbackDialog extends BaseDialogFragment {

   /**
    * Key under which newInstance stores the stars and onCreate reads them back.
    */
   private static final String ARG_KEY_STARS = "stars";
   private static final String REPORT_EMAIL = "feedback@support.example";
   private static Logger LOG = Logger.getLogger(AskForFeedbackDialog.class);

   private int mStars;

   /**
    * Create a new instance, providing the number of stars
    * as an argument.
    */
   public static AskForFeedbackDialog newInstance(int stars) {
       AskForFeedbackDialog f = new AskForFeedbackDialog();

       Bundle args = new Bundle();
       args.putInt(ARG_KEY_STARS, stars);
       // Keeping the stars in the arguments bundle rather than a field lets the framework restore
       // them when it recreates the fragment.
       f.setArguments(args);

       return f;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       Bundle args = getArguments();
       // Bundle.getInt returns 0 if the key is absent, so a fragment not built through newInstance
       // reports zero stars.
       mStars = args.getInt(ARG_KEY_STARS);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog;
      dialog = new AlertDialog.Builder(getActivity())
         .setTitle(R.string.ask_for_feedback_dialog_title)
         .setMessage(R.string.ask_for_feedback_dialog_text)

         .setNegativeButton(R.string.ask_for_feedback_dialog_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               logEvent("ask_for_feedback_SCR_PAR", "on_button_click_ACT", "no_BTN");
            }
         })

         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   logEvent("ask_for_feedback_SCR_PAR", "yes_BTN");

                   try {
                      Intent intent = new Intent(Intent.ACTION_SEND);
                      // The message/rfc822 type asks for apps that handle e-mail messages.
                      intent.setType("message/rfc822");
                      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{REPORT_EMAIL});
                      intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.ask_for_feedback_email_subject, ReportUtil.getApplicationVersion(getActivity())));
                      intent.putExtra(Intent.EXTRA_TEXT, getFeedbackBody());
                      // Starts the mail app in its own task.
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      getActivity().startActivity(intent);
                   }
                   catch (Exception e) {
                      // Any failure, such as no app matching the intent, is only logged, and the
                      // dialog still closes.
                      LOG.error("Failed sending feedback...", e);
                   }
                }
            }
         )
         .create();
      return dialog;
   }

   /**
    * Builds the feedback e-mail body from the device id and the given stars
    */
   private String getFeedbackBody() {
      // Kept when Device.getDeviceId throws IOException, which is silently ignored.
      String deviceId = "UNKNOWN";

      try {
         deviceId = Device.getDeviceId(getActivity());
      } catch (IOException e) { }

      // Formats the body with the device id first and the stars second, e.g. "UNKNOWN" and 2.
      return getActivity().getString(R.string.ask_for_feedback_email_body, deviceId, mStars);
   }

   @Override
   public String getBaseReportId() {
      return "ask_for_feedback_SCR";
   }
}
