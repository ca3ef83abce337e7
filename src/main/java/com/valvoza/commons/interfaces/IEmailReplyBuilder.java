package com.valvoza.commons.interfaces;

import com.valvoza.commons.interfaces.results.ReplyEmailDataResult;
import com.valvoza.commons.utils.PCEEmailData;

/**
 * Responsible for building Auto reply on an email. <br/>
 * Calculates relevant data for an email and gives an empty reply text.
 * 
 * 
 */
public interface IEmailReplyBuilder {
    
    /**
     * Builds a reply for giving email.
     * 
     * @param userName
     * @param emailData
     * @param replyType the type of reply to build
     * @return See {@link ReplyEmailDataResult} description for more details.
     */
    public ReplyEmailDataResult getEmailReply(String userName, PCEEmailData emailData, int replyType);
}
