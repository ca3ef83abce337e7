package com.valvoza.commons.utils;

import com.valvoza.commons.dataModel.IAtomicMessage;

/**
 * Public-field record of a text span between two messages, with its start and end indices and its
 * original and replacement text.
 */
public class IntextData {
	public IAtomicMessage startMessage;
	public IAtomicMessage endMessage;
	public int startIndex;
	public int endIndex;
	public String originalText;
	public String replacementText;
}
