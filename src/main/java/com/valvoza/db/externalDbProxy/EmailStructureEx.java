/*
 * Adapts an internal IEmailStructure to the external IEmailStructureEx interface. The three
 * message-list getters convert the model's lists into arrays of AtomicMessageEx wrappers through
 * DBIntefaceCoverter, while every count and flag is forwarded unchanged from the wrapped
 * structure. Instances are created within the package, for example by EmailEx.getEmailStructure.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IEmailStructure;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.interfaces.IEmailStructureEx;

import org.apache.log4j.Logger;

public class EmailStructureEx implements IEmailStructureEx
{
    private static final Logger logger = Logger.getLogger(EmailStructureEx.class);

    /**
     * The wrapped structure; every getter reads through it, and it is set once by the constructor.
     */
    IEmailStructure emailStructure;

    private static IAtomicMessageEx[] emptyMessages = new IAtomicMessageEx[0];

    /**
     * Package-private, so only classes in this package can build the wrapper.
     */
    EmailStructureEx(IEmailStructure emailStructure)
    {
        this.emailStructure = emailStructure;
    }

    @Override
    public IAtomicMessageEx[] getPastMessages()
    {
        // The past, current and future getters all convert in the same way; the array cast depends
        // on DBIntefaceCoverter building an array whose component type matches.
        return (IAtomicMessageEx[]) DBIntefaceCoverter.convertList(emailStructure.getPastMessages(), AtomicMessageEx.class);
    }

    @Override
    public IAtomicMessageEx[] getCurrentMessages()
    {
        return (IAtomicMessageEx[]) DBIntefaceCoverter.convertList(emailStructure.getCurrentMessages(), AtomicMessageEx.class);
    }

    @Override
    public IAtomicMessageEx[] getFutureMessages()
    {
        return (IAtomicMessageEx[]) DBIntefaceCoverter.convertList(emailStructure.getFutureMessages(), AtomicMessageEx.class);
    }

    @Override
    public boolean isInCurrentThread(IAtomicMessageEx msg)
    {
        // Only the message id crosses into the model, so msg must not be null; a null argument
        // fails when getId is called.
        return emailStructure.isInCurrentThread(msg.getId());
    }

    @Override
    public int getLastMsgInEmailId()
    {
        // Forwarded as a plain int id, not converted to a wrapper.
        return emailStructure.getLastMsgInEmailId();
    }

    @Override
    public boolean hasAdditionalMessages()
    {
        return emailStructure.hasAdditionalMessages();
    }

    @Override
    public int getAllCurrentMessageCount()
    {
        return emailStructure.getAllCurrentMessageCount();
    }

    @Override
    public int getCurrentRelatedCount()
    {
        return emailStructure.getCurrentRelatedCount();
    }

    @Override
    public int getEmailMsgCount()
    {
        return emailStructure.getEmailMsgCount();
    }

    @Override
    public int getPastDirectCount()
    {
        return emailStructure.getPastDirectCount();
    }

    @Override
    public int getPastRelatedCount()
    {
        return emailStructure.getPastRelatedCount();
    }

    @Override
    public int getAllPastCount()
    {
        return emailStructure.getAllPastCount();
    }

    @Override
    public int getFutureDirectCount()
    {
        return emailStructure.getFutureDirectCount();
    }

    @Override
    public int getFutureRelatedCount()
    {
        return emailStructure.getFutureRelatedCount();
    }

    @Override
    public int getAllFutureCount()
    {
        return emailStructure.getAllFutureCount();
    }

    @Override
    public int getAllAdditionalMessagesCount()
    {
        return emailStructure.getAllAdditionalMessagesCount();
    }

    @Override
    public int getTotalRelatedCount()
    {
        return emailStructure.getTotalRelatedCount();
    }

}
