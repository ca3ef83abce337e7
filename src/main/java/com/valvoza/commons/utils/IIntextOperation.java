package com.valvoza.commons.utils;

/**
 * EptIntext sorts operations by index(), so the index must not change after insertion.
 */
public interface IIntextOperation {
  /**
   * The index in the EPT content that  the operation should work upon.
   * @return the index in the EPT content
   */
  int index();
}
