/*
 * Shows a dialog with a title above a two-page ViewPager and a circle page indicator. onCreate
 * copies the title, two body texts and two font sizes from the arguments. onViewCreated passes the
 * texts and sizes to AddMoreAccountsPagerAdapter, which creates page 0 as the first page fragment
 * and page 1 as AddMoreAccountsSecondFragment. The adapter's fixed count of 2 is the only thing
 * that keeps page positions within what getItem can build.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.viewpagerindicator.CirclePageIndicator;

/** Dialog with a title and a two-page pager with a page indicator */
public class AddMoreAccountsDialog extends MailwiseDialogV4 {

	public static final String ADD_MORE_ACCOUNTS_TITLE_KEY = "add_more_accounts_title";
	public static final String ADD_MORE_ACCOUNTS_TEXT1_KEY = "add_more_accounts_text1";
	public static final String ADD_MORE_ACCOUNTS_TEXT2_KEY = "add_more_accounts_text2";
	public static final String ADD_MORE_ACCOUNTS_FONT1_KEY = "add_more_accounts_font1";
	public static final String ADD_MORE_ACCOUNTS_FONT2_KEY = "add_more_accounts_font2";

	private CirclePageIndicator mIndicator;
	private ViewPager mViewPager;
	private TextView mTitleView;
	private AddMoreAccountsPagerAdapter mPagerAdapter;
	
	private String mTitle;
	private String mText1;
	private String mText2;
	private int mFontSize1;
	private int mFontSize2;

	public static AddMoreAccountsDialog newInstance(Bundle args) {
		AddMoreAccountsDialog frag = new AddMoreAccountsDialog();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Bundle args = getArguments();
		if (args != null) {
			mTitle = args.getString(ADD_MORE_ACCOUNTS_TITLE_KEY);
			mText1 = args.getString(ADD_MORE_ACCOUNTS_TEXT1_KEY);
			mText2 = args.getString(ADD_MORE_ACCOUNTS_TEXT2_KEY);

			// A missing font key gives 0, which the page fragment takes as "leave the layout
			// size".
			mFontSize1 = args.getInt(ADD_MORE_ACCOUNTS_FONT1_KEY);
			mFontSize2 = args.getInt(ADD_MORE_ACCOUNTS_FONT2_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_more_account_popup, container, false);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The pages are nested fragments, so they must use the child fragment manager rather than
		// the activity's manager.
		mPagerAdapter = new AddMoreAccountsPagerAdapter(getChildFragmentManager(),mText1,mText2,mFontSize1,mFontSize2);
		mViewPager = (ViewPager)UiUtilities.getView(view, R.id.pager);
		
	    mViewPager.setAdapter(mPagerAdapter);
	    // Setting the limit to the page count (2) keeps both pages alive, so swiping never
	    // destroys and recreates a page.
	    mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());

	    mIndicator = (CirclePageIndicator)UiUtilities.getView(view, R.id.indicator);
	    // The indicator is bound after the adapter is set because it reads the page count from the
	    // pager's adapter.
	    mIndicator.setViewPager(mViewPager);

		mTitleView = (TextView)UiUtilities.getView(view, R.id.mailwise_dialog_title);
		mTitleView.setText(mTitle);

		mViewPager.addOnPageChangeListener(getOnPageChangeListener());
	}
	
	private ViewPager.OnPageChangeListener getOnPageChangeListener(){
		return new ViewPager.OnPageChangeListener() {

		    // This method will be invoked when a new page becomes selected.
		    @Override
		    public void onPageSelected(int position) {

		    }
		    
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		    }

		    // Called when the scroll state changes: 
		    // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
		    @Override
		    public void onPageScrollStateChanged(int state) {

		    }
		};		
	}

	@Override
	public String getBaseReportId() {
		return "add_more_accounts_dialog_SCR";
	}

	/**
	 * Being a static nested class, the adapter holds no reference to the dialog, only copies of
	 * the texts and sizes it passes on to each page.
	 */
	public static class AddMoreAccountsPagerAdapter extends FragmentPagerAdapter{
		
		private String mText1;
		private String mText2;
		private int mFontSize1;
		private int mFontSize2;
		
		public AddMoreAccountsPagerAdapter(FragmentManager fm,String text1, String text2, int fontSize1, int fontSize2) {
			super(fm);
			this.mText1 = text1;
			this.mText2 = text2;
			this.mFontSize1 = fontSize1;
			this.mFontSize2 = fontSize2;
		}

		@Override
		public Fragment getItem(int position) {
			
			 // FragmentPagerAdapter calls getItem only when its fragment manager has no fragment
			 // for that position yet. Positions 0 and 1 map to the two pages, and any other
			 // position throws.
			 switch (position) {
			 	case 0:
			 		return AddMoreAccountsFirstFragment.newInstance(mText1, mFontSize1);
			 	case 1:
			 		return AddMoreAccountsSecondFragment.newInstance(mText2, mFontSize2);
			 	default:
			 		throw new IllegalStateException("Unknown page number " + position);
			}
		}

		@Override
		public int getCount() {
	        // Must match the cases in getItem; a larger value would make the pager request a
	        // position that throws.
	        return 2;
		}
	
	}
	
}
