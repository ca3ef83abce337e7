/*
 * Hands out objects wrapped with a fixed id, reusing released ones before asking the supplied
 * function to build new ones. Two maps split tracked wrappers into free and allocated: get moves a
 * wrapper from free to allocated or creates one, and markAsReleased or markAllAsReleased move them
 * back. Every map access happens under one lock object, so threads share one pool.
 */
package com.valvoza.emailcommon.utility.pool;

import android.util.Log;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.Iterator;

public class PooledFactory<PooledObjectType,ObjectCreationParameterType>
{
  private final Object m_syncObj = new Object();
  private final int m_poolSize; // maximum number of objects tracked by the pool
  private final HashMap<Integer, PooledObjectWrapper<PooledObjectType>> m_freeObjects;
  private final HashMap<Integer, PooledObjectWrapper<PooledObjectType>> m_allocatedObjects;
  private Function<ObjectCreationParameterType, PooledObjectType> m_objectFactory;
  /**
   * Starts at 1 and advances on each successful creation, including objects the pool does not
   * keep, so tracked ids can have gaps.
   */
  private int m_runningObjId = 1;
  
  public PooledFactory(
      Function<ObjectCreationParameterType, PooledObjectType> objectFactory,
      int maxNumberOfPooledObjects)
  {
    m_freeObjects = new HashMap<Integer, PooledObjectWrapper<PooledObjectType>>();
    m_allocatedObjects = new HashMap<Integer, PooledObjectWrapper<PooledObjectType>>();
    m_objectFactory = objectFactory;
    m_poolSize =  maxNumberOfPooledObjects;
  }

  public PooledObjectWrapper<PooledObjectType> get(ObjectCreationParameterType creationParameter)
  {
    synchronized (m_syncObj)
    {
      // A free wrapper is reused whatever creationParameter is passed, since the parameter matters
      // only when a new object is built; which free one is picked follows HashMap order, not
      // release order.
      Iterator<Integer> iterator = m_freeObjects.keySet().iterator();
      if (!iterator.hasNext())
      {
        return createNewObjectAndAllocateIfNeeded(creationParameter);
      }
      else // allocate existing free object
      {
        Integer pooledObjId = iterator.next();
        return allocateExistingFreeObj(pooledObjId);
      }
    }
  }

  private PooledObjectWrapper<PooledObjectType> allocateExistingFreeObj(Integer pooledObjectId)
  {
    PooledObjectWrapper<PooledObjectType> ret = m_freeObjects.remove(pooledObjectId);
    m_allocatedObjects.put(pooledObjectId,
                           ret);
    return ret;
  }

  /**
   * Called only from get, so m_syncObj is already held here.
   */
  private PooledObjectWrapper<PooledObjectType> createNewObjectAndAllocateIfNeeded(
      ObjectCreationParameterType creationParameter)
  {
    PooledObjectType obj = null;
    try
    {
      obj = m_objectFactory.apply(creationParameter);
    }
    catch (Exception e)
    {
      Log.e("Email", "Failed creating a new object using supplied factory. Returning null.", e);
      // Callers of get must therefore handle a null result.
      return null;
    }
    PooledObjectWrapper<PooledObjectType> ret =
        new PooledObjectWrapper<PooledObjectType>(m_runningObjId++, obj);
    
    // return the object even if pool is full without maintaining reference to it in the pool.
    if (m_freeObjects.size() + m_allocatedObjects.size() >= m_poolSize)
    {
      return ret;
    }
    
    m_allocatedObjects.put(ret.getId(),
                           ret);
    return ret;
  }
  
  public void markAsReleased(PooledObjectWrapper<PooledObjectType> pooledObj)
  {
    synchronized (m_syncObj)
    {
      try
      {
        // Lookup is by the wrapper's id, so the caller must release the wrapper it got from get.
        PooledObjectWrapper<PooledObjectType> removedObj = m_allocatedObjects.remove(pooledObj.getId());
        if (removedObj != null) // objects not tracked by the pool are left to the garbage collector
        {
          m_freeObjects.put(pooledObj.getId(), pooledObj);
        }
      }
      catch(Exception e)
      {
        Log.e("Email", "Encountered a problem while trying to release a pooled object.", e);
      }
    }
  }

  public void markAllAsReleased()
  {
    try
    {
      synchronized (m_syncObj)
      {
        for (PooledObjectWrapper<PooledObjectType> pooledObj : m_allocatedObjects.values())
        {
          m_freeObjects.put(pooledObj.getId(), pooledObj);
        }
        m_allocatedObjects.clear();
      }
    }
    catch (Exception e)
    {
      Log.e("Email", "Encountered a problem trying to release all allocated objects.", e);
    }
  }
}
