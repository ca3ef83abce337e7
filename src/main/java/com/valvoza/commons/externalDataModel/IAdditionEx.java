package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.dataModel.AdditionClassification;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.AdditionCertaintyLevel;

/**
 * See {@link IAddition}
 *
 */
public interface IAdditionEx extends IDataModelElementEx {
	/**
	 * @return {@link IAddition#getType()}
	 */
	AdditionClassification getType();
	/**
	 * @return {@link IAddition#getCertainty()}
	 */
	AdditionCertaintyLevel getCertainty();
	/**
	 * @return {@link IAddition#getEpt()}
	 */
	EPT getEpt();
	/**
	 * @return {@link IAddition#getHtmlString()}
	 */
	String getHtmlString();
}
