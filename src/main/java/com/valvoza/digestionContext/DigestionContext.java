/*
 * Runs the singleton digestion context for one email, with all of its state in static fields.
 * startDigestionContext validates its arguments, stores the email and configuration, registers the
 * instance with the configuration and builds nine handlers. During digestion, code reaches the
 * instance through getCurrentDigestionContext, and the mark and collect methods forward items to
 * particular handlers, which they look up by name. finishDigestion runs every handler's finish
 * step in list order, checking the transaction and the held exception after each one, and then
 * clears the state; clearDigestionContext cancels every handler instead. A new context can start
 * only after the previous one has been finished or cleared.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.commons.interfaces.IDigestionContextConfiguration;
import com.valvoza.commons.utils.ExceptionHolder;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * DigestionContext in the digestion context we use this class as a static instance
 * to get needed things, for instance to mark objects for post processing or to get the email
 * 
 * A facade which has different handlers that are triggered on the digestion context
 * entrance and exit, each handler regarding a specific topic
 * 
 *
 */
public class DigestionContext implements IDigestionContext
{
   private static final Logger logger = Logger.getLogger(DigestionContext.class);
   private static List<IDigestionContextHandler> handlers = null;
   private static Map<String, IDigestionContextHandler> handlersByName = null;
   private static DigestionContext instance = null;
   private static DigestionContextConfiguration configuration;
   private static IEmail email = null;
   private static ExceptionHolder exceptionHolder = null;

   private DigestionContext()
   {
   }

   /**
    * Order is the finish order: the HTML data, image-tag, split-message, data-clearing and
    * finalize handlers all finish before the database commit, while the info-request and
    * object-pool handlers run after it.
    */
   private void initHandlers()
   {
      handlers = new ArrayList<IDigestionContextHandler>();
      handlersByName = new HashMap<String, IDigestionContextHandler>();
      handlers.add(new HtmlAmParsingDigestionContextHandler(configuration));
      handlers.add(new HtmlImageTagHandler(email));
      handlers.add(new SplitHtmlMessagesDigestionContextHandler(email));
      handlers.add(new ClearUnneededDataFromDBDigestionContextHandler(email));
      handlers.add(new FinalizeEmailDigestionContextHandler(email));
      handlers.add(new DatabaseCommitDigestionContextHandler(configuration));
      handlers.add(new ExceptionHolderAndTransactionManagerHandler(configuration, exceptionHolder));
      handlers.add(new SpecificEmailInfoRequestHandler(email));
      handlers.add(new DigestionObjectPoolHandler());
      for (IDigestionContextHandler handler : handlers)
      {
         // Keys are getName values, which the methods below look up by literal string; the
         // exception-holder handler is stored under a name that differs from its class name.
         handlersByName.put(handler.getName(), handler);
      }
   }

   public static void startDigestionContext(IEmail e, DigestionContextConfiguration digestionContextConfiguration)
   {
      // Each check only logs and returns, so a rejected call starts no context and the caller gets
      // no exception.
      if (instance != null)
      {
         logger
            .error("StartDigestionContext: DigestionContext already started, finishDigestion before starting a new Digestion Context");
         return;
      }
      if (digestionContextConfiguration == null)
      {
         logger.error("StartDigestionContext: empty digestionContextConfiguration");
         return;
      }
      if (e == null)
      {
         logger.error("StartDigestionContext: empty email");
         return;
      }
      logger.debug("Entering digestion context.");
      instance = new DigestionContext();
      configuration = digestionContextConfiguration;
      digestionContextConfiguration.setDigestionContext(instance);
      // Set before initHandlers, because several handlers take the email in their constructors.
      email = e;
      exceptionHolder = new ExceptionHolder();
      instance.initHandlers();
   }

   /**
    * The configuration field keeps pointing at the old configuration here; the next start
    * overwrites it.
    */
   public void InternalClearDigestionContext()
   {
      handlersByName.clear();
      handlersByName = null;
      configuration.setDigestionContext(null);
      email = null;
      exceptionHolder = null;
      instance = null;
   }

   public static void clearDigestionContext()
   {
      if (instance == null)
      {
         return;
      }
      PerformanceUtil perfUtilFinishDigestion = StatisticsCollector
         .getPerformanceUtilByName("cancelDigestion: Digestion Context Handlers cancelDigestion");
      // Cancel steps run without stopIfNeeded, so a held exception is discarded rather than
      // thrown.
      for (IDigestionContextHandler handler : handlers)
      {
         handler.cancelDigestion();
      }
      exceptionHolder = null;
      instance.InternalClearDigestionContext();
      perfUtilFinishDigestion.stop();
   }

   public static void finishDigestion()
   {
      if (instance == null)
      {
         logger.error("finishDigestion: DigestionContext was not started, startDigestionContext before finishDigestiont");
         return;
      }
      PerformanceUtil perfUtilFinishDigestion = StatisticsCollector
         .getPerformanceUtilByName("finishDigestion: Digestion Context Handlers finishDigestion");
      for (IDigestionContextHandler handler : handlers)
      {
         handler.finishDigestion(configuration);
         // An exception here propagates out, skipping the remaining handlers and the clearing
         // step, so instance stays set and isCurrentlyDigesting stays true until
         // clearDigestionContext is called.
         instance.stopIfNeeded();
      }
      instance.InternalClearDigestionContext();
      logger.info("Exiting digestion context.");
      perfUtilFinishDigestion.stop();
   }

   public static DigestionContext getCurrentDigestionContext()
   {
      if (instance == null)
      {
         logger.error("getDigestionContext: trying to get a null DigestionContext, first startDigestionContext");
      }

      return instance;
   }

   /**
    * True from a successful start until finish completes or the context is cleared.
    */
   public static boolean isCurrentlyDigesting()
   {
      return instance != null;
   }

   public IEmail getEmail()
   {
      // Outside a context this logs and returns null.
      if (email == null)
      {
         logger.error("getEmail: trying to get a null email, check if the digestionContext is initialised ");
      }

      return email;
   }

   @Override
   public void markAMForParsingDataChangeHandling(Integer amId)
   {
      // Must be called inside an active context, because handlersByName is null otherwise. A null
      // id is ignored, and ids are collected in the handler's set, so marking id 42 twice queues
      // it only once.
      if (amId == null)
      {
         return;
      }
        IDigestionContextHandler dcHandler = handlersByName.get("HtmlAmParsingDigestionContextHandler");
      if (dcHandler == null)
      {
         logger
            .error("markAMForParsingDataChangeHandling: cannot find HtmlAmParsingDigestionContext in _digestionContexts, check if DigestionContextHandler is initialize correctly");
         return;
      }
      dcHandler.markObjectForPostProcessing(amId);
   }

   @Override
    public void markEmailForSpecificInfoRequest(String requestID)
   {
         // Null or empty request ids are ignored.
         if (StringUtils.isEmpty(requestID))
      {
         return;
      }
         IDigestionContextHandler dcHandler = handlersByName.get("SpecificEmailInfoRequestHandler");
      if (dcHandler == null)
      {
         logger
            .error("markEmailForSpecificInfoRequest: cannot find SpecificEmailInfoRequestHandler in _digestionContexts, check if DigestionContextHandler is initialize correctly");
         return;
      }
         dcHandler.markObjectForPostProcessing(requestID);
   }
   
    @Override
    public void collectHeaderOnMessageForEmailMarking(EPT header)
    {
        // The header is forwarded without a null check.
        IDigestionContextHandler dcHandler = handlersByName.get("SplitHtmlMessagesDigestionContextHandler");
        if (dcHandler == null)
        {
            logger.error("SplitHtmlMessagesDigestionContextHandler: cannot find SpecificEmailInfoRequestHandler" +
                    " in _digestionContexts, check if DigestionContextHandler is initialize correctly");
            return;
        }
        dcHandler.markObjectForPostProcessing(header);
    }


   /**
    * stop the transaction if needed and throw the held exception if there is one
    */
   public void stopIfNeeded()
   {
      configuration.getTransactionManager().stopIfNeeded();
      if (!exceptionHolder.isEmpty())
      {
         String errMessage = "Stopping because of an unknown error while in digestion context.";
         logger.warn(errMessage);
         throw exceptionHolder.getException();
      }
   }

   public IDigestionContextConfiguration getDigestionContextConfiguration()
   {
      return configuration;
   }



}
