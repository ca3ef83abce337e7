package com.valvoza.commons.utils;

import com.valvoza.commons.formats.ept.EPT;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Hashes only the last line of the trimmed content, so text changes above that line do not change
 * the result.
 */
public class EPTContentHashCalculatorUtil
{

	private static final int maxLength = 100;
	
    private static final Logger logger = Logger.getLogger(EPTContentHashCalculatorUtil.class);
	
	/**
	 * Calculate hash value for the last line of the EPT content.
	 * @param ept the EPT whose content is hashed
	 * @return The hash value calculation for last line, or 0 for empty content
	 */
	public static int calculateOnTail(EPT ept)
	{
		
		String content = ept.getContent();
		content = content.trim();
		
		if(content.isEmpty()) return 0;
		// lastIndexOf gives -1 when there is no newline, so +1 yields 0 and the whole trimmed
		// content counts as the last line.
		int lastLineStart = content.lastIndexOf('\n')+1;
		String lastLine = StringUtils.substring(content,lastLineStart);
		
		if(StringUtils.isEmpty(lastLine)) return 0;
		
		return EPT.calcHashOfString(lastLine);
	}
	
}
