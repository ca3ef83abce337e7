package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;

/**
 * notify about things related to the change of the body of the email , this might be when change from before Vs now 
 *
 */
public interface IComposeBodyViewModelEvent extends BaseViewModelEvent<IComposeMessageModel>, IComposeChangeStateViewModelEvent, IComposeFromHeaderViewModelEvent{
	/**
	 * fire when the qouted text indicator has changed 
	 */
	void onIncludeQuetedTextChanged();
	
	/**
	 * body has change ,reload all the body
	 */
	void onChangeBody();
	
	/**
	 * quick response has added change the body
	 * @param quickResponseText
	 */
	void onQuickResponseAdded(String quickResponseText);

	/**
	 * state if there are quick responses available
	 * @param hasQuickSuggestiongs
	 */
	void onQuickResponseAvailable(boolean hasQuickSuggestiongs);
	

}
