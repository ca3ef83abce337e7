/*
 * Digests one email by running a fixed sequence of collaborators over it: the association manager,
 * the top-level parser for each atomic message, the metadata copy, contact optimization, a first
 * suffix pass, duplicate unification, a second suffix pass, and addition identification for each
 * message. Collaborators are injected through setters, and each one used in parse must be set
 * before it is called. Between steps, currentTransactionManager.stopIfNeeded is called. The whole
 * run is timed under the name "EmailParser: digest".
 */
package com.valvoza.pce;

import com.valvoza.additionIdentification.IAMAdditionIdentifier;
import com.valvoza.additionIdentification.SimpleEmailSuffixIdentifier;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.DuplicateAMHandler;
import com.valvoza.atomicMessageParsing.IAtomicMessageParser;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.convThreadAssociation.AssociationSetter;
import com.valvoza.pceUtils.ContactUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class EmailParser implements IEmailParser {
    private static final Logger logger = Logger.getLogger(EmailParser.class);

    IDBProxyWrapper dbProxyWrapper;

    IAtomicMessageParser topLevelParser;
    DuplicateAMHandler duplicateAMHandler;
    ContactUtil contactUtil;
    SimpleEmailSuffixIdentifier emailSuffixIdentifier;

    AssociationSetter associationSetter;

    private IAMAdditionIdentifier amSuffixIdentifier;

    private IAssociationManager associationManager;

    private AtomicMessageMetadataHandler atomicMessageMetaDataHandler;

    private CurrentTransactionManager currentTransactionManager;

    @Override
    public void parse(IEmail email) {
        // The timer is stopped only on the last line, so an exception from any step propagates
        // without reaching that stop call.
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("EmailParser: digest");

        // Association digestion runs on the whole email before any of its messages are parsed.
        getAssociationManager().digest(email);

        // This list is read once here and serves only the parsing loop below; later loops call
        // getMessages again.
        List<IAtomicMessage> msgs = email.getMessages();

        for(IAtomicMessage msg : msgs){
            topLevelParser.parse(msg);
        }

        // This stop goes through the DB proxy's digestion context, not through
        // currentTransactionManager.
        dbProxyWrapper.getDBProxy().getDigestionContext().stopIfNeeded();

        getAtomicMessageMetaDataHandler().copyMetadataOfEmailToMessages(email);
        currentTransactionManager.stopIfNeeded();

        contactUtil.optimizeContacts(email.getConversation());

        // Suffix identification runs twice, with true before duplicate unification and false after
        // it, so the two passes bracket the unification step.
        emailSuffixIdentifier.identifyEmailSuffixes(email, true);
        currentTransactionManager.stopIfNeeded();

        duplicateAMHandler.unifyAtomicMessagesAndDecideConversation(email);
        currentTransactionManager.stopIfNeeded();

        emailSuffixIdentifier.identifyEmailSuffixes(email, false);
        currentTransactionManager.stopIfNeeded();
        // Messages are fetched again here, so this loop sees the list as it stands after
        // unification and the second suffix pass.
        for(IAtomicMessage msg : email.getMessages()){
            amSuffixIdentifier.identifyAdditions(msg);
            currentTransactionManager.stopIfNeeded();
        }

        perfUtil.stop();
    }

    public void setTopLevelparser(IAtomicMessageParser topLevelparser) {
        this.topLevelParser = topLevelparser;
    }

    public void setDuplicateAMHandler(DuplicateAMHandler duplicateAMHandler) {
        this.duplicateAMHandler = duplicateAMHandler;
    }

    public void setContactUtil(ContactUtil contactUtil) {
        this.contactUtil = contactUtil;
    }

    public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
        this.dbProxyWrapper = dbProxyWrapper;
    }

    public void setEmailSuffixIdentifier(SimpleEmailSuffixIdentifier emailSuffixIdentifier) {
        this.emailSuffixIdentifier = emailSuffixIdentifier;
    }

    public void setAssociationSetter(AssociationSetter associationSetter) {
        this.associationSetter = associationSetter;
    }

    public IAssociationManager getAssociationManager() {
        return associationManager;
    }

    public void setAssociationManager(IAssociationManager associationsHandler) {
        this.associationManager = associationsHandler;
    }

    public AtomicMessageMetadataHandler getAtomicMessageMetaDataHandler() {
        return atomicMessageMetaDataHandler;
    }

    public void setAtomicMessageMetaDataHandler(AtomicMessageMetadataHandler atomicMessageMetaDataHandler) {
        this.atomicMessageMetaDataHandler = atomicMessageMetaDataHandler;
    }

    public CurrentTransactionManager getCurrentTransactionManager() {
        return currentTransactionManager;
    }

    public void setCurrentTransactionManager(CurrentTransactionManager currentTransactionManager) {
        this.currentTransactionManager = currentTransactionManager;
    }

    public IAMAdditionIdentifier getAmSuffixIdentifier() {
        return amSuffixIdentifier;
    }

    public void setAmSuffixIdentifier(IAMAdditionIdentifier amSuffixIdentifier) {
        this.amSuffixIdentifier = amSuffixIdentifier;
    }
}
