/*
 * Builds a string fingerprint of an email from its send time in whole seconds, its lowercased and
 * trimmed subject and sender, and the EPT hash of its body. A null input or any exception during
 * the calculation yields null instead of a thrown error.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.formats.ept.EPT;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EmailHashCalculator {
	private static final int millisPerSecond = 1000;
	
	private static final Logger logger = Logger.getLogger(EmailHashCalculator.class);
	private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());
	private static final Logger emailHashLogger = Logger.getLogger("emailHash."+logger.getName());
	
	public String calculateEmailHash(EmailHashCalculationData data)
	{
		if (data == null)
			return null;
		
		try
		{
			LogMF.trace(logger,"CalculateEmailHash begin for email with client id: {0}",data.clientId);
			// Integer division drops the milliseconds, e.g. a timestamp of 12345 gives ticks 12.
			long ticks = data.timestamp/ millisPerSecond;
			String ticksStr = Long.toString(ticks);

			// A null subject becomes "", then it is lowercased and trimmed, e.g. "  Re: Hi "
			// becomes "re: hi"; the sender is normalised the same way.
			String subject = StringUtils.trim(StringUtils.lowerCase(StringUtils.defaultString(data.subject)));
			String address = StringUtils.trim(StringUtils.lowerCase(StringUtils.defaultString(data.sender)));
		
			String emailHashStr = ticksStr + subject + address;
			
			// Writes back into the caller's object, so body is non-null after this call.
			data.body = StringUtils.defaultString(data.body);
		
			// Two decimal hashes are joined with no separator, e.g. -12 and 345 give "-12345".
			String emailHash = Integer.toString(emailHashStr.hashCode()) + Integer.toString(EPT.calcHashOfString(data.body));
			
			
			LogMF.debug(emailHashLogger,  "EmailHash: [{0}], clientId: [{1}]", emailHash, data.clientId);
			// The guard skips building the raw-data message unless trace is enabled.
			if(userDataLogger.isTraceEnabled()){
				String ticksRawStr = Long.toString(data.timestamp);
				String ticksAllStr = ticksRawStr + "\\" + ticksStr;
				LogMF.trace(userDataLogger, "EmailHash calculation info: ticks raw\\divided = [{0}], trimmed subject = [{1}], sender address = [{2}], body=[\n\n{3}\n\n]", ticksAllStr, data.subject, data.sender, data.body);
			}
			
			return emailHash;
		}
		catch (Exception e)
		{
			logger.error("CalculateEmailHash failed: clientId - " + data.clientId, e);
			return null;
		}
	}
}
