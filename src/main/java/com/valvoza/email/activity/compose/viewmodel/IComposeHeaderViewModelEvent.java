package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;

/**
 * notify about things related to header segment
 *
 */
public interface IComposeHeaderViewModelEvent extends BaseViewModelEvent<IComposeMessageModel>, IComposeFromHeaderViewModelEvent, IComposeSubjectHeaderViewModelEvent,IComposeChangeStateViewModelEvent{
	/**
	 * fire when to sender on the header has been changed 
	 * Note - also should trigger validation 
	 */
	void onChangeToSenders();
	
	/**
	 * fire when  cc wants to be shown
	 */
	void onShowCcBcc();
	
	/**
	* fire when cc sender on the header has been changed 
	* Note - also should trigger validation 
	*/
	void onChangeCcSenders();
	
	/**
	* fire when bcc sender on the header has been changed 
	* Note - also should trigger validation 
	*/
	void onChangeBccSenders();
	

}
