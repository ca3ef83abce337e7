package com.valvoza.additionIdentification;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.utils.AdditionScoringTool;

import java.util.List;

public class IdentificationSuffixKnownDecider implements ISuffixKnownDecider {

	@Override
	public boolean isSuffixKnown(ISuffix suffix) {
		return AdditionScoringTool.isSuffixReadyToBeLearned(suffix);
	}

	@Override
	public boolean isSuffixKnown(IAtomicMessage message,List <AdditionIdentificationData> identificationDatas, int identificationDataIdx) {
		return isSuffixKnown((ISuffix)identificationDatas.get(identificationDataIdx).addition);
	}

}
