/*
 * Contract for comparing two atomic messages at a given certainty, optionally expecting extra
 * content in the first message and updating existing mappings, plus clearing a cache.
 */
package com.valvoza.pceUtils;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;

public interface IAtomicMessageComparer {

	AtomicMessageDiff areMessagesTheSame(IAtomicMessage am1, IAtomicMessage am2, AtomicMessageComparisonCertainty certainty, boolean expectFirstAMToHaveExtraContent,
			boolean updateExistingMappingsIfNecessary);
	void clearCache();

}
