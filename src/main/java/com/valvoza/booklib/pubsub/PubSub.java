package com.valvoza.booklib.pubsub;

import javax.inject.Inject;

/**
 * PubSub is an asynchronous message queue.
 * The simple design enqueues all messages to Android intent service. And the handling of the message
 * text is handled by the MsgExecutor per message
 */
public class PubSub implements IPubSubManagement{

	private PubSubEnqueuer mEnqueuer;
	
	@Inject public PubSub(PubSubEnqueuer enqueuer){
		mEnqueuer = enqueuer;
	}

	/**
	 * Send a message for async processing
	 */
	public void enqueue(SystemMsg msg) {
		mEnqueuer.enqueue(msg);
	}

	/**
	 * No queue lives in this class, so start and stop have nothing to do.
	 */
	public void start() {
		//Nothing to do
	}

	public void stop() {
		//Nothing to do
	}
	
}
