package com.valvoza.booklib.pubsub;

/**
 * Adds lifecycle calls; PubSub implements both as no-ops.
 */
public interface IPubSubManagement extends IPubSub{
	
	public void start();
	
	public void stop();
	
}
