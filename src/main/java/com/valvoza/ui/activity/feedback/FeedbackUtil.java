/*
 * Opens the user's email app with a feedback message whose recipient, subject and body are already
 * filled in. The body comes from a string resource, and the message is sent from the given
 * activity.
 */
package com.valvoza.ui.activity.feedback;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

import com.valvoza.ui.R;

public class FeedbackUtil {

    /**
     * Address the feedback email is sent to
     */
    private static final String FEEDBACK_EMAIL = "feedback@support.example";

    /**
     * Subject line of the feedback email
     */
    private static final String FEEDBACK_SUBJECT = "Product Feedback";

    public static void sendFeedback(final Activity activity, final long accountId) {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, FEEDBACK_SUBJECT);

        // The resource text is parsed as HTML, so the body is passed as styled text rather than
        // raw markup.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getResources().getString(R.string.valvoza_love_hate)));

        // setFlags replaces any flags already on the intent, leaving only FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
    }
}
