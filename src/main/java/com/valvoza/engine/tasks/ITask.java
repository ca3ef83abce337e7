/*
 * Declares one no-argument run method, and T appears in no signature.
 */
package com.valvoza.engine.tasks;

public interface ITask<T> {
	
	public void run();
	
	
}
