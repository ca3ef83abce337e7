package com.valvoza.ui.activity;

/**
 * Enum of the varios items type we have at the list:
 * <p>
 * Regular - regular items 
 * <p>
 * Admob - admob ad
 * <p>
 * Sphere - sphere ad
 * <p>
 */

public enum ListItemsType {
	/**
	 * Declaration order fixes ordinal(): Regular 0, Sphere 1, Admob 2.
	 */
	Regular,
	Sphere,
	Admob,
	;
}
