package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;

/**
 * notify about things related to the change of the attachments of the email
 *
 */
public interface IComposeAttachmnetViewModelEvent extends BaseViewModelEvent<IComposeMessageModel>, IComposeChangeStateViewModelEvent{
	/**
	 * fire when the attacements has changed , some attachemnt has been added or removed 
	 * not when just there are attachemnt to the message 
	 */
	void onAddRemoveAttachment();
	

}
