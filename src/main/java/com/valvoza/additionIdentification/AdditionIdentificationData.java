package com.valvoza.additionIdentification;

import com.valvoza.commons.dataModel.IAddition;

public class AdditionIdentificationData {
  public IAddition addition;
  /**
   * Start offset of the addition within the EPT it was matched in.
   */
  public int index;
  
  public AdditionIdentificationData(IAddition additionParam, int indexParam) {
    this.addition = additionParam;
    this.index = indexParam;
  }
}
