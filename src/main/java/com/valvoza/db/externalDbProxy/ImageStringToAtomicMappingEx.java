package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.externalDataModel.IImgStringToAtomicMessageMappingEx;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An Ex proxy to the image string -> AM id map
 *
 */
public class ImageStringToAtomicMappingEx implements IImgStringToAtomicMessageMappingEx
{
    private static final Logger logger = Logger.getLogger(ImageStringToAtomicMappingEx.class);

    private final int emailId;

    /**
     * image string -> AM id map of the mapping
     */
    private final Map<String, Integer> imageStringMap;

    /**
     * @param emailId The id of the email for which the mapping was constructed
     * @param htmlImgStringsToAtomicMessageMap The mapping map (imageString -> am Id) that belong to the email with the given id
     */
    public ImageStringToAtomicMappingEx(int emailId, Map<String, Integer> htmlImgStringsToAtomicMessageMap)
    {
        super();
        this.emailId = emailId;
        this.imageStringMap = htmlImgStringsToAtomicMessageMap;
    }

    @Override
    public Integer getEmailId()
    {
        return emailId;
    }

    /**
     * Returns null when there is no map at all, and also when the image string has no entry.
     */
    @Override
    public Integer getAtomicMessageForImageString(String imgString)
    {
        if (imageStringMap == null)
        {
            return null;
        }
        return imageStringMap.get(imgString);
    }

    @Override
    public String[] getAllKnownImageStrings()
    {
        // With no map this returns null, not an empty array, so callers must check for null before
        // iterating.
        if (imageStringMap == null)
        {
            return null;
        }
        return imageStringMap.keySet().toArray(new String[0]);
    }

}
