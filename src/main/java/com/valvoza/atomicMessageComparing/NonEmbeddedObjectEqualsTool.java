/*
 * Equality rule for non-embedded external objects: two objects match when their names are equal.
 * StringUtils.equals treats two null names as equal. One shared instance is created lazily.
 */
package com.valvoza.atomicMessageComparing;

import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.utils.IEqualsTool;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NonEmbeddedObjectEqualsTool implements IEqualsTool
{
    private static final Logger logger = Logger.getLogger(NonEmbeddedObjectEqualsTool.class);

    private static NonEmbeddedObjectEqualsTool instance = null;
    
    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static IEqualsTool getInstance()
    {
        if(instance == null)
        {
            instance = new NonEmbeddedObjectEqualsTool();
        }
        return instance;
    }

    @Override
    public boolean equals(Object o1, Object o2)
    {
        // The casts throw ClassCastException for any argument that is not an IExternalObject.
        IExternalObject t1 = (IExternalObject)o1;
        IExternalObject t2 = (IExternalObject)o2;
        
        return StringUtils.equals(t1.getName(), t2.getName());
    }
}
