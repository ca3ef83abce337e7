package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.serialization.ParsingDataIndexSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Meta data representing a content line (not including the content before the start index, which
 * is a different line and not cleaned text at the end index, which is a different line too).
 */
public class CompleteLineMetaData extends ContentMetaData implements IContentMetaDataHtmlTag,
        IContentMetaDataSerializable
{
    private static final long serialVersionUID = 5276951345837361659L;
    /**
     * The cleaned line data. Lazy initialized by the getter
     */
    private String _cleanLineData = null;

    /**
     * ParsingContentData of which this metadata holds indices of.
     */
    ParsingContentData _parsingContentData = null;

    /**
     * Boolean indicating whether or not the cleaned line data was already initialized (used only
     * for transient fields not to be de-serialized).
     */
    private boolean _isInitialized = false;

    /**
     * Flag signaling if the meta-data is currently initializing - to avoid recursive call.
     */
    private boolean _initializing = false;

    /**
     * The index of the start of the text of this line.
     */
    private ParsingDataIndex _textStart;

    /**
     * The index of the end of the text of this line.
     */
    private ParsingDataIndex _textEnd;

    /**
     * Creating new metadata of a complete line.
     * 
     * @param startIndex
     *            The start index in the {@link ParsingContentData} of the line. May contain html
     *            characters (&nbsp, &gt ...) before the {@link ParsingDataIndex#getPlaintextIndex()
     *            plaintextIndex} in the index.
     * @param endIndex
     *            The end index in the {@link ParsingContentData} of the paragraph.
     * @param textStart
     *            The start index in the {@link ParsingContentData} of the text of the line. may
     *            contain html characters (&nbsp, &gt ...) before the
     *            {@link ParsingDataIndex#getPlaintextIndex() plaintextIndex} in the index which we
     *            don't need.
     * @param textEnd
     *            The end index in the {@link ParsingContentData} of the text of the line.
     * @param parsingData
     *            The {@link ParsingContentData} of which the start and end indices are of.
     */
    public CompleteLineMetaData(ParsingDataIndex startIndex, ParsingDataIndex endIndex,
            ParsingDataIndex textStart, ParsingDataIndex textEnd, ParsingContentData parsingData)
    {
        super(startIndex, endIndex);
        _textStart = textStart;
        _textEnd = textEnd;
        _parsingContentData = parsingData;
    }

    /**
     * Computes the clean text once and caches it. _initializing stays set while the parsing data
     * is queried, and _isInitialized is set only after that query returns.
     */
    private void initCleanLineDataIfNeeded()
    {
        if (_isInitialized)
        {
            return;
        }

        // While this is set, shouldIgnoreDataInside answers false instead of calling isEmpty,
        // which would come back into this method before the text exists.
        _initializing = true;
        EPT cleanPlainText = _parsingContentData.getCleanPlainText(_textStart, _textEnd);
        if (cleanPlainText != null)
        {
            _cleanLineData = cleanPlainText.toString();
        }
        else
        {
            // A null clean text is stored as an empty string. The getter then never returns null,
            // and isEmpty reports such a line as empty.
            _cleanLineData = "";
        }
        _initializing = false;
        _isInitialized = true;
    }

    /**
     * @return The cleaned String representation of this paragraph.
     */
    public String getCleanLineData()
    {
        initCleanLineDataIfNeeded();
        return _cleanLineData;
    }

    /**
     * @return The start index of the text of the line. The html index of the result is always 0 (though we have stuff in
     * {@link #getStartIndex()} before this index).
     */
    public ParsingDataIndex getTextStartIndex()
    {
        // The plaintext position comes from the text start index (_textStart). Its html offset is
        // fixed at 0, which drops any html characters that lead the text.
        return ParsingDataIndexFactory.getParsingDataIndex(_textStart.getPlaintextIndex(), 0);
    }

    /**
     * @return True if the line is empty (textStart == textEnd or the cleanLineData is empty).
     */
    public boolean isEmpty()
    {
        // Equal plaintext positions mean an empty text range, so this answer needs no clean text.
        // Otherwise the lazily computed clean text decides.
        if (_textStart.getPlaintextIndex().equals(_textEnd.getPlaintextIndex()))
        {
            return true;
        }

        return StringUtils.isEmpty(getCleanLineData());
    }

    @Override
    public String toString()
    {
        return "CompleteLineMetaData [_textStart=" + _textStart + ", _textEnd=" + _textEnd
                + ", _startIndex=" + _startIndex + ", _endIndex=" + _endIndex + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_textEnd == null) ? 0 : _textEnd.hashCode());
        result = prime * result + ((_textStart == null) ? 0 : _textStart.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The superclass check covers a null argument and the start and end indices.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CompleteLineMetaData other = (CompleteLineMetaData) obj;
        if (_parsingContentData == null)
        {
            if (other._parsingContentData != null)
                return false;
        }
        else if (!_parsingContentData.equals(other._parsingContentData))
            return false;
        if (_textEnd == null)
        {
            if (other._textEnd != null)
                return false;
        }
        else if (!_textEnd.equals(other._textEnd))
            return false;
        if (_textStart == null)
        {
            if (other._textStart != null)
                return false;
        }
        else if (!_textStart.equals(other._textStart))
            return false;
        return true;
    }

    @Override
    public boolean shouldIgnoreDataInside(ParsingContentData parsingData, boolean useEntireContent)
    {
        // we will check for it being empty (which requires and initialization and thus we will not
        // be able to use the meta-data call to similar fuctionallity).
        if (!_initializing)
        {
            return isEmpty();
        }
        else
        {
            // Reached only while this line's clean text is being computed, so nothing inside the
            // line is hidden from that computation.
            return false;
        }
    }

    @Override
    public boolean shouldBeCopied()
    {
        return true;
    }

    @Override
    public ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy)
    {
        // All four indices shift by the same offset. The copy is bound to containerOfCopy and
        // starts uninitialized, so its clean text is computed from the new container on first use.
        ParsingDataIndex startIndexCopy = ParsingDataIndex.getCopyWithOffset(_startIndex, offset);
        ParsingDataIndex endIndexCopy = ParsingDataIndex.getCopyWithOffset(_endIndex, offset);

        ParsingDataIndex textStartIndexCopy =
            ParsingDataIndex.getCopyWithOffset(_textStart, offset);
        ParsingDataIndex textEndIndexCopy = ParsingDataIndex.getCopyWithOffset(_textEnd, offset);

        return new CompleteLineMetaData(startIndexCopy, endIndexCopy, textStartIndexCopy,
                textEndIndexCopy, containerOfCopy);
    }

    /**
     * We do not use any tags for complete content lines.
     */
    @Override
    public boolean shouldPrintHtmlTag(ParsingContentData parsingData)
    {
        // Both tags are empty strings, so this only keeps empty lines from being printed.
        return !isEmpty();
    }

    @Override
    public String getTagStart()
    {
        return "";
    }

    @Override
    public String getTagEnd()
    {
        return "";
    }

    @Override
    public int serializeToDataStream(ObjectOutputStream out) throws IOException
    {
        // Write order is start, end, text start, text end, and initFromDataStream reads in this
        // same order. The result is the total byte count reported by the serialization util.
        int numberOfBytes = super.serializeContentMetadataToDataStream(out);

        numberOfBytes += ParsingDataIndexSerializationUtil.serialize(_textStart, out);
        numberOfBytes += ParsingDataIndexSerializationUtil.serialize(_textEnd, out);

        return numberOfBytes;
    }

    @Override
    public void initFromDataStream(
        ObjectInputStream in, 
        ParsingContentData parsingContentData)
        throws IOException
    {
        // Reads must follow the order used in serializeToDataStream.
        super.initContentMetadataFromDataStream(in);

        _textStart = ParsingDataIndexSerializationUtil.deserialize(in);
        _textEnd = ParsingDataIndexSerializationUtil.deserialize(in);

        // The parsing data is not part of the stream, so the caller supplies the container to bind
        // to.
        _parsingContentData = parsingContentData;

        // Forces the clean text to be recomputed from the newly bound container.
        _isInitialized = false;
    }

}
