package com.valvoza.commons.utils;

import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.htmlparser.Parser;
import org.htmlparser.beans.StringBean;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class EmailDataUtils
{
	
	 private static final Logger logger = Logger.getLogger(EmailDataUtils.class);
	 
	 private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());

	 /**
	  * Returns the html converted to text when it is non-empty, otherwise the EPT raw content;
	  * null for a null email.
	  */
	 public static String getPlaintextFromEmailData(PCEEmailData emailData)
	 {
	   if(emailData==null) {
	     return null;
	   }
	   String plaintext;
	   if(!StringUtils.isEmpty(emailData.html)) {
	     try {
	       plaintext = EmailDataUtils.htmlToText(emailData.html);
	     } catch (Exception e) {
	       // Probably an html parsing error
	       logger.warn("Failed getting plaintext from email. Marking email as invalid for reply-to-message feature.");
	       // Any conversion failure is only logged, and the caller sees a null plaintext.
	       logger.error("caught exception: ",e);
	       plaintext =  null;
	     }
	   } else {
	     // well if we have raw, we'll use it.
	     plaintext = emailData.ept.getRawContent();
	   }
	   return plaintext;
	 }
	 
	/**
	 * Preprocessing runs first so the parser gets input that starts with '<'. The StringBean
	 * collects the text of every node it visits.
	 */
	private static String htmlToText(String html) throws ParserException
	{
		String cleanHtmlString = preprocessHtml(html);
		logger.trace("Creating string bean.");
		StringBean stringBean = new StringBean();

		// The filter argument is null, so the whole parsed document is visited.
		NodeList nodeList = Parser.createParser(cleanHtmlString, null).parse(null);
		nodeList.visitAllNodesWith(stringBean);
		return stringBean.getStrings();
	}

	/**
	 * The timer starts before the cleanup, so the logged time covers only applyHtmlCleanups. Null
	 * input gives null output.
	 */
	public static String preprocessHtml(String html) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Preprocessing html time");
		String result =applyHtmlCleanups(html);
		LogMF.debug(performanceLogger,"preprocessing html for analysis. Handling time was {0} milliseconds.", perfUtil.stop());
		return result;
	}
	
	private static String applyHtmlCleanups(String html) {
		StateCounterUtil preprocessingHtmlCounter = StatisticsCollector.getStateCounterUtilByName("Preprocessing html");
		// Every call is counted, including null input. Only non-null input reaches "Total handled
		// as valid".
		preprocessingHtmlCounter.addToValue("Total", 1l);
		if (html == null) {
			
			preprocessingHtmlCounter.addToValue("Empty html", 1l);
			return null;
		}
		String cleanHtml = html;
		
		
		cleanHtml = cleanHtml.trim();
		// handling a case when for example, the html is a file and it starts with
		// <!doctype html:public ...
		// if it is not starting with '<' the html parser will fail.
		// That's why we add two sections to html: <html> and <body>.
		if (!cleanHtml.startsWith("<")) {
			preprocessingHtmlCounter.addToValue("non html start", 1l);
			logger.debug("Warning: Html recieved doesn't start with '<'. Adding <html><body> sections");
			String htmlSection = "<html>";
			String bodySection = "<body>";
			// For example, "hello" becomes "<html><body>hello</body></html>".
			cleanHtml = htmlSection + bodySection + cleanHtml + "</body></html>";
		}

		// remove empty Office paragraphs and namespace declarations, normalize <br>
		cleanHtml = StringUtils.replaceEach(cleanHtml, 
				new String[] { "<o:p></o:p>", "<o:p> </o:p>", "<o:p>&nbsp;</o:p>","<o:p>\r\n</o:p>", "<br>" ,"<?xml:namespace prefix = o ns = \"urn:schemas-microsoft-com:office:office\" />"}, 
				new String[] { "", "", "", "", "<br/>" ,""}); 
		preprocessingHtmlCounter.addToValue("Total handled as valid", 1l);
		return cleanHtml;
    }
}
