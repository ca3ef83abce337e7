/*
 * Dagger binding that builds CNCMgrFactory. attach asks the linker for the @Actual
 * Provider<ICNCMgr> binding, getDependencies reports it so the graph links it, and get passes that
 * provider to the constructor. get needs attach to have run first, because until then the provider
 * field is still null.
 */
package com.valvoza.booklib.managers;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of a @Inject constructor.
 */
public final class CNCMgrFactory$$InjectAdapter extends Binding<CNCMgrFactory> implements Provider<CNCMgrFactory> {
  private Binding<Provider<ICNCMgr>> provider;

  public CNCMgrFactory$$InjectAdapter() {
    super("com.valvoza.booklib.managers.CNCMgrFactory", "members/com.valvoza.booklib.managers.CNCMgrFactory", false, CNCMgrFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    provider = (Binding<Provider<ICNCMgr>>)linker.requestBinding("@com.valvoza.booklib.infra.init.Actual()/javax.inject.Provider<com.valvoza.booklib.managers.ICNCMgr>",
    		CNCMgrFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(provider);
  }

  @Override
  public CNCMgrFactory get() {
    // Each call creates a new factory, since the binding was registered with the singleton flag
    // set to false.
    final CNCMgrFactory result = new CNCMgrFactory(provider.get());
    return result;
  }

}
