package com.valvoza.additionLearning;

import com.valvoza.commons.dataModel.IEmail;

/**
 * Interface for a class that can learn email suffixes from an email content.
 *
 */
public interface IEmailSuffixLearner {

  /**
   * Perform suffix learning on the email.
   * @param email - the email to perform learning on.
   */
  public void learnAdditions(IEmail email) ;

}
