package com.valvoza.commons.externalDataModel;

/**
 * A possible-prefix data fetched from the DB.
 *
 */
public interface IPrefixEx extends IAdditionEx {

}
