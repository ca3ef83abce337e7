package com.valvoza.email.activity.compose.mvvm;

import com.valvoza.email.activity.compose.model.BaseModel;

/**
 * 
 * Interrface of base view model. Consits of the Event handelings and model
 * 
 */
public interface IBaseViewModel<EVENT extends BaseViewModelEvent<MODEL>, MODEL extends BaseModel> extends
        Observable<EVENT> {

    /**
     * The event and model type parameters must agree, so events receive the same model type this
     * returns.
     */
    MODEL getModel();

    void bindData(MODEL model);
}
