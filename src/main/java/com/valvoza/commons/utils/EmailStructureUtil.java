/*
 * Computes the set of message ids that belong to an email's current thread. The set is the union
 * of the email's own message ids, every descendant of its primary message and every ancestor of
 * its last message. Elapsed time is logged through a named performance counter.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EmailStructureUtil {

	private static final Logger logger = Logger.getLogger(EmailStructureUtil.class);
	
	private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());
	
	public static HashSet<Integer> calcMessagesInCurrentThread(IEmail email)
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Calculate current thread");
		
		List<Integer> emailMessageIds = email.getMessageIds();
		HashSet<Integer> messagesInCurrentThread = new HashSet<Integer>();
		messagesInCurrentThread.addAll(emailMessageIds);
		
		// The HashSet drops ids that appear in more than one of the three sources.
		messagesInCurrentThread.addAll(MessageHierarchyUtil.getAllDescendantsIdsForMsg(email.getPrimaryMessage()));
		
		// TODO: make sure no exception here
		IAtomicMessage lastMessageInEmail = email.getMessageAtIndex(email.getMessageCount()-1);
		// The last message is taken at index count minus one, so its ancestors extend the thread
		// backwards while the primary's descendants extend it forwards.
		messagesInCurrentThread.addAll(MessageHierarchyUtil.getAllAncestorsIdsForMsg(lastMessageInEmail));
		
		// The time logged is the value returned by perfUtil.stop().
		LogMF.debug(performanceLogger,"Calculated current thread for email {0}. Total time was {1}.",email.getId(),perfUtil.stop());
		
		return messagesInCurrentThread;
	}
	
}
