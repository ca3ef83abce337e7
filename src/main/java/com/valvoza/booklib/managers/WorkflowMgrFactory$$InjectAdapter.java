package com.valvoza.booklib.managers;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 *
 */
public final class WorkflowMgrFactory$$InjectAdapter extends Binding<WorkflowMgrFactory> implements Provider<WorkflowMgrFactory> {

  private Binding<Provider<IWorkflowMgr>> workflowMgrProvider;

  /**
   * Creates a binding for injecting {@link WorkflowMgrFactory}.
   */
  public WorkflowMgrFactory$$InjectAdapter() {
    // Not a singleton, so every get() creates a new factory.
    super("com.valvoza.booklib.managers.WorkflowMgrFactory", "members/com.valvoza.booklib.managers.WorkflowMgrFactory", false, WorkflowMgrFactory.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws RuntimeException if a binding cannot be created.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key asks for the Provider itself, qualified with @Actual. No workflow manager is created
    // while linking; one is built only when build() calls get().
    workflowMgrProvider = (Binding<Provider<IWorkflowMgr>>) linker.requestBinding("@com.valvoza.booklib.infra.init.Actual()/javax.inject.Provider<com.valvoza.booklib.managers.IWorkflowMgr>", WorkflowMgrFactory.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(workflowMgrProvider);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WorkflowMgrFactory get() {
    // The provider is passed through unchanged. Nothing is resolved from it here.
    WorkflowMgrFactory result = new WorkflowMgrFactory(workflowMgrProvider.get());
    return result;
  }

}
