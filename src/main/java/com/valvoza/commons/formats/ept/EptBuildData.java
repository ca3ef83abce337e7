package com.valvoza.commons.formats.ept;

import java.util.ArrayList;

import org.apache.log4j.Logger;

// Content and metadata from which a new EPT is built.
public class EptBuildData {

	private static final Logger log = Logger.getLogger(EptBuildData.class); 
	
	public EptBuildData(String content, ArrayList<EptMetaData> metaDatas) {
		this.content = content;
		this.metaDatas = metaDatas;
	}
	
	String content;
  /**
   * Expected sorted by index; addMetaDataAtIndex inserts into it in place.
   */
  ArrayList<EptMetaData> metaDatas;
}
