package com.valvoza.commons.formats.ept;

import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.ZipUtil;
import com.valvoza.commons.utils.serialization.ByteArrayHolder;
import com.valvoza.commons.utils.serialization.SerializationBaosPool;
import com.valvoza.commons.utils.serialization.SerializationByteBufferPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Content of an EPT is not changed after creation; operations return new EPT instances.
 */
public class EPT implements Serializable {

	private static final long serialVersionUID = -6219956967695661591L;

	private static final Logger _log = Logger.getLogger(EPT.class);

	static EptMetaData[] _arrStub = new EptMetaData[0];

	/**
	 * Built during static initialization, before the fields declared below are set;
	 * NUM_ELEMENTS_IN_HASH is still 0 here, which is harmless only because the content is empty.
	 */
	private static final EPT EMPTY_EPT = new EPT();

	private static int NUM_ELEMENTS_IN_HASH = 10;

	private static Collator collator = RuleBasedCollator.getInstance();

	private static boolean _isCollatorInitialized = false;
	/**
	 * Hash of the beginning of the raw content, ignoring what areEquivalent ignores (case, accents).
	 * Used as a quick check before comparing two Epts character by character.
	 */
	int _beginnigHash;

	/**
	 * Cached raw length; -1 until calculated.
	 */
	private int _rawLength = -1;

	/**
	 * Shared iteration cursor over _metaDatas. The index-based operations reset it before walking
	 * the list, so two walks on one instance must not interleave.
	 */
	private int _currMetaDataIdx = 0;

	/**
	 * Transient because writeObject stores content and metadata compressed.
	 */
	transient String _content;
	transient ArrayList<EptMetaData> _metaDatas;

	private EPT () {
		init("", new ArrayList<EptMetaData>());
	}

	public EPT(IEPTElement element) {
		ArrayList<EptMetaData> metaData = new ArrayList<EptMetaData>();
		metaData.add(new EptMetaData(0, element));
		init("", metaData);
	}

	public EPT(String str) {
		init(str, new ArrayList<EptMetaData>());
	}

	public EPT(String content, List<EptMetaData> metaDatas) {
		// Copies the list, so later changes to the caller's list do not reach this EPT.
		init(content, new ArrayList<EptMetaData>(metaDatas));
	}
	
	private void init(String rawContent, ArrayList<EptMetaData> metaDatas) {
		_content = rawContent;
		_metaDatas = metaDatas;
		// Runs last because the hash reads the raw content through the fields just set.
		this.calcBeginningHash();
	}


	public static EPT fromStringAndElement(String content, IEPTElement element) {
		// The element sits at content.length(), after the text.
		return new EPT(content, Arrays.asList(new EptMetaData(content.length(), element)));
	}

	public static EPT fromString(String content) {
		return new EPT(content);
	}

	public static EPT fromElement(IEPTElement element) {
		return new EPT(element);
	}

	public static EPT fromElements(List<IEPTElement> elements) {
		ArrayList<EptMetaData> metaData = new ArrayList<EptMetaData>(elements.size());
		for (IEPTElement element : elements) {
			// Every element sits at index 0; list order is kept.
			metaData.add(new EptMetaData(0, element));
		}
		return new EPT("", metaData);
	}

	public EptIterator getIterator() {
		return new EptIterator(this);
	}

	public EptIterator getIterator(boolean onlyIterateAdditions) {
	    return new EptIterator(this, onlyIterateAdditions);
	}
	
	/**
	 * Returns the string of the Ept<br/>
	 * WARNING: addition info is omitted
	 */
	public String getContent() {
		return _content;
	}

	public String getRawContent() {
        return getRawContent(-1);
    }
	
	public String getRawContent(int maxCharsToReturn) {
		
		StringBuilder ret = new StringBuilder();
		
		EptRawStringIterator rawIterator = new EptRawStringIterator(this);
		// A negative limit such as -1 never reaches 0 and returns everything; 0 returns an empty
		// string.
		for (int remainingChars = maxCharsToReturn; remainingChars != 0 && rawIterator.hasNext(); remainingChars--) {
		    ret.append(rawIterator.next());
		}
		
		return ret.toString();
	}
	
	public char charAt(int idxInContent) {
		return _content.charAt(idxInContent);
	}

	public static EPT concat(EPT ept1, EPT ept2) {

		if (ept1 == null) {
			return ept2;
		}
		if (ept2 == null) {
			return ept1;
		}

		String content1 = ept1._content;
		String content2 = ept2._content;

		StringBuilder contentResultBuilder = new StringBuilder();
		contentResultBuilder.append(content1);
		// A newline is put between the parts only when the first does not end with one and the
		// second has text.
		if (!content1.endsWith("\n") && !StringUtils.isEmpty(content2)) {
			contentResultBuilder.append('\n');
		}

		contentResultBuilder.append(content2);
		String contentResult = contentResultBuilder.toString();

		// ept2's metadata is shifted by ept1's content length plus any inserted newline. Example:
		// ept1 "ab" and ept2 "cd", metadata at 0 in ept2 becomes 3.
		int lenFirst = contentResult.length() - content2.length();
		ArrayList<EptMetaData> metaDatas = new ArrayList<EptMetaData>(ept1._metaDatas);
		for (EptMetaData meta : ept2._metaDatas) {
			int idxInNew = meta.index + lenFirst;
			metaDatas.add(new EptMetaData(idxInNew, meta.element));
		}

		return new EPT(contentResult, metaDatas);
	}

	public EPT concat(EPT ept) {
		// An empty argument returns this same instance.
		if (ept == null || ept.isEmpty()) {
			return this;
		}
		return EPT.concat(this, ept);
	}

	public EPT concat(String strToAdd) {
		if (StringUtils.isEmpty(strToAdd)) {
			return this;
		}
		// Text is appended after all metadata, so indices stay valid.
		return new EPT(_content.concat(strToAdd),_metaDatas);
	}

	public EPT concat(IEPTElement element) {
		ArrayList<EptMetaData> metaDatas = new ArrayList<EptMetaData>(_metaDatas);
		metaDatas.add(new EptMetaData(_content.length(), element));
		return new EPT(_content, metaDatas);
		
	}

	public EPT subSequence(int startIdx, int endIdx) throws IndexOutOfBoundsException {
		return this.subSequence(startIdx, endIdx, false);
	}

	/**
	 * 
	 * @param startIdx
	 * @param endIdx
	 * @param ignoreTrailingMetaData (default: false) - if set to true, then meta data with index equal to endIdx won't be included
	 * @throws IndexOutOfBoundsException
	 */
	public EPT subSequence(int startIdx, int endIdx, boolean ignoreTrailingMetaData) throws IndexOutOfBoundsException {

		// The full range, when trailing metadata is kept, returns this same instance.
		if (startIdx == 0 && endIdx == length() && !ignoreTrailingMetaData) {
			return this;
		}

		ArrayList<EptMetaData> metaDatas = new ArrayList<>();
		String returnedContent = _content.substring(startIdx, endIdx);

		resetMetaDataIteration();
		// Relies on metadata being sorted by index, since the loop stops at the first index past
		// endIdx. Example: range 1..3 maps metadata at 3 to 2.
		while (hasNextMetaData()) {
			EptMetaData metaData = getNextMetaData();
			if (metaData.index < startIdx) {
				continue;
			}
			else if (metaData.index > endIdx) {
				break;
			}
			else if (ignoreTrailingMetaData && metaData.index == endIdx) {
				break;
			}
			else {
				metaDatas.add(new EptMetaData(metaData.index - startIdx, metaData.element));
			}
		}

		return new EPT(returnedContent, metaDatas);
	}

	public int length() {
		return _content.length();
	}

	public  static boolean isEmptyChar(char c) {
		// Control chars below 32 count as empty, as do Unicode space and whitespace.
		return (c < 32 || Character.isSpaceChar(c) || Character.isWhitespace(c));
	}

	public EPT trim() {
		if (StringUtils.isEmpty(_content)) {
			return this;
		}

		int begIdx = findFirstNonWhiteSpace();
		int endIdx = findLastNonWhitespace();
		String resContent;
		// All-whitespace content without metadata has begIdx == length and endIdx == 0, which
		// yields an empty result.
		if (begIdx > endIdx) {
			begIdx = endIdx;
		}
		resContent = _content.substring(begIdx, endIdx);
		ArrayList<EptMetaData> resMetaDatas = new ArrayList<EptMetaData>();
		for (EptMetaData metaData : _metaDatas) {
			// No metadata is dropped: begIdx was lowered to the first metadata index and the end
			// raised past the last one. Example: "  ab " with metadata at 1 gives " ab" with
			// metadata at 0.
			resMetaDatas.add(new EptMetaData(metaData.index - begIdx, metaData.element));
		}
		return new EPT(resContent, resMetaDatas);
	}

	private int findFirstNonWhiteSpace() {
		int begIdx = 0;
		while (begIdx < length()) {
			char c = this.charAt(begIdx);
			if (!isEmptyChar(c)) {
				break;
			}
			++begIdx;
		}

		// Moves the start back to the first metadata so trimming never cuts off leading metadata.
		resetMetaDataIteration();
		EptMetaData metaData = getNextMetaData();
		if (metaData != null) {
			if (metaData.index < begIdx) {
				begIdx = metaData.index;
			}
		}
		return begIdx;
	}

	private int findLastNonWhitespace() {
		int endIdx = length() - 1;
		while (endIdx >= 0) {
			char c = this.charAt(endIdx);
			if (!isEmptyChar(c)) {
				break;
			}
			--endIdx;
		}// while
		// Takes the last list entry as the highest index. Returns an exclusive end covering that
		// metadata.
		if (_metaDatas.size() > 0) {
			final EptMetaData metaData = _metaDatas.get(_metaDatas.size() - 1);
			if (endIdx < metaData.index - 1) {
				endIdx = metaData.index - 1;
			}
		}
		return endIdx + 1;
	}

	public EptMetaData getNextMetaData() {
		if (_currMetaDataIdx >= _metaDatas.size()) {
			return null;
		}
		return _metaDatas.get(_currMetaDataIdx++);
	}

	public boolean hasNextMetaData() {
		return _currMetaDataIdx < _metaDatas.size();
	}

	/**
	 * Returns the next Addition in the ept
	 */
	public EptMetaData getNextAdditionMetaData() {
		EptMetaData curr = getNextMetaData();
		while (curr != null) {
			if (curr.element instanceof EptAddition) {
				return curr;
			}
			curr = getNextMetaData();
		}
		return null;
	}

	public void resetMetaDataIteration() {
		_currMetaDataIdx = 0;
	}

	private void calcBeginningHash() {
		// Hashes only the first 10 raw chars, addition text included, so equals and raw
		// comparisons can reject early. Each char counts by its PRIMARY collation key, so chars
		// that areEquivalent takes as equal (case, accents, dashes) hash alike.
		String begRawContent = this.getRawContent(NUM_ELEMENTS_IN_HASH);
		int res = 31;
		for (int i = 0; i < begRawContent.length(); i++) {
			String canonicalChar = String.valueOf(getCanonicalForm(begRawContent.charAt(i)));
			res = 31*res + getPrimaryCollator().getCollationKey(canonicalChar).hashCode();
		}
		_beginnigHash = res;
	}

	private void calcRawLength() {
		if (ListUtil.isEmpty(_metaDatas)) {
			// Cached in _rawLength, which stays -1 until first computed.
			_rawLength = this.length();			// If there is no metadata, then this Ept is raw.
			return;
		}
		int additionsLengthSum = 0;
		resetMetaDataIteration();
		EptMetaData additionMetaData = getNextAdditionMetaData();
		while (additionMetaData != null) {
			// Counts each addition's content length, not its raw length; non-addition elements add
			// nothing.
			additionsLengthSum += additionMetaData.element.getEpt().length();
			additionMetaData = getNextAdditionMetaData();
		}

		_rawLength = this.length() + additionsLengthSum;

	}

	public boolean isEmpty() {
		// An EPT holding only metadata is not empty.
		return _content.isEmpty() && _metaDatas.isEmpty();
	}

	public static boolean isEmpty(EPT ept) {
		if (ept == null) {
			return true;
		}
		return ept.isEmpty();
	}
	
	/**
	 * Returns true if _content is blank and _metaDatas is empty. 
	 */
	public boolean isBlank() {
		return StringUtils.isBlank(_content) && _metaDatas.isEmpty();
	}
	
	public static boolean isBlank(EPT ept) {
		if (ept == null) {
			return true;
		}
		return ept.isBlank();
	}
	
	public void setMetaData(int startIdx, int length, IEPTElement element) {
		// Intentionally does nothing.
	}

	public EPT replace(char oldChar, char newChar) {
		// A single-char replacement keeps all indices, so the metadata is reused as is.
		return new EPT(_content.replace(oldChar, newChar), _metaDatas);
	}

	public EPT replace(String oldSequence, String newSequence) {

	    int currOldSequenceIdx = _content.indexOf(oldSequence);
	    
		if (currOldSequenceIdx == -1)
			return this;
		
		int endOfPrevious = 0;
		int oldSequenceLen = oldSequence.length();
		int singleReplacementOffset = newSequence.length()-oldSequence.length();
		int accumulativeOffset = 0;
		StringBuilder res = new StringBuilder();
		resetMetaDataIteration();
		ArrayList<EptMetaData> metaDatasForRes = new ArrayList<>();
		
		while (currOldSequenceIdx != -1) {
			res.append(_content.substring(endOfPrevious,currOldSequenceIdx));
			res.append(newSequence);
			// Metadata strictly inside a replaced occurrence is skipped by the next call and lost.
			// Example, "ab" to "xyz": each replacement adds 1, so metadata after the second
			// occurrence moves by 2.
			addAllMetaDatasInRangeToList(endOfPrevious, currOldSequenceIdx, accumulativeOffset, metaDatasForRes, false);
			accumulativeOffset+=singleReplacementOffset;
			endOfPrevious = currOldSequenceIdx+ oldSequenceLen;
			currOldSequenceIdx = _content.indexOf(oldSequence,endOfPrevious);
		}
		
		res.append(_content.substring(endOfPrevious));
		// The end bound is length()+1 so metadata sitting at the very end of the content is kept.
		addAllMetaDatasInRangeToList(endOfPrevious, this.length() + 1, accumulativeOffset, metaDatasForRes, false);
		
		return new EPT(res.toString(),metaDatasForRes);
		
	}

	/**
	 * Replaces the range between startIdx and endIdx with the specified element
	 * @param startIdx
	 * @param endIdx
	 * @param element
	 */
	public EPT replaceByMetaData(int startIdx, int endIdx, IEPTElement element) {
		return replaceByMetaData(startIdx, endIdx, element, false);
	}

	public EPT remove(int startIdx, int endIdx) {
		if (startIdx == endIdx) {
			return this;
		}
		EptBuildData buildData = removeImpl(startIdx, endIdx);
		return new EPT(buildData.content, buildData.metaDatas);
	}

	private EptBuildData removeImpl(int startIdx, int endIdx) {

		if (startIdx == endIdx) {
			return new EptBuildData(_content, new ArrayList<>(_metaDatas));
		}

		String resContent;
		if (startIdx == 0) {
			if (endIdx == length()) {
				resContent = "";
			}
			else {
				resContent = _content.substring(endIdx);
			}
		}
		else {
			if (endIdx == length()) {
				resContent = _content.substring(0, startIdx);
			}
			else {
				resContent = _content.substring(0, startIdx) + _content.substring(endIdx);
			}
		}
		resetMetaDataIteration();
		ArrayList<EptMetaData> resMetaDatas = new ArrayList<>();
		// Metadata in [startIdx, endIdx) is dropped, because the entry at startIdx is consumed
		// here. Example, length 8, remove(2,5): index 1 stays 1, indices 2 to 4 go, 5 becomes 2, 8
		// becomes 5.
		addAllMetaDatasInRangeToList(0, startIdx, 0, resMetaDatas, true);
		addAllMetaDatasInRangeToList(endIdx, length(), startIdx - endIdx, resMetaDatas, false);
		return new EptBuildData(resContent, resMetaDatas);
	}

	/**
	 * Replaces the existing metadata, starting at startIdx and ending at endIdx (doesn't replace the meta data residing at endIdx) with the specified element
	 *
	 * @param startIdx
	 * @param endIdx
	 * @param element
	 */
	public EPT replaceByMetaData(int startIdx, int endIdx, IEPTElement element, boolean afterExistingMetaData) {
		EptBuildData buildData = removeImpl(startIdx, endIdx);
		// Metadata that sat at endIdx now sits at startIdx, and the new element is placed relative
		// to it.
		addMetaDataAtIndex(buildData, startIdx, element, afterExistingMetaData);
		return new EPT(buildData.content, buildData.metaDatas);
	}

	/**
	 * Keeps the list sorted by index. With afterExistingMetaData the element goes after every
	 * entry at the same index, otherwise before the first.
	 */
	private static void addMetaDataAtIndex(EptBuildData buildData, int index, IEPTElement element, boolean afterExistingMetaData) {

		int mdListIndex = 0;

		/*
		 * insert the metaData at its right place - before (or, if afterExistingMetaData, after) the metadata that resides at the specified index
		 */
		while (mdListIndex < buildData.metaDatas.size()) {
			EptMetaData currMetaData = buildData.metaDatas.get(mdListIndex);			
			if (currMetaData.index < index) {
				mdListIndex++;
				continue;
			}
			else if (currMetaData.index == index) {
				if (!afterExistingMetaData) {
					break;
				}
			}
			// else  currMetaData.index > index
			else {
				break;
			}		
			mdListIndex++;
		}
		buildData.metaDatas.add(mdListIndex,new EptMetaData(index, element));
	}
	
	/**
	 * 
	 * @param startIdx
	 * @param endIdx
	 * @param offset offset of the metaDatas added to metaDatas
	 * @param metaDatas
	 * @param ignoreTrailingMetaData (default: false) - if set to true, then meta data with index equal to endIdx won't be included
	 */
	private void addAllMetaDatasInRangeToList(int startIdx, int endIdx, int offset, List<EptMetaData> metaDatas, boolean ignoreTrailingMetaData) {
		// Continues from the current cursor, not from the list start, so callers reset before the
		// first call and chain calls over ascending ranges. Entries below startIdx are skipped and
		// dropped.
		for (;;) {
			EptMetaData metaData = getNextMetaData();
			if (metaData == null) {
				return;
			}
			
			if (metaData.index < startIdx) {
				continue;
			}
			
			if (metaData.index == endIdx && ignoreTrailingMetaData) {
				return;
			}
			
			if (metaData.index > endIdx) {
				// Leaves the cursor on the first metadata past endIdx so the next call resumes
				// there; an entry stopped at endIdx by ignoreTrailingMetaData stays consumed.
				_currMetaDataIdx--; // as _currMetaDataIdx was already increased with getNextMetaData
				return;
			}
			
			final EptMetaData adjusted = new EptMetaData(metaData.index + offset, metaData.element);
			metaDatas.add(adjusted);
		}
	}

	public int rfindEquivalent(String str) {
		return rfindEquivalent(str,length()-1);
	}
	
	public int rfindEquivalent(String str, int fromIdx) {
	
		// Out-of-range starts, including any start on an empty EPT, are logged and treated as not
		// found.
		if (fromIdx < 0 ||  fromIdx >= length()) {
			_log.error("Trying to rfind str "+str+"with an illegal fromIdx: "+fromIdx+". Will be regarded as not found");
			return -1;
		}
		
		for (int i = fromIdx; i >=0; i--) {
			if (equivalentAtIndex(str, i))
				return i;
		}
		
		return -1;
	}
	
	private boolean equivalentAtIndex(String str, int idx) {
		int strLen = str.length();
		int len = length();
		
		// A match that would run past the end is rejected.
		if (len - idx < strLen) {
			return false;
		}
		
		for (int i=0; i < strLen; i++) {
			char thisChar = charAt(idx + i);
			char otherChar = str.charAt(i);
			if (!areEquivalent(thisChar, otherChar)) {
				return false;
			}
		} 
		
		return true;
	}

	/**
	 * @return  Ept's logical length, counting the length of the additions.
	 */
	public int rawLength() {
		if (_rawLength == -1) {
			calcRawLength();
		}
		return _rawLength;
	}

	@Override
	public String toString() {
		resetMetaDataIteration();

		EptMetaData md = getNextAdditionMetaData();
		if (md == null) {
			return _content;
		}

		int idxInContent = 0;
		int mdIndex = md.index;

		StringBuilder ret = new StringBuilder();
		while (md != null) {
			mdIndex = md.index;
			// Content resumes at each addition's index; non-addition metadata is left out of the
			// text.
			if (idxInContent != length()) {
				ret.append(_content.substring(idxInContent, mdIndex));
			}
			ret.append(md.element.toString());
			idxInContent = mdIndex;
			md = getNextAdditionMetaData();
		}
		// Resets the cursor so the next walk starts from the first metadata.
		this.resetMetaDataIteration();
		ret.append(_content.substring(mdIndex));

		return ret.toString();
	}

	public static EPT empty() {
		return EMPTY_EPT;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (obj instanceof String) {
			// A String equals only an EPT with no metadata.
			return _metaDatas.size() == 0 && _content.equals(obj);
		}

		if (!(obj instanceof EPT)) {
			return false;
		}

		EPT other = (EPT)obj;
		
		// Cheap reject before the full string comparison.
		if (_beginnigHash != other._beginnigHash) {
			return false;
		}
		if (!_content.equals(other._content)) {
			return false;
		}
		if (!_metaDatas.equals(other._metaDatas)) {
			return false;
		}
		
		return true;

	}

	public EptRawStringIterator getRawIterator() {
		return new EptRawStringIterator(this);
	}
	
	/**
	 * Checks if the raw contents of two Epts are equivalent
	 * 
	 * @param ept
	 */
	public boolean isRawEquivalent(EPT ept) {
	 
		if (ept == null) {
			return false;
		}

		// The hash check runs before the identity check.
		if (_beginnigHash != ept._beginnigHash) {
			return false;
		}

		if (this == ept) {
			return true;
		}

		EptRawStringIterator thisIter = getRawIterator();
		EptRawStringIterator otherIter = ept.getRawIterator(); 
		
		while (otherIter.hasNext()) {
			if (!thisIter.hasNext()) {
				return false;
			}
			char otherVal = otherIter.next();
			char thisVal = thisIter.next();
			if (!areEquivalent(thisVal, otherVal)) {
				return false;
			}
		}
		
		return !thisIter.hasNext();
	}
	
	/**
	 * Checks if the raw content of this Ept starts with the raw content of the specified Ept
	 * 
	 * @param ept
	 * @return the position in the this Ept at the end of the "prefix", or -1 if this Ept doesn't start with the specified Ept 
	 */
	public int startsWithRawIgnoreWhiteSpaces(EPT ept) {
	    
	    int thisRawLength = rawLength();
        int otherRawLength = ept.rawLength();
	    
	    if (otherRawLength > thisRawLength) {
            return -1;
        }

        // The beginning hash covers only the first 10 raw chars, so a shorter prefix hashes fewer
        // chars than this EPT and the check would reject true prefixes.
        if (otherRawLength > NUM_ELEMENTS_IN_HASH && _beginnigHash != ept._beginnigHash) {
            return -1;
        }

        
        EptRawStringIterator thisIter = getRawIterator();
        EptRawStringIterator otherIter = ept.getRawIterator(); 
        
        while (otherIter.hasNext()) {
            if (!thisIter.hasNext()) {
                return -1;
            }
            char otherVal = otherIter.next();
            char thisVal = thisIter.next();
            if (!areEquivalent(thisVal, otherVal)) {
                return -1;
            }
        }
        
        return thisIter.currIndexInEpt();
	}
	
	@Override
	public int hashCode() {
		// Equal content and metadata give equal values, as equals requires.
		return calcHashOfString(_content) + _metaDatas.hashCode();
	}
	
	/**
	 * Calculates the hash of the content in canonical form, ignoring whitespace.
	 * @param content
	 */
	public static int calcHashOfString(String content) {
	
		// Blank content, and null, hash to 0.
		if (StringUtils.isBlank(content)) {
			return 0;
		}
		
		int res = 31;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (isEmptyChar(c)) {
				continue;
			}
			// Whitespace is skipped, so "a b" and "ab" hash alike, which keeps
			// equal-ignoring-whitespace contents comparable.
			res = 31*res + getCanonicalForm(c);
		}
		
		LogMF.trace(_log,"Hash of content disregarding white spaces is [{0}]",res);
		
		return res;
		
	}

	/**
	 * for whitespaces, returns a canonical space; apostrophe-like chars map to ' and an ellipsis maps to .
	 * @param c
	 * @return ' ' iff this char is a whitespace
	 */

	private static char getCanonicalForm(char c) {

		if (isEmptyChar(c)) {
		    return (char) 32;
		}

		if (c == (char) 146  || c == (char) 96 || c == (char) 8217) {
			return (char) 39;
		}
		
		if (c == (char) 8230) {
			return 46;
		}
				
		return c;
	}

	/**
	 * Replaces the intended linguistic equivalent for the "incorrect" characters with the "correct" ones
	 * and determines equivalence of the two using a PRIMARY collator.
	 */
	public static boolean areEquivalent(char char1, char char2) {
		char canonicalChar1 = getCanonicalForm(char1);
		char canonicalChar2 = getCanonicalForm(char2);

		// Canonical equality skips the collator entirely.
		if (canonicalChar1 == canonicalChar2) {
			return true;
		}

		return getPrimaryCollator().equals(String.valueOf(canonicalChar1), String.valueOf(canonicalChar2));
	}

	private static Collator getPrimaryCollator() {
		// Configured once, on first use. PRIMARY strength ignores secondary differences such as
		// accents and case.
		if (!_isCollatorInitialized) {
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			collator.setStrength(Collator.PRIMARY);
			_isCollatorInitialized = true;
		}
		return collator;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields (hash, raw length, cursor) are written plainly; content and metadata go
		// into a separate compressed block.
		out.defaultWriteObject();
		
		ByteArrayOutputStream baos = SerializationBaosPool.getBaos();
		
		try {
			final ObjectOutputStream outInternal = new ObjectOutputStream(baos);
			outInternal.writeObject(_content);
			if (_metaDatas != null) {
				// Written as an array; _arrStub only fixes the array type.
				outInternal.writeObject(_metaDatas.toArray(_arrStub));
			}
			else {
				outInternal.writeObject(null);
			}
			
			// Closing flushes the inner stream, so the buffer holds every byte before toByteArray.
			outInternal.close();
			outInternal.flush();
						
			byte[] compressionInput = baos.toByteArray();
			if (_log.isTraceEnabled()) {
				LogMF.trace(_log,"_content {0}. Size array {1}.",_content,Integer.valueOf(baos.size()));
			}
			ZipUtil.compress(compressionInput, out);
		}
		finally {
			SerializationBaosPool.releaseBaos(baos);
		}
		
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		ByteArrayHolder decompressedData;
		
		// Must mirror writeObject: default fields, then the compressed block holding content and
		// then the metadata array.
		in.defaultReadObject();
		
		try {
			decompressedData = ZipUtil.decompress(in);
		} catch (DataFormatException exception) {
			// Decompression failures surface as IOException, the only checked type readObject may
			// throw here.
			throw new IOException(exception);
		}
		
		try {
			InputStream is = new ByteArrayInputStream(decompressedData.getByteArray(), 0, decompressedData.actualSize());
			ObjectInputStream in2 = new ObjectInputStream(is);
			
			_content = (String)in2.readObject();
			if (_log.isTraceEnabled()) {
				LogMF.trace(_log,"READ: _content {0}. Size array {1}.",_content,Integer.valueOf(decompressedData.actualSize()));
			}

			Object obj = in2.readObject();
			// Null written metadata is restored as null.
			if (obj == null) {
				_metaDatas = null;
				return;
			}
			EptMetaData[] arr = (EptMetaData[]) obj;
			_metaDatas = new ArrayList<EptMetaData>(Arrays.asList(arr));
			// Computed again rather than kept as written, so an EPT written with an older form of
			// the hash still compares with new ones.
			calcBeginningHash();
			
			in2.close();
			is.close();
		}
		
		finally {
			SerializationByteBufferPool.releaseBuffer(decompressedData);
		}
		
	}
}
