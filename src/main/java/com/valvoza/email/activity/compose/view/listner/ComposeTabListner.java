package com.valvoza.email.activity.compose.view.listner;

import android.app.ActionBar;
import android.app.FragmentTransaction;

import com.valvoza.email.activity.compose.model.ComposeMessageState;

/**
 * Maps the ActionBar tab events to onTabSelected(ComposeMessageState): each compose tab carries its
 * state as its tag. Unselect and reselect change nothing.
 */
public abstract class ComposeTabListner implements IComposeTabListner {

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		onTabSelected((ComposeMessageState) tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
