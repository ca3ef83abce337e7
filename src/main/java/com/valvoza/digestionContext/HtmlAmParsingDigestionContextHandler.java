/*
 * Rebuilds the HTML data of atomic messages that were changed during digestion. The context passes
 * message ids in through markObjectForPostProcessing, which collects them in a set. On finish the
 * handler loads whichever of those messages exist and derives each one's HTML data from its
 * parsing data, using a clean-HTML flag read from configuration. The transaction manager is
 * registered with the HTML extractor's static setter at construction and unset again only on
 * cancel.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;
import com.valvoza.commons.utils.htmlUtils.ParsingContentToHtmlDataExtractor;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class HtmlAmParsingDigestionContextHandler implements IDigestionContextHandler
{
    private static final Logger logger = Logger.getLogger(HtmlAmParsingDigestionContextHandler.class);
    private final CurrentTransactionManager transactionManager;
	private final boolean cleanHtml;
    
    /**
     * ids of the atomic messages whose html data is updated when the digestion finishes
     */
    private Set<Integer> pendingMessageIds = null;

    public HtmlAmParsingDigestionContextHandler(DigestionContextConfiguration configuration)
    {
        this.transactionManager = configuration.getTransactionManager();
        pendingMessageIds = new HashSet<Integer>();
        ParsingContentToHtmlDataExtractor.setTransactionManager(transactionManager);
        // The cleanHtmlOfAM parameter must be present, because toString is called on it; its text
        // gives true only for "true" in any letter case, and any other value gives false.
        cleanHtml = Boolean.parseBoolean(configuration.getConfigurationParameter("cleanHtmlOfAM").toString());
    }

    @Override
    public void finishDigestion(DigestionContextConfiguration configuration)
    {
        // With nothing marked, this returns before any lookup or timing starts.
        if (ListUtil.isEmpty(pendingMessageIds))
        {
            return;
        }
        
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DigestionContextHandler: Updating htmlData");
        
        LogMF.trace(logger, "Finishing digestion - handling htmlDataObject on {0} possible messages.", pendingMessageIds.size());
        ArrayList<Integer> messagesIds = new ArrayList<Integer>(pendingMessageIds);
        // Only ids with a stored message come back: with pending ids 3 and 7 and only message 3
        // stored, one message is updated. Null entries in the list are skipped below.
        List<IAtomicMessage> atomicMessages = configuration.getDBProxy().getAtomicMessagesIfExist(messagesIds);
        LogMF.debug(logger, "Finishing digestion - handling htmlDataObject on {0} existing messages.", atomicMessages.size());

        for (IAtomicMessage atomicMessage : atomicMessages)
        {
            if (atomicMessage == null)
            {
                continue;
            }
            ParsingContentData parsingData = atomicMessage.getParsingData();
            if (parsingData == null)
            {
                // Without parsing data there is nothing to extract from, so the HTML data is set
                // to null.
                atomicMessage.setHtmlData(null);
                continue;
            }
            HtmlDataObject htmlData = ParsingContentToHtmlDataExtractor.extractHtmlFromParsingData(parsingData, cleanHtml);
            atomicMessage.setHtmlData(htmlData);
        }

        // Cleared only after every message is processed; if extraction throws, the ids stay
        // pending.
        pendingMessageIds.clear();
        perfUtil.stop();
    }

    @Override
    public void markObjectForPostProcessing(Object obj)
    {
        if (obj == null)
        {
            return;
        }
        // An exact class comparison, so only Integer objects are accepted; a duplicate id merges
        // into the existing set entry.
        if (obj.getClass() != Integer.class)
        {
            LogMF.error(logger, "markObjectForPostProcessing: un supported type {0}, expecting the AM id of type {1}",
                new Object[] { obj.getClass(), Integer.class });
            return;
        }
        pendingMessageIds.add((Integer) obj);
    }
    

    @Override
    public void cancelDigestion()
    {
        pendingMessageIds.clear();
        ParsingContentToHtmlDataExtractor.setTransactionManager(null);
    }

    @Override
    public String getName()
    {
        return "HtmlAmParsingDigestionContextHandler";
    }

}
