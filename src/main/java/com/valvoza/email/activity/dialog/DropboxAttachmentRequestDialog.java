package com.valvoza.email.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.view.listner.IDropboxLinkedListener;
import com.valvoza.email.activity.compose.viewmodel.DropBoxManager;

import org.apache.log4j.Logger;

/**
 * Asks whether an attachment over the size limit should go by Dropbox, as a link in the body. OK
 * links Dropbox first (if it is not yet) and then tells the listener; cancel tells it at once.
 */
public class DropboxAttachmentRequestDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final Logger LOG = Logger.getLogger(DropboxAttachmentRequestDialog.class);

	private static final String BUTTONS_LISTENER = "Button_listener";

	/**
	 * Extends Parcelable so it can travel in the argument bundle.
	 */
	public interface OnDialogButtonClicked extends Parcelable {
		void onPressOkButton();

		void onPressCancelButton();
	}

	private OnDialogButtonClicked mButtonsListener;

	/** A process-wide singleton, so it is not kept in the arguments. */
	private DropBoxManager mDropBoxManager;

	public static void showDialogRequest(OnDialogButtonClicked listener, Context context, DropBoxManager dropBoxManager) {
		Activity activity = UiUtilities.fetchActivityFromBaseContext(context);
		if (activity == null) {
			LOG.warn("showDialogRequest() - no activity to show the dialog in");
			listener.onPressCancelButton();
			return;
		}
		DropboxAttachmentRequestDialog dialog = new DropboxAttachmentRequestDialog();
		Bundle args = new Bundle();
		args.putParcelable(BUTTONS_LISTENER, listener);
		dialog.setArguments(args);
		dialog.mDropBoxManager = dropBoxManager;
		dialog.show(activity.getFragmentManager(), "DropboxAttachmentRequestDialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mButtonsListener = getArguments().getParcelable(BUTTONS_LISTENER);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dropbox_attachment_request_title)
				.setMessage(R.string.dropbox_attachment_request_message)
				.setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which != DialogInterface.BUTTON_POSITIVE) {
			mButtonsListener.onPressCancelButton();
			return;
		}
		// A dialog rebuilt by the framework has no manager; the listener then starts the link
		// itself through the upload.
		if (mDropBoxManager == null) {
			mButtonsListener.onPressOkButton();
			return;
		}
		final OnDialogButtonClicked listener = mButtonsListener;
		mDropBoxManager.handleActionWhenLinkedRequest(getActivity(), new IDropboxLinkedListener() {
			@Override
			public void onLinked(IDropboxLinkedListener dropboxHelperInstance) {
				listener.onPressOkButton();
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mButtonsListener.onPressCancelButton();
	}
}
