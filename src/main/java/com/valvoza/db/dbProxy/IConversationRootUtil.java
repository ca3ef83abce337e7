package com.valvoza.db.dbProxy;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;

import java.util.List;

/**
 * Gives simple access to the conversation of a root element and to the
 * children of that root.
 */
public interface IConversationRootUtil {

	/**
	 * @return The conversation this DB element is a root of
	 */
	IConversation getConversation();

	/**
	 * @return The children of this root
	 */
	List<IAtomicMessage> getRootChildren();

	/**
	 * Sets the children that getRootChildren returns for this root.
	 */
	void setRootChildren(List<IAtomicMessage> children);
}
