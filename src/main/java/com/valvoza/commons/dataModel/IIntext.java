package com.valvoza.commons.dataModel;

import com.valvoza.commons.utils.EptIntext;

/**
 * Represents a single intext as digested from the PCE. Contains the application
 * of that intext including the intext content itself, and the actual message the
 * intext applies to including its position. Generally immutable
 *
 */
public interface IIntext extends IContentObject, IDataModelElement {

	EptIntext getEptIntext();

	void setEptIntext (final EptIntext intext);

	IAtomicMessage getAppliesToAM();

	void setAppliesToAM (final IAtomicMessage am);

	IAtomicMessage getApplyingAM();

	void setApplyingAM (final IAtomicMessage am);
	
	boolean getIsApplyingAMDefinite();

	void setIsApplyingAMDefinite(final boolean b);

	IIntext getContainedIntext();

	/**
	 * An intext may contain another intext, so chains of getContainedIntext can nest more than one
	 * level.
	 */
	void setContainedIntext(final IIntext nestedIntext);
}
