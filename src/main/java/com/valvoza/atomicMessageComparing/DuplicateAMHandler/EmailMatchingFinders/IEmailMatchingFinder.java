/*
 * Contract for finding the best EmailMatching for a given subject email.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.commons.dataModel.IEmail;

public interface IEmailMatchingFinder
{
    public EmailMatching findBestMatchingForEmail(IEmail subjectEmail);    
}
