package com.valvoza.emailcommon.utility.pool;

/**
 * Wrapper for use with object pooling. The wrapper gives the pooled object a fixed id, since the
 * object's or its attributes values could change during the use of the pooled object.
 * <P>
 * The wrapper has no concurrency support.
 */
public class PooledObjectWrapper<PooledObjectType>
{
  /**
   * Key of the wrapper in the pool maps; it stays fixed while the wrapped object changes.
   */
  private final Integer m_id;
  private final PooledObjectType  m_pooledObject;
  
  public PooledObjectWrapper(Integer id, PooledObjectType cachedObject)
  {
    super();
    m_id = id;
    m_pooledObject = cachedObject;
  }
  
  public Integer getId()
  {
    return m_id;
  }
  
  public PooledObjectType getObj()
  {
    return m_pooledObject;
  }
}
