package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;

/**
 * notify about changes of the state of the message
 *
 */
public interface IComposeChangeStateViewModelEvent extends BaseViewModelEvent<IComposeMessageModel>{
	
	/**
	 * the state has changed 
	 */
	void onChangState();
	

	

}
