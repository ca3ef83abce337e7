package com.valvoza.additionIdentification;

import com.valvoza.commons.dataModel.IAtomicMessage;

/** 
 *  This interface methods identifies addtions in AtomicMessage
 */
public interface IAMAdditionIdentifier {

	/**
	 * identifies if there are any additions(like suffix,greeting) in given AtomicMessage
	 * 
	 * @param message
	 */
	public abstract void identifyAdditions(IAtomicMessage message);

}
