package com.valvoza.additionLearning;

import com.valvoza.commons.dataModel.IAtomicMessage;

/**
 * Definition of a class that can learn additions from an atomic message.
 *
 */
public interface IAMAdditionLearner {

  /**
   * Learn the additions from this message - i.e. see if the message has new additions that should be taken note of.
   * @param message - the message to learn from.
   */
  void learnAdditions(IAtomicMessage message);
  
}
