package com.valvoza.commons.exceptions;

import org.apache.log4j.Logger;

/**
 * denotes that the digestion was stopped - the exception is thrown on the internal engine
 */
public class DigestionStoppedException extends Exception {

	/**
	 * Fixed serialization id; changing it breaks deserialization of instances written with the old
	 * value.
	 */
	private static final long serialVersionUID = 2311423625133005315L;

	@SuppressWarnings("unused")
	private final static Logger _log = Logger.getLogger(DigestionStoppedException.class);
}
