package com.valvoza.email.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.apache.log4j.Logger;

class TutorialPagerAdapter extends FragmentPagerAdapter {
    private static Logger LOG = Logger.getLogger(TutorialPagerAdapter.class);

    /**
     * The page count always equals the number of PageNumber values, so adding an enum value adds a
     * page.
     */
    public static int s_total_pages = TutorialPageFragment.PageNumber.values().length;

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Return the Fragment associated with a specified position.
     *
     * @param position The position to return the fragment for.
     * @return The fragment for the specified position.
     *
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        if (LOG.isInfoEnabled()) {
            LOG.info("onCreate() - create the Tutorial activity");
        }
        Fragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        // For a valid position the ordinal equals the position itself. A position past the enum
        // throws.
        args.putInt(TutorialPageFragment.ARG_PAGE_NUMBER, TutorialPageFragment.PageNumber.values()[position].ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return s_total_pages;
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // No space is added, so position 0 gives "Tutorial page0".
        return "Tutorial page" + position;
    }

}
