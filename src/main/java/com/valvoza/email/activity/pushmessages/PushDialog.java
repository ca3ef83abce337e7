/*
 * Base dialog fragment for push-message pop-ups with a title, an optional body and up to two
 * buttons. A subclass fills the arguments bundle under the key constants. onCreate copies them
 * into fields through initArgs, and onCreateView inflates the layout and lets initRootView render
 * each string as HTML, hiding parts that have no text. A click on a shown button runs the matching
 * abstract handler and then dismisses the dialog. Subclasses that need extra arguments override
 * initArgs and call super first.
 */
package com.valvoza.email.activity.pushmessages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvoza.email.R;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;
import com.valvoza.ui.text.html.ApplicationTagsHandler;

/**
 * A parent class for all push dialogs. The base class is for a 2 button pop up.
 * 
 */
public abstract class PushDialog extends BaseDialogFragment implements View.OnClickListener {

  protected static final String TITLE_TEXT_ID = "TitleText";
  protected static final String BODY1_TEXT_ID = "Body1Text";
  protected static final String POSITIVE_TEXT_ID = "PositiveText";
  protected static final String NEGATIVE_TEXT_ID = "NegativeText";

  private Button mPositiveButton;
  private String mPositiveButtonText;
  private Button mNegativeButton;
  private String mNegativeButtonText;
  private String mBody1Text;
  private String mTitle;
  
  Activity mActivity = getActivity();
  /**
   * Passed to every Html.fromHtml call in setSpannableHtml; its onUnknownTag override has an empty
   * body.
   */
  private final ApplicationTagsHandler mTagHandler = new ApplicationTagsHandler() {
	@Override
	public void onUnknownTag(String tagName) {
	  // Do not handle unknown tags
	}
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A non-cancelable dialog does not close on back press or outside touch, so the buttons are
    // the normal way out. The instance is retained across configuration changes.
    setCancelable(false);
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    setRetainInstance(true);
    // Runs before super.onCreate, and needs arguments already set, since initArgs reads from the
    // bundle directly.
    initArgs(getArguments());
    super.onCreate(savedInstanceState);
  }

  protected void initArgs(Bundle arguments) {
    mTitle = arguments.getString(TITLE_TEXT_ID);
    mBody1Text = arguments.getString(BODY1_TEXT_ID);
    mNegativeButtonText = arguments.getString(NEGATIVE_TEXT_ID);
    mPositiveButtonText = arguments.getString(POSITIVE_TEXT_ID);
  }
  
  @Override
  public void onDestroyView() {
    // For a retained dialog, clearing the dismiss message stops the dialog being torn down with
    // the view from reporting a dismissal to this fragment.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.push_popup, container, false);
    initRootView(view);
    return view;
  }

  protected void initRootView(View view) {
    // get a reference to the Dialog and set the background to transparent
    getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // set title, body and button texts from the arguments
    TextView titleView = (TextView) view.findViewById(R.id.title);
    // A null or empty title leaves the title view with whatever text the layout gives it.
    setSpannableHtml(titleView, mTitle);

    TextView body1 = (TextView) view.findViewById(R.id.body1);
    // Only null hides the body. An empty body stays visible but gets no text, because
    // setSpannableHtml returns early.
    if (mBody1Text == null) {
      body1.setVisibility(View.GONE);
    } else {
      setSpannableHtml(body1, mBody1Text);
    }

    mNegativeButton = (Button) view.findViewById(R.id.negative_button);
    // Buttons are hidden for null or empty text, and a hidden button never gets this click
    // listener.
    if (mNegativeButtonText == null || mNegativeButtonText.isEmpty()) {
      mNegativeButton.setVisibility(View.GONE);
    } else {
      setSpannableHtml(mNegativeButton, mNegativeButtonText);
      mNegativeButton.setOnClickListener(this);
    }
    mPositiveButton = (Button) view.findViewById(R.id.positive_button);
    if (mPositiveButtonText == null || mPositiveButtonText.isEmpty()) {
      mPositiveButton.setVisibility(View.GONE);
    } else {
      setSpannableHtml(mPositiveButton, mPositiveButtonText);
      mPositiveButton.setOnClickListener(this);
    }

  }

  private void setSpannableHtml(TextView textView, String htmlText) {
    // Does nothing for a missing view or null or empty text, leaving the view's current text
    // unchanged.
    if (textView == null || Strings.isNullOrEmpty(htmlText)) {
      return;
    }
	CharSequence html = Html.fromHtml(htmlText, null, mTagHandler);
    textView.setText(html);
  }

  @Override
  public void onClick(View v) {
    // Views are told apart by id, and any id other than the two buttons is ignored.
    switch (v.getId()) {
      case R.id.positive_button:
        onPositiveButtonPressed();
        break;
      case R.id.negative_button:
        onNegativeButtonPressed();
        break;
      default:
        break;
    }
    // Runs after every click, including the default case. It also allows dismissal after the
    // activity has saved its state.
    dismissAllowingStateLoss();
  }

  /**
   * Called from onClick before the dialog is dismissed.
   */
  public abstract void onNegativeButtonPressed();

  public abstract void onPositiveButtonPressed();
  
}
