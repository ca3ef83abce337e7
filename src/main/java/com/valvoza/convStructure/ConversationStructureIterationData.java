/*
 * Holds a message waiting on the ordering stack and the node its insertion search starts after;
 * null means the list's head.
 */
package com.valvoza.convStructure;

import com.valvoza.commons.dataModel.IAtomicMessage;

public class ConversationStructureIterationData {
	IAtomicMessage message;
	LinkedListNode<IAtomicMessage> addAfterNode;

	public ConversationStructureIterationData(IAtomicMessage msg, LinkedListNode<IAtomicMessage> addAfterNode) {
		message = msg;
		this.addAfterNode = addAfterNode;
	}
}
