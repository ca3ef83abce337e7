/*
 * Three callbacks; SaveOrDiscardDialogListener calls onSave on OK and onDiscard on cancel.
 */
package com.valvoza.email.activity.compose.view.listner;

import com.valvoza.email.activity.compose.mvvm.Listner;

public interface ISaveDiscardListner extends Listner {
    public void onSave();
    public void onCancel();
    public void onDiscard();
}
