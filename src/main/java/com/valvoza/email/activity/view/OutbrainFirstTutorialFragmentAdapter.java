/*
 * Supplies the four pages of the first Outbrain tutorial to a pager. Page 0 is the intro fragment
 * and page 2 is the site selection fragment. Pages 1 and 3 are image-and-text pages taken from the
 * arrays, and page 3 is marked as the last page.
 */
package com.valvoza.email.activity.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valvoza.email.R;

public class OutbrainFirstTutorialFragmentAdapter extends FragmentPagerAdapter {

    // Pages 0 and 2 are built by their own fragments, so they have no image or text here.
    private final int[] mImages = new int[] {
            0, R.drawable.outbrain_first_tutorial_page5,
            0, R.drawable.sphere_menu_hide_option };

    private final int[] mTexts = new int[] {
            0, R.string.outbrain_first_tutorial_txt2,
            0, R.string.outbrain_first_tutorial_txt5 };

    public OutbrainFirstTutorialFragmentAdapter(FragmentManager fm)
    {
        super(fm);
    }
    @Override
    public Fragment getItem(int index)
    {
        switch (index)
        {
        case 0:
            return OutbrainTutorialPage1Fragment.newInstance();
        case 2:
            return OutbrainSitesConfigFragment.newInstance("sphere_first_time_tutorial_site_like_toggle_ACT", true);
        default:
            // getCount returns 4, so index 3 is the only page flagged as last.
            return OutbrainTutorialFragment.newInstance(mImages[index], mTexts[index], index == getCount() -1);
        }
    }

    @Override
    public int getCount() {
        // Both arrays hold four entries, and getItem indexes both, so they must stay the same
        // length.
        return Math.max(mImages.length, mTexts.length);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Pages 2 and 3 have no title.
        switch (position)
        {
        case 0:
            return "First Tab";
        case 1:
            return "Second Tab";
        default:
            return null;
        }
    }

}
