package com.valvoza.email.activity.pushmessages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.valvoza.email.activity.FragmentDialogDismissedEventListener;

/**
 * A dialog with 2 buttons. The text and the url are set dynamically from the push message.
 * If the button is pressed and an url exists the link is opened with a view intent.
 */
public class GenericPushDialog extends PushDialog {

  protected static final String POSITIVE_BUTTON_URL_ID = "PositiveUrl";
  protected static final String NEGATIVE_BUTTON_URL_ID = "NegativeUrl";
  protected static final String CONTENT_ID = "ContentId";
  /**
   * The literal text "null" in a url argument is treated like a missing url, so no link is opened.
   */
  private static final String EMPTY = "null";

  private String mPositiveButtonUrl;
  private String mNegativeButtonUrl;
  private int mContentId;
	
  /**
   * Prepare a new instance of the dialog with the provided push data.
   * @param title String of the title text
   * @param body text of the dialog body
   * @param positiveButtonText String of the positive button text
   * @param negativeButtonText String of the negattive button text
   * @return the new instance
   */
  public static GenericPushDialog newInstance(int contentId, String title, String body,
	String positiveButtonText, String negativeButtonText, String positiveUrl, String negativeUrl) {
    // These keys must match the ones read back in initArgs here and in PushDialog.initArgs.
    GenericPushDialog result = new GenericPushDialog();
    Bundle args = new Bundle();
    args.putInt(CONTENT_ID, contentId);
    args.putString(TITLE_TEXT_ID , title);
    args.putString(BODY1_TEXT_ID , body);
    args.putString(POSITIVE_TEXT_ID , positiveButtonText);
    args.putString(NEGATIVE_TEXT_ID , negativeButtonText);
    args.putString(POSITIVE_BUTTON_URL_ID, positiveUrl);
    args.putString(NEGATIVE_BUTTON_URL_ID, negativeUrl);
    result.setArguments(args);
    return result;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The host is told about the dismissal only if it implements the listener. Other hosts get no
    // callback.
    Activity act = getActivity();

    if (act instanceof FragmentDialogDismissedEventListener) {
      ((FragmentDialogDismissedEventListener) act).fragmanentDialogDismissCalled();
    }
  }

  @Override
  protected void initArgs(Bundle arguments) {
    // Base texts are read first. A missing url key gives null, and a missing content id gives 0.
    super.initArgs(arguments);

    mNegativeButtonUrl = arguments.getString(NEGATIVE_BUTTON_URL_ID);
    mPositiveButtonUrl = arguments.getString(POSITIVE_BUTTON_URL_ID);
    mContentId = arguments.getInt(CONTENT_ID);
  }

  @Override
  public String getBaseReportId() {
	return "generic_push_SCR";
  }

  @Override
  public void onNegativeButtonPressed() {
    // open url
    openLinkIfNeeded(mNegativeButtonUrl);
    // The link is attempted before logging, and the event is logged whether or not a link opened.
    // The content id is sent as text, so 42 becomes "42".
    logEvent("generic_push_SCR_PAR", "no_BTN", String.valueOf(mContentId));
  }
  
  @Override
  public void onPositiveButtonPressed() {
    // open url
    openLinkIfNeeded(mPositiveButtonUrl);
	logEvent("generic_push_SCR_PAR", "yes_BTN", String.valueOf(mContentId));
  }
  
  private void openLinkIfNeeded(String link) {
    if (Strings.isNullOrEmpty(link) || EMPTY.equals(link)) {
      return;
    }
    // Any failure to start the view intent, such as no app handling the url, is swallowed. The
    // click then still ends in dismissal.
    try {
      Intent goto_link = new Intent(Intent.ACTION_VIEW);
      goto_link.setData(Uri.parse(link));
      getActivity().startActivity(goto_link);
    } catch (Exception e) {
    }
  }
}
