package com.valvoza.commons.dataModel;

/**
 * An object that represents a possible-prefix for the email, in the DB.
 */
public interface IPrefix extends IAddition {
}
