/*
 * Collects throwables and text reasons during a digestion, ignoring duplicates by equals. It then
 * folds them into one DigestionCanceledThrowable that carries every reason and has the first
 * throwable as its cause.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.exceptions.DigestionCanceledThrowable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds exceptions and failure reasons that occurred during digestion.
 * The class is not synchronized.
 */

public class ExceptionHolder {
	
	private static final Logger logger = Logger.getLogger(ExceptionHolder.class);

	final private List<Throwable> throwables = new ArrayList<Throwable>();
	final private List<String> failureReasons = new ArrayList<String>();
	
	/**
	 * Insertion order is kept, so the first throwable that was added becomes the cause.
	 */
	public void markDigestionAsFailed(Throwable throwable){
		if(! throwables.contains(throwable))
			throwables.add(throwable);
	}
	
	public void markDigestionAsFailedWithReason(String reason) {
		if(! failureReasons.contains(reason))
			failureReasons.add(reason);
	}
	
	public boolean isEmpty(){
		return ListUtil.isEmpty(throwables) && ListUtil.isEmpty(failureReasons);
	}
	
	/**
	 * Builds a new throwable on every call. With nothing recorded, the result has an empty reason
	 * list and no cause. Every throwable beyond the first is only logged.
	 */
	public DigestionCanceledThrowable getException(){
		if (throwables.size() > 1){
			logger.warn("Encountered multiple exceptions. Throwing first");
			for (int i = 0; i < throwables.size(); i++) {
				logger.warn("Exception number " + i + " that was encountered is :", throwables.get(i));	
			}
		}
		DigestionCanceledThrowable digestionCanceledThrowable = new DigestionCanceledThrowable(failureReasons);
		if (throwables.size()>0)
			digestionCanceledThrowable.initCause(throwables.get(0));
		return digestionCanceledThrowable;
		
	}
	
}
