/*
 * A Dagger binding that builds WorkflowMgrProxy instances. attach looks up the IPubSub binding,
 * getDependencies reports it to the graph, and get builds a new proxy around the provided pub/sub.
 * attach has to run before get, because pubSub stays null until then.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.pubsub.IPubSub;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WorkflowMgrProxy$$InjectAdapter extends Binding<WorkflowMgrProxy> implements Provider<WorkflowMgrProxy> {
  private Binding<IPubSub> pubSub;

  public WorkflowMgrProxy$$InjectAdapter() {
    // The two keys name the provided type and its members-injection form. false marks the binding
    // as not a singleton.
    super("com.valvoza.booklib.commands.workflow.WorkflowMgrProxy", "members/com.valvoza.booklib.commands.workflow.WorkflowMgrProxy", false, WorkflowMgrProxy.class);
  }

  @Override
  public void attach(Linker linker) {
    pubSub = (Binding<IPubSub>) linker.requestBinding("com.valvoza.booklib.pubsub.IPubSub", WorkflowMgrProxy.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(pubSub);
  }

  @Override
  public WorkflowMgrProxy get() {
    // Each call builds a new proxy.
    WorkflowMgrProxy result = new WorkflowMgrProxy(pubSub.get());
    return result;
  }

}
