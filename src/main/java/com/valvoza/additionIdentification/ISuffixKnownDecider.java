package com.valvoza.additionIdentification;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.ISuffix;

import java.util.List;

public interface ISuffixKnownDecider {

	/**
	 * Decides for the entry at identificationDataIdx; the remover stops at its first false.
	 */
	public boolean isSuffixKnown(IAtomicMessage message,List <AdditionIdentificationData> identificationDatas, int identificationDataIdx);
	
	public boolean isSuffixKnown(ISuffix suffix);

}
