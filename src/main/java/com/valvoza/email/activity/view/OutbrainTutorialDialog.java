/*
 * Shows tutorial pages in a ViewPager with a dot indicator in a dialog that back and outside taps
 * cannot close. The tutorial id passed to newInstance picks the pager adapter and the report id.
 * Dismissing the dialog also finishes the hosting activity.
 */
package com.valvoza.email.activity.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvoza.email.R;
import com.viewpagerindicator.CirclePageIndicator;

public class OutbrainTutorialDialog extends MailwiseDialogV4 {
		
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicator;

    private static final String TUTORIAL_ID_KEY = "TutorialId";
	private FragmentPagerAdapter mPagerAdapter;
	private int mTutorialType;
	
	public static OutbrainTutorialDialog newInstance(int tutorialId) {
		OutbrainTutorialDialog dialog = new OutbrainTutorialDialog();
		// Keeps this dialog instance across configuration changes; the tutorial id travels in the
		// arguments.
		dialog.setRetainInstance(true);
		Bundle bundle = new Bundle();
		bundle.putInt(TUTORIAL_ID_KEY, tutorialId);
		dialog.setArguments(bundle);
		return dialog;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        mTutorialType = getArguments().getInt(TUTORIAL_ID_KEY);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.outbrain_tutorial_layout, container, false);
        
        mPagerAdapter = getFragmentAdapter();
        mViewPager = (ViewPager) view.findViewById(R.id.outbrain_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Sets the off-screen limit to the page count so every page stays alive, not only the
        // neighbours of the current one.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        
        float density = getResources().getDisplayMetrics().density;
       
        mIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        // A 4 dp dot radius in pixels; for example, 8 px at density 2.0.
        mIndicator.setRadius(4 * density);
        mIndicator.setFillColor(0xFF538E28);
        // Once the indicator is bound to the pager, page-change events are delivered through the
        // indicator's listener.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                buttonState(position);
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
        
        return view;
    }
    
    /**
     * Type 1 gives the first tutorial's pages and type 2 the second's; the child fragment manager
     * makes the page fragments belong to this dialog.
     */
    private FragmentPagerAdapter getFragmentAdapter() {
    	if (mTutorialType == 1) {
    		return new OutbrainFirstTutorialFragmentAdapter(getChildFragmentManager());
    	} else if (mTutorialType == 2) {
    		return new OutbrainSecondTutorialFragmentAdapter(getChildFragmentManager());
    	}
    	return null;
    }

    private void buttonState(int currentPage) {
        
    }
    @Override
    public void onButtonClicked() {
    }
    
   
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skips finishing when the fragment is detached or the activity is already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

	@Override
	public String getBaseReportId() {
		// Any type other than 1 reports under the second tutorial's id.
		if (mTutorialType == 1) {
    		return "sphere_first_time_tutorial_SCR";
    	} else {
    		return "sphere_view_internal_tutorial_SCR";
    	}
	}
}
