package com.valvoza.commons.interfaces;

import com.valvoza.commons.dataModel.IEngineUser;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.TaskController;

/**
 * Responsible for removing old conversations from the DB.
 * 
 */

public interface IConversationCleaner {
    
    /**
     * Prepare the conversations to be removed prior to calling
     * {@link #removeConversationsCollected}
     * 
     * @param engineUser
     * @param dbProxy - The dbProxy associated with the calling users manager
     * @param transactionManager
     * @return Number of conversations that were collected.
     */
    public Integer collectConversationsForRemoval(IEngineUser engineUser, IInternalDBProxy dbProxy,
            CurrentTransactionManager transactionManager);
    
    /**
     * Collect step for unassociated emails. It pairs with removeUnassociatedEmailsCollected the
     * way collectConversationsForRemoval pairs with removeConversationsCollected.
     */
    public Integer collectUnassociatedEmailsForRemoval(IEngineUser engineUser, IInternalDBProxy dbProxy,
            CurrentTransactionManager transactionManager);
    
    /**
     * Remove all conversations prepared by {@link #collectConversationsForRemoval}
     * 
     * @param engineUser
     * @param dbProxy - The dbProxy associated with the calling users manager
     * @param taskController
     * @param transactionManager
     * @return number of conversations that were removed
     */
    
    public IntegerResult removeConversationsCollected(IEngineUser engineUser, IInternalDBProxy dbProxy,
            TaskController taskController, CurrentTransactionManager transactionManager);
    
    /**
     * Removes what collectUnassociatedEmailsForRemoval gathered, so call that first. Takes a
     * TaskController, as the conversation removal does.
     */
    public IntegerResult removeUnassociatedEmailsCollected(IEngineUser engineUser, IInternalDBProxy dbProxy,
            TaskController taskController, CurrentTransactionManager transactionManager);
    
}
