package com.valvoza.commons.utils;

/**
 * Kinds of external object that ExternalObjectData can reference.
 */
public enum ExternalObjectType {

	IMAGE,
	SOUND_FILE,
	PDF,
	OTHER;
}
