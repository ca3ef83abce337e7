package com.valvoza.commons.formats.contentData;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.EptBasedContentMetaData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.formats.ept.EptIterator;
import com.valvoza.commons.formats.ept.EptIteratorNextType;
import com.valvoza.commons.formats.ept.EptMetaData;
import com.valvoza.commons.formats.ept.IEPTElement;
import com.valvoza.commons.utils.DefaultEqualsTool;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.Pair;
import com.valvoza.commons.utils.ZipUtil;
import com.valvoza.commons.utils.serialization.ByteArrayHolder;
import com.valvoza.commons.utils.serialization.ParsingDataIndexSerializationUtil;
import com.valvoza.commons.utils.serialization.SerializationBaosPool;
import com.valvoza.commons.utils.serialization.SerializationByteBufferPool;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * This class keeps the parsing information outside of the EPT: the plain text, the meta datas
 * indexed by their start and end locations in the plain text, the current message id and its
 * start index, and some HTML related flags.
 */
public class ParsingContentData implements Serializable
{

    private static final int PARSING_CONTENT_DATA_BASIC_SERIALIZATION_BUFFER_SIZE = 5000;
    private static final long serialVersionUID = -115705672524581506L;
    private static final Logger _log = Logger.getLogger(ParsingContentData.class);
    private static final Logger _userDataLog = Logger.getLogger("userdata." + _log.getName());
    /**
     * Receives the serialization and deserialization timings; its name is "performance." followed
     * by this class's logger name, so it can be configured apart from _log.
     */
    private static final Logger _performanceLog = Logger.getLogger("performance." + _log.getName());
    /**
     * Metadatas keyed by the plain text location of their end index, with the null key holding
     * metadatas that have no end index yet. Each entry must match the metadata's current end
     * index, which is why end changes go through setMetadataEndIndex. Being a set multimap, the
     * same metadata is kept only once per key.
     */
    private transient LinkedHashMultimap<Integer, ContentMetaData> _metaDatasMapByEndLocation;
    /**
     * Metadatas keyed by the plain text location of their start index, each list in insertion
     * order. addMetadataAfterExisting derives the next metadata slot from a list's size, and
     * readObject rebuilds both other maps from this one.
     */
    private transient ArrayListMultimap<Integer, ContentMetaData> _metaDatasMapByStartLocation;
    private transient StringBuilder _plainTextContent;
    private transient Integer _currentMessageId;
    /**
     * Where the current message starts; getCleanTextIterator and applyEptChangesToContent start
     * reading from here.
     */
    private transient ParsingDataIndex _messageStartIndex;
    private transient boolean _htmlAvailable;
    /**
     * Set only through setHtmlNodes or cleared by reset; it is neither serialized nor part of
     * equals.
     */
    private transient NodeList _htmlNodes;
    /**
     * Compared against _getCleanPlaintextCacheGeneration to tell whether cached clean text is
     * stale. Field initializers do not run when a Serializable object is deserialized, so
     * readObject restores this value from the stream.
     */
    private transient Integer _parsingContentDataGeneration = 0; // see mark...() method

    // cached results of getMetaDatasOpenAtPlaintextLocation, by plain text location
    private transient Map<Integer, SortedSet<ContentMetaData>> _metadatasOpenAtPlaintextLocation = null;

    /**
     * This flag and the next are serialized but are not part of equals or hashCode, and their
     * setters do not bump the generation.
     */
    private transient boolean _hasTableTag = false;
    private transient boolean _hasImageTag = false;
    /**
     * Metadatas whose keepDirectReference() is true, keyed by their getDirectReferenceKey();
     * filled by addMetadataAfterExisting and rebuilt by readObject.
     */
    private transient LinkedHashMultimap<String, ContentMetaData> _metaDatasDirectReferencesMap;

    /**
     * Used to cache the result of the getCleanPlaintext function.
     */
    private transient Integer _getCleanPlaintextCacheGeneration = -1; // initialize to -1 so that it
                                                                      // will be overwritten the
                                                                      // first time
    private transient Map<Pair<ParsingDataIndex, ParsingDataIndex>, EPT> getCleanPlaintextCache = new HashMap<Pair<ParsingDataIndex, ParsingDataIndex>, EPT>();

    /**
     * call this method on each change to the parsingContentDataStructure. This may cause the
     * generation to wrap around, but that's okay since the comparison is for inequality, and even
     * if we have so many changes that the generation wraps around when comparing two cases of cache
     * usage we'll get the proper behavior anyway.
     */
    private void markParsingContentDataChange()
    {
        // Unboxes, increments and reboxes the Integer; the field must not be null here, which
        // holds after the initializer or after readObject has restored it.
        ++_parsingContentDataGeneration;
        // Dropping the whole open-metadata cache forces getMetaDatasOpenAtPlaintextLocation to
        // scan from the start again after any change.
        _metadatasOpenAtPlaintextLocation = null;
    }

    /**
     * Use this method to change the {@link #_htmlNodes}.
     * 
     * @param nodes
     * @throws ParserException
     */
    public void setHtmlNodes(NodeList nodes) throws ParserException
    {
        _htmlNodes = nodes;
        markParsingContentDataChange();
    }

    /**
     * Creates the maps and the text builder, so it must be called before any append or metadata
     * call on a new instance. It discards all text, metadatas, the message position and HTML
     * state, but leaves the table and image tag flags as they were.
     */
    public void reset()
    {
        _metaDatasMapByStartLocation = ArrayListMultimap.create();
        _metaDatasMapByEndLocation = LinkedHashMultimap.create();
        _metaDatasDirectReferencesMap = LinkedHashMultimap.create();
        // Initial capacity only; the builder grows as text is appended.
        _plainTextContent = new StringBuilder(500);
        _currentMessageId = null;
        _messageStartIndex = null;
        _htmlAvailable = false;
        _htmlNodes = null;
        // Moving the generation makes the next clean-text lookup clear any results computed for
        // the old content.
        markParsingContentDataChange();
    }

    /**
     * This method will append the given character to the plain content and return the parsing index
     * of the position of the given character. It will not change any index in any meta data.
     * 
     * @param c
     * @return
     */
    public ParsingDataIndex append(char c)
    {
        // The new character's location is the text length before appending, e.g. appending to
        // "abc" gives location 3.
        int newLocation = _plainTextContent.length();
        _plainTextContent.append(c);
        markParsingContentDataChange();
        // A null metadata index makes this an index that points at the character itself rather
        // than at a metadata slot.
        return ParsingDataIndexFactory.getParsingDataIndex(newLocation, null);
    }

    /**
     * Appends the given text to the plain text content member. It won't try to change the metadata
     * so it may end at a wrong location. Use with caution.
     * 
     * @param plainText
     */
    public void append(String plainText)
    {
        // Null or empty text returns without bumping the generation, so cached results stay valid.
        if (StringUtils.isEmpty(plainText))
        {
            return;
        }
        _plainTextContent.append(plainText);
        markParsingContentDataChange();
    }

    /**
     * This method will append the given character to the content and will shift all the meta datas
     * after the appended location to a later location.
     * 
     * @param c
     * @return
     */
    public ParsingDataIndex appendAndUpdateMetadatas(char c)
    {
        ParsingDataIndex newIndex = append(c);
        // Plain text location of the appended character, used as the lower bound for metadatas
        // that may need to move.
        int newLocation = newIndex.getPlaintextIndex();
        Set<Integer> keySet = _metaDatasMapByEndLocation.keySet();
        List<ContentMetaData> metaDatasToMove = new ArrayList<ContentMetaData>(keySet.size());
        // we must generate a collection as the _metaDatasMapByEndLocation set may change
        for (Integer location : keySet)
        {
            // The null key holds metadatas with no end, and keys before the new location cannot
            // end at or after the appended character.
            if (location == null || location < newLocation)
            {
                continue;
            }
            for (ContentMetaData metaData : _metaDatasMapByEndLocation.get(location))
            {
                // Besides the key test, the end index must not compare after the new index, so
                // metadatas whose end lies beyond the appended character are left where they are.
                if (location >= newLocation && metaData.getEndIndex().compareTo(newIndex) <= 0)
                {
                    metaDatasToMove.add(metaData);
                }
            }
        }

        for (ContentMetaData metaData : metaDatasToMove)
        {
            ParsingDataIndex endIndex = metaData.getEndIndex();
            // Shifts the plain text part one place right and keeps the metadata slot, e.g. an end
            // at location 5, slot 2 becomes location 6, slot 2.
            ParsingDataIndex newEndIndex = ParsingDataIndexFactory.getParsingDataIndex(
                                                                         endIndex.getPlaintextIndex() + 1,
                                                                         endIndex.getMetadataIndex());
            // Going through setMetadataEndIndex moves the metadata to its new key in the
            // end-location map; changing only the end index would leave it filed under the old
            // location.
            setMetadataEndIndex(metaData, newEndIndex);
        }

        markParsingContentDataChange();
        return newIndex;
    }

    /**
     * This method will add the given meta data (after the existing ones at the given start
     * location). It will update the meta data index with the start index of the content meta data.
     * 
     * @param metaData
     * @return the location of the added metadata
     */
    public ParsingDataIndex addMetadataAfterExisting(ContentMetaData metaData)
    {
        if (_log.isTraceEnabled())
        {
            _log.trace(String.format(
                    "Adding the following metadata after the existing metadatas in the location: %s",
                    metaData));
        }
        // The metadata is filed under the plain text location of the start index it arrives with;
        // only the metadata slot part is replaced below.
        Integer location = metaData.getStartIndex().getPlaintextIndex();
        // The new slot is one past the highest at this location: with three metadatas already
        // starting at location 7 it gets slot 3, and with none it gets slot 0. Counting list
        // entries assumes the slots at a location run from zero without gaps.
        Integer metaDataLocation = getMaxMetadataAtLocation(location);
        if (metaDataLocation == null)
        {
            metaDataLocation = 0;
        }
        else
        {
            metaDataLocation += 1;
        }
        if (_log.isTraceEnabled())
        {
            _log.trace(String.format("New metadata location is: %d", metaDataLocation));
        }
        ParsingDataIndex newStartIndex = ParsingDataIndexFactory.getParsingDataIndex(location,
                                                                                     metaDataLocation);
        // Overwrites the caller's start index, so the metadata object itself carries the slot it
        // was given.
        metaData.setStartIndex(newStartIndex);
        // A metadata without an end index is filed under the null key of the end-location map.
        Integer endLocation = null;
        if (metaData.getEndIndex() != null)
        {
            endLocation = metaData.getEndIndex().getPlaintextIndex();
        }
        _metaDatasMapByStartLocation.put(location, metaData);
        _metaDatasMapByEndLocation.put(endLocation, metaData);
        // Only metadatas that ask for it are also reachable through getDirectReference.
        if (metaData.keepDirectReference())
        {
            addDirectReference(metaData);
        }
        markParsingContentDataChange();
        return newStartIndex;
    }

    private void addDirectReference(ContentMetaData metaData)
    {
        // Several metadatas can share a key; the same key and metadata pair is stored once.
        _metaDatasDirectReferencesMap.put(metaData.getDirectReferenceKey(), metaData);

    }

    /**
     * Refiles a metadata under its new end location: the old key is taken from its current end
     * index before that index is replaced, then the metadata is put under the new key, with null
     * standing for no end. A metadata not found under the old key is only logged and is still
     * added under the new key.
     */
    public void setMetadataEndIndex(ContentMetaData metaData, ParsingDataIndex endIndex)
    {
        if (_log.isTraceEnabled())
        {
            LogMF.trace(_log, "Setting the new end location of [{0}] to [{1}].", metaData, endIndex);
        }
        Integer oldEndLocation = null;
        if (metaData.getEndIndex() != null)
        {
            oldEndLocation = metaData.getEndIndex().getPlaintextIndex();
        }
        // Removal must use the old key and happen before setEndIndex, since afterwards the old
        // location can no longer be read from the metadata.
        if (!_metaDatasMapByEndLocation.remove(oldEndLocation, metaData))
        {
            LogMF.warn(_log,
                    "Trying to change end index of metadata not in map. Metadata: [{0}], Old end index [{1}], New index [{2}]",
                    metaData, oldEndLocation, endIndex);
        }
        Integer newEndLocation = null;
        if (endIndex != null)
        {
            newEndLocation = endIndex.getPlaintextIndex();
        }
        metaData.setEndIndex(endIndex);
        _metaDatasMapByEndLocation.put(newEndLocation, metaData);
        markParsingContentDataChange();
    }

    /**
     * Highest metadata slot at the location, i.e. list size minus one, or null when nothing starts
     * there.
     */
    private Integer getMaxMetadataAtLocation(int location)
    {
        if (!_metaDatasMapByStartLocation.containsKey(location))
        {
            return null;
        }
        return _metaDatasMapByStartLocation.get(location).size() - 1;
    }

    /**
     * Returns the live map, so changes made through it bypass the generation counter and the
     * caches.
     */
    public ListMultimap<Integer, ContentMetaData> getMetadatasByStartLocation()
    {
        return _metaDatasMapByStartLocation;
    }

    public LinkedHashMultimap<Integer, ContentMetaData> getMetadatasByEndLocation()
    {
        return _metaDatasMapByEndLocation;
    }

    /**
     * Returns null rather than an empty list when nothing starts at the location; otherwise the
     * list is the map's live view, in insertion order.
     */
    public List<ContentMetaData> getMetaDatasThatStartsAtLocation(Integer location)
    {
        if (!_metaDatasMapByStartLocation.containsKey(location))
        {
            return null;
        }
        List<ContentMetaData> metaDatas = _metaDatasMapByStartLocation.get(location);
        if (_log.isTraceEnabled())
        {
            _log.trace(String.format("Length of meta datas that starts at location is : %d",
                                     metaDatas.size()));
        }
        return metaDatas;
    }

    /**
     * Passing null returns the metadatas that have no end index; like the start version it returns
     * null when the key is absent.
     */
    public Set<ContentMetaData> getMetaDatasThatEndsAtLocation(Integer location)
    {
        if (!_metaDatasMapByEndLocation.containsKey(location))
        {
            return null;
        }
        Set<ContentMetaData> metaDatas = _metaDatasMapByEndLocation.get(location);
        if (_log.isTraceEnabled())
        {
            _log.trace(String.format("Length of meta datas that ends at location is : %d",
                                     metaDatas.size()));
        }
        return metaDatas;
    }

    /**
     * @return a clean text iterator starting at the current message start index
     */
    public ParsingContentDataCleantextIterator getCleanTextIterator()
    {
        // No end index is passed, so the iterator is built with only the current message start as
        // its bound.
        return new ParsingContentDataCleantextIterator(this, getCurrentMessageStartIndex(), null);
    }

    public void setCurrentMessage(Integer messageId, ParsingDataIndex messageStartIndex)
    {
        // A differing id or start index bumps the generation even when the null start index below
        // leaves _messageStartIndex unchanged.
        if(messageId != _currentMessageId || messageStartIndex != _messageStartIndex)
        {
            markParsingContentDataChange();
        }
        _currentMessageId = messageId;
        // A null message id is stored as given, but a null start index keeps the previous start.
        if (messageStartIndex != null)
        {
            _messageStartIndex = messageStartIndex;
        }
    }

    public Integer getCurrentMessageId()
    {
        return _currentMessageId;
    }

    public ParsingDataIndex getCurrentMessageStartIndex()
    {
        return _messageStartIndex;
    }

    /**
     * Peeks at the iterator's next metadata and returns its start index, stepping back so the
     * caller's iterator position is unchanged. With no next element it returns a plain text index
     * one past the text length, e.g. 11 for a 10-character text, which lies beyond
     * getEndOfPlaintextIndex; a null iterator gives null.
     */
    public ParsingDataIndex getParsingIndexForMetadataIterator(ListIterator<ContentMetaData> iterator)
    {
        if (iterator == null)
        {
            return null;
        }

        ParsingDataIndex parsingDataIndex = ParsingDataIndexFactory.getParsingDataIndex(_plainTextContent.length() + 1, null);

        if (!iterator.hasNext())
        {
            return parsingDataIndex;
        }

        ContentMetaData next = iterator.next();
        iterator.previous();
        return next.getStartIndex();
    }

    /**
     * tests if the clean text between these parsing indices contains only empty characters.
     */
    public boolean isEmptyBetweenIndices(ParsingDataIndex startIndex, ParsingDataIndex endIndex)
    {
        // A null start counts as empty text, and so does an empty range where both indices are
        // equal.
        if (startIndex == null)
        {
            return true;
        }

        if (startIndex.equals(endIndex))
        {
            return true;
        }

        // Reuses a clean-text result for exactly this pair when the cache has one for the current
        // generation.
        Pair<ParsingDataIndex, ParsingDataIndex> indicesPair = checkGetCleanPlaintextCache(startIndex,
                                                                                           endIndex);

        if (indicesPair != null)
        {
            // A cached EPT is tested as a whole with EPT.isEmpty instead of scanning characters.
            return EPT.isEmpty(getCleanPlaintextCache.get(indicesPair));
        }

        // Otherwise the characters are scanned and the method returns at the first one that
        // EPT.isEmptyChar rejects; nothing is cached on this path.
        ParsingContentDataCleantextIterator textIterator = new ParsingContentDataCleantextIterator(this,
                startIndex, endIndex);
        while (textIterator.hasNext())
        {
            Character c = textIterator.next();

            if (!EPT.isEmptyChar(c))
                return false;
        }

        return true;
    }

    /**
     * This method makes the transition from a plaintext message with parsing metadata to an EPT
     * message. It creates a string from the clean text between the given indices, normalizes its
     * line breaks, trims it and passes it to {@link EPT#fromString(String)}.
     * 
     * @param startIndex
     * @param endIndex
     * @return
     */
    public EPT getCleanPlainText(ParsingDataIndex startIndex, ParsingDataIndex endIndex)
    {
        _log.trace("Generating clean plaintext between startIndex and endIndex");
        // Equal indices give an empty EPT without touching the cache; startIndex must not be null,
        // since equals is called on it.
        if (startIndex.equals(endIndex))
        {
            return EPT.empty();
        }

        Pair<ParsingDataIndex, ParsingDataIndex> indicesPair = checkGetCleanPlaintextCache(startIndex,
                                                                                           endIndex);

        if (indicesPair != null)
        {
            // On a hit the cached EPT instance itself is returned, so it is shared between
            // callers.
            return getCleanPlaintextCache.get(indicesPair);
        }

        EPT ept = calculateCleanPlaintextBetweenIndices(startIndex, endIndex);
        getCleanPlaintextCache.put(indicesPair, ept);

        return ept;
    }

    /**
     * Returns the (start, end) pair when the cache holds an entry for it and null otherwise, after
     * first clearing the cache if the generation has moved since it was filled. Hits and misses
     * are counted in a named StateCounterUtil. The lookup depends on Pair and ParsingDataIndex
     * equality and hashing.
     */
    private Pair<ParsingDataIndex, ParsingDataIndex> checkGetCleanPlaintextCache(ParsingDataIndex startIndex,
                                                                                 ParsingDataIndex endIndex)
    {
        // the content changed since the cache was filled, so drop the cached results
        if (!(_parsingContentDataGeneration.equals(_getCleanPlaintextCacheGeneration)))
        {
            // The map is null after deserialization, because field initializers are not run for a
            // deserialized object; it is recreated here.
            if (getCleanPlaintextCache == null)
            {
                getCleanPlaintextCache = new HashMap<Pair<ParsingDataIndex,ParsingDataIndex>,EPT>();
            }
            else
            {
                getCleanPlaintextCache.clear();
            }
            // Recording the generation means the cache is cleared again only after the next
            // change. After deserialization the stored generation starts as null, so the first
            // call always clears.
            _getCleanPlaintextCacheGeneration = _parsingContentDataGeneration;
        }

        StateCounterUtil cacheStats = StatisticsCollector.getStateCounterUtilByName("ParsingContentData: getCleanPlaintext Cache");

        Pair<ParsingDataIndex, ParsingDataIndex> indicesPair =
            new Pair<ParsingDataIndex, ParsingDataIndex>(
                                                                                         startIndex,
                                                                                         endIndex);


        // A miss turns the returned pair into null, which is how callers tell a miss from a hit.
        if (!getCleanPlaintextCache.containsKey(indicesPair))
        {
            cacheStats.addToValue("Cache miss", 1L);
            indicesPair = null;
        }
        else
        {
            cacheStats.addToValue("Cache hit", 1L);
        }
        return indicesPair;
    }

    private EPT calculateCleanPlaintextBetweenIndices(ParsingDataIndex startIndex,
                                                      ParsingDataIndex endIndex)
    {
        // Collects every clean character the iterator yields between the two indices.
        StringBuffer subsetEptString = new StringBuffer();
        ParsingContentDataCleantextIterator textIterator = new ParsingContentDataCleantextIterator(this,
                startIndex, endIndex);
        while (textIterator.hasNext())
        {
            subsetEptString.append(textIterator.next());
        }
        // Line breaks are normalized and the ends trimmed, e.g. "  a\r\nb \n" becomes "a\nb";
        // StringUtils.trim removes characters up to and including space at both ends.
        String string = StringUtils.replace(subsetEptString.toString(), "\r\n", "\n");
        return EPT.fromString(StringUtils.trim(string));
    }

    /**
     * this method is the same as getCleanPlainText except that the iterator uses the entire content
     * and no cache is used.
     * @param startIndex
     * @param endIndex
     * @return
     */
    public EPT getCleanPlainTextWithoutEPTChanges(ParsingDataIndex startIndex,
                                                      ParsingDataIndex endIndex)
    {
        _log.trace("Generating clean plaintext between startIndex and endIndex");

        StringBuffer subsetEptString = new StringBuffer();
        ParsingContentDataCleantextIterator textIterator = new ParsingContentDataCleantextIterator(this,
                startIndex, endIndex);
        // iterate over the entire content
        textIterator.setUseEntireContent(true);
        while (textIterator.hasNext())
        {
            subsetEptString.append(textIterator.next());
        }
        // The same normalization as calculateCleanPlaintextBetweenIndices, so both methods give
        // the same string shape for the characters read.
        String string = StringUtils.replace(subsetEptString.toString(), "\r\n", "\n");
        return EPT.fromString(StringUtils.trim(string));
    }

    /**
     * Will return an index that points to the next character in the plain text.
     * 
     * @param index
     * @return
     */
    public ParsingDataIndex getNextPlaintextIndex(ParsingDataIndex index)
    {
        // An index that reports itself as plain text moves to the next location; any other index
        // moves to the plain text index of its own location, since its character has not been
        // passed yet.
        if (index.isPlaintextIndex())
        {
            return ParsingDataIndexFactory.getParsingDataIndex(index.getPlaintextIndex() + 1, null);
        }
        return ParsingDataIndexFactory.getParsingDataIndex(index.getPlaintextIndex(), null);
    }

    /**
     * Will return an index that points to the previous character in the plain text.
     * 
     * @param index
     * @return
     */
    public ParsingDataIndex getPreviousPlaintextIndex(ParsingDataIndex index)
    {
        // No lower bound is checked: an index at location 0 yields location -1.
        return ParsingDataIndexFactory.getParsingDataIndex(index.getPlaintextIndex() - 1, null);
    }

    /**
     * Steps to the next position in the order of metadata slots at a location followed by the next
     * plain text position. A plain text index at location 4 yields slot 0 at location 5. A
     * metadata index is matched against the start indices of the metadatas starting at its
     * location, and the next distinct one in list order is returned; after the last one comes
     * getNextPlaintextIndex. An index matching no stored start logs an error and gives null.
     */
    public ParsingDataIndex getNextIndex(ParsingDataIndex dataIndex)
    {
        if (dataIndex == null)
        {
            return null;
        }

        if (dataIndex.isPlaintextIndex())
        {
            return ParsingDataIndexFactory.getParsingDataIndex(dataIndex.getPlaintextIndex() + 1, 0);
        }

        // The multimap returns an empty list for an absent key, so the emptiness check below
        // covers both cases.
        List<ContentMetaData> metaDataAtLocation = _metaDatasMapByStartLocation.get(dataIndex.getPlaintextIndex());
        if (ListUtil.isEmpty(metaDataAtLocation))
        {
            // With no metadatas at the location there is nothing to step through, so it jumps to
            // slot 0 of the next location.
            return ParsingDataIndexFactory.getParsingDataIndex(dataIndex.getPlaintextIndex() + 1, 0);
        }

        boolean getNext = false;
        for (int metaDataLocation = 0; metaDataLocation < metaDataAtLocation.size(); ++metaDataLocation)
        {
            ParsingDataIndex startIndex = metaDataAtLocation.get(metaDataLocation).getStartIndex();
            // The comparison is by reference, so dataIndex matches only the very object stored as
            // a metadata's start index, and later metadatas holding that same object are skipped.
            if (getNext && startIndex != dataIndex)
            {
                return startIndex;
            }
            if (startIndex == dataIndex)
            {
                getNext = true;
            }
        }

        if (getNext)
        {
            // The matched index was the last one at this location, so control moves on to the
            // plain text.
            return getNextPlaintextIndex(dataIndex);
        }
        _log.error(String.format("Next index requested for non existing index <%s>.", dataIndex));
        return null;
    }

    /**
     * Will return an index that points to the current character in the plain text.
     * 
     * @param index
     * @return
     */
    public ParsingDataIndex getCurrentPlaintextIndex(ParsingDataIndex index)
    {
        // An index that already has no metadata slot is returned as is; otherwise a new plain text
        // index at the same location is built.
        if (index.getMetadataIndex() == null)
        {
            return index;
        }
        return ParsingDataIndexFactory.getParsingDataIndex(index.getPlaintextIndex(), null);
    }

    public String getPlainTextContent()
    {
        // Builds a new String on every call, so callers reading one character should use
        // getPlainTextContentCharAt.
        return _plainTextContent.toString();
    }

    public char getPlainTextContentCharAt(int location)
    {
        return _plainTextContent.charAt(location);
    }

    public int getPlainTextContentLength()
    {
        return _plainTextContent.length();
    }

    public boolean isHtmlAvailable()
    {
        return _htmlAvailable;
    }

    /**
     * Marks whether HTML content is available.
     * 
     * @param isHtmlAvailable
     */
    public void setHtmlAvailable(boolean isHtmlAvailable)
    {
        _htmlAvailable = isHtmlAvailable;
        markParsingContentDataChange();
    }

    /**
     * Will return true if the given index points after the last character in the plain text.
     * 
     * @param index
     * @return
     */
    public boolean isAtEndOfMessage(ParsingDataIndex index)
    {
        // A null index counts as the end of the message.
        if (index == null)
        {
            return true;
        }
        // For a 10-character text, location 10 is at the end, location 9 with a metadata slot is
        // also at the end, and location 9 without a slot is not.
        if (index.getPlaintextIndex() == _plainTextContent.length()) // index is right after the last
                                                                     // plain text character
        {
            return true;
        }
        return index.getPlaintextIndex() == _plainTextContent.length() - 1 &&
               index.getMetadataIndex() != null;
    }

    public ParsingDataIndex getEndOfPlaintextIndex()
    {
        // Points just past the last character, e.g. location 10 for a 10-character text.
        return ParsingDataIndexFactory.getParsingDataIndex(_plainTextContent.length(), null);
    }

    public List<ContentMetaData> getMetaDatasOfHeader()
    {
        return null;
    }

    /**
     * Returns the metadatas that start before the location and whose end lies after it or is
     * missing. Results are cached per location until the next change; a miss starts from the
     * nearest cached location at or before the requested one and scans only the locations in
     * between, so rising requests stay cheap. The returned set is the cached instance shared by
     * later calls for the same location.
     */
    public SortedSet<ContentMetaData> getMetaDatasOpenAtPlaintextLocation(int plaintextStartIndex)
    {
        // Nothing can start before location 0, so a new empty set is returned and nothing is
        // cached.
        if (plaintextStartIndex == 0)
        {
            return new TreeSet<ContentMetaData>();
        }

        if (_metadatasOpenAtPlaintextLocation != null &&
            _metadatasOpenAtPlaintextLocation.containsKey(plaintextStartIndex))
        {
            return _metadatasOpenAtPlaintextLocation.get(plaintextStartIndex);
        }
        else if (_metadatasOpenAtPlaintextLocation == null)
        {
            _metadatasOpenAtPlaintextLocation = new HashMap<Integer, SortedSet<ContentMetaData>>();
        }

        SortedSet<ContentMetaData> startingList = new TreeSet<ContentMetaData>();
        // The -1 sentinel means no cached starting point, so the scan below begins before location
        // 0 and covers the whole prefix.
        Integer chosenKey = -1;

        for (Integer key : _metadatasOpenAtPlaintextLocation.keySet())
        {
            if (key > plaintextStartIndex)
            {
                continue;
            }
            if (key < chosenKey) // keep the largest cached location not after plaintextStartIndex
            {
                continue;
            }
            chosenKey = key;
            startingList = _metadatasOpenAtPlaintextLocation.get(key);
        }

        // For example, with location 10 cached and 15 requested, the metadatas open at 10 that
        // have not ended by 15 are kept and locations 10 to 14 are scanned for new ones.
        SortedSet<ContentMetaData> openMetadatasAtLocation = calculateOpenMetadatasUsingStartingPoint(chosenKey,
                                                                                                      startingList,
                                                                                                      plaintextStartIndex);
        // Caching every answer gives later requests a closer starting point.
        _metadatasOpenAtPlaintextLocation.put(plaintextStartIndex, openMetadatasAtLocation);
        return openMetadatasAtLocation;
    }

    /**
     * @param startingLocation
     * @param startingList
     * @param plaintextStartIndex
     * @return
     */
    private SortedSet<ContentMetaData> calculateOpenMetadatasUsingStartingPoint(int startingLocation,
                                                                                SortedSet<ContentMetaData> startingList,
                                                                                int plaintextStartIndex)
    {
        // The sets are TreeSets with no comparator, so they order by ContentMetaData's natural
        // ordering and keep only one of any metadatas that compare as equal.
        SortedSet<ContentMetaData> result = new TreeSet<ContentMetaData>();

        // keep the metadatas from startingList that have not ended yet
        for (ContentMetaData contentMetaData : startingList)
        {
            ParsingDataIndex endIndex = contentMetaData.getEndIndex();
            // An end exactly at the location counts as ended: a metadata ending at 15 is not open
            // at 15, while one with no end index stays open.
            if (endIndex != null && endIndex.getPlaintextIndex() <= plaintextStartIndex) // ended before the location
            {
                continue;
            }
            result.add(contentMetaData);
        }
        // scan the locations from startingLocation up to (not including) plaintextStartIndex
        for (int location = startingLocation; location < plaintextStartIndex; location++)
        {
            // gather the metadatas starting at this location that have not ended yet
            List<ContentMetaData> metaDatasAtLocation = getMetaDatasThatStartsAtLocation(location);
            if (ListUtil.isEmpty(metaDatasAtLocation))
            {
                continue;
            }
            for (ContentMetaData contentMetaData : metaDatasAtLocation)
            {
                ParsingDataIndex endIndex = contentMetaData.getEndIndex();
                if (endIndex != null && endIndex.getPlaintextIndex() <= plaintextStartIndex) // ended before the location
                {
                    continue;
                }
                result.add(contentMetaData);
            }
        }
        return result;
    }

    /**
     * Walks the EPT and a clean-text iterator from the current message start side by side,
     * matching every EPT text run against the parsing text. An EPT metadata already tied to a
     * content metadata advances the iterator to that metadata's end; any other one gets an
     * EptBasedContentMetaData spanning the text its element renders, reusing an existing one with
     * the same span and addition id. Text left after the EPT gets a tail metadata with no EPT
     * data. A mismatch logs an error and stops, keeping the metadatas added so far.
     */
    public void applyEptChangesToContent(EPT content)
    {
        EptIterator eptIterator = content.getIterator();
        ParsingContentDataCleantextIterator parsingIterator = new ParsingContentDataCleantextIterator(this, getCurrentMessageStartIndex(), null);

        // Holds metadatas created since the last non-blank text; those still here at the end are
        // marked as at the end of the content.
        List<EptBasedContentMetaData> newEptBasedContentMetaDataAtEndOfText = new ArrayList<EptBasedContentMetaData>();

        while (eptIterator.hasNext())
        {
            if (eptIterator.typeOfNext() == EptIteratorNextType.CHAR)
            {
                String eptString = eptIterator.nextString();

                // advanceByString reports whether the text matched at the iterator's position; on
                // failure nothing more is attached.
                if (!parsingIterator.advanceByString(eptString))
                {
                    _log.error("Ept doesn't match parsing content. Stopping.");
                    return;
                }
                // Non-blank text after a new metadata means it is not at the end, so the pending
                // list is emptied; whitespace-only runs keep it.
                if (!StringUtils.isBlank(eptString))
                {
                    newEptBasedContentMetaDataAtEndOfText.clear();
                }
            }
            // Not an else branch, so a metadata that directly follows a text run is handled in the
            // same pass of the loop.
            if (eptIterator.typeOfNext() == EptIteratorNextType.META_DATA)
            {
                EptMetaData eptMetaData = eptIterator.nextMetaData();

                if (eptMetaData.isMarkedAtParsingData())
                {
                    ContentMetaData contentMetaData = eptMetaData.getCorrespondingContentMetaData();
                    // The text under an already linked metadata is skipped by jumping to its end
                    // instead of being matched again.
                    parsingIterator.advanceToIndex(contentMetaData.getEndIndex());
                    continue;
                }

                IEPTElement element = eptMetaData.element;
                // The element's rendered text is what must match the parsing text under the new
                // metadata.
                String elementString = element.getEpt().toString();
                // Skipping empty characters first makes the metadata start at the first character
                // of its text rather than on leading whitespace.
                parsingIterator.advanceEmptyChars();
                ParsingDataIndex indexBefore = ParsingDataIndexFactory.getParsingDataIndex(parsingIterator.getPlaintextLocation(), null);

                if (!parsingIterator.advanceByString(elementString))
                {
                    _log.error("Ept doesn't match parsing content. Stopping.");
                    LogMF.info(_log, "Failed to compare ept meta data {0}", eptMetaData);
                    return;
                }

                // Trailing empty characters are skipped too, so the end sits where the next
                // content begins.
                parsingIterator.advanceEmptyChars();
                int plaintextLocationAfter = parsingIterator.getPlaintextLocation();
                ParsingDataIndex indexAfter = null;
                // An end at or past the text length is left null, making the metadata open-ended;
                // otherwise it points at slot 0 of that location.
                if (plaintextLocationAfter < getPlainTextContentLength())
                {
                    indexAfter = ParsingDataIndexFactory.getParsingDataIndex(plaintextLocationAfter, 0);
                }

                // An existing metadata with the same span and addition id is reused, so running
                // this method again over the same EPT does not create duplicates.
                EptBasedContentMetaData contentMetaData = searchForMatchingEptMetadataAtLocation(indexBefore,
                                                                                                 indexAfter,
                                                                                                 eptMetaData);
                if (contentMetaData == null)
                {
                    contentMetaData = new EptBasedContentMetaData(this, indexBefore, indexAfter, eptMetaData);
                    LogMF.trace(_log,
                                "Ept metadata {0} appears in parsing content data. Creating matching content metadata {1}",
                                eptMetaData, contentMetaData);
                    addMetadataAfterExisting(contentMetaData);
                    newEptBasedContentMetaDataAtEndOfText.add(contentMetaData);
                }
                else
                {
                    LogMF.trace(_log,
                                "EPT metadata {0} already exists in parsing content data. Marking on EPT element.",
                                eptMetaData);
                }
                // Linking both ways lets a later pass skip this element through the
                // isMarkedAtParsingData branch.
                eptMetaData.setCorrespondingContentMetaData(contentMetaData);
            }
        }

        if (parsingIterator.hasNext()) // skip the empty chars left at the end of the parsing text
        {
            parsingIterator.advanceEmptyChars();
        }
        // Text still left after the EPT is covered by one tail metadata from the current position
        // to the end of the text.
        if (parsingIterator.hasNext())
        {
            // If there is text left at the end, mark it with a tail metadata unless a matching one exists
            ParsingDataIndex indexBefore = ParsingDataIndexFactory.getParsingDataIndex(parsingIterator.getPlaintextLocation(), null);
            ParsingDataIndex indexAfter = ParsingDataIndexFactory.getParsingDataIndex(getPlainTextContentLength(), null);

            // A null EPT metadata makes the search look for a tail metadata, whose addition id is
            // compared against null.
            ContentMetaData contentMetaData = searchForMatchingEptMetadataAtLocation(indexBefore,
                                                                                     indexAfter,
                                                                                     null);
            if (contentMetaData == null)
            {
                EptBasedContentMetaData eptBasedContentMetaData = new EptBasedContentMetaData(this, indexBefore, indexAfter, null);
                LogMF.trace(_log,
                            "Ept ends before content. Adding EPT tail marker. Creating matching content metadata {0}",
                            eptBasedContentMetaData);
                addMetadataAfterExisting(eptBasedContentMetaData);
                newEptBasedContentMetaDataAtEndOfText.add(eptBasedContentMetaData);
            }
        }
        // Without new metadatas at the end there is nothing to mark.
        if (ListUtil.isEmpty(newEptBasedContentMetaDataAtEndOfText))
        {
            return;
        }

        for (EptBasedContentMetaData eptBasedContentMetaData : newEptBasedContentMetaDataAtEndOfText)
        {
            eptBasedContentMetaData.setAtEndOfContent(true);
        }
    }

    /**
     * Looks among the metadatas starting at startIndex's plain text location for an
     * EptBasedContentMetaData with the same end index and with an addition id equal, under
     * DefaultEqualsTool, to the EPT element's id. A null eptMetaData is compared as a null id. The
     * first match in list order is returned, or null when nothing starts there or nothing matches.
     */
    public EptBasedContentMetaData searchForMatchingEptMetadataAtLocation(ParsingDataIndex startIndex,
                                                                          ParsingDataIndex endIndex,
                                                                          EptMetaData eptMetaData)
    {
        List<ContentMetaData> metaDatasThatStartsAtLocation = getMetaDatasThatStartsAtLocation(startIndex.getPlaintextIndex());
        if (ListUtil.isEmpty(metaDatasThatStartsAtLocation))
        {
            return null;
        }

        Integer additionIdFromEptData;
        if (eptMetaData == null)
        {
            additionIdFromEptData = null;
        }
        else
        {
            additionIdFromEptData = eptMetaData.element.getId();
        }
        for (ContentMetaData contentMetaData : metaDatasThatStartsAtLocation)
        {
            if (!(contentMetaData instanceof EptBasedContentMetaData))
            {
                continue;
            }
            // Ends must agree: two null ends match, while a null end against a non-null one, or
            // two unequal ends, are skipped.
            if ((contentMetaData.getEndIndex() != null && !contentMetaData.getEndIndex().equals(endIndex)) ||
                contentMetaData.getEndIndex() == null && endIndex != null)
            {
                continue;
            }
            EptBasedContentMetaData eptBasedContentMetaData = (EptBasedContentMetaData)contentMetaData;
            Integer additionIdFromParsingData = eptBasedContentMetaData.getAdditionId();
            if (DefaultEqualsTool.getInstance().equals(additionIdFromEptData, additionIdFromParsingData))
            {
                return eptBasedContentMetaData;
            }
        }
        return null;
    }

    /**
     * Writes the default fields, which are none since every instance field is transient, then
     * builds a second stream in a pooled buffer holding generation, message id, three flags, plain
     * text, message start index and the start-location metadata map, and compresses it with
     * ZipUtil into out. readObject reads back in this order. Failures are not thrown but recorded
     * through ContentDataSerializerUtil and counted; an early return skips compression, so nothing
     * follows the default fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        _log.debug("Starting parsingContentData serialization");
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentData writeObject");
        StateCounterUtil serializationStats = StatisticsCollector.getStateCounterUtilByName("ParsingContentData - serialization stats");

        try
        {
            out.defaultWriteObject();
            ByteArrayOutputStream baos = SerializationBaosPool.getBaos();
            try
            {
                ObjectOutputStream objOut = new ObjectOutputStream(baos);
                try
                {
                    objOut.writeObject(_parsingContentDataGeneration);

                    objOut.writeObject(_currentMessageId);
                    objOut.writeBoolean(_htmlAvailable);
                    objOut.writeBoolean(_hasImageTag);
                    objOut.writeBoolean(_hasTableTag);
                    // Written as a String so readObject can rebuild a StringBuilder from it.
                    objOut.writeObject(_plainTextContent.toString());

                    // A -1 from the index serializer marks a failure and stops before any metadata
                    // is written.
                    if (ParsingDataIndexSerializationUtil.serialize(_messageStartIndex, objOut) == -1)
                    {
                        _log.warn("Encountered error while serializing parsing content data");
                        return;
                    }

                    // Only the start-location map is needed, since readObject rebuilds the
                    // end-location map from each metadata's end index.
                    serializeListMultimap(_metaDatasMapByStartLocation, objOut);
                    // serializeListMultimap reports failure through ContentDataSerializerUtil,
                    // which is checked here instead of its return value.
                    if (ContentDataSerializerUtil.actionFailed())
                    {
                        _log.debug("Encountered error while serializing parsing content data metadatas.");
                        return;
                    }

                    serializeListMultimap(_metaDatasMapByStartLocation, objOut);
                    if (ContentDataSerializerUtil.actionFailed())
                    {
                        _log.debug("Encountered error while serializing parsing content data metadatas.");
                        return;
                    }
                }
                finally
                {
                    // Closing flushes the inner stream into the buffer, so its size and bytes are
                    // complete before they are read below.
                    objOut.close();
                    objOut.flush();
                }
                serializationStats.addToValue("Serialized size", baos.size());
                byte[] compressionInput = baos.toByteArray();
                // The statistic records the size ZipUtil.compress returns for what it wrote to
                // out.
                serializationStats.addToValue("Compressed size", ZipUtil.compress(compressionInput, out));
            }
            finally
            {
                // The pooled buffer is returned whether or not writing succeeded.
                SerializationBaosPool.releaseBaos(baos);
            }
        }
        catch (Throwable throwable)
        {
            // Catching Throwable means even errors end up as a recorded failure instead of
            // reaching the serialization caller.
            ContentDataSerializerUtil.markDigestionAsFailed(throwable);
            serializationStats.addToValue("FAILED", 1L);
        }
        finally
        {
            LogMF.trace(_performanceLog, "Parsing content data serialization took {0} milliseconds", perfUtil.stop());
        }
    }

    /**
     * Reads what writeObject wrote, in the same order: it decompresses the block, restores the
     * scalar fields and text, reads the start-location map, then rebuilds the end-location and
     * direct-reference maps from it. When an earlier failure is already recorded in
     * ContentDataSerializerUtil it returns at once, leaving every field null or false.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        _log.debug("Starting parsingContentData deserialization");
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentData readObject");
        StateCounterUtil deserializationStats = StatisticsCollector.getStateCounterUtilByName("ParsingContentData - deserialization stats");

        try
        {
            if (ContentDataSerializerUtil.actionFailed())
            {
                _log.debug("encountered an error during previous actions. not deserializing.");
                return;
            }
            // Must come before reading the compressed block, because writeObject wrote the default
            // fields first.
            in.defaultReadObject();

            // The decompressed bytes live in a pooled holder whose array can be longer than the
            // data, hence the explicit actualSize.
            ByteArrayHolder decompressedData = ZipUtil.decompress(in);

            InputStream is = new ByteArrayInputStream(decompressedData.getByteArray(), 0, decompressedData.actualSize());
            ObjectInputStream in2 = new ObjectInputStream(is);

            try
            {
                // Read into a local and assigned only after the maps are rebuilt, so a failure
                // part way leaves the generation null.
                Integer parsingContentDataGeneration = (Integer)in2.readObject();

                _currentMessageId = (Integer)in2.readObject();

                _htmlAvailable = in2.readBoolean();
                _hasImageTag = in2.readBoolean();
                _hasTableTag = in2.readBoolean();

                String plainText = (String)in2.readObject();
                _plainTextContent = new StringBuilder(plainText);

                _messageStartIndex = ParsingDataIndexSerializationUtil.deserialize(in2);

                // A failure here returns with the end-location and direct-reference maps still
                // null.
                _metaDatasMapByStartLocation = deserializeListMultimap(in2);
                if (ContentDataSerializerUtil.actionFailed())
                {
                    _log.debug("encountered an error duringdeserializing.");
                    return;
                }
                // Sized by the number of entries, since the keys view of a multimap counts every
                // key and value pair, expecting about one metadata per end location.
                _metaDatasMapByEndLocation = LinkedHashMultimap.create(_metaDatasMapByStartLocation.keys().size(), 1);
                _metaDatasDirectReferencesMap = LinkedHashMultimap.create();
                for (ContentMetaData metaDataByStartLocation : _metaDatasMapByStartLocation.values())
                {
                    ParsingDataIndex endIndex = metaDataByStartLocation.getEndIndex();
                    if (metaDataByStartLocation.keepDirectReference())
                    {
                        _metaDatasDirectReferencesMap.put(metaDataByStartLocation.getDirectReferenceKey(), metaDataByStartLocation);
                    }
                    // Metadatas with no end go under the null key, as addMetadataAfterExisting
                    // files them.
                    if (endIndex == null)
                    {
                        _metaDatasMapByEndLocation.put(null, metaDataByStartLocation);
                        continue;
                    }

                    int plaintextIndex = endIndex.getPlaintextIndex();
                    _metaDatasMapByEndLocation.put(plaintextIndex, metaDataByStartLocation);

                }
                _parsingContentDataGeneration = parsingContentDataGeneration;
            }
            finally
            {
                is.close();
                in2.close();
                // The decompression buffer goes back to its pool after the streams are closed,
                // whether reading succeeded or not.
                SerializationByteBufferPool.releaseBuffer(decompressedData);
            }
        }
        catch (Throwable throwable)
        {
            // As in writeObject, every Throwable is turned into a recorded failure and a counter
            // instead of being thrown.
            ContentDataSerializerUtil.markDigestionAsFailed(throwable);
            deserializationStats.addToValue("FAILED", 1L);
        }
        finally
        {
            LogMF.debug(_performanceLog, "Parsing content data deserialization took {0} milliseconds", perfUtil.stop());
        }
    }

    /**
     * @param multimap
     * @param out
     * @return the number of bytes written, or -1 on failure
     * @throws IOException
     */
    private int serializeListMultimap(ListMultimap<Integer, ContentMetaData> multimap,
                                      ObjectOutputStream out) throws IOException
    {
        // Writes the key count followed by one metadata array per key through
        // ContentDataSerializerUtil; the keys themselves are not written, since
        // deserializeListMultimap recovers each key from its values' start index. Returns the
        // bytes counted, 4 for the count plus the size reported for each array, or -1 once a
        // failure is recorded.
        final int INT_SIZE = 4;
        int bytesCount = 0;

        LogMF.trace(_log, "multimap size: [{0}]", multimap.size());
        int totalValues = 0;

        int keySetSize = multimap.keySet().size();
        if (keySetSize > Integer.MAX_VALUE)
        {
            LogMF.warn(_log, "Number of metadata keys at parsingContentData is {0}. Max supported is {1}. Serialization failed.",
                       keySetSize, Short.MAX_VALUE);
            ContentDataSerializerUtil.markDigestionAsFailed(new NotSerializableException());
            return -1;
        }
        out.writeInt(keySetSize);
        bytesCount += INT_SIZE;

        for (Integer key : multimap.keySet())
        {
            // Each key's values are written as one array, so their list order, and with it the
            // metadata slots, survives the round trip.
            ContentMetaData[] valuesForKey = multimap.get(key).toArray(new ContentMetaData[0]);
            bytesCount += ContentDataSerializerUtil.serializeMetaDataArr(valuesForKey, out);
            if (ContentDataSerializerUtil.actionFailed())
            {
                _log.debug("Failed to serialize multimap array.");
                return -1;
            }

            totalValues += valuesForKey.length;
        }
        LogMF.debug(_log, "When serializing recieved {0} keys containing {1} values. Total length of serialization: [{2}]",
                    new Object[] { keySetSize, totalValues, bytesCount });
        return bytesCount;
    }

    private ArrayListMultimap<Integer, ContentMetaData> deserializeListMultimap(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Key count written by serializeListMultimap; exactly that many arrays follow.
        int mapKeysLength = in.readInt();
        ArrayList<Integer> mapKeys = new ArrayList<Integer>(mapKeysLength);

        ArrayListMultimap<Integer, ContentMetaData> ret = ArrayListMultimap.create(mapKeysLength, 1);

        int totalValues = 0;
        int totalValueSets = 0;
        for (int i = 0; i < mapKeysLength; ++i)
        {
            // The deserializer receives this instance, so metadatas can be rebuilt with a
            // reference to the data they belong to.
            ContentMetaData[] currKeyValues = ContentDataSerializerUtil.deserializeMetaDataArr(in,
                                                                                               this);
            if (ContentDataSerializerUtil.actionFailed())
            {
                _log.debug(
                        "encountered an error values while deserializing. This is either an error, or a stop request. returning null");
                // Returning null leaves readObject to see the recorded failure and stop.
                return null;
            }

            // An empty array has no element to take the key from, so it is skipped.
            if (currKeyValues.length == 0)
            {
                continue;
            }

            // all values should start at the same key
            Integer currentKey = currKeyValues[0].getStartIndex().getPlaintextIndex();
            // putAll keeps the array order, so the list at each location keeps the order the
            // metadatas were written in.
            ret.putAll(currentKey, Arrays.asList(currKeyValues));
            totalValues += currKeyValues.length;
            totalValueSets += currKeyValues.length;
        }
        LogMF.trace(_log, "When deserializing recieved {0} keys and {1} value sets containing {2} values",
                    new Object[] { mapKeys.size(), totalValueSets, totalValues });
        return ret;
    }

    @Override
    public int hashCode()
    {
        // Combines the message id, HTML flag, message start index, end-location map and text
        // builder with the usual multiplier of 31; 1231 and 1237 are the values Boolean.hashCode
        // uses for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_currentMessageId == null) ? 0 : _currentMessageId.hashCode());
        result = prime * result + (_htmlAvailable ? 1231 : 1237);
        result = prime * result + ((_messageStartIndex == null) ? 0 : _messageStartIndex.hashCode());
        result = prime *
                 result +
                 ((_metaDatasMapByEndLocation == null) ? 0 : _metaDatasMapByEndLocation.hashCode());
        result = prime * result + ((_plainTextContent == null) ? 0 : _plainTextContent.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two instances are equal when message id, HTML flag, message start index, both metadata
        // maps and the text content all match. The text is compared through toString, since
        // StringBuilder has no content-based equals. HTML nodes, tag flags and the generation are
        // ignored.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ParsingContentData other = (ParsingContentData)obj;
        if (_currentMessageId == null)
        {
            if (other._currentMessageId != null)
                return false;
        }
        else if (!_currentMessageId.equals(other._currentMessageId))
            return false;
        if (_htmlAvailable != other._htmlAvailable)
            return false;
        if (_messageStartIndex == null)
        {
            if (other._messageStartIndex != null)
                return false;
        }
        else if (!_messageStartIndex.equals(other._messageStartIndex))
            return false;
        if (_metaDatasMapByEndLocation == null)
        {
            if (other._metaDatasMapByEndLocation != null)
                return false;
        }
        else if (!_metaDatasMapByEndLocation.equals(other._metaDatasMapByEndLocation))
            return false;
        if (_metaDatasMapByStartLocation == null)
        {
            if (other._metaDatasMapByStartLocation != null)
                return false;
        }
        else if (!_metaDatasMapByStartLocation.equals(other._metaDatasMapByStartLocation))
            return false;
        if (_plainTextContent == null)
        {
            if (other._plainTextContent != null)
                return false;
        }
        else if (other._plainTextContent == null)
            return false;
        else if (!_plainTextContent.toString().equals(other._plainTextContent.toString()))
            return false;
        return true;
    }

    public boolean hasTableTag()
    {
        return _hasTableTag;
    }

    public void setHasTableTag(boolean hasTableTag)
    {
        // Unlike setHtmlAvailable this does not bump the generation, so cached clean text and
        // open-metadata sets stay as they were.
        this._hasTableTag = hasTableTag;
    }

    public boolean hasImageTag()
    {
        return _hasImageTag;
    }

    public void setHasImageTag(boolean hasImageTag)
    {
        // Also leaves the generation unchanged, like setHasTableTag.
        this._hasImageTag = hasImageTag;
    }

    /**
     * can check (logically) if the parsingcontentdata changed since last time reading value.
     * 
     * @return
     */
    public Integer getParsingContentDataGeneration()
    {
        // A caller can keep this value and compare it later; a different value means a change was
        // marked in between.
        return _parsingContentDataGeneration;
    }

    /**
     * gets the direct references stored under the given key.
     * this function returns a set, because several meta datas may share the same key.
     * @param key
     * @return the meta datas stored under the key (empty if there are none)
     */
    public Set<ContentMetaData> getDirectReference(String key)
    {
        // Returns the multimap's live view for the key, so metadatas added later under the same
        // key show up in a set already handed out.
        return _metaDatasDirectReferencesMap.get(key);
    }

}
