/*
 * Wraps an internal IImageToSourceMapping for external callers, forwarding each query unchanged.
 * Unlike the other wrappers in this package, it converts nothing and does not implement
 * IDataModelExInternalFunctions. The Set and Collection it hands out are the objects the mapping
 * returns.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IImageToSourceMapping;
import com.valvoza.commons.externalDataModel.IImageToSourceMappingEx;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

public class ImageToSourceMappingEx implements IImageToSourceMappingEx
{

    private static final Logger logger = Logger.getLogger(ImageToSourceMappingEx.class);

    /**
     * Final reference set once by the constructor; all four methods delegate to it.
     */
    private final IImageToSourceMapping mapping;

    public ImageToSourceMappingEx(IImageToSourceMapping implementor)
    {
        this.mapping = implementor;
    }

    @Override
    public Set<String> getPossibleSrcStrings()
    {
        return mapping.getPossibleSrcStrings();
    }

    @Override
    public Collection<Integer> getPossibleCorrespondingEmailIds()
    {
        return mapping.getPossibleCorrespondingEmailIds();
    }

    @Override
    public String getSrcStringForEmail(String originalSrc, Integer emailId)
    {
        // Both arguments go to the mapping as given, and its answer is returned unchanged.
        return mapping.getSrcStringForEmail(originalSrc, emailId);
    }

    @Override
    public boolean isEmpty()
    {
        return mapping.isEmpty();
    }

}
