/*
 * Implements ICNCMgr by wrapping each call's argument in the matching helper's Msg and enqueuing
 * it on IPubSub. TimerCNCMgr and StartCNCMgr later apply these messages to a real ICNCMgr.
 */
package com.valvoza.booklib.commands.cnc;

import com.valvoza.booklib.managers.ICNCMgr;
import com.valvoza.booklib.pubsub.IPubSub;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class CNCMgrProxy implements ICNCMgr {

	private final static Logger LOG = Logger.getLogger(CNCMgrProxy.class);

	private IPubSub mPubSub;

	@Inject
	public CNCMgrProxy(IPubSub pubSub) {
		this.mPubSub = pubSub;
	}

	@Override
	public void timer(long timestampMillis) {
		mPubSub.enqueue(new TimerCNCMgr.Msg(timestampMillis));

	}

	@Override
	public void startUpdateConfigurationAndSendStats(WorkflowContextData workFlowContextData) {
		// The context object itself goes into the message.
		mPubSub.enqueue(new StartCNCMgr.Msg(workFlowContextData));
	}

}
