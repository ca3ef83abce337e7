/*
 * Holds the outcome of comparing two atomic messages: whether they were judged the same, with what
 * certainty, the two messages, the content matching objects, flags telling which side has extra
 * Ept content, and where each side's content Ept diverges. Both constructors pass everything to
 * initialize, so every field is set in one place, and the certainty and matches list go through
 * their public setters. The original, duplicate, intext and extra Mdm accessors refuse to answer
 * unless the messages were judged the same. The remaining getters return the stored values
 * whatever the verdict.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.utils.IntextData;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Get the diff between two messages, supply all the methods that regards the differnces. 
 */
public class AtomicMessageDiff {
	private static final Logger log = Logger.getLogger( AtomicMessageDiff.class );

	private boolean                             		                     sameMessages;
	private AtomicMessageComparisonCertainty                                 certainty;
	private IAtomicMessage                                                   originalMessage;
	private IAtomicMessage                                                   duplicateMessage;
	private List<IContentDataMatchingObject>                                 matchesObjects;
	private boolean                                                          originalHasExtraContent;
	private boolean                                                          duplicateHasExtraContent;
	private ParsingDataIndex divergenceIndexAtOriginalContentEpt;
	private ParsingDataIndex divergenceIndexAtDuplicateContentEpt;
	
	
	/**
	 * Short form for a plain verdict: both extra-content flags are false, and the two divergence
	 * indices and the matches list are all null.
	 */
	public AtomicMessageDiff(boolean areTheSame, AtomicMessageComparisonCertainty certainty, IAtomicMessage original, IAtomicMessage duplicate) {
		initialize(areTheSame,original,duplicate, certainty, false,false,null,null,null);
	}
	 
	
	@Override
	public String toString()
	{
		// Prints only the message ids, printing 0 for a null message so toString never
		// dereferences it. The labels use first/second wording, so for example
		// _extraEptOnFirstMessage reports the original's flag.
		return "AtomicMessageDiff [_areTheSame=" + 
				sameMessages + 
				", _certainty=" +
				certainty + 
				", _original=" + 
				(originalMessage == null ? 0 : originalMessage.getId()) + 
				", _duplicate=" + 
				(duplicateMessage == null ? 0 : duplicateMessage.getId()) + 
				", _matchesObjects=" + 
				matchesObjects + 
				", _extraEptOnFirstMessage=" + 
				originalHasExtraContent + 
				", _extraEptOnSecondMessage=" + 
				duplicateHasExtraContent + 
				", _divergenceIndexAtFirstContentEpt=" + 
				divergenceIndexAtOriginalContentEpt + 
				", _divergenceIndexAtSecondContentEpt=" + 
				divergenceIndexAtDuplicateContentEpt + 
				"]";
	}
	
	
	
	/**
	 * Construct a diff between two messages
	 * @param areTheSame if the two messages were concluded to be the same by the comparison process
	 * @param certainty
	 * @param original
	 * @param duplicate
	 * @param matchesObjects
	 */
	public AtomicMessageDiff(boolean areTheSame, AtomicMessageComparisonCertainty certainty, IAtomicMessage original, IAtomicMessage duplicate, boolean extraEptOnOriginal, boolean extraEptOnDuplicate, ParsingDataIndex divergenceIndexAtOriginalContentEpt, ParsingDataIndex divergenceIndexAtDuplicateContentEpt, List<IContentDataMatchingObject> matchesObjects) {
		// Arguments are passed in initialize's own order, which puts the two messages before the
		// certainty, unlike this constructor's signature.
		initialize(areTheSame,original,duplicate, certainty, extraEptOnOriginal,extraEptOnDuplicate, divergenceIndexAtOriginalContentEpt, divergenceIndexAtDuplicateContentEpt, matchesObjects);
	}
	
	
	private void initialize( boolean areTheSame,  IAtomicMessage original, IAtomicMessage duplicate, AtomicMessageComparisonCertainty  cert, boolean extraEptOnFirstMessage, boolean extraEptOnSecondMessage, ParsingDataIndex divergenceIndexAtFirstContentEpt, ParsingDataIndex divergenceIndexAtSecondContentEpt, List<IContentDataMatchingObject> matchesObjects)
	{
		
		this.sameMessages = areTheSame;
		this.originalMessage = original;
		this.duplicateMessage = duplicate;
		this.originalHasExtraContent = extraEptOnFirstMessage;
		this.duplicateHasExtraContent = extraEptOnSecondMessage;
		divergenceIndexAtOriginalContentEpt = divergenceIndexAtFirstContentEpt;
		divergenceIndexAtDuplicateContentEpt = divergenceIndexAtSecondContentEpt;
		// Certainty and matches list are assigned through their setters, so any logic added to
		// those setters also applies at construction.
		setCertainty(cert);
		setMatchesObjects(matchesObjects);
	
	}



	public boolean areTheSame() {
		return sameMessages;
	}
	
	/**
	 * Throws IllegalStateException when areTheSame() is false, so callers must pass only diffs
	 * marked the same or catch the exception.
	 */
	public IAtomicMessage getOriginalMessage(){
		if(!areTheSame()){
			throw new IllegalStateException("The two AMs are not the same, it is invalid to get data on the diff");
		}
		return originalMessage;
	}
	
	public IAtomicMessage getDuplicateMessage(){
		if(!areTheSame()){
			throw new IllegalStateException("The two AMs are not the same, it is invalid to get data on the diff");
		}
		return duplicateMessage;
	}


	public List<IntextData> getIntexts() throws IllegalStateException{
		
		// Same verdict guard as the message getters: a diff between differing messages cannot be
		// asked for intext data.
		if(!areTheSame()){
			throw new IllegalStateException("The two AMs are not the same, so an intext between them is impossible");
		}
		return null;
		
	}
	
	public int getExtraMdmStartIdx() throws IllegalStateException{
		
		if(!areTheSame()){
			throw new IllegalStateException("The two AMs are not the same, it is invalid to get data on the diff");
		}
		else return -1;
	}


	public AtomicMessageComparisonCertainty getCertainty() {
		return certainty;
	}


	public void setCertainty(AtomicMessageComparisonCertainty certainty) {
		this.certainty = certainty;
	}


	public List<IContentDataMatchingObject> getMatchesObjects() {
		return matchesObjects;
	}


	/**
	 * The list reference is stored as given, so later changes the caller makes to it show through
	 * getMatchesObjects.
	 */
	public void setMatchesObjects(List<IContentDataMatchingObject> matchesObjects) {
		this.matchesObjects = matchesObjects;
	}


	/**
	 * Unlike the message getters, the flags and divergence indices are returned even for messages
	 * judged different. They are false or null when the short constructor was used.
	 */
	public boolean doesOriginalMessageHasExtraContent() {
		return originalHasExtraContent;
	}

	public boolean doesDuplicateMessageHasExtraContent() {
		return duplicateHasExtraContent;
	}
	
	public ParsingDataIndex getDivergenceIndexAtOriginalContentEpt(){
		return divergenceIndexAtOriginalContentEpt;
	}
	
	public ParsingDataIndex getDivergenceIndexAtDuplicateContentEpt(){
		return divergenceIndexAtDuplicateContentEpt;
	}
	
	
}
