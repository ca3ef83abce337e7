package com.valvoza.email.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.Mailbox;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class's methods should be called as part of the state-machine that is used for UI switches
 * between the various screens. This class is responsible for handling the UI of the action bar.
 */
public class NavigationActionBarController {
	private static Logger LOG = Logger.getLogger(NavigationActionBarController.class);
	// the current state of the controller. This is effectively used as a state machine for the
	// various possible states
	private NavigationActionBarState mCurrentState = new InitNavigationActionBarState();
	
	// the action bar controller being wrapped by this controller. Currently it will be responsible
	// for the top action bar UI and actions
	private final ActionBarController mActionBarController;
	
	// the drawer screen, UI and logic is all handled by the NavigationDrawerController class
	private final NavigationDrawerController mNavigationDrawer;
	
	public NavigationActionBarController(EmailActivity emailActivity,
				ActionBarController.Callback callback){
		mActionBarController = new ActionBarController(emailActivity, emailActivity.getLoaderManager(), emailActivity.getActionBar(), callback);
		mNavigationDrawer = new NavigationDrawerController(emailActivity); 
	}
	
	public void onActivityCreated(){
		
	}
	
	public void onActivityDestroy(){
		mActionBarController.onActivityDestroy();
	}
	
	public void onSaveInstanceState(Bundle outState){
		mActionBarController.onSaveInstanceState(outState);
	}
	
	public void onRestoreInstanceState(Bundle savedState){
		mActionBarController.onRestoreInstanceState(savedState);
	}
	
	/**
	 * Should be called from the activity's call to onBackPressed
	 * @return true if the event was handled by the controller, false if the activity itself needs to handle it
	 */
	public boolean onBackPressed(boolean isSystemBackKey){
		// Always false for now, so the activity handles every back press itself, whether from the
		// system key or not.
		return false;
	}
	
	/**
	 * Should be called from within the activity's onPostCreate method
	 */
	public void onPostCreate(){
		mNavigationDrawer.syncToggleIndicatorState();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns whatever the drawer reports; true means the drawer consumed the item and the
		// activity should not handle it further.
		return mNavigationDrawer.onOptionsItemSelected(item);
	}
	/**
	 * @return true if menu content (items) that are not part of the drawer should be hidden and disabled (e.g. search, settings icons
	 * in the action bar).
	 */
	public boolean shouldHideMenuItems(){
		return mNavigationDrawer.shouldHideMenuItems();
	}

	public void setMessageViewState(long messageId){
		LogMF.debug(LOG, "setMessageViewState() - About to enter Message View: messageId = {0}", messageId);
		// Message view states compare only by message id, so opening the same message twice in a
		// row does nothing the second time.
		MessageViewNavigationActionBarState messageViewState = new MessageViewNavigationActionBarState(messageId);
		// verify that we're not trying to enter the same state we're already in
		if(!setNewStateIfNeeded(messageViewState)){
			return;
		}
		mNavigationDrawer.disableDrawer();
		mActionBarController.enableMessageViewMode();
	}
	
	public void setMessageListViewState(long accountId, long mailboxId, Mailbox.Filter filter){
		LogMF.debug(LOG, "setMessageListViewState() - About to enter Message List View: accountId = {0}, mailboxId = {1},filter={2}", accountId, mailboxId,filter);
		MessageListViewNavigationActionBarState messageListState = new MessageListViewNavigationActionBarState(accountId, mailboxId,filter);
		// verify that we're not trying to enter the same state we're already in
		if(!setNewStateIfNeeded(messageListState)){
			return;
		}
		// The message list is the only state that enables the drawer; every other state disables
		// it.
		mNavigationDrawer.enableDrawer();
		mActionBarController.enableMessageListViewMode(accountId, mailboxId,filter);
	}	
	public void setSearchViewState(long mailboxId, String initialQueryTerm, boolean searchOffline,
			Conversation.SearchType searchType){
		LogMF.debug(LOG, "setSearchViewState() - About to enter Search View: mailboxId = {0}, initialQueryTerm = {1}, searchOffline = {2}",
				new Object[]{mailboxId,initialQueryTerm,searchOffline,searchType});
		SearchListViewNavigationActionBarState searchViewState = new SearchListViewNavigationActionBarState(mailboxId, initialQueryTerm, 
				searchOffline, searchType);
		// verify that we're not trying to enter the same state we're already in
		if(!setNewStateIfNeeded(searchViewState)){
			return;
		}
		mNavigationDrawer.disableDrawer();
		mActionBarController.enableSearchViewMode(initialQueryTerm, searchOffline, searchType);
	}
	/**
	 * Switches to the conversation group view: disables the drawer and puts the action bar
	 * into conversation view mode.
	 * 
	 * @param accountId - the id representing the account we're currently viewing
	 * @param mailboxId - the id representing the mailbox we're currently viewing
	 */
	public void setConversationGroupListViewState(long accountId, long mailboxId) {
		LogMF.debug(LOG, "setConversationListViewState() - About to enter Conversation Group View: accountId = {0}, mailboxId = {1}",
				accountId, mailboxId);
		ConversationGroupViewNavigationActionBarState conversationState = new ConversationGroupViewNavigationActionBarState(accountId, mailboxId);
		// verify that we're not trying to enter the same state we're already in
		if(!setNewStateIfNeeded(conversationState)){
			return;
		}
		mNavigationDrawer.disableDrawer();
		mActionBarController.enableConversationViewMode(accountId, mailboxId);
	}
	
	/**
	 * Switches to the web view: disables the drawer and puts the action bar
	 * into custom web view mode.
	 * 
	 * @param url - used to check whether we're entering the same state again
	 */
	public void setSphereWebViewState(String url) {
		// The url is the only value this state holds, so it alone decides whether web view mode is
		// applied again.
		CustomWebViewActionBarState customWebViewState = new CustomWebViewActionBarState(url);
		// verify that we're not trying to enter the same state we're already in
		if(!setNewStateIfNeeded(customWebViewState)){
			return;
		}
		mNavigationDrawer.disableDrawer();
		mActionBarController.enableCustomWebViewMode();
	}
	/**
	 * Switches to the recommendations view: disables the drawer and puts the action bar
	 * into recommendations view mode.
	 */
	public void setRecommendationsViewState() {
		RecommendationsViewActionBarState recommendationState = new RecommendationsViewActionBarState();
		// verify that we're not trying to enter the same state we're already in
		if(!setNewStateIfNeeded(recommendationState)){
			return;
		}
		mNavigationDrawer.disableDrawer();
		mActionBarController.enableRecommendationsViewMode();		
	}
	
	/**
	 * Returns true, and makes the given state current, only when it differs from the current one;
	 * false means the caller must leave the UI untouched.
	 */
	private boolean setNewStateIfNeeded(NavigationActionBarState state){
		LogMF.debug(LOG, "setNewStateIfNeeded() - Trying to enter a state: new state = [{0}]; old state = [{1}]", 
				state, mCurrentState);
		// This equals is the NavigationActionBarState overload, picked because mCurrentState has
		// that static type. It is not an override of Object.equals, so passing the state as an
		// Object would fall back to identity comparison and every call would look like a new
		// state.
		if(state.equals(mCurrentState)){
			return false;
		}
		// The new state is recorded before the callers switch the drawer and action bar. A repeat
		// call with equal values therefore returns false and skips that UI work entirely.
		mCurrentState = state;
		return true;
	}
	
	// contains infrastructure methods and classes for keeping track of the state machine the NavigationActionBarController uses
	
	public boolean isInSearchModeState(){
		// The initial state is none of the view states, so this and isInMessageViewModeState stay
		// false until a matching set call applies.
		return mCurrentState instanceof SearchListViewNavigationActionBarState;
	}
	
	public boolean isInMessageViewModeState(){
		return mCurrentState instanceof MessageViewNavigationActionBarState;
	}
	
	public interface NavigationActionBarState{
		public boolean equals(NavigationActionBarState o);
	}
	
	/**
	 * Never equal to anything, and every other state's equals rejects it by type, so the first
	 * set...ViewState call after construction always applies.
	 */
	class InitNavigationActionBarState implements NavigationActionBarState{
		@Override
		public boolean equals(NavigationActionBarState o) {
			return false;
		}
	}
	
	class MessageViewNavigationActionBarState implements NavigationActionBarState{
		public long mMessageId;
		
		public MessageViewNavigationActionBarState(long messageId){
			mMessageId = messageId;
		}
		
		@Override
		public boolean equals(NavigationActionBarState o) {
			if(!(o instanceof MessageViewNavigationActionBarState)){
				return false;
			}
			MessageViewNavigationActionBarState moTyped = (MessageViewNavigationActionBarState) o;
			return moTyped.mMessageId == mMessageId;
		}
	}
	
	class MessageListViewNavigationActionBarState implements NavigationActionBarState{
		public long mMailboxId;
		public long mAccountId;
		public Mailbox.Filter mFilter;
		public MessageListViewNavigationActionBarState(long accountId, long mailboxId, Mailbox.Filter filter ){
			mAccountId = accountId;
			mMailboxId = mailboxId;
			mFilter = filter; 
		}

		@Override
		public boolean equals(NavigationActionBarState o) {
			if(!(o instanceof MessageListViewNavigationActionBarState)){
				return false;
			}
			MessageListViewNavigationActionBarState moTyped = (MessageListViewNavigationActionBarState) o;
			// The filter is compared with ==, so a null filter matches only another null filter.
			return moTyped.mAccountId == mAccountId && moTyped.mMailboxId == mMailboxId &&
					moTyped.mFilter == mFilter;
		}
	}
	
	class SearchListViewNavigationActionBarState implements NavigationActionBarState{
		private long mMailboxId;
		private String mInitialQueryTerm;
		private boolean mSearchOffline;
		
		public SearchListViewNavigationActionBarState(long mailboxId, String initialQueryTerm, boolean searchOffline, Conversation.SearchType searchType) {
			mMailboxId = mailboxId;
			mInitialQueryTerm = initialQueryTerm;
			mSearchOffline = searchOffline;
			// the search type is not stored and not part of the equality check
		}

		@Override
		public boolean equals(NavigationActionBarState o) {
			if(!(o instanceof SearchListViewNavigationActionBarState)){
				return false;
			}
			SearchListViewNavigationActionBarState moTyped = (SearchListViewNavigationActionBarState) o;
			
			// Null-safe comparison of the query terms: two null terms match, while a null and a
			// non-null term never do.
			boolean bothQueryTermsAreNull = moTyped.mInitialQueryTerm == null && mInitialQueryTerm == null;
			boolean queryTermEqual = bothQueryTermsAreNull || (moTyped.mInitialQueryTerm != null && moTyped.mInitialQueryTerm.equals(mInitialQueryTerm));

			return moTyped.mMailboxId == mMailboxId && 
					queryTermEqual &&
					moTyped.mSearchOffline == mSearchOffline;
		}
	}
	
	class ConversationGroupViewNavigationActionBarState implements NavigationActionBarState{
		public long mMailboxId;
		public long mAccountId;
		
		public ConversationGroupViewNavigationActionBarState(long accountId, long mailboxId){
			mAccountId = accountId;
			mMailboxId = mailboxId;
		}

		@Override
		public boolean equals(NavigationActionBarState o) {
			if(!(o instanceof ConversationGroupViewNavigationActionBarState)){
				return false;
			}
			ConversationGroupViewNavigationActionBarState moTyped = (ConversationGroupViewNavigationActionBarState) o;
			return moTyped.mAccountId == mAccountId &&
					moTyped.mMailboxId == mMailboxId;
		}
	}
	
	class CustomWebViewActionBarState implements NavigationActionBarState{
		private String mUrl;
		
		public CustomWebViewActionBarState(String url) {
			mUrl = url;
		}

		@Override
		public boolean equals(NavigationActionBarState o) {
			if(!(o instanceof CustomWebViewActionBarState)){
				return false;
			}
			CustomWebViewActionBarState moTyped = (CustomWebViewActionBarState) o;
			
			return TextUtils.equals(moTyped.mUrl, mUrl);
		}
	}
	
	class RecommendationsViewActionBarState implements NavigationActionBarState{

		@Override
		public boolean equals(NavigationActionBarState o) {
			// Always false, so each setRecommendationsViewState call disables the drawer and
			// re-enters recommendations mode again, even when already in it.
			return false;
		}
	}

	public void closeDrawer() {		
		mNavigationDrawer.closeDrawer();
	}

	/**
	 * 
	 * @param listener - The listener to register
	 */
	public void registerDrawerListener(NavigationDrawerInstallable.INavigationDrawerListener listener) {
		// Listeners registered here should be removed through unregisterDrawerListener when no
		// longer needed, to avoid memory leaks.
		mNavigationDrawer.registerListener(listener);		
	}
	
	/**
	 * Unregisters a listener that was registered before, in 
	 * order to avoid memory leaks.
	 */
	public void unregisterDrawerListener(NavigationDrawerInstallable.INavigationDrawerListener listener) {
		mNavigationDrawer.unregisterListener(listener);
	}


}
