/*
 * Dagger binding that builds ReportsMgrFactory from a Provider of IReportsMgr, requested under the
 * Actual qualifier key. It hands over the provider itself rather than an instance, so no
 * IReportsMgr is created until the factory asks for one. Each get call creates a new factory.
 */
package com.valvoza.booklib.managers;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReportsMgrFactory$$InjectAdapter extends Binding<ReportsMgrFactory> implements Provider<ReportsMgrFactory> {
  private Binding<Provider<IReportsMgr>> reportsMgrProvider;

  public ReportsMgrFactory$$InjectAdapter() {
    super("com.valvoza.booklib.managers.ReportsMgrFactory", "members/com.valvoza.booklib.managers.ReportsMgrFactory", false, ReportsMgrFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    reportsMgrProvider = (Binding<Provider<IReportsMgr>>) linker.requestBinding("@com.valvoza.booklib.infra.init.Actual()/javax.inject.Provider<com.valvoza.booklib.managers.IReportsMgr>", ReportsMgrFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(reportsMgrProvider);
  }

  @Override
  public ReportsMgrFactory get() {
    ReportsMgrFactory result = new ReportsMgrFactory(reportsMgrProvider.get());
    return result;
  }

}
