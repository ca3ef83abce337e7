package com.valvoza.booklib.managers;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalysisMgrFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Using the @Inject-annotated constructor to create instances.
 * </ul>
 */
public final class AnalysisMgrFactory$$InjectAdapter extends Binding<AnalysisMgrFactory> implements Provider<AnalysisMgrFactory> {
  private Binding<Provider<IAnalysisMgr>> analysisMgrProvider;

  public AnalysisMgrFactory$$InjectAdapter() {
    super("com.valvoza.booklib.managers.AnalysisMgrFactory", "members/com.valvoza.booklib.managers.AnalysisMgrFactory", false, AnalysisMgrFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Requests the Provider itself under the Actual qualifier. The key text must match the bound
    // key exactly.
    analysisMgrProvider = (Binding<Provider<IAnalysisMgr>>) linker.requestBinding("@com.valvoza.booklib.infra.init.Actual()/javax.inject.Provider<com.valvoza.booklib.managers.IAnalysisMgr>", AnalysisMgrFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(analysisMgrProvider);
  }

  @Override
  public AnalysisMgrFactory get() {
    // Passes the provider, not an instance, so each build() performs a fresh lookup.
    AnalysisMgrFactory result = new AnalysisMgrFactory(analysisMgrProvider.get());
    return result;
  }
}
