package com.valvoza.commons.utils.serialization;

import com.valvoza.commons.utils.statistics.SLACounter;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A pool for byte buffer, used for serialization purposes<br>
 * For ease of use, small, large and huge buffers are separated.<br>
 * <ul>
 * <li>Small buffers range below 1M
 * <li>Large buffers range between 1M and 16M
 * <li>Huge buffers range above 16M
 * </ul>
 * This allows the reuse of buffers for commonly used sizes<br>
 * Each buffer that is larger than 16M is manually created. The allocation of these is monitored, to detect if they are
 * commonly used<br>
 * Large and small buffers are created by allocating in Blocks.
 * 
 */
public class SerializationByteBufferPool {
  /**
   * If we have too many threads there is a risk that we would create a big memory footprint, which would use a lot of
   * heap and remain idle
   */
  final static int maxPooledThreads = 16;
  /**
   * Some thread might need a lot of buffer sizes, we would not want to allocate that much memory, so we would release
   * some
   */
  final static int maxBuffersPerThread = maxPooledThreads;
  final static int smallBufferSize = 1024, largeBufferSize = 1024 * 1024, hugeBufferSize = 16 * 1024 * 1024;
  private static StateCounterUtil statsCounter;
  private static SLACounter slaCounter;

  private final static Logger logger = Logger.getLogger(SerializationByteBufferPool.class);

  final static ConcurrentHashMap<Long, List<ByteArrayHolder>> smallBufferPoolMap = new ConcurrentHashMap<Long, List<ByteArrayHolder>>();
  final static ConcurrentHashMap<Long, List<ByteArrayHolder>> largeBufferPoolMap = new ConcurrentHashMap<Long, List<ByteArrayHolder>>();

  public static ByteArrayHolder getBufferOfSize(int bufferSize) {
    if (statsCounter == null) {
      statsCounter = StatisticsCollector.getStateCounterUtilByName("SerializerBufferPool");
    }
    statsCounter.addToValue("Buffer request", bufferSize);

    if (slaCounter == null) {
      slaCounter = StatisticsCollector.getSLACounterUtilByName("SerializerBufferPool - requests SLA");
    }
    slaCounter.addValueByLimits(bufferSize, smallBufferSize, largeBufferSize, hugeBufferSize);

    if (bufferSize > hugeBufferSize) {
      LogMF.trace(logger, "Initializing huge buffer of size {0}", bufferSize);
      statsCounter.addToValue("Huge Buffer Request", bufferSize);
      statsCounter.addToValue("New huge buffer Alloc", 1);
      byte[] byteArray = new byte[bufferSize];
      return new ByteArrayHolder(byteArray, bufferSize);
    }

    List<ByteArrayHolder> byteArrayList;
    int basicBufferSize;
    if (bufferSize > largeBufferSize) {
      byteArrayList = getThreadPool(largeBufferPoolMap);
      basicBufferSize = largeBufferSize;
      statsCounter.addToValue("Large Buffer Request", bufferSize);
    } else {
      byteArrayList = getThreadPool(smallBufferPoolMap);
      basicBufferSize = smallBufferSize;
      statsCounter.addToValue("Small Buffer Request", bufferSize);
    }
    return obtainPooledBuffer(bufferSize, byteArrayList, basicBufferSize);

  }

  private static ByteArrayHolder obtainPooledBuffer(int len, List<ByteArrayHolder> byteBufferHolder,
      int basicBufferSize) {
    // Check if exist buffer in the pool
    ByteArrayHolder byteArrayToRemove = null;
    for (ByteArrayHolder byteArrayHolder : byteBufferHolder) {
      if (byteArrayHolder.capacity() >= len) {
        byteArrayToRemove = byteArrayHolder;
        break;
      }
    }

    if (byteArrayToRemove != null) {
      byteBufferHolder.remove(byteArrayToRemove);
      byteArrayToRemove.setUsedSize(len);
      statsCounter.addToValue("Pooled Buffer Returned", 1);
      return byteArrayToRemove;
    }
    // Not found

    statsCounter.addToValue("Buffer alloc", 1);

    int bufferSize = (len + 1) / basicBufferSize + 1;
    bufferSize *= basicBufferSize;

    if (logger.isDebugEnabled()) {
      LogMF.debug(logger, "Buffer of size {0} allocated.", bufferSize);
    }

    return new ByteArrayHolder(new byte[bufferSize], len);
  }

  public static void releaseBuffer(ByteArrayHolder buffer) {
    List<ByteArrayHolder> byteArrayList;
    if (buffer.actualSize() > hugeBufferSize) {
      return;
    } else if (buffer.actualSize() > largeBufferSize) {
      byteArrayList = getThreadPool(largeBufferPoolMap);
    } else {
      byteArrayList = getThreadPool(smallBufferPoolMap);
    }
    returnBufferToPool(buffer, byteArrayList);

  }

  private static void returnBufferToPool(ByteArrayHolder buffer, List<ByteArrayHolder> byteBufferHolder) {
    // validate buffer count - If more than allowed, need to release the smallest
    if (byteBufferHolder.size() >= maxBuffersPerThread) {
      statsCounter.addToValue("Released buffer when pool is full", 1);
      int minimalLength = buffer.capacity();
      ByteArrayHolder minByteArrayHolder = null;
      for (ByteArrayHolder byteArrayHolder : byteBufferHolder) {
        if (byteArrayHolder.capacity() < minimalLength) {
          minByteArrayHolder = byteArrayHolder;
          minimalLength = byteArrayHolder.capacity();
        }
      }

      if (minByteArrayHolder == null) {
        return;
      }
      byteBufferHolder.remove(minByteArrayHolder);
    }

    byteBufferHolder.add(buffer);

  }

  public static void clear() {
    smallBufferPoolMap.clear();
    largeBufferPoolMap.clear();
  }

  private static List<ByteArrayHolder> getThreadPool(ConcurrentHashMap<Long, List<ByteArrayHolder>> threadToPoolMap) {
    // Validate number of threads is reasonable
    if (threadToPoolMap.size() > maxPooledThreads) {
      logger.info("Clearing thread to pool map because too many threads exists.");
      threadToPoolMap.clear();
    }

    Long tid = Thread.currentThread().getId();
    List<ByteArrayHolder> pool = threadToPoolMap.get(tid);
    if (pool == null) {
      List<ByteArrayHolder> poolObject = new ArrayList<ByteArrayHolder>();
      pool = threadToPoolMap.putIfAbsent(tid, poolObject);
      if (pool == null) {
        pool = poolObject;
      }
    }
    return pool;
  }
}
