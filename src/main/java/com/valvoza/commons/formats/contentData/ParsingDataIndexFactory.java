/*
 * Hands out ParsingDataIndex instances, reusing shared ones from a lazily built table when the
 * plaintext index is below 6000 and the metadata index is null or below 25, and creating new ones
 * otherwise. The table is built on the first cached lookup while holding the class lock.
 * freeCacheMemory drops it, and the next cached lookup builds it again. Shared instances have only
 * final fields, so reuse cannot carry changes between callers.
 */
package com.valvoza.commons.formats.contentData;

import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ParsingDataIndexFactory {

	private static final int PLAINTEXT_CACHE_SIZE = 6000; //Number of plaintext indices cached.

	private static final int METADATA_CACHE_SIZE	 = 25; //Number of metadata indices cached per plaintext index.
	
	private static final Logger log = Logger.getLogger(ParsingDataIndexFactory.class);
	private static boolean cacheInitialized = false;
	/**
	 * Each row has 26 slots: 0 to 24 hold metadata indices, and slot 25 holds the plaintext index.
	 */
	private static final ParsingDataIndex[][] indexCache = new ParsingDataIndex[PLAINTEXT_CACHE_SIZE][];

	/**
	 * Instances already handed out remain valid; only the table rows are released.
	 */
	public synchronized static void freeCacheMemory(){
		if(cacheInitialized){
			log.debug("freeCacheMemory is caled");
			for(int plaintextIndex = 0; plaintextIndex<PLAINTEXT_CACHE_SIZE; plaintextIndex++){
				indexCache[plaintextIndex] = null;
			}
			cacheInitialized = false;
		}
	}

	/**
	 * Called from inside the synchronized block of getParsingDataIndex, so the class lock is
	 * re-entered here. Each call builds 6000 rows of 26 objects.
	 */
	private static void initializeCache(){
		synchronized(ParsingDataIndexFactory.class){
			PerformanceUtil perfTracker = StatisticsCollector.getPerformanceUtilByName("Parsing data index initialize");
			log.debug("Initializing parsing data index factory");
			cacheInitialized = true;
			for(int plaintextIndex = 0; plaintextIndex < PLAINTEXT_CACHE_SIZE; plaintextIndex++ )	{
				indexCache[plaintextIndex] = new ParsingDataIndex[METADATA_CACHE_SIZE +1];
				for(int metadataIndex = 0; metadataIndex < METADATA_CACHE_SIZE; metadataIndex++ ){
					indexCache[plaintextIndex][metadataIndex] = new ParsingDataIndex(plaintextIndex, metadataIndex);
				}
				//Lastly put the plaintext object.
				indexCache[plaintextIndex][METADATA_CACHE_SIZE] = new ParsingDataIndex(plaintextIndex, null);
			}
			LogMF.debug(log, "Finished initializing parsing data index factory in {0} milliseconds", perfTracker.stop());
		}
	}

	/**
	 * Examples: (7000, null) and (10, 30) create new objects, (10, null) returns cached slot 25,
	 * and (10, 3) returns cached slot 3.
	 */
	public static ParsingDataIndex getParsingDataIndex(Integer plaintextIndex, Integer metadataIndex) {
		if(plaintextIndex >= PLAINTEXT_CACHE_SIZE){
			return new ParsingDataIndex(plaintextIndex, metadataIndex);
		}
		if(metadataIndex != null && metadataIndex >= METADATA_CACHE_SIZE){
			return new ParsingDataIndex(plaintextIndex, metadataIndex);
		}
		ParsingDataIndex[] cacheRow;
		// The row is read under the lock and kept in a local variable, so a freeCacheMemory call
		// after the lock is released does not affect this lookup.
		synchronized(ParsingDataIndexFactory.class){
			if(cacheInitialized == false){
				initializeCache();
			}
			cacheRow = indexCache[plaintextIndex];
		}
		int adjustedMetadataIndex = METADATA_CACHE_SIZE;
		if(metadataIndex != null){
			adjustedMetadataIndex = metadataIndex;
		}
		return cacheRow[adjustedMetadataIndex];

	}

	/**
	 * Returns the cached equivalent when the position falls within the cache, and a new instance
	 * otherwise.
	 */
	public static ParsingDataIndex getParsingDataIndex(ParsingDataIndex newDataIndex) {
		return getParsingDataIndex(newDataIndex.getPlaintextIndex(),newDataIndex.getMetadataIndex());
	}

}
