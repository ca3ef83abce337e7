/*
 * Builds the dialog asking the user for TTS feedback from string resources and logs which button
 * was pressed. The positive button also sends a report that carries device information. No
 * Body1Text argument is set, so this file supplies only the title, one body text and the two
 * button labels.
 */
package com.valvoza.email.activity.pushmessages;

import android.content.Context;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.report.DeviceInfoExtraInfo;
import com.valvoza.emailcommon.report.IReportExtraInfo;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;

/**
 * push dialog asking for TTS feedback
 */
public class TTSSendFeedbackPushDialog extends TTSPushDialog {

    public static TTSSendFeedbackPushDialog newInstance(Context context) {
        TTSSendFeedbackPushDialog result = new TTSSendFeedbackPushDialog();
        Bundle args = new Bundle();
        args.putString("TitleText", context.getString(R.string.text_to_speech_push_send_feedback_title));
        // The only body text goes under BODY2_TEXT_ID so that TTSPushDialog shows it; without this
        // key that view would be hidden.
        args.putString(BODY2_TEXT_ID, context.getString(R.string.text_to_speech_push_send_feedback_text));
        args.putString("PositiveText", context.getString(R.string.text_to_speech_push_send_feedback_positive));
        args.putString("NegativeText", context.getString(R.string.text_to_speech_push_send_feedback_negative));
        result.setArguments(args);
        return result;
    }

    @Override
    public String getBaseReportId() {
        return "tts_feedback_SCR";
    }

    @Override
    public void onNegativeButtonPressed() {
        logEvent("tts_feedback_SCR_PAR", "no_BTN");
    }

    @Override
    public void onPositiveButtonPressed() {
        logEvent("tts_feedback_SCR_PAR", "yes_BTN");
        // The event is logged first, so it is recorded before the report is sent.
        openFeedbackIntent();
    }

    /**
     * sends a feedback report with the device info
     */
    private void openFeedbackIntent() {
        // Capacity 1 matches the single extra that is added, the device info for the host
        // activity.
        final ArrayList<IReportExtraInfo> extraInfoToSend = new ArrayList<IReportExtraInfo>(1);
        extraInfoToSend.add(new DeviceInfoExtraInfo(getActivity()));
        final EmailAsyncTask.Tracker tracker = null;
        // No tracker, and -1 is passed for both the account id and the conversation id.
        final long reportedConversationId = -1;
        final long reportedValvozaMessageId = -1;
        ReportUtil.sendAutoReadingReport(getActivity(), tracker, reportedConversationId, reportedValvozaMessageId, extraInfoToSend, true, true);
    }

}
