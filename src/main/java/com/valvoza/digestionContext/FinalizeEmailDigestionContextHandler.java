/*
 * Marks the digested email as finished when the context finishes: it sets the email's
 * completely-digested flag and asks the DB proxy, taken from the finish argument, to set the
 * completely-handled flag for the email's id. Canceling only drops the email and leaves both flags
 * unset.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IInternalDBProxy;

import org.apache.log4j.Logger;

/**
 * Finalize email by setting: isCompletelyDigested = true and CompletelyHandle = true
 * 
 * 
 */
public class FinalizeEmailDigestionContextHandler implements IDigestionContextHandler
{
   private static final Logger logger = Logger.getLogger(FinalizeEmailDigestionContextHandler.class);

   /**
    * The email belongs to this instance. The constructor decides which
    * email gets finalized.
    */
   private IEmail email = null;

   private void finalizeEmail(IInternalDBProxy dbProxy)
   {
      email.setIsCompletelyDigested(true);
      dbProxy.setCompletlyHandledOnClientIdsForEmail(email.getId(), true);
   }

   public FinalizeEmailDigestionContextHandler(IEmail e)
   {
      email = e;
   }

   @Override
   public void finishDigestion(DigestionContextConfiguration configuration)
   {
      finalizeEmail(configuration.getDBProxy());
      // Cleared after finalizing, so the handler no longer holds the email once the context ends.
      email = null;
   }

   @Override
   public void markObjectForPostProcessing(Object obj)
   {
   }
   
   @Override
   public void cancelDigestion()
   {
      email = null;
   }

   @Override
   public String getName()
   {
      return "FinalizeEmailDigestionContextHandler";
   }
}
