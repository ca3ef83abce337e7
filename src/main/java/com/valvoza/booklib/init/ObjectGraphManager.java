package com.valvoza.booklib.init;

import android.content.Context;

import com.valvoza.booklib.clients.BookManagerHelperClient;
import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil;
import com.valvoza.booklib.engines.emailsync.ImapSyncUtil;
import com.valvoza.booklib.pubsub.MsgExecutor;

import dagger.ObjectGraph;

public class ObjectGraphManager {
	private static ObjectGraphManager sInstace = null;
	private ObjectGraph mGraph;
	private Object mInitModule;
	private Context mContext;
	
	
	
	private ObjectGraphManager(Context context){
		mContext = context;
		mInitModule = new DaggerSystemInit(mContext);
		init();
	}
	
	/**
	 * Process-wide singleton. Only the context from the first call is kept; later contexts are
	 * ignored.
	 */
	public synchronized static ObjectGraphManager getInstance(Context context){
		if(sInstace == null){
			sInstace = new ObjectGraphManager(context);
		}
		return sInstace;
	}

	//Intended solely for tests; replaces the module and rebuilds the object graph
	public void setTestingModule(Object initModule){
		
		mInitModule = initModule;
		init();
	}
	private void init() {
        // Replaces the whole graph. Objects already returned by the getters still point at the old
        // graph's instances.
        mGraph = ObjectGraph.create(mInitModule);
	}
	
	/**
	 * Each getter resolves from the current graph, so calls after setTestingModule see the test
	 * bindings.
	 */
	public TimerClient getTimerClient(){
		return mGraph.get(TimerClient.class);
	}
	public MsgExecutor getMessageExecutor(){
		return mGraph.get(MsgExecutor.class);
	}

	public BookManagerHelperClient getBookManagerHelperClient(){
		return mGraph.get(BookManagerHelperClient.class);
	}
	public ImapSyncUtil getImapSyncUtilClient() {
		return mGraph.get(ImapSyncUtil.class);
	}
	public ExchangeSyncUtil getExchangeSyncUtilClient() {
		return mGraph.get(ExchangeSyncUtil.class);
	}

	

}
