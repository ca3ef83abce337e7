/*
 * Declares one operation that learns additions from a given email.
 */
package com.valvoza.pce;

import com.valvoza.commons.dataModel.IEmail;

public interface IAdditionLearningManager {

    void learnAdditions(IEmail email);

}
