/*
 * One callback, onLinked, that receives an IDropboxLinkedListener instance.
 */
package com.valvoza.email.activity.compose.view.listner;

import com.valvoza.email.activity.compose.mvvm.Listner;

public interface IDropboxLinkedListener extends Listner {
    void onLinked(IDropboxLinkedListener dropboxHelperInstance);
}
