/*
 * Scores additions through static methods: a settable minimum decides whether a suffix is ready to
 * be learned, and fixed score bands choose a certainty level.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.dataModel.IAddition;

public class AdditionScoringTool {
	
	/**
	 * Static, so a change through the setter applies to every caller.
	 */
	private static int minimumScoreForReadySuffix;
	
	static {
		minimumScoreForReadySuffix = 2;
	}
	
	public static boolean isSuffixReadyToBeLearned(IAddition suffix) {
		// Strictly greater: with the default minimum of 2, a score of 3 is ready and 2 is not.
		return suffix.getScore() > getMinimumScoreForReadySuffix();
	}
	
	// Maps the addition's score to a certainty level
	public static AdditionCertaintyLevel getCertainty(IAddition addition) {
		int score = addition.getScore();
		// These bands are fixed and ignore the settable minimum: 2 or less is SUSPECTED, 3 or 4
		// LOW, 5 and up HIGH.
		if (score <= 2) return AdditionCertaintyLevel.SUSPECTED;
		if (score > 2 && score < 5) return AdditionCertaintyLevel.LOW;
		return AdditionCertaintyLevel.HIGH;
	}

	public static int getMinimumScoreForReadySuffix() {
		return minimumScoreForReadySuffix;
	}

	public static void setMinimumScoreForReadySuffix(int minimumScoreForReadySuffix) {
		AdditionScoringTool.minimumScoreForReadySuffix = minimumScoreForReadySuffix;
	}

}
