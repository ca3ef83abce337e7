/*
 * Combines ActionBar tab callbacks with the Listner type and adds a tab-selection callback that
 * receives the compose message state.
 */
package com.valvoza.email.activity.compose.view.listner;

import android.app.ActionBar;

import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.mvvm.Listner;

public interface IComposeTabListner extends ActionBar.TabListener, Listner {
    void onTabSelected(final ComposeMessageState messageState);

}
