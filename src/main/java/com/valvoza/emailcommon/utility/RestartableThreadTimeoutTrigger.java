package com.valvoza.emailcommon.utility;

/**
 * Runs a task on a worker thread once a timeout has passed. Starting a trigger again replaces the
 * waiting task and restarts the timeout.
 */
public class RestartableThreadTimeoutTrigger {

	private Runnable m_task;
	private final TimeoutTrigger m_timeoutTrigger = TimeoutTrigger.createAndStartTimeoutTrigger(new IIntLongCallbale() {
		@Override
		public void run(int triggerId, long timeout) {
			Runnable task;
			synchronized (RestartableThreadTimeoutTrigger.this) {
				task = m_task;
				m_task = null;
			}
			if (task != null) {
				task.run();
			}
		}
	});

	public synchronized void startTrigger(Runnable task, long timeoutMillis) {
		m_task = task;
		m_timeoutTrigger.startTrigger(0, timeoutMillis);
	}
}
