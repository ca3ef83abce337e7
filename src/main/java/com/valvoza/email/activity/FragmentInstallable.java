package com.valvoza.email.activity;

import android.app.Fragment;

/**
 * Provides a common interface for fragments which want to react to being installed/uninstalled
 * through {@link UiUtilities}.
 */
public interface FragmentInstallable {

    /**
     * Invoked when a fragment is installed.
     */
    public void onInstallFragment(Fragment container);

    /**
     * Invoked when a fragment is uninstalled.
     */
    public void onUninstallFragment(Fragment container);
}
