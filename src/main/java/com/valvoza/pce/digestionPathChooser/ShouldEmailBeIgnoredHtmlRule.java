package com.valvoza.pce.digestionPathChooser;

import com.valvoza.commons.utils.MapStringToIntegerWrapper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Satisfied only if every configured tag string occurs in the html at least its configured number
 * of times. An empty configuration is satisfied by any non-empty html.
 */
public class ShouldEmailBeIgnoredHtmlRule {
	private Map<String,Integer> tagAppearanceCounts;
	
	public void setNumberOfAppearanceOfTagMapWrapper(MapStringToIntegerWrapper numberOfAppearanceOfTagMapWrapper) {
		tagAppearanceCounts = numberOfAppearanceOfTagMapWrapper.getMap();
	}

	/**
	 * Count the number tags found in the given string, and compares against the rules defined. The amount for
	 * each tag found is stored in precountedTagsMap. If the map already contains a tag name, the stored amount is used;
	 * if it doesn't exist for a tag name the amount will be counted and stored in it.
	 */
	public boolean isRuleSatisfied(String html, Map<String,Integer> precountedTagsMap ){
		if(StringUtils.isEmpty(html)){
			return false;
		}
		for(String tagName : tagAppearanceCounts.keySet()){
			if(!precountedTagsMap.containsKey(tagName)){
				// Counts plain non-overlapping substrings, so "<td" in "<td><td>" gives 2. The
				// count goes into the caller's map so that later rules reuse it.
				Integer countMatches = StringUtils.countMatches(html, tagName);
				precountedTagsMap.put(tagName, countMatches );
			}
			if(precountedTagsMap.get(tagName)<tagAppearanceCounts.get(tagName)){
				return false;
			}
		}
		
		return true;
	}

	public void setNumberOfAppearanceOfTagMap(Map<String,Integer> numberOfAppearanceOfTagMap) {
		this.tagAppearanceCounts = numberOfAppearanceOfTagMap;
	}

}
