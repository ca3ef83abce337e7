/*
 * Dagger binding that supplies AnalysisMgrProxy instances. attach asks the linker for the IPubSub
 * binding, getDependencies reports that binding as a dependency, and get builds a proxy from the
 * bound IPubSub, so attach has to run before get.
 */
package com.valvoza.booklib.commands.analysis;

import com.valvoza.booklib.pubsub.IPubSub;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * An injection adapter for {@link AnalysisMgrProxy}.
 */
public final class AnalysisMgrProxy$$InjectAdapter extends Binding<AnalysisMgrProxy> implements Provider<AnalysisMgrProxy> {
  private Binding<IPubSub> pubSub;

  public AnalysisMgrProxy$$InjectAdapter() {
    super("com.valvoza.booklib.commands.analysis.AnalysisMgrProxy", "members/com.valvoza.booklib.commands.analysis.AnalysisMgrProxy", false, AnalysisMgrProxy.class);
  }

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key string has to match the IPubSub binding's key exactly, or the linker cannot resolve
    // it.
    pubSub = (Binding<IPubSub>)linker.requestBinding("com.valvoza.booklib.pubsub.IPubSub", AnalysisMgrProxy.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(pubSub);
  }

  @Override
  public AnalysisMgrProxy get() {
    // A new proxy is built on every call; nothing is cached here.
    AnalysisMgrProxy result = new AnalysisMgrProxy(pubSub.get());
    return result;
  }

}
