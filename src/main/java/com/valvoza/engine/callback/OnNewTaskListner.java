/*
 * Listener with one callback that receives the id of a waiting high-priority queue task.
 */
package com.valvoza.engine.callback;

public interface OnNewTaskListner {
	
	void onHighPriorityTaskWaiting(String queueTaskId);
}
