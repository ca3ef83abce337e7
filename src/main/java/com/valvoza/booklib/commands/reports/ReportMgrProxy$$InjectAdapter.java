/*
 * A Dagger binding that builds ReportMgrProxy instances. attach looks up the IPubSub binding,
 * getDependencies reports it to the graph, and get builds a new proxy around the pub/sub that
 * binding provides. attach has to run before get, because pubSub stays null until then.
 */
package com.valvoza.booklib.commands.reports;

import com.valvoza.booklib.pubsub.IPubSub;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReportMgrProxy$$InjectAdapter extends Binding<ReportMgrProxy> implements Provider<ReportMgrProxy> {
  private Binding<IPubSub> pubSub;

  public ReportMgrProxy$$InjectAdapter() {
    // The two keys name the provided type and its members-injection form. false marks the binding
    // as not a singleton.
    super("com.valvoza.booklib.commands.reports.ReportMgrProxy", "members/com.valvoza.booklib.commands.reports.ReportMgrProxy", false, ReportMgrProxy.class);
  }

  @Override
  public void attach(Linker linker) {
    pubSub = (Binding<IPubSub>) linker.requestBinding("com.valvoza.booklib.pubsub.IPubSub", ReportMgrProxy.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(pubSub);
  }

  @Override
  public ReportMgrProxy get() {
    // Each call builds a new proxy.
    ReportMgrProxy result = new ReportMgrProxy(pubSub.get());
    return result;
  }

}
