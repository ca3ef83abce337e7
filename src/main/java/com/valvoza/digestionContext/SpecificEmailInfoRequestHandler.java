/*
 * Collects the string form of every object marked while one email is digested, and logs those
 * reasons once to a separate logger when digestion ends. Normal finish and cancellation run the
 * same sequence: log, drop the email reference, clear the list. The null email reference acts as
 * the "already closed" flag, so any later finish or cancel call does nothing.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class SpecificEmailInfoRequestHandler implements IDigestionContextHandler{

    private static final Logger logger = Logger.getLogger(SpecificEmailInfoRequestHandler.class);
    /**
     * Named by prefixing "markedEmails." to this class's logger name, so log4j can configure this
     * output apart from the class logger.
     */
    private static final Logger markedEmailsLogger = Logger.getLogger("markedEmails." + logger.getName());

    private IEmail email;
    /**
     * One entry per marked object, in marking order; duplicates are kept.
     */
    private final List<String> markedReasons = new ArrayList<String>();

    public SpecificEmailInfoRequestHandler(IEmail email) {
        this.email = email;
    }

    /**
     * Prints the reasons that this email was marked for
     */
    @Override
    public void finishDigestion(DigestionContextConfiguration digestionContextConfiguration) {
        if(email == null){
            return;
        }
        logMarkedReasons();
        email = null;
        markedReasons.clear();
    }

    private void logMarkedReasons() {
        if(ListUtil.isEmpty(markedReasons)){
            return;
        }

        // Three log shapes: a single reason is logged alone, two to ten reasons are logged as the
        // whole list, and more than ten log only the count and the first one, e.g. 12 reasons
        // gives "marked for 12 reasons. First reason is [...]".
        if(markedReasons.size() != 1) {
            if (markedReasons.size() > 10) {
                LogMF.info(markedEmailsLogger,"Email {0} marked for {1} reasons. First reason is [{2}]",email.getId(),markedReasons.size(), markedReasons.get(0));
            }else{
                LogMF.info(markedEmailsLogger,"Email {0} marked for {1} reasons. Reasons are [{2}]",email.getId(),markedReasons.size(), markedReasons);
            }
        }
        else{
            LogMF.info(markedEmailsLogger,"Email {0} marked with the following reason: [{1}]",email.getId(), markedReasons.get(0));
        }
    }

    @Override
    public void markObjectForPostProcessing(Object object){
        // Any object is accepted through its toString; a null object throws NullPointerException
        // here.
        markedReasons.add(object.toString());
    }

    @Override
    public void cancelDigestion() {
        if(email == null){
            return;
        }
        logMarkedReasons();
        email = null;
        markedReasons.clear();
    }

    @Override
    public String getName() {
        return "SpecificEmailInfoRequestHandler";
    }
}
