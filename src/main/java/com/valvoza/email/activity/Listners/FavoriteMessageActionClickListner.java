package com.valvoza.email.activity.Listners;

import com.valvoza.email.activity.MessageViewFragment;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;

import org.apache.log4j.Logger;

/**
 * This class is the implementation for Favorite action for the new
 * GUI.
 */
public class FavoriteMessageActionClickListner implements Runnable {

	private static Logger LOG = Logger
			.getLogger(FavoriteMessageActionClickListner.class);

	/** The callback when the Email is favorite */
	private MessageViewFragment.Callback m_callback;
	/** The Email ID of the mail to mark as favorite. */
	private long m_emailId = 0;
	
	/**The flag indicating if we mark favorite or not. */
	private boolean m_markFavorite = false;
	
	private AtomicMessageViewModel m_atomicMessageViewModel;
	
	private DataModelChangeCallback m_dataModelChangeCallback;

	public FavoriteMessageActionClickListner(
			MessageViewFragment.Callback callback, AtomicMessageViewModel amViewModel, DataModelChangeCallback dataModelChangeCallback) {
		// A null id leaves m_emailId at 0. A non-numeric id makes the constructor throw
		// NumberFormatException.
		String primaryEmailId = amViewModel.getPrimaryEmailId();
		if(primaryEmailId !=null)//might be null for QuickResponse
 		     m_emailId = Long.parseLong(primaryEmailId);
		m_callback = callback;
		m_atomicMessageViewModel = amViewModel;
		m_dataModelChangeCallback = dataModelChangeCallback;
		
		//In case AtomicMessageViewModel.isFavorite() == true, than this means after 
		//1. toggling the setFavorite, the value is false.
		//2. updating the new data model to reflect this change.
		m_markFavorite = !m_atomicMessageViewModel.isFavorite();
		}

	/**
	 * The target state is fixed at construction, so running this again reapplies the same value.
	 * The model is updated before onChange() so observers read the new state.
	 */
	public void run() {
		LOG.debug("run() on mark favorite action email id =" + m_emailId);
		m_callback.onFavorite(m_markFavorite, m_emailId);
		m_atomicMessageViewModel.onSetMessageFavorite(m_markFavorite,m_emailId);
		m_dataModelChangeCallback.onChange();

	}
}
