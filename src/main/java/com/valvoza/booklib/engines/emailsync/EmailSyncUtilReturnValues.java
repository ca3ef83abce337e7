package com.valvoza.booklib.engines.emailsync;

/**
 * These are the return values of a IEmailSyncUtil operation
 */
public enum EmailSyncUtilReturnValues {
    
    NoMoreEmailsInWindow, //Done getting all emails
    HasMore,             /// we still have more to do
    UnknownError,       //Unknown error has happened
    HeadersNotFoundError;    //Can't find headers in email

    /**
     * Only NoMoreEmailsInWindow and HasMore count as success; UnknownError and
     * HeadersNotFoundError return false.
     */
    public boolean isSuccess(){
        return NoMoreEmailsInWindow.equals(this) || 
               HasMore.equals(this);
    }
}
