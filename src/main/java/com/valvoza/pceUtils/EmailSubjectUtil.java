/*
 * Strips reply and forward style prefixes from email subjects and compares subjects by what
 * remains. Both prefix lists are lowercased by their setters and matched against a lowercased
 * subject, so matching ignores case. stripSubjectPrefixes removes one prefix per recursive call.
 * Plain prefixes are discarded, while displayable ones are collected with their original casing so
 * that stripSubjectForDisplay can put them back in front. subjectPrefixes must be set before any
 * stripping.
 */
package com.valvoza.pceUtils;

import com.valvoza.commons.interfaces.IEmailSubjectUtil;
import com.valvoza.commons.utils.CalculationDepthProtector;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EmailSubjectUtil implements IEmailSubjectUtil{
	private static final int maxStripDepth = 100;
	/**
	 * Shortest stripped subject that can count as compatible with a longer one that starts with
	 * it.
	 */
	private static final int minCompatiblePrefixLength = 15;

	private static final Logger logger = Logger.getLogger(EmailSubjectUtil.class);
	private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());

	private List<String> subjectPrefixes;
	private List<String> displayableSubjectPrefixes;
	private final CalculationDepthProtector depthProtector = new CalculationDepthProtector("EmailSubjectUtil", maxStripDepth);

	@Override
	public String stripSubjectForDisplay(String origSubject) {
		return stripSubject(origSubject,true);
	}

	@Override
	public String stripSubjectForComparison(String origSubject) {
		return stripSubject(origSubject,false);
	}

	private String stripSubject(String origSubject,boolean stripForDisplay) {
		if(origSubject == null) return null;
		StringBuilder displayedPrefixesFound = new StringBuilder();
		String res = stripSubjectPrefixes(origSubject.trim(),displayedPrefixesFound);
		if(stripForDisplay){
			res = displayedPrefixesFound + res;
		}

		LogMF.trace(userDataLogger, "Stripped subject. orig was [{0}], result was [{1}]", origSubject, res);

		depthProtector.finishSection("stripSubject");
		return res;
	}

	/**
	 * Plain prefixes are always tried before displayable ones, and each level recurses on the
	 * trimmed rest. With plain "re:" and displayable "fw:", "Re: FW:  Plan" first drops "Re: ",
	 * then stores "FW:  " and returns "Plan". For display, that becomes "FW:  Plan".
	 */
	private String stripSubjectPrefixes(String origSubject,StringBuilder displayedPrefixesFound){
		if(origSubject==null || origSubject.isEmpty()){
			return "";
		}
		String subjectLowerCase = origSubject.toLowerCase();
		depthProtector.enterSection("stripSubject");
		for (String prefix : subjectPrefixes){
			if(subjectLowerCase.startsWith(prefix)){
				return stripSubjectPrefixes(origSubject.substring(prefix.length()).trim(),displayedPrefixesFound);
			}
		}
		if(ListUtil.isEmpty(displayableSubjectPrefixes)){
			return origSubject.trim();
		}
		for (String prefix : displayableSubjectPrefixes){
			if(subjectLowerCase.startsWith(prefix)){
				String strippedSubject = origSubject.substring(prefix.length()).trim();
				// The appended piece covers the prefix plus the whitespace trimmed after it, taken
				// from the original-case subject.
				displayedPrefixesFound.append(origSubject.substring(0,origSubject.length()-strippedSubject.length()));
				return stripSubjectPrefixes(strippedSubject,displayedPrefixesFound);
			}
		}
		return origSubject.trim();
	}

	@Override
	public boolean areCompatible(String subject1,String subject2) {
		LogMF.trace(userDataLogger, "Comparing subjects [{0}] and [{1}]", subject1, subject2);
		String strip1 = stripSubjectForComparison(subject1);
		String strip2 = stripSubjectForComparison(subject2);

		if(strip1 == null) return false;
		if(strip2 == null) return false;

		if(strip1.equalsIgnoreCase(strip2)) return true;

		if(strip1.startsWith(strip2)) return strip2.length()>=minCompatiblePrefixLength;
		if(strip2.startsWith(strip1)) return strip1.length()>=minCompatiblePrefixLength;

		return false;
	}

	@Override
	public boolean areTheSame(String subject, String subject2) {
		// Two nulls count as the same. Otherwise only surrounding whitespace is ignored, and case
		// matters.
		if(subject == null) return (subject2 == null);
		if(subject2 == null) return false;

		return subject.trim().equals(subject2.trim());
	}

	/**
	 * Null entries are skipped, and the rest are stored lowercased so they can be matched against
	 * the lowercased subject.
	 */
	@Override
	public void setSubjectPrefixes(List<String> subjectPrefixes) {
		this.subjectPrefixes = new ArrayList<String>(subjectPrefixes.size());
		for(String subjectPrefix : subjectPrefixes){
			if(subjectPrefix == null) continue;

			this.subjectPrefixes.add(subjectPrefix.toLowerCase());
		}
	}

	@Override
	public void setDisplayableSubjectPrefixes(List<String> subjectPrefixes) {
		this.displayableSubjectPrefixes = new ArrayList<String>(subjectPrefixes.size());
		for(String subjectPrefix : subjectPrefixes){
			if(subjectPrefix == null) continue;

			this.displayableSubjectPrefixes.add(subjectPrefix.toLowerCase());
		}
	}

}
