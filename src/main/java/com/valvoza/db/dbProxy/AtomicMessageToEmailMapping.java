/*
 * Persists the link between one atomic message and one email it appears in, and uniqueCombo on the
 * two ids allows one row per pair. The message's position in the email's list of message ids is
 * taken when the email is given, in the constructor or setEmail, and position 0 marks the message
 * as primary. The row also keeps where the message starts in the clean plaintext, whether it can
 * be extracted from there, and a serialized map from original image text to duplicate image text.
 * The two image methods build up that map and write the whole map once at the end of each call.
 * Setters write each column at once through the injected IDaoHandler, so it must be set before any
 * of them run.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.HtmlImgMetaDataComparator;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.ImageComparerContentDataMatchingObject;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

@DatabaseTable(tableName = "atomicMessageToEmailMapping")
public class AtomicMessageToEmailMapping implements IAtomicMessageToEmailMapping, IPceDBProxyUser
{
    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * With _emailId this forms the unique combination, so a second mapping for the same message
     * and email cannot be stored.
     */
    @DatabaseField(dataType = DataType.INTEGER, index = true, uniqueCombo = true)
    int _atomicMessageId;

    @DatabaseField(dataType = DataType.INTEGER, index = true, uniqueCombo = true)
    int _emailId;

    /**
     * Result of indexOf on the email's message id list, so it is -1 when the message id is not in
     * that list.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    int _messageIndexInEmail;

    IDaoHandler<AtomicMessageToEmailMapping> _daoHandler;

    /**
     * Declared as ISimpleDBGetter, yet setDBProxy stores an IInternalDBProxy here, so only the
     * ISimpleDBGetter methods (refresh, getEmail) are used through it.
     */
    private ISimpleDBGetter _dbGetter;

    @DatabaseField(dataType = DataType.INTEGER)
    private int _locationInCleanPlaintext; // the start of the first line of the message

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean _canExtractMessageFromCleanPlaintext;

    // text that indicates an html image in the original text and its duplicate text as calculates in
    // TestContentDataCandidateExistence
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private final HashMap<String, String> _imgStringsMap = new HashMap<String, String>();

    /**
     * Each constant equals the name of the field it updates, which ORMLite uses as the column name
     * by default.
     */
    private static final String ATOMIC_MESSAGE_ID_FIELD_NAME = "_atomicMessageId";
    private static final String EMAIL_ID_FIELD_NAME = "_emailId";
    private static final String MESSAGE_INDEX_IN_EMAIL_FIELD_NAME = "_messageIndexInEmail";
    private static final String LOCATION_IN_CLEAN_PLAINTEXT_FIELD_NAME = "_locationInCleanPlaintext";
    private static final String CAN_EXTRACT_MESSAGE_FROM_CLEAN_PLAINTEXT_FIELD_NAME = "_canExtractMessageFromCleanPlaintext";
    private static final String CONTENT_DATA_MAPPING_OBJECTS_FIELD_NAME = "_imgStringsMap";


    private static final Logger _log = Logger.getLogger(AtomicMessageToEmailMapping.class);

    /**
     * Package-private no-argument constructor that ORMLite needs in order to build objects when it
     * reads rows.
     */
    AtomicMessageToEmailMapping()
    {
        super();
    }

    AtomicMessageToEmailMapping(final int atomicMessageId, final IEmail email)
    {
        super();
        _atomicMessageId = atomicMessageId;
        _emailId = email.getId();
        // Example: if the email's message ids are [17, 42, 9] and atomicMessageId is 42, the index
        // is 1; an id that is not in the list gives -1. The constructor writes nothing to the
        // database.
        _messageIndexInEmail = email.getMessageIds().indexOf(_atomicMessageId);
    }

    @Override
    public int getId()
    {
        return _id;
    }

    @Override
    public void refresh()
    {
        _dbGetter.refresh(this);
    }

    @Override
    public void setDBProxy(final IInternalDBProxy dbProxy)
    {
        this._dbGetter = dbProxy;
    }

    @Override
    public void setDaoHandler(final IDaoHandler<?> daoHandler)
    {
        this._daoHandler = (IDaoHandler<AtomicMessageToEmailMapping>) daoHandler;
    }

    @Override
    public boolean isPrimary()
    {
        // True only for index 0; an index of -1 (message not found in the email) counts as not
        // primary.
        return getMessageIndexInEmail() == 0;
    }

    @Override
    public int getAtomicMessageId()
    {
        return _atomicMessageId;
    }

    @Override
    public int getEmailId()
    {
        return _emailId;
    }

    @Override
    public int getMessageIndexInEmail()
    {
        return _messageIndexInEmail;
    }

    public void setAtomicMessageId(final int atomicMessageId)
    {
        _atomicMessageId = atomicMessageId;
        // Only the id column changes; _messageIndexInEmail is not recomputed here, which setEmail
        // does.
        _daoHandler.update(this, ATOMIC_MESSAGE_ID_FIELD_NAME, _atomicMessageId);
    }

    @Override
    public void setLocationInCleanPlaintext(final int location)
    {
        _locationInCleanPlaintext = location;
        _daoHandler.update(this, LOCATION_IN_CLEAN_PLAINTEXT_FIELD_NAME, _locationInCleanPlaintext);
    }

    @Override
    public void setCanExtractMessageFromCleanPlaintext(final boolean canExtractMessageFromCleanPlaintext)
    {
        _canExtractMessageFromCleanPlaintext = canExtractMessageFromCleanPlaintext;
        _daoHandler.update(this, CAN_EXTRACT_MESSAGE_FROM_CLEAN_PLAINTEXT_FIELD_NAME,
                canExtractMessageFromCleanPlaintext);
    }

    public void setEmail(final IEmail email)
    {
        _emailId = email.getId();
        _daoHandler.update(this, EMAIL_ID_FIELD_NAME, _emailId);
        // The index is looked up with the current _atomicMessageId, so when both change,
        // setAtomicMessageId has to come first; the id and the index are written as two separate
        // updates.
        _messageIndexInEmail = email.getMessageIds().indexOf(_atomicMessageId);
        _daoHandler.update(this, MESSAGE_INDEX_IN_EMAIL_FIELD_NAME, _messageIndexInEmail);
    }

    @Override
    public IEmail getEmail()
    {
        // Loaded through the getter on every call from the stored id.
        return _dbGetter.getEmail(_emailId);
    }

    @Override
    public boolean canExtractMessageFromCleanPlaintext()
    {
        return _canExtractMessageFromCleanPlaintext;
    }

    @Override
    public int getLocationInCleanPlaintext()
    {
        return _locationInCleanPlaintext;
    }

    
    /**
     * remember for each atomic message the mapping between the decoded html image text and the hash value this text
     * transformed to in ContentDataCandidateExistenceTester.
     */
    @Override
    public void updateDuplicateMatchesObjectsForImageTags(final List<IContentDataMatchingObject> matchesObjects, final int duplicateAtomicMessageId)
    {
        //TODO should add test that the right matching objects are recived (duplicate related only)
        String originalText;
        String duplicateText;
        String currentValue;
        HtmlImgMetaDataComparator otherContentMetadata;
        HtmlImgMetaDataComparator origContentMetadata;
        ImageComparerContentDataMatchingObject imageComparer;

        // Only image-comparison objects are used; all other matching objects are skipped without
        // logging.
        for (final IContentDataMatchingObject iContentDataMatchingObject : matchesObjects)
        {
            if (!(iContentDataMatchingObject instanceof ImageComparerContentDataMatchingObject))
            {
                continue;
            }
            imageComparer = (ImageComparerContentDataMatchingObject) iContentDataMatchingObject;
            // Here the duplicate message's id is the key: its own metadata is the duplicate side,
            // and the metadata of its match is the original side.
            otherContentMetadata = ((HtmlImgMetaDataComparator) imageComparer.getContentMetadataForMessage(duplicateAtomicMessageId));
            origContentMetadata = ((HtmlImgMetaDataComparator) imageComparer.getContentMetadataForMatchForMessage(duplicateAtomicMessageId));
            // The image src is used when metadata is present; otherwise both sides fall back to
            // the same getMatchingText value.
            originalText = origContentMetadata != null? origContentMetadata.getImageSrc() : imageComparer.getMatchingText();
            // A pair with an empty or null side is skipped and leaves the map unchanged.
            if (StringUtils.isEmpty(originalText))
            {
                if (_log.isTraceEnabled())
                {
                    LogMF.trace(_log, "updateDuplicateMatchesObjectsForImageTags - empty originalText for EmailID:{0}, MessageId{1}",
                            new Object[] { getEmailId(), getAtomicMessageId() });
                }
                continue;
            }
            duplicateText = otherContentMetadata!=null? otherContentMetadata.getImageSrc() : imageComparer.getMatchingText();

            if (StringUtils.isEmpty(duplicateText))
            {
                if (_log.isTraceEnabled())
                {
                    LogMF.trace(
                            _log,
                            "updateDuplicateMatchesObjectsForImageTags - empty duplicateText for EmailID:{0}, MessageId{1} OriginalText: {2}",
                            new Object[] { getEmailId(), getAtomicMessageId(), originalText });
                }
                continue;
            }

            // Checks whether the duplicate text is already stored as an original key, meaning an
            // earlier pair ended at it, so chains can be folded into one entry.
            currentValue = _imgStringsMap.get(duplicateText); //check if we have maping for that text
            if (currentValue == null)
            {
                // No chain: the pair is stored as it is, and an existing entry for originalText is
                // overwritten.
                _imgStringsMap.put(originalText, duplicateText);
                if (_log.isDebugEnabled())
                {
                    LogMF.debug(_log,
                            "updateDuplicateMatchesObjectsForImageTags - EmailID:{0}, MessageId{1}: add maping from {2} to {3}",
                            new Object[] { getEmailId(), getAtomicMessageId(), originalText, duplicateText });
                }
                continue;
            }
            // in this case there is maping for the new one so we need to replace it
            _imgStringsMap.remove(duplicateText);
            _imgStringsMap.put(originalText, currentValue);
            if (_log.isDebugEnabled())
            {
                LogMF
                        .debug(
                                _log,
                                "updateDuplicateMatchesObjectsForImageTags - EmailID:{0}, MessageId{1}: replace maping from {2} to {3}, new key is {4}",
                                new Object[] { getEmailId(), getAtomicMessageId(), originalText, duplicateText, currentValue });
            }
        }
        // The whole map is written once after the loop, even when no entry changed or the list was
        // empty.
        _daoHandler.update(this, CONTENT_DATA_MAPPING_OBJECTS_FIELD_NAME, _imgStringsMap);
    }

    /**
     * Returns the mapping between the html image texts of the original message and their duplicate texts.
     */
    @Override
    public Map<String, String> getHtmlImgStringsMap()
    {
        // Returns the field itself, so changes made through it stay in memory until one of the
        // image methods writes the map again.
        return _imgStringsMap;
    }

    @Override
    public void addOriginalMatchesObjectsForImageTags(final List<IContentDataMatchingObject> matchesObjects)
    {
        HtmlImgMetaDataComparator origContentMetadata;
        HtmlImgMetaDataComparator otherContentMetadata;
        ImageComparerContentDataMatchingObject imageComparer;
        String originalText;
        String duplicateText;
        for (final IContentDataMatchingObject iContentDataMatchingObject : matchesObjects)
        {
            //TODO recheck - hould add test that the right matching objects are recived (duplicate related only)
            if (!(iContentDataMatchingObject instanceof ImageComparerContentDataMatchingObject))
            {
                continue;
            }
            imageComparer = (ImageComparerContentDataMatchingObject) iContentDataMatchingObject;
            // Here this mapping's own message id is the key: its own metadata is the original
            // side, and the metadata of its match is the duplicate side.
            origContentMetadata = ((HtmlImgMetaDataComparator) imageComparer.getContentMetadataForMessage(getAtomicMessageId()));
            otherContentMetadata = ((HtmlImgMetaDataComparator) imageComparer.getContentMetadataForMatchForMessage(getAtomicMessageId()));
            originalText = origContentMetadata != null ? origContentMetadata.getImageSrc() : imageComparer.getMatchingText();
            if (StringUtils.isEmpty(originalText))
            {
                if (_log.isTraceEnabled())
                {
                    LogMF.trace(_log, "addOriginalMatchesObjectsForImageTags - empty originalText for EmailID:{0}, MessageId{1}",
                            new Object[] { getEmailId(), getAtomicMessageId() });
                }
                continue;
            }
            // An original already in the map keeps its first mapping, unlike the update method,
            // which overwrites or folds.
            if (_imgStringsMap.containsKey(originalText))
            {
                if (_log.isTraceEnabled())
                {
                    LogMF
                            .trace(
                                    _log,
                                    "addOriginalMatchesObjectsForImageTags - trying to add existing match, skeep addition. EmailID:{0}, MessageId{1} OriginalText: {2}",
                                    new Object[] { getEmailId(), getAtomicMessageId(), originalText });
                }
                continue;
            }
            duplicateText = otherContentMetadata != null ? otherContentMetadata.getImageSrc() : imageComparer.getMatchingText();
            if (StringUtils.isEmpty(duplicateText))
            {
                if (_log.isTraceEnabled())
                {
                    LogMF.trace(
                            _log,
                            "addOriginalMatchesObjectsForImageTags - empty duplicateText for EmailID:{0}, MessageId{1} OriginalText: {2}",
                            new Object[] { getEmailId(), getAtomicMessageId(), originalText });
                }
                continue;
            }
            // Unlike the update method, no chain folding happens here.
            _imgStringsMap.put(originalText, duplicateText);
            if (_log.isDebugEnabled())
            {
                LogMF.debug(_log,
                        "addOriginalMatchesObjectsForImageTags - EmailID:{0}, MessageId{1}: add maping from {2} to {3}",
                        new Object[] { getEmailId(), getAtomicMessageId(), originalText, duplicateText });
            }
        }
        // The whole map is written once after the loop, even when nothing was added.
        _daoHandler.update(this, CONTENT_DATA_MAPPING_OBJECTS_FIELD_NAME, _imgStringsMap);
        // The logged count is the size of the whole input list, skipped objects included.
        if (_log.isTraceEnabled())
            LogMF.trace(_log, "Adding {0} objects to atomic-message-to-email mapping {1}.", matchesObjects.size(),
                    getId());
    }

}
