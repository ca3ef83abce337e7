package com.valvoza.db.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IDigestionContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * 
 * Collects field updates for data elements and applies them to the DB later, when the changes are committed.
 *
 * @param <T> the data model element type
 */
public class DeferredDaoHandlerChangesManager<T extends IDataModelElement>
{
	private final static Logger logger = Logger.getLogger(DeferredDaoHandlerChangesManager.class);
	
    /**
     * Keyed by element, so the element's equals and hashCode decide which updates merge.
     */
    private final Map<T, Map<String, Object>> pendingUpdates;
    private final Dao<T, Integer> dao;

    public DeferredDaoHandlerChangesManager(Dao<T, Integer> dao)
    {
        pendingUpdates = new HashMap<T, Map<String, Object>>();
        this.dao = dao;
    }
    
    /**
     * A request to update a field. gets (as parameters) the object to be updated, and what to update, and adds it to data structure of pending updates
     * @param element - the object to be updated.
     * @param fieldName - the field to be updated
     * @param fieldValue - the new value
     */
    public final void update(T element, String fieldName, Object fieldValue)
    {
        if(!pendingUpdates.containsKey(element))
        {
            pendingUpdates.put(element, new HashMap<String, Object>());
        }
        
        Map<String, Object> updatesMapForObject = pendingUpdates.get(element);
        // A later value for the same field replaces the earlier one: update(e, "a", 1) then
        // update(e, "a", 2) leaves a=2, and only 2 reaches the DB.
        updatesMapForObject.put(fieldName, fieldValue);
    }
    
    /**
     * Goes over all collected update requests, commits them to the DB and then clears them.
     * @param digestionContext
     */
    public void commitChanges(IDigestionContext digestionContext)
    {
        LogMF.trace(logger, "Number of objects to be udpated: {0}", pendingUpdates.size());
        if(pendingUpdates.isEmpty())
        {
            return;
        }

        // Each element gets its own UPDATE by id; the order across elements follows the HashMap
        // and is not defined.
        for(T objectToUpdate : pendingUpdates.keySet())
        {
            Map<String, Object> newValuesMap = pendingUpdates.get(objectToUpdate);
            // If the loop is left early, by stopIfNeeded or a failed update, clear is skipped and
            // every pending update stays, including those already written.
            applyUpdates(objectToUpdate, newValuesMap);
            
            //check for shutdown
            digestionContext.stopIfNeeded();
        }
        
        clear();
    }
    
    /**
     * Applies changes to a specific object on the data structure
     * @param objectToUpdate
     * @param newValuesMap
     */
	private void applyUpdates(T objectToUpdate, Map<String, Object> newValuesMap) {
		try {
			if (newValuesMap == null) {
				throw new NullPointerException(String.format(
						"NewValuesMap for object [%s] is null.",
						objectToUpdate));
			}
			UpdateBuilder<T, Integer> ub = dao.updateBuilder();
			Set<String> keySet = newValuesMap.keySet();
			if (keySet == null) {
				throw new NullPointerException(String.format(
						"KeySet for object [%s] is null.", objectToUpdate));
			}
			for (String fieldName : keySet) {
				ub.updateColumnValue(fieldName, newValuesMap.get(fieldName));
			}
			// Only the collected columns are written, to the row whose id equals the element's id;
			// other columns keep their DB values.
			ub.where().idEq(objectToUpdate.getId());
			PreparedUpdate<T> pu = ub.prepare();
			dao.update(pu);
		} catch (SQLException exception) {
			logger.error(String.format("Error while updating element [%s]: ",
					objectToUpdate), exception);
			// Wrapped so commitChanges declares no checked exception; the caller gets a
			// RuntimeException.
			throw new RuntimeException(exception);
		} catch (RuntimeException exception) {
			if (objectToUpdate != null) {
				logger.error(
						String.format(
								"RunTimeError while updating element [%s] of type [%s]: ",
								objectToUpdate, objectToUpdate.getClass()),
						exception);
			} else {
				logger.error(String
						.format("RunTimeError while updating null element on handler [%s]: ",
								this), exception);
			}
			throw exception;
		}
	}
    
    /**
     * Clears all collections of changes we are collecting.
     */
    public void clear()
    {
        for(Map<String, Object> mappedValues : pendingUpdates.values())
        {
            mappedValues.clear();
        }
        pendingUpdates.clear();
    }
    
    /**
     * Checks whether an object has pending updates.
     * @param object
     * @return true if updates are pending for the object
     */
    public boolean hasUpdatesForObject(T object)
    {
        return pendingUpdates.containsKey(object);
    }
    
    /**
     * If an object is going to be deleted, we simply remove any pending updates to it.
     * @param entityToDeleteObject
     */
    public void removeObjectUpdatesBeforeDeletion(T entityToDeleteObject)
    {
        if(!pendingUpdates.containsKey(entityToDeleteObject))
        {
            return;
        }
        
        // Dropping the pending updates keeps commitChanges from issuing an update for a row that
        // is about to be deleted.
        pendingUpdates.get(entityToDeleteObject).clear();
        pendingUpdates.remove(entityToDeleteObject);
    }
}
