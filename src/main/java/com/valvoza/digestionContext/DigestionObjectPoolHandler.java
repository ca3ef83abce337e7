/*
 * Empties the serialization byte-buffer and output-stream pools whenever a digestion context ends,
 * whether it finishes or is canceled; marked objects are ignored.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.utils.serialization.SerializationBaosPool;
import com.valvoza.commons.utils.serialization.SerializationByteBufferPool;

import org.apache.log4j.Logger;

public class DigestionObjectPoolHandler implements IDigestionContextHandler
{
    private static final Logger logger = Logger.getLogger(DigestionObjectPoolHandler.class);

    
    @Override
    public void finishDigestion(DigestionContextConfiguration configuration)
    {
        clearPools();
    }

    /**
     * Both pools are cleared on either ending, so pooled buffers do not carry over into the next
     * context.
     */
    private void clearPools() {
    	SerializationByteBufferPool.clear();
    	SerializationBaosPool.clear();
    }

    @Override
    public void markObjectForPostProcessing(Object obj) 
    {
        
    }
    
    @Override
    public void cancelDigestion()
    {
        clearPools();
    }
    
    @Override
    public String getName()
    {
        return "DigestionObjectPoolHandler";
    }

}
