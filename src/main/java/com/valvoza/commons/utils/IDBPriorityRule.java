package com.valvoza.commons.utils;

/**
 * Empty marker interface that declares no methods.
 */
public interface IDBPriorityRule {

}
