package com.valvoza.booklib.pubsub;

/**
 * Entry point for publishing a SystemMsg; both PubSub and PubSubEnqueuer implement it.
 */
public interface IPubSub {
	public void enqueue(SystemMsg msg);
}
