/*
 * Installs the context's transaction manager and exception holder through the static setters of
 * the content-data serializer, and the holder through the atomic-message content parser's setter,
 * as soon as the handler is constructed. Finishing or canceling resets only the serializer's two
 * values to null; the parser keeps its holder until the next context sets a new one.
 */
package com.valvoza.digestionContext;

import com.valvoza.atomicMessageParsing.AMContentParser;
import com.valvoza.commons.formats.contentData.ContentDataSerializerUtil;
import com.valvoza.commons.utils.ExceptionHolder;

import org.apache.log4j.Logger;

public class ExceptionHolderAndTransactionManagerHandler implements IDigestionContextHandler
{
   private static final Logger logger = Logger.getLogger(HtmlAmParsingDigestionContextHandler.class);

   public ExceptionHolderAndTransactionManagerHandler(DigestionContextConfiguration configuration,
      ExceptionHolder exceptionHolder)
   {
      ContentDataSerializerUtil.setTransactionManager(configuration.getTransactionManager());
      ContentDataSerializerUtil.setExceptionHolder(exceptionHolder);
      AMContentParser.setExceptionHolder(exceptionHolder);
   }

   @Override
   public void finishDigestion(DigestionContextConfiguration configuration)
   {
      ContentDataSerializerUtil.setTransactionManager(null);
      ContentDataSerializerUtil.setExceptionHolder(null);
   }

   @Override
   public void markObjectForPostProcessing(Object obj)
   {
   }
   
   @Override
   public void cancelDigestion()
   {
      ContentDataSerializerUtil.setTransactionManager(null);
      ContentDataSerializerUtil.setExceptionHolder(null);
   }

   @Override
   public String getName()
   {
      // This name, not the class name, is the handler's key in the context's name map.
      return "ContentDataSerializationUtilHandler";
   }

}
