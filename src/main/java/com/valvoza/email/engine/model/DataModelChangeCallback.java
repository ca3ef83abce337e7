package com.valvoza.email.engine.model;

/**
 * This interface is used (by the upper layer) to listen to data model changes.
 * An instance of this interface should be set to the data model (by the upper layer).
 */
public interface DataModelChangeCallback {
	/**
	 * Takes no arguments, so nothing about the change is passed to the listener.
	 */
	public void onChange();
}
