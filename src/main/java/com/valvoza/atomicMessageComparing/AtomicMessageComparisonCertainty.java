package com.valvoza.atomicMessageComparing;

/**
 * Enum for the level of certainty a comparer has about two messages being the same.
 */
public enum AtomicMessageComparisonCertainty {

	/**
	 * Declared from least to most certain, so ordinal order follows certainty.
	 */
	UNKNOWN,
	LOW_CERTAINTY,
	HIGH_CERTAINTY;
}
