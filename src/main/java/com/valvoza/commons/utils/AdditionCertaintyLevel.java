/*
 * Certainty bands that AdditionScoringTool.getCertainty picks from a score.
 */
package com.valvoza.commons.utils;

public enum AdditionCertaintyLevel {

	HIGH ,LOW,SUSPECTED;
	
}
