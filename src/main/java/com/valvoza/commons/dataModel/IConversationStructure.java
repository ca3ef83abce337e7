package com.valvoza.commons.dataModel;

import com.valvoza.commons.utils.EmailSpecificConversationStructureData;

import java.util.HashMap;
import java.util.List;

/**
 * The conversation structure is an internal object that describes the common structure collectively of all messages within a conversation,
 * and has all the email-specific objects for each email as objects themselves
 *
 */
public interface IConversationStructure extends IDataModelElement {

	List<IAtomicMessage> getAllMessages();

	List<Integer> getAllMessageIds();

	void setMessages(final List<IAtomicMessage> atomicMessages);

	EmailSpecificConversationStructureData getEmailSpecificStructureData(final int id);

	/**
	 * Both the getter and the setter use the concrete HashMap type, so any replacement map handed
	 * in must be a HashMap, not just any Map.
	 */
	HashMap<Integer, EmailSpecificConversationStructureData> getEmailSpecificStructureDatas();
	void setEmailSpecificStructureDatas(HashMap<Integer, EmailSpecificConversationStructureData> emailDatas);
}
