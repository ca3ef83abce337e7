/*
 * Supplies the two pages of the second Outbrain tutorial; each is an OutbrainTutorialFragment
 * built from the image and text at the same index.
 */
package com.valvoza.email.activity.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valvoza.email.R;

public class OutbrainSecondTutorialFragmentAdapter extends FragmentPagerAdapter {

    private final int[] mImages = new int[] {
            R.drawable.outbrain_second_tutorial_page1, R.drawable.outbrain_second_tutorial_page2
    };

    private final int[] mTexts = new int[] {
            R.string.outbrain_second_tutorial_txt1, R.string.outbrain_second_tutorial_txt2
    };

    public OutbrainSecondTutorialFragmentAdapter(FragmentManager fm)
    {
        super(fm);
    }
    @Override
    public Fragment getItem(int index)
    {
        // With two pages, only index 1 gets the last-page flag.
        return OutbrainTutorialFragment.newInstance(mImages[index], mTexts[index], index == getCount() -1);
    }

    @Override
    public int getCount() {
        return Math.max(mImages.length, mTexts.length);
    }

}
