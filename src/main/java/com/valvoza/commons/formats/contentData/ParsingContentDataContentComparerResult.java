/*
 * Carries the outcome of one content comparison. Its package-private fields are written directly
 * by the comparer and exposed through public accessors. Each accessor other than areComparable
 * checks areComparable first. The boolean questions return false for an incomparable pair, while
 * the index and crop getters throw IllegalStateException. foundMatches is public and is read
 * without any check.
 */
package com.valvoza.commons.formats.contentData;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class ParsingContentDataContentComparerResult implements Serializable{
	private static final long serialVersionUID = -115705672524581506L;
	private static final Logger _log = Logger.getLogger(ParsingContentDataContentComparerResult.class);
	private static final Logger _userDataLog = Logger.getLogger("userdata." + _log.getName());

	/**
	 * Gates all other fields; while it is false, none of them are reachable through the getters
	 * except foundMatches.
	 */
	boolean areComparable;
	boolean areEqual;
	boolean canTheOriginalBeDetermined;
	/**
	 * Set only for a content that is marked for cropping; otherwise it stays null, including when
	 * the contents are equal.
	 */
	ParsingDataIndex divergenceIndexAtFirstContentEpt;
	ParsingDataIndex divergenceIndexAtSecondContentEpt;
	/**
	 * Meaningful only when canTheOriginalBeDetermined is true.
	 */
	boolean isFirstContentTheOriginal;
	boolean shouldFirstContentBeCropped;
	boolean shouldSecondContentBeCropped;
	public List<IContentDataMatchingObject> foundMatches;
	
	/**
	 * Package-private, so results are created only inside this package, with all flags false and
	 * both indices null.
	 */
	ParsingContentDataContentComparerResult() {}

	public boolean areEqual() { //This is about plaintext, not metadata!
		if(!areComparable)
		{
			return false;
		}
		return areEqual;
	}

	public boolean areComparable() { return areComparable; }

	public boolean canDecideOnRelation() { 
		if(!areComparable)
		{
			return false;
		}
		return canTheOriginalBeDetermined; 
	}

	public ParsingDataIndex getDivergenceIndexInFirstContentEpt() { 
		if(!areComparable) {
			throw new IllegalStateException("Content passed is not comparable.");
		}
		
		return divergenceIndexAtFirstContentEpt; 
	}
	
	public ParsingDataIndex getDivergenceIndexInSecondContentEpt() { 
		if(!areComparable) {
			throw new IllegalStateException("Content passed is not comparable.");
		}
		
		return divergenceIndexAtSecondContentEpt; 
	}

	public boolean shouldFirstContentBeCropped() { 
		if(!areComparable) {
			throw new IllegalStateException("Content passed is not comparable.");
		}
		return shouldFirstContentBeCropped; 
	}
	
	public boolean shouldSecondContentBeCropped() { 
		if(!areComparable) {
			throw new IllegalStateException("Content passed is not comparable.");
		}
		
		return shouldSecondContentBeCropped; 
	}

	/**
	 * Is first message the original of the two messages?
	 * Throws if the contents are not comparable or the relation between them was not decided.
	 */
	public boolean isFirstTheOriginal() { 
		if(!areComparable) {
			throw new IllegalStateException("Content passed is not comparable.");
		}
		// Because areComparable is already checked above, this throws only when
		// canTheOriginalBeDetermined is false.
		if(!canDecideOnRelation()) {
			throw new IllegalStateException("Relation between contents was not decided.");
		}
		
		return isFirstContentTheOriginal; 
	}


}
