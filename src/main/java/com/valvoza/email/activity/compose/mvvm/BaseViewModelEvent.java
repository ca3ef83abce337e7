/*
 * Callback contract for view-model events, notified when a model is bound.
 */
package com.valvoza.email.activity.compose.mvvm;

import com.valvoza.email.activity.compose.model.BaseModel;

public interface BaseViewModelEvent<MODEL extends BaseModel> extends Event{
	public void onDataBound(MODEL model);
}
