package com.valvoza.commons.utils;

// Type of a content object and its id in the matching table


public class ContentObjectData {
	public ContentObjectType contentObjectType;
	public int idInTable;

	/**
	 * Public mutable fields; DataModelUtil.toContentDatas builds these from content objects.
	 */
	public ContentObjectData(ContentObjectType typeParam, int idInTableParam) {
		contentObjectType = typeParam;
		idInTable = idInTableParam;
	}
}
