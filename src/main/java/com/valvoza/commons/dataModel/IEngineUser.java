package com.valvoza.commons.dataModel;

/**
 * An object that retains some "constants" regarding the engine user profile
 * Upon an introduction of a change to the attribute, the object should be saved to the DB using the method
 */
public interface IEngineUser extends IDataModelElement {

	String getUserId();

	/**
	 * Boxed Integer, so callers comparing hashes should use equals, not ==.
	 */
	Integer getUserIdHash();
}
