package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.BaseViewModelEvent;
import com.valvoza.emailcommon.provider.Account;

/**
 * notify about things related to from segment header when there is changes 
 *
 */
public interface IComposeFromHeaderViewModelEvent extends BaseViewModelEvent<IComposeMessageModel>, IComposeChangeStateViewModelEvent{
	/**
	 * fire when change the account 
	 */
	void onAccountChanged(Account oldAccount,Account newAccount);
}
