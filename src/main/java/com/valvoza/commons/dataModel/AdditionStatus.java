/*
 * States an addition can be in, read and set through IAddition.
 */
package com.valvoza.commons.dataModel;

public enum AdditionStatus {
  NORMAL, DELETED, CONTAINS_DELETED, CONTAINED_IN_DELETED

}
