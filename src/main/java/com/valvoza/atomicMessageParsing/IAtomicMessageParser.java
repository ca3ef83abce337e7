package com.valvoza.atomicMessageParsing;

import com.valvoza.commons.dataModel.IAtomicMessage;

/**
 * Parses one atomic message and reports whether the parse was complete or partial.
 */
public interface IAtomicMessageParser {
	/**
	 * 
	 * @return True if already found signatures and one of them was back in time and split the email -
	 *  e.g. dag should be updated. False if all the parsing of the message was done in a "partial" way and there might be future messages
	 *  added to the message and still referred to the same primary arena.
	 */
	public boolean parse(IAtomicMessage message);
}
