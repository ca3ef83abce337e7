/*
 * Orders queue tasks so that higher priority values come first. Among tasks of equal priority,
 * email digest tasks with the later timestamp come first. Null tasks sort ahead of non-null ones,
 * and at equal priority, tasks with null builders sort ahead of the rest. Any other pair of
 * builder types compares as equal, which leaves their relative order unspecified.
 */
package com.valvoza.engine;

import com.valvoza.engine.tasks.EmailDigestTakBuilder;
import com.valvoza.engine.tasks.IPceTaskBuilder;
import com.valvoza.engine.tasks.IQueueTask;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class EngineTaskQueueComparator implements Comparator<IQueueTask> {
	private static Logger LOG = Logger.getLogger(EngineTaskQueueComparator.class);

    @Override
	public int compare(IQueueTask firstQueueTask, IQueueTask secondQueueTask) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("comparing tasks"));
		}
        // A null task ranks before any non-null one, and two nulls are equal, so the rest of the
        // method never dereferences null.
        if (firstQueueTask == null)
        {
            if (secondQueueTask == null)
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
        if (secondQueueTask == null)
        {
            return 1;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("comparing tasks: %s, %s", firstQueueTask.getTaskId(), secondQueueTask.getTaskId()));
        }

		// Boxed so Integer.compareTo can be used. For priorities 4 and 2 it gives a positive
		// value, and the negation below turns that negative, placing the priority-4 task first.
		Integer firstPriority = firstQueueTask.getPriority();
		int priorityCompareRes = firstPriority.compareTo(secondQueueTask.
				getPriority());
		if (priorityCompareRes != 0) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format(
						"comparing using priorities: %d, %d, ids %s %s",
						firstPriority, secondQueueTask.getPriority(),
                        firstQueueTask.getTaskId(),
                        secondQueueTask.getTaskId()));
			}
			return priorityCompareRes * -1; // Multiply by -1 so that higher priority values come first
		}
		else { // Priorities are equal - now we compare by time stamp
			IPceTaskBuilder<?, ?> firstTaskBuilder = firstQueueTask
					.getTaskBuilder();
			IPceTaskBuilder<?, ?> secondTaskBuilder = secondQueueTask
					.getTaskBuilder();
            // Only reached when priorities are equal. A null builder ranks first, matching the
            // null-task rule above.
            if (firstTaskBuilder == null)
            {
                if (secondTaskBuilder == null)
                {
                    return 0;
                }
                else
                {
                    return -1;
                }
            }
            if (secondTaskBuilder == null)
            {
                return 1;
            }

			if ((firstTaskBuilder instanceof EmailDigestTakBuilder)
					&& (secondTaskBuilder instanceof EmailDigestTakBuilder)) {
				EmailDigestTakBuilder firstTakBuilderConcrete = (EmailDigestTakBuilder) firstTaskBuilder;
				EmailDigestTakBuilder secondTakBuilderConcrete = (EmailDigestTakBuilder) secondTaskBuilder;
                Long firstTimestamp = firstTakBuilderConcrete.getTimestamp();
                if (LOG.isTraceEnabled())
				{
					LOG.trace(String.format(
							"comparing timestamps: %d, %d, ids %s %s",
                            firstTimestamp,
                            secondTakBuilderConcrete.getTimestamp(),
                            firstQueueTask.getTaskId(),
                            secondQueueTask.getTaskId()));
				}
				// Negated so that later timestamps come first. For 100 against 200, compareTo
				// gives -1, which is negated to 1, so the task stamped 200 is placed ahead.
				return firstTimestamp.compareTo(secondTakBuilderConcrete.getTimestamp()) * -1;
			}
			else {
				// Mixed or other builder types get 0, so equal-priority tasks of those types have
				// no defined order between them.
				LOG.warn(String.format(
						"Trying to compare to an unexpected type [%s, %s]. Treating the objects as equal (not larger or smaller)",
						firstQueueTask.getClass(), secondQueueTask.getClass()));
				return 0;
			}
		}
	}
}
