package com.valvoza.atomicMessageComparing;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class OriginalityDataUtil {
	private static final Logger log = Logger.getLogger( OriginalityDataUtil.class );
	private static final Logger shortTermLog = Logger.getLogger("shortterm." + log.getName());
	
	/**
	 * Each call adds one piece of evidence, named by nameOfStatusUpdate, about whether the pair
	 * can be duplicates. A "not duplicates" verdict wins over both originality flags. Both flags
	 * set counts as a conflict. Otherwise only the flagged message can become the original, and
	 * only the first such decision is stored. With neither flag set the status is left as it is.
	 */
	public static void updateOriginalityStatus(OriginalityData currentStatus,IAtomicMessage message1,IAtomicMessage message2, boolean canBeDuplicates, boolean msg1MustBeOrig, boolean msg2MustBeOrig, String nameOfStatusUpdate){

		// if one of the previous decision was that the messages can't be duplicates - no point in updating the status 
		if (!currentStatus.canBeDuplicates()){
			// Once canBeDuplicates is false the status is final, because every later call stops
			// here.
			return;
		}

		// Counter keys are nameOfStatusUpdate plus a fixed suffix, so each evidence source is
		// counted separately.
		StateCounterUtil originalityReasonCounter = StatisticsCollector.getStateCounterUtilByName("UpdateOriginalityStatusReasonCounter");//just for debug

		if (!canBeDuplicates){
			originalityReasonCounter.addToValue( nameOfStatusUpdate + " not duplicates" , 1 );//just for debug
			if (shortTermLog.isTraceEnabled()){
				LogMF.trace(shortTermLog,"msgs found not to be duplicates - [{0}] and [{1}]. They will not be considered duplicates. Conflict found based on [{2}]" , message1 , message2 , nameOfStatusUpdate);
			}
			currentStatus.setCanBeDuplicates(false);
			return;
		}
		
		// both messages can not be original ?? Seems and invalid case. 
		if (msg1MustBeOrig && msg2MustBeOrig){
			originalityReasonCounter.addToValue( nameOfStatusUpdate + " originality conflict (with self)" , 1 );//just for debug
			LogMF.debug(shortTermLog,"Both msgs found to be the original - [{0}] and [{1}]. They will not be considered duplicates. Conflict found based on [{2}]" , message1 , message2 , nameOfStatusUpdate);
			currentStatus.setCanBeDuplicates(false);
			return;
		}

		// first message must be the original
		if (msg1MustBeOrig){
			// if we previously found a conflict in the original - it is invalid to mark a message more than once as the original
			// this conflict was not with the same message - since the previous check found this conflict
			if (currentStatus.isOriginalityKnown() && message2.equals(currentStatus.getOriginal())){
				// An earlier call made message2 the original, so this claim for message1
				// contradicts it and rules the pair out. If the known original is message1 or a
				// third message, the branch returns without any change.
				originalityReasonCounter.addToValue( nameOfStatusUpdate + " originality conflict (with other)" , 1 );//just for debug
				logOriginalityConflict(message1, message2, nameOfStatusUpdate);
				currentStatus.setCanBeDuplicates(false);
				return;
			}

			// if the original status is not set, we set it now to the first message that was found to be the original. 
			if (!currentStatus.isOriginalityKnown()){
				// Reached only when no original is known, so an earlier decision is never
				// overwritten. Original, duplicate and the known flag are always set together.
				originalityReasonCounter.addToValue( nameOfStatusUpdate + " originality decision" , 1 );//just for debug
				LogMF.trace(shortTermLog, "Message 1 must be the original. Based on [{0}]" , nameOfStatusUpdate);
				currentStatus.setOriginal(message1);
				currentStatus.setDuplicate(message2);
				currentStatus.setOriginalityKnown(true);
			}

			return;
		}
		
		// second message must be the original
		if (msg2MustBeOrig){
			// if we previously found a conflict in the original - it is invalid to mark a message more than once as the original
			// this conflict was not with the same message - since the previous check found this conflict
			if (currentStatus.isOriginalityKnown() && message1.equals(currentStatus.getOriginal())){
				// This mirrors the message1 case with the roles swapped. The logging arguments are
				// swapped too, so the message now claimed as original is printed first.
				originalityReasonCounter.addToValue( nameOfStatusUpdate + " originality conflict (with other)" , 1 );//just for debug
				logOriginalityConflict(message2, message1, nameOfStatusUpdate);
				currentStatus.setCanBeDuplicates(false);
				return;
			}

			// if the original status is not set, we set it now to the first message that was found to be the original. 
			if (!currentStatus.isOriginalityKnown()){
				originalityReasonCounter.addToValue( nameOfStatusUpdate + " originality decision" , 1 );//just for debug
				LogMF.trace(shortTermLog, "Message 2 must be the original. Based on [{0}]" , nameOfStatusUpdate);
				currentStatus.setOriginal(message2);
				currentStatus.setDuplicate(message1);
				currentStatus.setOriginalityKnown(true);
			}

			return;
		}
	}

	private static void logOriginalityConflict(IAtomicMessage message1, IAtomicMessage message2, String conflictReason) {
		LogMF.debug(shortTermLog,"Conflict when deciding which message is original - [{0}] is [{1}] but [{2}] is already marked as the only possible original. Messages can't be duplicates" , message1 , conflictReason , message2);
	}

	/**
	 * A null argument leaves that level untouched. A value equal to the current one is not set
	 * again. Values replace the current ones without comparison, so a later call can also lower
	 * either level.
	 */
	public static void updateOriginalityStatusCertainty(OriginalityData currentStatus,AtomicMessageComparisonCertainty maxCertainty,AtomicMessageComparisonCertainty suspectedCertainty, String nameOfStatusUpdate) {
		if (maxCertainty != null && currentStatus.getMaxCertaintyLevel() != maxCertainty) {
			if (shortTermLog.isTraceEnabled()){
				LogMF.trace(shortTermLog,"Updating max certainty to from {0} to {1} based on {2}." , 
						currentStatus.getMaxCertaintyLevel() , maxCertainty , nameOfStatusUpdate);
			}
			currentStatus.setMaxCertaintyLevel(maxCertainty);
		}
		if (suspectedCertainty != null && suspectedCertainty != currentStatus.getSuspectedCertaintyLevel()){
			if (shortTermLog.isTraceEnabled()){
				LogMF.trace(shortTermLog,"Updating suspected certainty from {0} to {1} based on {2}." , 
						currentStatus.getSuspectedCertaintyLevel() , suspectedCertainty , nameOfStatusUpdate);
			}
			currentStatus.setSuspectedCertaintyLevel(suspectedCertainty);
		}
	}
}
