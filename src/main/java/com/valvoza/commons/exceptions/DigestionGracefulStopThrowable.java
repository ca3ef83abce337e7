/*
 * Checked throwable that extends Throwable directly, so catch blocks written for Exception do not
 * intercept it.
 */
package com.valvoza.commons.exceptions;

import org.apache.log4j.Logger;

public class DigestionGracefulStopThrowable extends Throwable {
	private static final long serialVersionUID = 7449500829068347518L;

	@SuppressWarnings("unused")
    private static final Logger _log = Logger.getLogger(DigestionGracefulStopThrowable.class);
}
