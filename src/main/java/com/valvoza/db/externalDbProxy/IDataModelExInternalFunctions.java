package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IDataModelElement;

/**
 * Set of functions used only for the internal environment of the engine. Shouldn't be used/ exposed by the external API.
 * Class  implementing ExHinding objects use these functions in order to modify their internal behavior in a method that is not
 * relevant to the external environment.
 *
 */
interface IDataModelExInternalFunctions
{
    
    /**
     * @return The inner external interface implementor of this object.
     */
    public IDataModelElement getImplementor();
}
