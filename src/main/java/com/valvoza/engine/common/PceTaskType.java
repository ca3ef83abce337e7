package com.valvoza.engine.common;

/**
 * 
 * poreprity to define the Task Type that were not set by the client but by engine
 * 
 */
public class PceTaskType {

	//TaskType consts
	public static final int DIGEST_PCE_TASK = 1;
	/**
	 * Task types set by the engine rather than by clients; values must stay distinct.
	 */
	public static final int ENABLE_DISABLE_CONTACT_SUFFIX_LEARNING = 2;
}
