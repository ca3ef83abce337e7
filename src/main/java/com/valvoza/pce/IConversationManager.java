/*
 * Declares two ways to pick a conversation for an email, one based on its parent.
 */
package com.valvoza.pce;

import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;

public interface IConversationManager {

    IConversation decideOnConversation(IEmail email);

    IConversation searchForConversationOnParent(IEmail email);

}
