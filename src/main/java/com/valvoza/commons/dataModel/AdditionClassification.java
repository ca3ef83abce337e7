package com.valvoza.commons.dataModel;

/**
 * Used to indicate if addition is in header footer of message
 */
public enum AdditionClassification {
  /**
   * Only value defined, so every IAddition classification is UNKNOWN.
   */
  UNKNOWN,
}
