/*
 * Dagger 1 binding that builds a DBSyncEngine from six dependencies. attach resolves each binding
 * by key, and getDependencies reports them all as constructor dependencies. get builds a new
 * engine from their current values, so attach must run before get.
 */
package com.valvoza.booklib.engines.emailsync;

import android.content.Context;

import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.ISyncStateAccess;
import com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.utils.TimeUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DBSyncEngine$$InjectAdapter extends Binding<DBSyncEngine>
		implements Provider<DBSyncEngine> {
	private Binding<IEmailSyncMgr> emailSyncMgrProxy;
	private Binding<Context> context;
	private Binding<ISyncCatalogAccess> syncCatalogAccess;
	private Binding<TimeUtil> timeUtil;
	private Binding<SyncWindowHelper> syncWindowHelper;
	private Binding<ISyncStateAccess> syncStateAccess;

	public DBSyncEngine$$InjectAdapter() {
		// Not a singleton binding: get creates a fresh engine on every call, and each engine gets
		// its own analytics manager.
		super("com.valvoza.booklib.engines.emailsync.DBSyncEngine", "members/com.valvoza.booklib.engines.emailsync.DBSyncEngine", false, DBSyncEngine.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// The key carries the @Proxy qualifier prefix, so this resolves the proxied IEmailSyncMgr
		// binding, which matches the @Proxy parameter of DBSyncEngine's constructor, and not the
		// plain one.
		emailSyncMgrProxy = (Binding<IEmailSyncMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", DBSyncEngine.class, getClass().getClassLoader());
		context = (Binding<Context>) linker.requestBinding("android.content.Context", DBSyncEngine.class, getClass().getClassLoader());
		syncCatalogAccess = (Binding<ISyncCatalogAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", DBSyncEngine.class, getClass().getClassLoader());
		timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", DBSyncEngine.class, getClass().getClassLoader());
		syncWindowHelper = (Binding<SyncWindowHelper>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper", DBSyncEngine.class, getClass().getClassLoader());
		syncStateAccess = (Binding<ISyncStateAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncStateAccess", DBSyncEngine.class, getClass().getClassLoader());
	}

	/**
	 * injectMembersBindings stays empty because the engine receives everything through its
	 * constructor.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(emailSyncMgrProxy);
		getBindings.add(context);
		getBindings.add(syncCatalogAccess);
		getBindings.add(timeUtil);
		getBindings.add(syncWindowHelper);
		getBindings.add(syncStateAccess);
	}

	@Override
	public DBSyncEngine get() {
		// Argument order must match the constructor: manager proxy, context, catalog, time, window
		// helper, sync state.
		DBSyncEngine result = new DBSyncEngine(emailSyncMgrProxy.get(), context.get(),
		                                   syncCatalogAccess.get(), timeUtil.get(), syncWindowHelper.get(),
		                                   syncStateAccess.get());
		return result;
	}
}
