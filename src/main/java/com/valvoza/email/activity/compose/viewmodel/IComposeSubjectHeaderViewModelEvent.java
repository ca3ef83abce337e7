package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;

/**
 * notify about things related to subject segment 
 *
 */
public interface IComposeSubjectHeaderViewModelEvent extends BaseViewModelEvent<IComposeMessageModel>, IComposeChangeStateViewModelEvent{
	/**
	 * subject has changed 
	 */
	void onSubjectChanged();
}
