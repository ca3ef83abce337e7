package com.valvoza.commons.utils.serialization;

import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SerializationBaosPool {
  /**
   * If we have too many threads there is a risk that we would create a big memory footprint, which would take a lot of
   * heap and remain idle
   */
  final static int maxPooledThreads = 16;
  /**
   * Some thread might need a lot of buffer sizes, we would not want to allocate that much memory, so we would release
   * some
   */
  final static int maxFreeBaosPerThread = 32;
  /**
   * Initial allocation of the baos. It can be reused up to maxReleasableBaosSize.
   */
  final static int initialBaosSize = 1024;
  /**
   * If we store large BAOS, then they remain in the pool. At some point this becomes a memory leak
   */
  final static int maxReleasableBaosSize = 8 * 1024 * 1024;

  private static StateCounterUtil statsCounter;

  private final static Logger logger = Logger.getLogger(SerializationBaosPool.class);

  final static ConcurrentHashMap<Long, LinkedList<ByteArrayOutputStream>> threadToPoolMap = new ConcurrentHashMap<Long, LinkedList<ByteArrayOutputStream>>();

  public static ByteArrayOutputStream getBaos() {
    if (statsCounter == null) {
      statsCounter = StatisticsCollector.getStateCounterUtilByName("SerializerBaosPool");
    }
    statsCounter.addToValue("Baos request", 1);
    LinkedList<ByteArrayOutputStream> freeBaos = getFreeBaosList();
    if (ListUtil.isEmpty(freeBaos)) {
      statsCounter.addToValue("New baos returned", 1);
      return new ByteArrayOutputStream(initialBaosSize);
    }

    statsCounter.addToValue("Recycled baos returned", 1);
    return freeBaos.pop();
  }

  public static void releaseBaos(ByteArrayOutputStream buffer) {
    if (buffer == null) {
      return;
    }

    if (buffer.size() > maxReleasableBaosSize) {
      return;
    }

    buffer.reset();

    LinkedList<ByteArrayOutputStream> freeBaos = getFreeBaosList();

    if (freeBaos.size() >= maxFreeBaosPerThread) {
      return;
    }

    freeBaos.push(buffer);
  }

  public static void clear() {
    threadToPoolMap.clear();
  }

  private static LinkedList<ByteArrayOutputStream> getFreeBaosList() {
    // Validate number of threads is reasonable
    if (threadToPoolMap.size() > maxPooledThreads) {
      logger.info("Clearing thread to pool map because too many threads exists.");
      threadToPoolMap.clear();
    }

    Long tid = Thread.currentThread().getId();
    LinkedList<ByteArrayOutputStream> poolObject = threadToPoolMap.get(tid);
    if (poolObject == null) {
      poolObject = new LinkedList<ByteArrayOutputStream>();
      LinkedList<ByteArrayOutputStream> existing = threadToPoolMap.putIfAbsent(tid, poolObject);
      if (existing != null) {
        poolObject = existing;
      }
    }
    return poolObject;
  }
}
