/*
 * Removes bulky data from the email when a digestion context finishes: it empties the email's EPT
 * and header fields, blanks the primary message's HTML, then forgets the email; canceling only
 * forgets it.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.ept.EPT;

import org.apache.log4j.Logger;

/**
 * clear ept information on the email and additional unneeded data from email am
 * 
 * 
 */
public class ClearUnneededDataFromDBDigestionContextHandler implements IDigestionContextHandler
{
   private static final Logger logger = Logger
      .getLogger(ClearUnneededDataFromDBDigestionContextHandler.class);

   /**
    * Static, so it is shared by every instance of this handler; each constructor call replaces the
    * email that any instance will clear.
    */
   private static IEmail email = null;

   private void clearUnneededData()
   {
      logger.trace("Clearing unnecessary data from DB.");
      email.setEpt(EPT.empty());

      email.setHeaderFields("");

      // The primary message is touched only when the email has at least one message.
      if (email.getMessageCount() != 0)
      {
         email.getPrimaryMessage().setHtml("");
      }
   }

   public ClearUnneededDataFromDBDigestionContextHandler(IEmail e)
   {
      email = e;
   }

   @Override
   public void finishDigestion(DigestionContextConfiguration configuration)
   {
      clearUnneededData();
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
      return "ClearUnneededDataFromDBDigestionContextHandler";
   }
}
