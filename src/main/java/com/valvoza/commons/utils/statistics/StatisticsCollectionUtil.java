/*
 * Keeps running tallies about atomic messages and email processing in named utils from
 * StatisticsCollector. New messages add sender and recipient counts, and parent changes move a
 * message between the no, one and multiple parent buckets. A merge subtracts what the duplicate
 * had added. Digestion times are sorted into SLA ranges.
 */
package com.valvoza.commons.utils.statistics;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides specific logic for state counting of the email digestion process.
 */
public class StatisticsCollectionUtil {

	private static final Logger log = Logger.getLogger(StatisticsCollectionUtil.class);
	/**
	 * Its debug level gates every collect method here except the SLA one, so the tallies cost
	 * nothing when it is off.
	 */
	private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());


	public static void collectStatisticsOnNewMessage(IAtomicMessage message) {
		if (!performanceLog.isDebugEnabled()) {
			return;  // Statistics are only collected when performance debug logging is enabled
		}

		// Each lookup also calls start on the util, which does nothing for a state counter, so
		// repeated lookups are harmless.
		final StateCounterUtil messageStatistics =
				StatisticsCollector.getStateCounterUtilByName("Atomic message statistics");

		// Message count
		messageStatistics.addToValue("MessageCount", 1);

		// Senders
		final IContact from = message.getFrom();
		if (from == null) {
			if (message.isPrimary()) {
				messageStatistics.addToValue("ERROR: No sender for primary message", 1);
			} else {
				messageStatistics.addToValue("ERROR: No sender for non primary message", 1);
			}
			// Adding zero still creates the key and raises its counter's count, so every message
			// is counted under #From even without a sender.
			messageStatistics.addToValue("#From", 0);
		} else {
			messageStatistics.addToValue("#From", 1);
		}

		// Empty and non-empty lists both add to the key, so each of #To, #Cc and #Bcc counts every
		// message while its total value sums recipients.
		final List<IContact> to = message.getTo();
		if (ListUtil.isEmpty(to)) {
			messageStatistics.addToValue("#To", 0);
		} else {
			messageStatistics.addToValue("#To", to.size());
		}

		final List<IContact> cc = message.getCc();
		if (ListUtil.isEmpty(cc)) {
			messageStatistics.addToValue("#Cc", 0);
		} else {
			messageStatistics.addToValue("#Cc", cc.size());
		}

		final List<IContact> bcc = message.getBcc();
		if (ListUtil.isEmpty(bcc)) {
			messageStatistics.addToValue("#Bcc", 0);
		} else {
			messageStatistics.addToValue("#Bcc", bcc.size());
		}
	}

	public static void collectParentingStatisticsForAM(List<Integer> oldParents, List<Integer> newParents) {
		if (!performanceLog.isDebugEnabled()) {
			return;  // Statistics are only collected when performance debug logging is enabled
		}

		// This is a reference check, so two null lists or the same list instance return before
		// anything is counted.
		if (oldParents == newParents) {
			return; // Nothing has changed anyway
		}

		final StateCounterUtil messageStatistics =
				StatisticsCollector.getStateCounterUtilByName("Atomic message parenting statistics");

		messageStatistics.addToValue("Parenting change", 1);

		int oldParentsSize = 0;
		if (oldParents != null) {
			oldParentsSize = oldParents.size();
		}
		int newParentsSize = 0;
		if (newParents != null) {
			newParentsSize = newParents.size();
		}

		// Equal sizes leave the buckets alone, though the change above is still counted.
		if (oldParentsSize == newParentsSize) {
			return; // We don't care about the particular parents, we just add and remove counts
		}

		// Each bucket is decremented for the size it leaves and incremented for the size it
		// enters. For example, 1 old and 3 new parents gives One parent -1 and Multiple parents
		// +1.
		if ((oldParentsSize == 0) && (newParentsSize != 0)) {
			messageStatistics.addToValue("No parents", -1);
		}

		if ((newParentsSize == 0) && (oldParentsSize != 0)) {
			messageStatistics.addToValue("No parents", 1);
		}

		if ((oldParentsSize == 1) && (newParentsSize != 1)) {
			messageStatistics.addToValue("One parent", -1);
		}

		if ((newParentsSize == 1) && (oldParentsSize != 1)) {
			messageStatistics.addToValue("One parent", 1);
		}

		if ((oldParentsSize > 1) && (newParentsSize <= 1)) {
			messageStatistics.addToValue("Multiple parents", -1);
		}

		if ((newParentsSize > 1) && (oldParentsSize <= 1)) {
			messageStatistics.addToValue("Multiple parents", 1);
		}
	}

	public static void collectStatisticsOnMessageMerge(IAtomicMessage orig, IAtomicMessage duplicate) {
		if (!performanceLog.isDebugEnabled()) {
			return;  // Statistics are only collected when performance debug logging is enabled
		}

		// Remove the statistics that were added for the duplicate.
		removeDuplicateStatistics(duplicate);
	}

	/**
	 * Undoes the additions made when the duplicate was recorded, so the totals count the message
	 * once.
	 */
	private static void removeDuplicateStatistics(IAtomicMessage duplicate) {
		if (duplicate == null) {
			return;
		}

		final StateCounterUtil messageStatisticsUtil =
				StatisticsCollector.getStateCounterUtilByName("Atomic message statistics");

		// Message count
		messageStatisticsUtil.addToValue("MessageCount", -1);

		// Senders and recipients
		if (duplicate.getFrom() != null) {
			// Only decremented when a sender exists, matching the +1 made for it on arrival.
			messageStatisticsUtil.addToValue("#From", -1);
		}
		final List<IContact> to = duplicate.getTo();
		if (!ListUtil.isEmpty(to)) {
			messageStatisticsUtil.addToValue("#To", -to.size());
		}
		final List<IContact> cc = duplicate.getCc();
		if (!ListUtil.isEmpty(cc)) {
			messageStatisticsUtil.addToValue("#Cc", -cc.size());
		}
		final List<IContact> bcc = duplicate.getBcc();
		if (!ListUtil.isEmpty(bcc)) {
			messageStatisticsUtil.addToValue("#Bcc", -bcc.size());
		}

		// Parenting statistics - only top level
		final List<IAtomicMessage> parents = duplicate.getParents();
		if (!ListUtil.isEmpty(parents)) {
			// Passing null as the new list moves the duplicate's bucket into No parents, and the
			// -1 below takes it out again. A duplicate without parents only has No parents lowered
			// by one.
			collectParentingStatisticsForAM(DataModelUtil.toIdsList(parents), null);
		}
		final StateCounterUtil parentingStatisticsUtil =
				StatisticsCollector.getStateCounterUtilByName("Atomic message parenting statistics");
		parentingStatisticsUtil.addToValue("No parents", -1);
	}

	/**
	 * Records the time whether or not debug logging is on. With limits 300, 1000 and 3000, a time
	 * of 450 counts as Good and 3000 as Unacceptable.
	 */
	public static void collectPerformanceStatisticsForEmailDigestion(IEmail email, long emailDigestionTime) {
		SLACounter slaCounter = StatisticsCollector.getSLACounterUtilByName("Email processsing time: SLA counter");
		slaCounter.addValueByLimits(emailDigestionTime, 300, 1000, 3000);

		// Nothing more to do here if email is null. :)
		if (email == null) {
			return;
		}

		// Across single AM emails.
		if (email.getMessageIds().size() == 1) {
			SLACounter slaCounterSingleAms = StatisticsCollector.getSLACounterUtilByName("Email processsing time: SLA counter - single AMs email");
			// Single-message emails use wider limits, so the same 450 counts as Excellent here.
			slaCounterSingleAms.addValueByLimits(emailDigestionTime, 500, 1000, 5000);
		}


		// All emails with more than three AMs
		if (email.getMessageIds().size() > 3) {
			SLACounter slaCounterMultipleAms = StatisticsCollector.getSLACounterUtilByName("Email processsing time: SLA counter - more than three AMs");
			slaCounterMultipleAms.addValueByLimits(emailDigestionTime, 500, 1000, 5000);
		}
	}


}
