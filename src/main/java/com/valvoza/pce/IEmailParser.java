/*
 * Single-operation contract that EmailParser implements to digest one email.
 */
package com.valvoza.pce;

import com.valvoza.commons.dataModel.IEmail;

public interface IEmailParser {

    public void parse(IEmail email);

}
