package com.valvoza.pceUtils;

public interface IEmailSubjectStripper {
	// Stripping is never done in place. The returned string may be identical an input variable
	public String strip(String oldSubject);

	public boolean isPreviousSubjectRelevant();
}
