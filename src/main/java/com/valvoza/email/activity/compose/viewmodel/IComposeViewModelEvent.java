package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;
import com.valvoza.email.activity.compose.validation.IValidCheck;

/**
 * Single listener for everything the compose view model reports: validation, header, body and
 * attachment changes, plus discard, save and send.
 */
public interface IComposeViewModelEvent extends BaseViewModelEvent<IComposeMessageModel>, IValidCheck ,IComposeHeaderViewModelEvent,IComposeBodyViewModelEvent,IComposeAttachmnetViewModelEvent{
	/**
	 * fire when need to discard 
	 */
	void onDisacrd();
	
	/**
	 * After the information has been prepared , this will send save the message  
	 */
	void onSaveDraft();
	
	/**
	 * After the information has been prepared , this will send message  
	 */
	void onSendMessage();




}
