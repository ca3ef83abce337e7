package com.valvoza.contentParsing.Identifiers;

import org.apache.log4j.Logger;

/**
 * Configuration of a one-line header shaped as prefix, optional time, separator, sender, suffix.
 * With no separator, the sender starts right after the prefix. ShortHeaderIdentifier rejects a
 * format that requires time but has an empty separator, and logs it as a configuration error.
 */
public class ShortHeaderFormat {
	private static final Logger logger = Logger.getLogger(ShortHeaderFormat.class);
	
	/**
	 * The prefix in the line that marks that a header has started.
	 */
	private String prefix ;		
	
	
	/**
	 * The suffix in the line that marks the end of a header line.
	 */
	private String suffix ;
	
	/**
	 * The seperator in the line between the time and the sender. If non exists - no time is required.
	 */
    private String separator ;
    
    
    /**
     * Whether the extracted contact has to be verified
     */
	private boolean contactNeedsVerification ;
	
	/**
	 * Whether the time is required in the header line or not
	 */
	private boolean timeRequired ;
	
	public boolean isTimeRequired() {
		return timeRequired;
	}
	public void setTimeRequired(boolean isTimeRequired) {
		this.timeRequired = isTimeRequired;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getSuffix() {
		return suffix;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	public String getSeperator() {
		return separator;
	}
	public void setSeperator(String seperator) {
		this.separator = seperator;
	}
	
	public boolean isContactNeedsVerification() {
		return contactNeedsVerification;
	}
	public void setContactNeedsVerification(boolean contactNeedsVerification) {
		this.contactNeedsVerification = contactNeedsVerification;
	}
	@Override
	public String toString() {
		return "ShortHeaderFormat [_prefix=" + prefix + ", _suffix=" + suffix + ", _seperator="
				+ separator + ", _contactNeedsVerification=" + contactNeedsVerification
				+ ", _isTimeRequired=" + timeRequired + "]";
	}
	
	
	
}
