/*
 * Send and cancel callbacks for a dialog, each passed an IDropboxDialogButtonsListner instance.
 */
package com.valvoza.email.activity.compose.view.listner;

import com.valvoza.email.activity.compose.mvvm.Listner;

public interface IDropboxDialogButtonsListner extends Listner {

    public void onSend(IDropboxDialogButtonsListner view);
    public void onCancel(IDropboxDialogButtonsListner view);
}
