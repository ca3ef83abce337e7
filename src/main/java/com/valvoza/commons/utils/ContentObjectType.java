package com.valvoza.commons.utils;

public enum ContentObjectType {
	/**
	 * Kinds of content object, carried together with the id in ContentObjectData.
	 */
	ADDITION,INTEXT,EXTERNAL_REFERENCE;
}
