/*
 * Contract for a host of the navigation drawer: current account, text-to-speech state, closing the
 * drawer, and subscribing to drawer events.
 */
package com.valvoza.email.activity;

public interface NavigationDrawerInstallable {

    public abstract long getAccountId();

    /** Whether or not Text-To-Speech is currently enabled */
    public abstract boolean isTTSEnabled();

    public void closeDrawer();

    public void registerDrawerListener(INavigationDrawerListener listener);

    public void unregisterDrawerListener(INavigationDrawerListener listener);

    /**
     * Opening and closing fire as movement starts, opened and closed once it stops.
     */
    public interface INavigationDrawerListener {
        public void onDrawerOpened();

        public void onDrawerClosed();

        public void onDrawerOpening();

        public void onDrawerClosing();

    }
}
