package com.valvoza.pceUtils;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;

import java.util.Collection;

/**
 * An interface for getting possible parent messages for a conversation.
 */
public interface IConvThreadAssociator {
	/**
	 * Update parent information with incoming email.
	 * @param email Email to match against possible parent
	 * @return true iff there was new relation information detected between the matched email on device and the incoming one
	 */
	public boolean digest(IEmail email);

	/**
	 * Update parent information with incoming atomicMessage.
	 * @param atomicMessage Atomic message to match against possible parent
	 * @return true iff there was new relation information detected between the matched atomic message on device and the incoming one
	 */
	public boolean digest(IAtomicMessage atomicMessage);
	
	/**
	 * Get the possible ancestor candidates for an email. 
	 */
	public Collection<IAtomicMessage> getPossibleAncestorMessages(IEmail mail);
}
