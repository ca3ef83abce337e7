package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;

import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.Tag;

/**
 * Metadata of a single html tag found in the parsed content.
 */
public class HtmlMetaData extends ContentMetaData implements IContentMetaDataHtmlTag {
	/**
	 * serialVersionUID is fixed so existing Java-serialized instances stay readable; change it
	 * only with an incompatible field change.
	 */
	private static final long serialVersionUID = 3734350863971681945L;
	private static final Logger _log = Logger.getLogger(HtmlMetaData.class);


	private final String _tagText;
	private final int _tagTextHash;
	private final boolean _shouldHtmlTagBePrintable;
	private final boolean _shouldIgnoreDataInside;
	private final String _tagName;
	private boolean _isEndTag;
	private boolean _shouldPrintHtmlTag;

	/**
	 * CTOR
	 * @param startIndex The first index of the tag
	 * @param endIndex The last index of the html tag
	 * @param tagText The text of the html tag
	 * @param shouldHtmlTagBePrintable True if we should always add the tag, false otherwise
	 * @param shouldIgnoreDataInside True if the text inside should be ignored when trying to find chunks  
	 * @param tagName The name of the tag
	 * @param isEndTag True if it's an end tag
	 */
	public HtmlMetaData(ParsingDataIndex startIndex, ParsingDataIndex endIndex, String tagText, boolean shouldHtmlTagBePrintable, boolean shouldIgnoreDataInside, String tagName, boolean isEndTag){
		super(startIndex, endIndex);
		_tagText = tagText;
		// The hash is taken once here, so a null tagText throws a NullPointerException at
		// construction time.
		_tagTextHash = tagText.hashCode();
		_shouldHtmlTagBePrintable = shouldHtmlTagBePrintable;
		// The print decision starts out equal to the printable flag and can later be changed
		// through setShouldPrintHtmlTag.
		setShouldPrintHtmlTag(shouldHtmlTagBePrintable);
		_shouldIgnoreDataInside = shouldIgnoreDataInside;
		_tagName = tagName;
		_isEndTag = isEndTag;
	}

	/**
	 * @param startIndex The first index of the tag
	 * @param endIndex The last index of the html tag
	 * @param node The html node
	 * @param tagText The text of the html tag
	 * @param shouldIgnoreDataInside True if the text inside should be ignored when trying to find chunks  
	 * @param shouldHtmlTagBePrintable True if we should always add the tag, false otherwise
	 * @param tagName The name of the tag
	 */
	 public HtmlMetaData(ParsingDataIndex startIndex, ParsingDataIndex endIndex, Node node, String tagText, boolean shouldIgnoreDataInside, boolean shouldHtmlTagBePrintable, String tagName){
		this(startIndex, endIndex, tagText, shouldHtmlTagBePrintable, shouldIgnoreDataInside, tagName, false);
		// Only a Tag can be an end tag; any other node, such as text, keeps isEndTag false.
		if (node instanceof Tag) {
			_isEndTag = ((Tag)node).isEndTag();
		}
	}
	 
	 /**
	  * Used by deserialization; the indexes are passed as null and are left to
	  * initContentMetadataFromDataStream.
	  */
	 protected HtmlMetaData(boolean isEndTag, boolean shouldHtmlTagBePrintable,
			 boolean shouldIgnoreDataInside, boolean shouldPrintHtmlTag,
			 String tagName, String tagText, int tagTextHash) {
		super(null, null);
		_isEndTag = isEndTag;
		_shouldHtmlTagBePrintable = shouldHtmlTagBePrintable;
		_shouldIgnoreDataInside = shouldIgnoreDataInside;
		_shouldPrintHtmlTag = shouldPrintHtmlTag;
		_tagName = tagName;
		_tagText = tagText;
		_tagTextHash = tagTextHash;
	}

	@Override
	public String toString() {
		// Shows the hash of the tag text rather than the text itself.
		return "HtmlMetaData [_tagTextHash=" + _tagTextHash + ", _startIndex=" + _startIndex + ", _endIndex=" + _endIndex + "]";
	}

	public String getTagText(){
		return _tagText;
	}


	@Override
	public boolean shouldBeCopied(){
		return true;
	}


	@Override
	public ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy) {
		// The copy gets the current print decision as both its printable flag and its print flag,
		// so a later setShouldPrintHtmlTag(false) carries over into copies.
		return new HtmlMetaData(ParsingDataIndex.getCopyWithOffset(
				_startIndex, offset), ParsingDataIndex.getCopyWithOffset(
						_endIndex, offset), _tagText, _shouldPrintHtmlTag, _shouldIgnoreDataInside, _tagName, _isEndTag);
	}


	@Override
	public boolean shouldPrintHtmlTag(ParsingContentData parsingData) {
		return _shouldPrintHtmlTag;
	}


	@Override
	public String getTagStart() {
		if (_tagText.isEmpty()) {
			return "";
		}
		return _tagText;
	}


	@Override
	public String getTagEnd() {
		return "";
	}

	@Override
	public boolean shouldIgnoreDataInside(ParsingContentData parsingData,
			boolean useEntireContent) {
		return _shouldIgnoreDataInside;
	}


	/**
	 * @return the _tagName
	 */
	public String getTagName() {
		return _tagName;
	}


	/**
	 * @return the _isEndTag
	 */
	public boolean isEndTag() {
		return _isEndTag;
	}

	/**
	 * This field takes part in hashCode and equals, so don't change it while the instance is held
	 * in a hash-based collection.
	 */
	public void setShouldPrintHtmlTag(boolean shouldPrintHtmlTag) {
		this._shouldPrintHtmlTag = shouldPrintHtmlTag;
	}

	/**
	 * @return the _shouldHtmlTagBePrintable
	 */
	protected boolean shouldHtmlTagBePrintable() {
		return _shouldHtmlTagBePrintable;
	}

	/**
	 * @return the _shouldIgnoreDataInside
	 */
	protected boolean shouldIgnoreDataInside() {
		return _shouldIgnoreDataInside;
	}

	/**
	 * @return the _shouldPrintHtmlTag
	 */
	protected boolean shouldPrintHtmlTag() {
		return _shouldPrintHtmlTag;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (_isEndTag ? 1231 : 1237);
		result = prime * result + (_shouldHtmlTagBePrintable ? 1231 : 1237);
		result = prime * result + (_shouldIgnoreDataInside ? 1231 : 1237);
		result = prime * result + (_shouldPrintHtmlTag ? 1231 : 1237);
		result = prime * result + ((_tagName == null) ? 0 : _tagName.hashCode());
		result = prime * result + ((_tagText == null) ? 0 : _tagText.hashCode());
		result = prime * result + _tagTextHash;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		HtmlMetaData other = (HtmlMetaData) obj;
		if (_isEndTag != other._isEndTag)
			return false;
		if (_shouldHtmlTagBePrintable != other._shouldHtmlTagBePrintable)
			return false;
		if (_shouldIgnoreDataInside != other._shouldIgnoreDataInside)
			return false;
		if (_shouldPrintHtmlTag != other._shouldPrintHtmlTag)
			return false;
		if (_tagName == null) {
			if (other._tagName != null)
				return false;
		} else if (!_tagName.equals(other._tagName))
			return false;
		if (_tagText == null) {
			if (other._tagText != null)
				return false;
		} else if (!_tagText.equals(other._tagText))
			return false;
		return (_tagTextHash == other._tagTextHash);
	}	

}
