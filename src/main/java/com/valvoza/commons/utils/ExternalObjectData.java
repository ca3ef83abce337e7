package com.valvoza.commons.utils;

/**
 * Plain public-field record naming an external object by client id, name, content id and kind.
 */
public class ExternalObjectData {
	
	public String clientId;
	public String name;
	public String contentId;
	public ExternalObjectType type;
	
	public ExternalObjectData(String clientId, String name, String contentId, ExternalObjectType type)
	{
		this.clientId = clientId;
		this.name = name;
		this.contentId = contentId;
		this.type = type;
	}
	
}
