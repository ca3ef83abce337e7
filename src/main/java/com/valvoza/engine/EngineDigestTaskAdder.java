/*
 * Eagerly created singleton that turns email digest requests into EmailDigestTakBuilder tasks and
 * enqueues them on an EngineTaskQueue at the given priority. The queue must be supplied through
 * setEngineTaskQueue before syncAddDigestTask or canAddTask is called. Both syncAddDigestTask
 * overloads end in the first one.
 */
package com.valvoza.engine;

import android.content.Context;

import com.valvoza.engine.common.Callback;
import com.valvoza.engine.service.BackgroundEmailInfo;
import com.valvoza.engine.tasks.EmailDigestTakBuilder;

import org.apache.log4j.Logger;

public class EngineDigestTaskAdder {

	private static Logger LOG = Logger
			.getLogger(EngineDigestTaskAdder.class);
	
	private static final EngineDigestTaskAdder s_instance = new EngineDigestTaskAdder();
	
	private EngineTaskQueue m_engineTaskQueue;
	
	protected EngineDigestTaskAdder() {
	}
	
	public static EngineDigestTaskAdder getInstance() {
		return s_instance;
	}
	
	public void setEngineTaskQueue(EngineTaskQueue engineTaskQueue) {
		m_engineTaskQueue = engineTaskQueue;
	}
	
	
	/**
	 * Creates a digest task to run and add it to the engine work queue
	 * 
	 * @param context
	 * @param emailId
	 * @param priority
	 * @param timeStamp
	 * @param callBack
	 *            (can be null)
	 */
	public void syncAddDigestTask(Context context, long emailId,
			int priority , long timeStamp,
			final Callback<EngineDigestionResult> callBack) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("syncAddDigestTask() - create task builder and enqueu to the EngineTaskQueue");
		}
		// Any failure while building or enqueuing, including an unset queue, is only logged, so
		// the caller gets no exception and this method never invokes the callback itself.
		try {
			EmailDigestTakBuilder taskBuilder = new EmailDigestTakBuilder(
					context, emailId, priority , timeStamp, callBack);
			m_engineTaskQueue.enqueue(taskBuilder, priority);
		} catch (Exception e) {
			LOG.error(
					"syncAddDigestTask() - cannot add taskbuilder to the queue",
					e);
		}
	}
	
	/**
	 * Takes the context, current email id and timestamp from emailInfo and delegates.
	 */
	public void syncAddDigestTask(BackgroundEmailInfo emailInfo  , int priority ,
			final Callback<EngineDigestionResult> callBack) {
		syncAddDigestTask(emailInfo.context, emailInfo.currentEmailId,
				priority, emailInfo.currentEmailTimestamp, callBack);
	}
	
	/**
	 * Asks the queue whether a task for this message may be added.
	 */
	public boolean canAddTask(long messageId) {
		return m_engineTaskQueue.canAddTask(messageId);
	}
	
}
