package com.valvoza.commons.formats.ept;

import java.io.Serializable;

/**
 * Extends Serializable, so non-transient fields of implementors must be serializable too. getEpt
 * is what EptRawStringIterator expands for each addition.
 */
public interface IEPTElement extends Serializable {
    
    /**
     * For business objects an id represents the DB id of the object. <br/>
     * For other objects an id can be a counter or other internal representation of the object
     * 
     * @return a unique id for the object, or <code>null</code> if one should not be used
     */
    public Integer getId();
    
    /**
     * @return an EPT representing the object, the EPT may be hierarchical
     */
    public EPT getEpt();
    
    /**
     * @return an HTML representing the object, the return value may be highly subjective and is for display reasons
     */
    public String getHtml();
    
    /**
     * Specifies if the element is the end marker for the content, i.e. it is the last element in the content. This can
     * be used, for example, when an EptGenerator doesn't require more elements once specific information is extracted.
     * 
     */
    public boolean isEndContentMarker();
    
}
