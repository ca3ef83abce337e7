package com.valvoza.email.activity.compose.view;

import android.app.ActionBar;
import android.app.Activity;

import com.valvoza.email.R;
import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;
import com.valvoza.email.activity.compose.view.listner.ComposeTabListner;
import com.valvoza.email.activity.compose.viewmodel.IComposeChangeStateViewModelEvent;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;

import java.lang.ref.WeakReference;

/**
 * This class is responsible of updating the tabs on the action bar of the compose activity.
 * 
 *
 */
public class MessageComposeTabsView implements BaseViewModelEvent<IComposeMessageModel>,IComposeChangeStateViewModelEvent{
	
	/**
	 * the listner for the action 
	 */
	
	private ComposeTabListner mTabListener = new ComposeTabListner(){

		@Override
		public void onTabSelected(ComposeMessageState newState) {
			ComposeMessageState currentState = mViewModel.get().getModel().getState();
			// unchanged, do nothing 
			if (!currentState.equals(newState)){
				// Only an actual change of state reaches the view model, so selecting the tab that
				// already matches the model's state changes nothing. The model's state is assumed
				// non-null.
				mViewModel.get().changeState(newState);
			}
			
		}
		
	};
	
	// the action bar of the compose activity
	private final ActionBar mActionBar;
	
	// reply tab
	private ActionBar.Tab m_replyTab;
	// reply all tab
	private ActionBar.Tab m_replyAllTab;
	// forward tab 
	private ActionBar.Tab m_forwardTab;
	
	private WeakReference<IComposeViewModel> mViewModel;
	 
	/**
	 * Class constructor
	 */
	public MessageComposeTabsView(Activity activity,ComposeMessageState state,IComposeViewModel viewModel){
		mViewModel = new WeakReference<IComposeViewModel>(viewModel);
		mActionBar = activity.getActionBar();
		// The tabs are built from the state passed in, not from the model's state.
		updateActionSelector(state);
	}
	
	/**
	 * Updates the action bar tabs.
	 */
	private void updateActionSelector(ComposeMessageState currentState) {
		// currently editing a new message so do not display the tabs
                if (currentState == ComposeMessageState.DRAFT || currentState == ComposeMessageState.NEW) {
                    // For DRAFT and NEW nothing is touched, including tabs already added by an
                    // earlier call.
                    return;
                }
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mActionBar.setDisplayShowTitleEnabled(false);

		 // Each tab is created and added once; later calls only reapply the navigation mode and
		 // title flag, and never change which tab is selected.
		 if (m_replyTab == null) {
			 m_replyTab = mActionBar.newTab()
	                    .setText(R.string.reply_action)
	                    .setTag(ComposeMessageState.REPLY)
	                    .setTabListener(mTabListener);
			 
			 // Selection compares the tab's tag with the state, so each tab's tag must be its
			 // ComposeMessageState.
			 boolean isThisTabIsSelected = isTabSelected(m_replyTab,currentState);
			 mActionBar.addTab(m_replyTab,isThisTabIsSelected);
	     } 
	        
		 if (m_replyAllTab == null) {
			 m_replyAllTab = mActionBar.newTab()
			    	.setText(R.string.reply_all_action)
			    	.setTag(ComposeMessageState.REPLY_ALL)
			    	.setTabListener(mTabListener);
			 boolean isThisTabIsSelected = isTabSelected(m_replyAllTab,currentState);
			 mActionBar.addTab(m_replyAllTab,isThisTabIsSelected);
	     }
		 if (m_forwardTab == null) {
			 m_forwardTab = mActionBar.newTab()
		        	.setText(R.string.forward_action)
		        	.setTag(ComposeMessageState.FORWARD)
		        	.setTabListener(mTabListener);
			 boolean isThisTabIsSelected = isTabSelected(m_forwardTab,currentState);
			 mActionBar.addTab(m_forwardTab,isThisTabIsSelected);
	     }
	    mActionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * check if this tab is selected 
	 *  
	 * @param tab the given compose tab
	 * @param state the state of the view model
	 * @return true if the tab is selected
	 */
	private boolean isTabSelected(ActionBar.Tab tab,ComposeMessageState state) {
		ComposeMessageState tabState = (ComposeMessageState)tab.getTag(); 
		return  tabState == state;
	}
	
	@Override
	public void onDataBound(IComposeMessageModel dataModel) {
		// The passed dataModel is unused; the state comes from the view model.
		ComposeMessageState state = mViewModel.get().getModel().getState();
		updateActionSelector(state);
	}

	@Override
	public void onChangState() {
		ComposeMessageState state = mViewModel.get().getModel().getState();
		updateActionSelector(state);	
	}

}
