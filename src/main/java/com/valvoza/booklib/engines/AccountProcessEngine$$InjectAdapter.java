/*
 * Dagger 1 binding that builds an AccountProcessEngine through its constructor. The linker calls
 * attach to resolve the five dependency bindings by type-name key, and getDependencies reports
 * them so the graph can link and check them. get then passes their current values to a new engine.
 * get relies on attach having run, since the binding fields stay null until then.
 */
package com.valvoza.booklib.engines;

import android.content.Context;

import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.utils.IAccountDataUtil;
import com.valvoza.booklib.utils.TimeUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AccountProcessEngine$$InjectAdapter extends Binding<AccountProcessEngine>
		implements Provider<AccountProcessEngine> {
	private Binding<TimeUtil> timeUtil;
	private Binding<ISyncCatalogAccess> syncCatalogAccess;
	private Binding<IAccountDataUtil> accountDataUtil;
	private Binding<SyncCommandRequestStateHanlderAccess> syncCommandRequestStateHanlderAccess;
	private Binding<Context> context;

	public AccountProcessEngine$$InjectAdapter() {
		// The provide key and members key name the engine, and false marks this binding as not
		// singleton, so get itself builds a new engine on every call.
		super("com.valvoza.booklib.engines.AccountProcessEngine", "members/com.valvoza.booklib.engines.AccountProcessEngine", false, AccountProcessEngine.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each request uses the dependency's type name as key and AccountProcessEngine as the
		// requiring class; the five requests cover every constructor parameter.
		timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", AccountProcessEngine.class, getClass().getClassLoader());
		syncCatalogAccess = (Binding<ISyncCatalogAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", AccountProcessEngine.class, getClass().getClassLoader());
		accountDataUtil = (Binding<IAccountDataUtil>) linker.requestBinding("com.valvoza.booklib.utils.IAccountDataUtil", AccountProcessEngine.class, getClass().getClassLoader());
		syncCommandRequestStateHanlderAccess = (Binding<SyncCommandRequestStateHanlderAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess", AccountProcessEngine.class, getClass().getClassLoader());
		context = (Binding<Context>) linker.requestBinding("android.content.Context", AccountProcessEngine.class, getClass().getClassLoader());
	}

	/**
	 * All five bindings go to getBindings because they feed the constructor; injectMembersBindings
	 * stays empty as nothing is injected into fields.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(timeUtil);
		getBindings.add(syncCatalogAccess);
		getBindings.add(accountDataUtil);
		getBindings.add(syncCommandRequestStateHanlderAccess);
		getBindings.add(context);
	}

	@Override
	public AccountProcessEngine get() {
		// Arguments follow the constructor's parameter order: time, catalog, account data, command
		// state, context.
		AccountProcessEngine result = new AccountProcessEngine(timeUtil.get(), syncCatalogAccess.get(),
		                                   accountDataUtil.get(), syncCommandRequestStateHanlderAccess.get(),
		                                   context.get());
		return result;
	}
}
