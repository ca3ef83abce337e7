/*
 * Dagger binding that supplies CNCMgrProxy instances. attach requests the IPubSub binding from the
 * linker, getDependencies reports it, and get constructs a proxy around the bound IPubSub. The
 * field stays null until attach runs.
 */
package com.valvoza.booklib.commands.cnc;

import com.valvoza.booklib.pubsub.IPubSub;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * An injection adapter for {@link CNCMgrProxy}.
 */
public final class CNCMgrProxy$$InjectAdapter extends Binding<CNCMgrProxy> implements Provider<CNCMgrProxy> {
  private Binding<IPubSub> pubSub;

  public CNCMgrProxy$$InjectAdapter() {
    super("com.valvoza.booklib.commands.cnc.CNCMgrProxy", "members/com.valvoza.booklib.commands.cnc.CNCMgrProxy", false, CNCMgrProxy.class);
  }

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key string has to match the IPubSub binding's key, or linking fails.
    pubSub = (Binding<IPubSub>)linker.requestBinding("com.valvoza.booklib.pubsub.IPubSub", CNCMgrProxy.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(pubSub);
  }

  @Override
  public CNCMgrProxy get() {
    // A fresh proxy is built on each call.
    CNCMgrProxy result = new CNCMgrProxy(pubSub.get());
    return result;
  }

}
