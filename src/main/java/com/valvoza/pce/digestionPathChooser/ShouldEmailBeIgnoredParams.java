/*
 * Holds the settings used to decide whether an email is ignored: a minimal HTML length, a list of
 * HTML rules, and two string lists, one of interesting-email indicators and one of subject
 * prefixes. Each string list is wrapped in a StringCollectionComparer that is built when the list
 * is set. Only the comparers, not the lists, are exposed through getters.
 */
package com.valvoza.pce.digestionPathChooser;

import com.valvoza.commons.utils.StringCollectionComparer;

import java.util.List;

import org.apache.log4j.Logger;

public class ShouldEmailBeIgnoredParams {

	private static final Logger logger = Logger.getLogger(ShouldEmailBeIgnoredParams.class);
	private int minimalHtmlLengthForIgnoredEmailHtml;
	private List<ShouldEmailBeIgnoredHtmlRule> htmlRules;
	private List<String> interestingEmailIndicatorStrings;
	private StringCollectionComparer interestingEmailIndicatorStringsComparer;
	private List<String> interestingSubjectPrefixIndicators;
	private StringCollectionComparer interestingSubjectPrefixIndicatorComparer;

	public int getMinimalHtmlLengthForIgnoredEmailHtml() {
		return minimalHtmlLengthForIgnoredEmailHtml;
	}
	
	public void setMinimalHtmlLengthForIgnoredEmailHtml(int minimalHtmlLengthForIgnoredEmailHtml) {
		this.minimalHtmlLengthForIgnoredEmailHtml = minimalHtmlLengthForIgnoredEmailHtml;
	}
	
	/**
	 * Setting the list also builds a new comparer from it, so the two stay paired. The comparer
	 * getter returns null until this setter is called.
	 */
	public void setInterestingEmailIndicatorStringsList(List<String> stringsList){
		this.interestingEmailIndicatorStrings = stringsList;
		this.interestingEmailIndicatorStringsComparer = new StringCollectionComparer(stringsList);
	}
	
	public StringCollectionComparer getInterestingEmailIndicatorStringsComparer(){
		return interestingEmailIndicatorStringsComparer;
	}

	public void setInterestingSubjectPrefixIndicator(List<String> stringsList){
		this.interestingSubjectPrefixIndicators = stringsList;
		this.interestingSubjectPrefixIndicatorComparer = new StringCollectionComparer(stringsList);
	}

	public StringCollectionComparer getInterestingSubjectPrefixIndicatorComparer(){
		return interestingSubjectPrefixIndicatorComparer;
	}
	
	public List<ShouldEmailBeIgnoredHtmlRule> getHtmlRules() {
		return htmlRules;
	}
	
	public void setHtmlRules(List<ShouldEmailBeIgnoredHtmlRule> htmlRules){
		this.htmlRules = htmlRules;
	}
	
	
}
