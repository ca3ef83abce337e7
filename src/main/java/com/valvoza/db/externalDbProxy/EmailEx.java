/*
 * Adapts an internal IEmail to the external IEmailEx interface. Plain properties are forwarded
 * unchanged, while related model objects such as messages, the conversation, embedded objects and
 * the structure are wrapped in their Ex counterparts, mostly through DBIntefaceCoverter. Several
 * message and conversation getters time the model fetch and the conversion separately with a named
 * PerformanceUtil and trace both figures. The constructor records the conversation's last change
 * generation once, and hasConversationUpdates later re-reads it and compares, so each instance
 * acts as a snapshot for detecting conversation changes made after it was created.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailStructure;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IContentObjectEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.externalDataModel.IExternalObjectEx;
import com.valvoza.commons.externalDataModel.IImgStringToAtomicMessageMappingEx;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IEmailStructureEx;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EmailEx implements IEmailEx, IDataModelExInternalFunctions
{
    /**
     * Obtained for DBProxyEx rather than for this class, so warnings and traces from here appear
     * under that logger's name.
     */
    private static final Logger logger = Logger.getLogger(DBProxyEx.class);

    /**
     * Named "performance." plus the main logger's name, so timing traces can be switched on or off
     * apart from ordinary traces.
     */
    private final static Logger performanceLogger = Logger.getLogger("performance." + EmailEx.logger.getName());

    /**
     * The wrapped model element: every delegating getter reads through it, and getImplementor
     * hands it back to package-internal code.
     */
    IEmail email;

    /**
     * Zero-length array given to toArray only to fix the result type; for an empty list, toArray
     * returns this same shared instance.
     */
    private final String[] emptyClientIds = new String[0];

    /**
     * The "generation" of the conversation to which this email belongs at the time of the construction of this instance.
     */
    long initialConversationGeneration = -1;

    /**
     * Takes the generation snapshot at construction time, so a wrapper created after a
     * conversation change will not report that change.
     */
    public EmailEx(IEmail implementor)
    {
        email = implementor;

        // no information on the conversation if the parsing failed
        if(implementor.hasFailedParsing())
        {
            // Leaves initialConversationGeneration at -1, so checkConversationUpdates reports an
            // update whenever the conversation's generation is anything other than -1.
            return;
        }

        IConversation conv = email.getConversation();
        if (conv == null)
        {
            LogMF.warn(logger, "Email [{0}] has no conversation. This shouldn't happen. Setting _initialConversationGeneration to -1", email.getId());
            // Same -1 as the failed-parse default; while the conversation stays null,
            // checkConversationUpdates returns true regardless.
            initialConversationGeneration = -1;
        }
        else
        {
            // Refreshed before its generation is read, in the same order checkConversationUpdates
            // uses, so the snapshot and the later reading are taken the same way.
            conv.refresh();
            initialConversationGeneration = conv.getLastChangeGeneration();
            LogMF.trace(logger, "Email [{0}] with conversation [{1}] has conversation generation [{2}]", email.getId(), conv.getId(), initialConversationGeneration);
        }
    }

    @Override
    public int getId()
    {
        return email.getId();
    }

    @Override
    public String[] getClientIds()
    {
        // A null list becomes a new empty array, so callers never receive null from this getter.
        List<String> clientIdsList = email.getClientIds();
        if (clientIdsList == null)
        {
            return new String[0];
        }
        else
        {
            return (String[]) clientIdsList.toArray(emptyClientIds);
        }
    }

    @Override
    public EPT getEpt()
    {
        return email.getEpt();
    }

    @Override
    public EPT getTailEPT()
    {
        return email.getTailEPT();
    }

    @Override
    public IContentObjectEx[] getTailEmbeddedObjects()
    {
        // Each of the three embedded-object getters turns the model list into an array of wrappers
        // of the given class; the array cast only succeeds if DBIntefaceCoverter builds an array
        // of a matching component type.
        return (IContentObjectEx[]) DBIntefaceCoverter.convertList(email.getTailEmbeddedObjects(), ContentObjectEx.class);
    }

    @Override
    public IExternalObjectEx[] getEmbeddedObjects()
    {
        return (IExternalObjectEx[]) DBIntefaceCoverter.convertList(email.getEmbeddedObjects(), ExternalObjectEx.class);
    }

    @Override
    public IExternalObjectEx[] getNonEmbeddedObjects()
    {
        return (IExternalObjectEx[]) DBIntefaceCoverter.convertList(email.getNonEmbeddedObjects(), ExternalObjectEx.class);
    }

    @Override
    public Integer[] getMessageIds()
    {
        // Shared pattern of the timed getters: fetch from the model, trace the fetch time from
        // getCurrentIterationTime, convert, then trace the total time returned by stop().
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - getMessageIds");
        List<Integer> messages = email.getMessageIds();
        LogMF.trace(performanceLogger,
                    "Requested message ids of email  id {0}. Recieved object in {1} milliseconds.",
                    getId(),
                    perfUtil.getCurrentIterationTime());
        Integer[] convertList = DBIntefaceCoverter.convertIntegerList(messages);
        // stop() is an argument of this trace call, so it runs even when trace logging is
        // disabled; deleting the log line would also delete that timer stop.
        LogMF.trace(performanceLogger,
                    "Requested message ids of email  id {0}. Total processing time is {1} milliseconds.",
                    getId(),
                    perfUtil.stop());
        perfUtil.stop();
        return convertList;
    }

    @Override
    public IAtomicMessageEx[] getMessages()
    {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - getMessages");
        List<IAtomicMessage> messages = email.getMessages();
        LogMF.trace(performanceLogger, "Requested messages of email  id {0}. Recieved object in {1} milliseconds.", getId(), perfUtil.getCurrentIterationTime());
        // The model list is converted into an array of AtomicMessageEx wrappers, and the cast to
        // AtomicMessageEx[] depends on the converter producing that array type.
        AtomicMessageEx[] convertList = (AtomicMessageEx[]) DBIntefaceCoverter.convertList(messages, AtomicMessageEx.class);
        LogMF.trace(performanceLogger, "Requested messages of email  id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
        perfUtil.stop();

        return convertList;
    }

    @Override
    public IAtomicMessageEx getPrimaryMessage()
    {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - getPrimaryMessage");
        IAtomicMessage primaryMessage = email.getPrimaryMessage();
        LogMF.trace(performanceLogger, "Requested primary message of email  id {0}. Recieved object in {1} milliseconds.", getId(),perfUtil.getCurrentIterationTime());

        // convert wraps a single element, and its result is cast to the concrete AtomicMessageEx
        // before being returned as the interface type.
        AtomicMessageEx convert = (AtomicMessageEx) DBIntefaceCoverter.convert(primaryMessage, AtomicMessageEx.class);
        LogMF.trace(performanceLogger, "Requested primary message of email  id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
        return convert;
    }

    /**
     * Overload taking a boxed Integer. A call with a primitive int resolves to the int overload
     * further down instead; both forward to email.getMessageAtIndex but record their timings under
     * different PerformanceUtil names.
     */
    @Override
    public IAtomicMessageEx getMessageAtIndex(Integer index)
    {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - getMessageById");
        IAtomicMessage message = email.getMessageAtIndex(index);
        LogMF.trace(performanceLogger, "Requested message at index {0} of email  id {1}. Recieved object in {2} milliseconds.", index, getId(), perfUtil.getCurrentIterationTime());

        AtomicMessageEx convert = (AtomicMessageEx) DBIntefaceCoverter.convert(message, AtomicMessageEx.class);
        LogMF.trace(performanceLogger, "Requested  message at index {0} of email  id {1}. Total processing time is {2} milliseconds.", index, getId(), perfUtil.stop());

        return convert;
    }

    @Override
    public IConversationEx getConversation()
    {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - getConversation");

        IConversation conversation = email.getConversation();
        LogMF.trace(performanceLogger, "Requested conversation of email  id {0}. Recieved object in {1} milliseconds.", getId(), perfUtil.getCurrentIterationTime());

        // The model conversation is wrapped as a ConversationEx; the conversion runs inside the
        // timed section, so its cost is included in the total.
        ConversationEx convert = (ConversationEx) DBIntefaceCoverter.convert(conversation, ConversationEx.class);
        LogMF.trace(performanceLogger, "Requested conversation of email  id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());

        return convert;
    }

    @Override
    public String getClientConversationID()
    {
        return email.getClientConversationID();
    }

    @Override
    public String getClientThreadID()
    {
        return email.getClientThreadID();
    }

    @Override
    public boolean hasConversationUpdates()
    {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - hasConversationUpdate");
        // The comparison itself lives in checkConversationUpdates; this method only times it.
        boolean res = checkConversationUpdates();

        LogMF.trace(performanceLogger, "Checked if has conversation update of email {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
        return res;
    }

    /**
     * Returns true when the conversation is missing or its refreshed generation differs from the
     * snapshot. Example: a snapshot of 5 with a current generation of 7 gives true, while a
     * current generation of 5 gives false.
     */
    private boolean checkConversationUpdates()
    {
        IConversation conv = email.getConversation();
        if(conv == null)
        {
            LogMF.warn(logger, "Checking for conversation updates on email with no conversation. Email id: {0}.", getId());
            // A missing conversation counts as having updates rather than as having none.
            return true;
        }
        conv.refresh();
        final long currConvGeneration = conv.getLastChangeGeneration();
        if(currConvGeneration != initialConversationGeneration)
        {
            LogMF.trace(logger, "Email [{0}] with conversation [{1}] has updates. Current conversation generation: [{2}], initial conversation generation: [{3}]", email.getId(), conv.getId(),currConvGeneration,initialConversationGeneration);
            return true;
        }
        LogMF.trace(logger, "Email [{0}] with conversation [{1}] does not have updateds (current conversation generation is the same as the initial generation: [{2}])", email.getId(), conv.getId(),initialConversationGeneration);
        return false;
    }

    @Override
    public boolean hasTableTag()
    {
        return email.hasTableTag();
    }

    @Override
    public boolean hasImageTag()
    {
        return email.hasImageTag();
    }

    @Override
    public boolean hasFailedParsing()
    {
        return email.hasFailedParsing();
    }

    @Override
    public ExternalResultsStatus getParsingFailureReason()
    {
        // The external name differs from the model's: the failure reason reported is the email's
        // digestion status.
        return email.getDigestionStatus();
    }

    @Override
    public int getMessageCount()
    {
        return email.getMessageCount();
    }

    /**
     * Primitive-int overload, chosen for int arguments; it times the fetch and conversion under
     * its own PerformanceUtil name.
     */
    @Override
    public IAtomicMessageEx getMessageAtIndex(int index)
    {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - getMessageAtIndex");
        IAtomicMessage messageAtIndex = email.getMessageAtIndex(index);
        LogMF.trace(performanceLogger, "Requested message at index [{0}] of email id [{1}]. Recieved object in [{2}] milliseconds.", index, getId(), perfUtil.getCurrentIterationTime());
        AtomicMessageEx convert = (AtomicMessageEx) DBIntefaceCoverter.convert(messageAtIndex, AtomicMessageEx.class);
        LogMF.trace(performanceLogger, "Requested message at index [{0}] of email id [{1}]. Total processing time is [{2}] milliseconds.", index, getId(), perfUtil.stop());
        return convert;
    }

    @Override
    public IEmailStructureEx getEmailStructure()
    {
        // A new EmailStructureEx is built on every call, so repeated calls return distinct
        // wrappers over whatever the model returns.
        IEmailStructure emailStructure = email.getEmailStructure();
        return new EmailStructureEx(emailStructure);
    }

    @Override
    public IDataModelElement getImplementor()
    {
        // Exposes the wrapped IEmail to package-internal code through
        // IDataModelExInternalFunctions.
        return email;
    }

    @Override
    public IImgStringToAtomicMessageMappingEx getHtmlImgStringsToAtomicMessageMap()
    {
        // The map is passed along as it is, possibly null; in that case
        // ImageStringToAtomicMappingEx answers null for both its lookups and its key list.
        Map<String, Integer> htmlImgStringsToAtomicMessageMap = email.getHtmlImgStringsToAtomicMessageMap();
        return new ImageStringToAtomicMappingEx(getId(), htmlImgStringsToAtomicMessageMap);
    }

}
