/*
 * Persists one piece of parser content data and its generation number as a row of the
 * parsing_data_content table. Setting new data writes the data column and then the generation
 * column through the injected DAO handler, while refresh goes through the injected DB getter. Both
 * must be injected before setParsingData or refresh is called. The stored generation lets a
 * repeated set of an unchanged object skip the DB writes.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IParsingDataContentDBWrapper;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

@DatabaseTable(tableName = "parsing_data_content")
public class ParsingDataContentDBWrapper implements IParsingDataContentDBWrapper, IPceDBProxyUser {
    private static final Logger _log = Logger.getLogger(ParsingDataContentDBWrapper.class);

    /**
     * These strings must equal the Java field names below, since ORMLite names columns after
     * fields when no column name is given.
     */
    private static final String CONTENT_DATA_GENERATION_FIELD_NAME = "_parsingDataGeneration";
    private static final String CONTENT_DATA_FIELD_NAME = "_parsingData";

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ParsingContentData _parsingData;

    /**
     * -1 marks that no data has been stored yet, and it is restored whenever the data is set to
     * null.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int _parsingDataGeneration = -1;

    IDaoHandler<ParsingDataContentDBWrapper> _daoHandler;

    ISimpleDBGetter _dbGetter;


    /**
     * Getter of data for the parser, which may be used across messages.
     *
     * @return data for the parser
     */
    @Override
    public ParsingContentData getParsingData() {
        return _parsingData;
    }

    /**
     * Getter of object's Id
     *
     * @return the Id of this object
     */
    @Override
    public int getId() {
        return _id;
    }

    /**
     * Refreshes the entity from the DB
     */
    @Override
    public void refresh() {
        _dbGetter.refresh(this);
    }

    /**
     * Setter of data for the parser
     *
     * @param parsingData New value of the field
     */
    @Override
    public void setParsingData(ParsingContentData parsingData) {
        // Null is always written, even if the field is already null, and it resets the generation
        // to -1.
        if (parsingData == null) {
            updateParsingDataValue(parsingData);
            return;
        }

        // Skip the DB update only when the same object is set again with an unchanged generation
        if ((parsingData != _parsingData) ||
                (parsingData.getParsingContentDataGeneration() != _parsingDataGeneration)) {
            // Example: with stored generation 3, setting the same object again after its
            // generation became 4 writes to the DB, and a different object that also has
            // generation 3 writes too, because identity differs.
            LogMF.trace(_log, "setParsingData after change." +
                                    "updating in DB." +
                                    " Old generation: {0}." +
                                    " New generation: {1}. Message Id: {2}.",
                            _parsingDataGeneration,
                            parsingData.getParsingContentDataGeneration(),
                            parsingData.getCurrentMessageId());

            updateParsingDataValue(parsingData);

        } else {
            LogMF.debug(_log, "setParsingData after no change. Not updating. " +
                            "Generation: {0}. Message Id:: {1}.",
                    _parsingDataGeneration,
                    parsingData.getCurrentMessageId());
        }
    }


    private void updateParsingDataValue(ParsingContentData parsingData) {
        _parsingData = parsingData;
        _daoHandler.update(this, CONTENT_DATA_FIELD_NAME, _parsingData);

        if (_parsingData == null) {
            _parsingDataGeneration = -1;
        } else {
            // The generation is read from the object at write time, so if that same object's
            // generation changes later, the next set with it writes again.
            _parsingDataGeneration = parsingData.getParsingContentDataGeneration();
        }
        _daoHandler.update(this, CONTENT_DATA_GENERATION_FIELD_NAME, _parsingDataGeneration);
    }

    public void setDbGetter(final ISimpleDBGetter dbGetter) {
        _dbGetter = dbGetter;
    }


    @Override
    public void setDBProxy(final IInternalDBProxy dbProxy) {
        // The proxy goes into the same field as setDbGetter, so whichever setter runs last decides
        // where refresh goes.
        _dbGetter = dbProxy;
    }

    @Override
    public void setDaoHandler(final IDaoHandler<?> daoHandler) {
        // The cast is unchecked, so the handler must be one for this class; a handler for another
        // type would only fail when update is called.
        _daoHandler = (IDaoHandler<ParsingDataContentDBWrapper>) daoHandler;
    }
}
