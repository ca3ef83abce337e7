/*
 * Unchecked exception that carries the list of reasons a digestion was cancelled, and shows them
 * in its string form.
 */
package com.valvoza.commons.exceptions;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * called when all the emails are cancelled
 *
 */
public class DigestionCanceledThrowable extends RuntimeException {

	private static final long serialVersionUID = 7449500829068347518L;


	@SuppressWarnings("unused")
	private final static Logger _log = Logger.getLogger(DigestionCanceledThrowable.class);

	final private List<String> _reasons;

	public DigestionCanceledThrowable(final List<String> reasons) {
		super();
		_reasons = reasons;
	}

	public List<String> getReasons() {
		return _reasons;
	}

	@Override
	public String toString() {
		// No message reaches super, so super.toString() yields just the class name after the
		// reasons.
		return "DigestionCanceledThrowable: _reasons=" + _reasons + ", Original exception:" +
				super.toString();
	}

}
