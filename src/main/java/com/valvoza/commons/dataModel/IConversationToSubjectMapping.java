package com.valvoza.commons.dataModel;

/**
 * this class denotes what was the subject of the conversation at a given time
 */
public interface IConversationToSubjectMapping extends IDataModelToStringMappingElement {

	/**
	 * Object-level counterpart of getConversationId, which exposes only the table ID.
	 */
	IConversation getConversation();

	/**
	 * retrieve the actual ID of the conversation in the table
	 */
	int getConversationId();

	/**
	 * @return The subject of the mapping
	 */
	String getSubject();

	/**
	 * @return the subject to display to the user
	 */
	String getDisplayableSubject();

}
