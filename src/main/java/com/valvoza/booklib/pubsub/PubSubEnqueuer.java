package com.valvoza.booklib.pubsub;

import android.content.Context;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class PubSubEnqueuer implements IPubSub{

    private static final Logger LOG = Logger.getLogger(PubSubEnqueuer.class);
    
	private Context mContext;
	
	@Inject public PubSubEnqueuer(Context context){
		mContext = context;
	}

	public void enqueue(SystemMsg msg) {
		// msg must be non-null, because toString runs before any type check.
		LogMF.debug(LOG, "About to enqueue message {0}", msg.toString());
		// Checked before the SystemMsg branch, which every non-null message would otherwise take.
		if (msg instanceof BigSystemMsg){
			enqueueBigMsg((BigSystemMsg)msg);
		} else if (msg instanceof SystemMsg) {
			enqueueMsg(msg);
		} else {
			throw new IllegalStateException("Enqueue failed. Uknown message type+ " + msg);
		}
	}

	private void enqueueBigMsg(BigSystemMsg msg) {
		BookIntentService.enqueueBigMsg(mContext, msg);
	}
	
	private void enqueueMsg(SystemMsg msg) {
		BookIntentService.enqueueMsg(mContext, msg);
	}
}
