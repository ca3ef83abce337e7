package com.valvoza.booklib.managers;

import com.valvoza.booklib.engines.filter.FilterEngine;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalysisMgr>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Using the @Inject-annotated constructor to create instances.
 * </ul>
 */
public final class AnalysisMgr$$InjectAdapter extends Binding<AnalysisMgr> implements Provider<AnalysisMgr> {
  private Binding<FilterEngine> filterEngine;
  private Binding<IEmailSyncMgr> emailSyncMgr;

  public AnalysisMgr$$InjectAdapter() {
    super("com.valvoza.booklib.managers.AnalysisMgr", "members/com.valvoza.booklib.managers.AnalysisMgr", false, AnalysisMgr.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key text carries the Proxy qualifier and must match a binding key exactly, or linking
    // fails.
    emailSyncMgr = (Binding<IEmailSyncMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", AnalysisMgr.class, getClass().getClassLoader());
    filterEngine = (Binding<FilterEngine>) linker.requestBinding("com.valvoza.booklib.engines.filter.FilterEngine", AnalysisMgr.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are declared as dependencies so the linker resolves them before get() uses
    // them.
    getBindings.add(emailSyncMgr);
    getBindings.add(filterEngine);
  }

  @Override
  public AnalysisMgr get() {
    // Argument order follows the constructor: sync manager first, then filter engine.
    AnalysisMgr result = new AnalysisMgr(emailSyncMgr.get(), filterEngine.get());
    return result;
  }
}
