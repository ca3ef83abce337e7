/*
 * Wraps the activity's drawer layout and action-bar toggle and turns the raw drawer callbacks into
 * four events (opening, opened, closing, closed) sent to registered listeners. It also keeps
 * mHideMenuItems, which it flips as the drawer moves and then invalidates the options menu, so the
 * activity's menu code can read shouldHideMenuItems. The constructor looks up its views right
 * away, so the activity's content view must already contain them. Listeners live in a set shared
 * by all four send methods, and enable, disable and sync calls adjust the toggle to match the
 * drawer's lock state.
 */
package com.valvoza.email.activity;

import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.valvoza.email.R;

import java.util.HashSet;
import java.util.Set;

public class NavigationDrawerController {

    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * True from the moment the drawer starts moving open until it starts closing again, so it
     * changes before the opened or closed callbacks arrive.
     */
    private boolean mHideMenuItems = false;
    /**
     * Offset from the previous slide callback, used to tell which way the drawer is moving while
     * it settles.
     */
    private float mOldSlideOffset = 0.0f;
    private EmailActivity mActivity;
    /**
     * Last state given by onDrawerStateChanged; picks which branch of onDrawerSlide runs.
     */
    private int mDrawerState = DrawerLayout.STATE_IDLE;

    /**
     * A HashSet, so a listener registered twice is notified once, and the order of notification is
     * unspecified.
     */
    private final Set<NavigationDrawerInstallable.INavigationDrawerListener> mNavigationDrawerListeners = new HashSet<NavigationDrawerInstallable.INavigationDrawerListener>();

    public NavigationDrawerController(EmailActivity activity) {
        super();
        mActivity = activity;
        initNavigationDrawer();
    }

    private void initNavigationDrawer() {
        // Both lookups need the drawer_layout and left_drawer ids in the activity's current
        // content view, or the calls below fail on null.
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        mDrawerList = (FrameLayout) mActivity.findViewById(R.id.left_drawer);
        mDrawerToggle = new ActionBarDrawerToggle(
                mActivity,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                // Listeners hear the event first, then the menu is rebuilt.
                sendDrawerClosed();
                mActivity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                sendDrawerOpened();
                mActivity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // While settling, direction decides: closing is reported only under 0.15 and
                // shrinking (for example 0.20 to 0.10), and opening once above 0 and growing.
                if (mDrawerState == DrawerLayout.STATE_SETTLING) {
                    //we use the  old slideOffset to know if drawer is pulled by user, fades out, opens/closes on its own or is still steady
                    if (mHideMenuItems && slideOffset < 0.15f && mOldSlideOffset > slideOffset) {
                        mHideMenuItems = false;
                        mActivity.invalidateOptionsMenu();
                        sendDrawerClosing();


                    } else if (!mHideMenuItems && slideOffset > 0.00f && mOldSlideOffset < slideOffset) {
                        mHideMenuItems = true;
                        mActivity.invalidateOptionsMenu();
                        sendDrawerOpening();
                    }

                } else {
                    // While dragging or idle, closing is reported only when fully shut (offset
                    // exactly 0), and opening as soon as the offset is above 0.
                    if (mHideMenuItems && Float.compare(slideOffset, 0.00f) == 0) {
                        mHideMenuItems = false;
                        mActivity.invalidateOptionsMenu();
                        sendDrawerClosing();

                    } else if (!mHideMenuItems && slideOffset > 0.00f) {
                        mHideMenuItems = true;
                        mActivity.invalidateOptionsMenu();
                        sendDrawerOpening();
                    }

                }
                // Saved after the checks so the next callback compares against this one.
                mOldSlideOffset = slideOffset;

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Calling super keeps the toggle's own state handling before the state is
                // recorded.
                super.onDrawerStateChanged(newState);
                mDrawerState = newState;
            }

            private void sendDrawerOpened() {
                for (final NavigationDrawerInstallable.INavigationDrawerListener listener : mNavigationDrawerListeners) {
                    listener.onDrawerOpened();
                }
            }

            private void sendDrawerClosed() {
                for (final NavigationDrawerInstallable.INavigationDrawerListener listener : mNavigationDrawerListeners) {
                    listener.onDrawerClosed();
                }
            }

            private void sendDrawerOpening() {
                for (final NavigationDrawerInstallable.INavigationDrawerListener listener : mNavigationDrawerListeners) {
                    listener.onDrawerOpening();
                }
            }

            private void sendDrawerClosing() {
                for (final NavigationDrawerInstallable.INavigationDrawerListener listener : mNavigationDrawerListeners) {
                    listener.onDrawerClosing();
                }
            }
        };
        // Without this registration none of the overridden callbacks fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public boolean shouldHideMenuItems() {
        return mHideMenuItems;
    }

    public void enableDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.syncState();
    }

    public void disableDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.syncState();
    }

    public void syncToggleIndicatorState() {
        mDrawerToggle.syncState();
        // Recomputes the flag from the drawer itself: a locked drawer counts as closed even if it
        // reports open.
        mHideMenuItems = (mDrawerLayout.getDrawerLockMode(mDrawerList) == DrawerLayout.LOCK_MODE_UNLOCKED) && mDrawerLayout.isDrawerOpen(mDrawerList);

    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    public void registerListener(NavigationDrawerInstallable.INavigationDrawerListener listener) {
        mNavigationDrawerListeners.add(listener);
    }

    public void unregisterListener(NavigationDrawerInstallable.INavigationDrawerListener listener) {
        mNavigationDrawerListeners.remove(listener);
    }

    /**
     * Returns true when the toggle handled the home click; otherwise the caller must handle the
     * item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        return mDrawerToggle.onOptionsItemSelected(item);
    }
}
