/*
 * Implements IAnalysisMgr without doing the work itself: each call is wrapped in the matching
 * helper's Msg and enqueued on IPubSub. TimerAnalysisMgr and AnalyzeNewEmails later turn those
 * messages into commands on a real receiver.
 */
package com.valvoza.booklib.commands.analysis;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.managers.IAnalysisMgr;
import com.valvoza.booklib.pubsub.IPubSub;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class AnalysisMgrProxy implements IAnalysisMgr{
	
	private static Logger _log = Logger.getLogger(AnalysisMgrProxy.class.getName());

     private final IPubSub _pubSub;

	
	@Inject
    public AnalysisMgrProxy(IPubSub pubSub) {
		_pubSub = pubSub;
    }

	@Override
	public void timer(long timestampMillis) {
		_log.debug("timer started.");
		// Only the timestamp is queued; IAnalysisMgr.timer runs when the message becomes a
		// command.
		_pubSub.enqueue(new TimerAnalysisMgr.Msg(timestampMillis));
	}

	@Override
	public void analyzeNewEmails(SyncCommand command) {
		_log.debug("analyzeNewEmails started.");
		_pubSub.enqueue(new AnalyzeNewEmails.Msg(command));
		
	}
	
	
}
