package com.valvoza.booklib.managers;

import android.content.Context;

import com.valvoza.booklib.engines.AccountProcessEngine;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 *
 */
public final class WorkflowMgr$$InjectAdapter extends Binding<WorkflowMgr> implements Provider<WorkflowMgr> {

  /**
   * Each binding matches one WorkflowMgr constructor parameter. They are resolved in attach and
   * read in get.
   */
  private Binding<IReportsMgr> reportsMgr;
  private Binding<IEmailSyncMgr> emailSyncMgr;
  private Binding<ICNCMgr> cncMgr;
  private Binding<AccountProcessEngine> accountProcessEngine;
  private Binding<ISystemStateValidator> stateValidator;
  private Binding<Context> context;

  /**
   * Creates a binding for injecting {@link WorkflowMgr}.
   */
  public WorkflowMgr$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get() builds a new
    // WorkflowMgr.
    super("com.valvoza.booklib.managers.WorkflowMgr", "members/com.valvoza.booklib.managers.WorkflowMgr", false, WorkflowMgr.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws RuntimeException if a binding cannot be created.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The "@...Proxy()/" prefix must match the @Proxy qualifier on the constructor parameter.
    // Unqualified parameters use the plain type name as their key.
    reportsMgr = (Binding<IReportsMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IReportsMgr", WorkflowMgr.class, getClass().getClassLoader());
    emailSyncMgr = (Binding<IEmailSyncMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", WorkflowMgr.class, getClass().getClassLoader());
    cncMgr = (Binding<ICNCMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.ICNCMgr", WorkflowMgr.class, getClass().getClassLoader());
    accountProcessEngine = (Binding<AccountProcessEngine>) linker.requestBinding("com.valvoza.booklib.engines.AccountProcessEngine", WorkflowMgr.class, getClass().getClassLoader());
    stateValidator = (Binding<ISystemStateValidator>) linker.requestBinding("com.valvoza.booklib.systemvalidation.ISystemStateValidator", WorkflowMgr.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", WorkflowMgr.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six are reported as get-dependencies so the linker can check the graph. None are added
    // to injectMembersBindings because WorkflowMgr has no injected fields.
    getBindings.add(reportsMgr);
    getBindings.add(emailSyncMgr);
    getBindings.add(cncMgr);
    getBindings.add(accountProcessEngine);
    getBindings.add(stateValidator);
    getBindings.add(context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WorkflowMgr get() {
    // The argument order must match the WorkflowMgr constructor's parameter order exactly.
    WorkflowMgr result = new WorkflowMgr(reportsMgr.get(), emailSyncMgr.get(), cncMgr.get(), accountProcessEngine.get(), stateValidator.get(), context.get());
    return result;
  }

}
