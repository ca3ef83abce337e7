/*
 * Dagger binding that builds ReportsMgr. attach requests six bindings by key, and getDependencies
 * lists the same six for graph checking. The IWorkflowMgr key carries the Proxy qualifier, so it
 * resolves to what the graph binds under that qualifier, not to the plain interface. get reads
 * each binding and passes the values to the constructor.
 */
package com.valvoza.booklib.managers;

import android.content.Context;

import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.engines.reports.ReportsEngine;
import com.valvoza.booklib.utils.TimeUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReportsMgr$$InjectAdapter extends Binding<ReportsMgr> implements Provider<ReportsMgr> {
  private Binding<ReportsEngine> reportEngine;
  private Binding<TimerClient> timerClient;
  private Binding<Context> context;
  private Binding<IWorkflowMgr> workflowMgr;
  private Binding<TimeUtil> timeUtil;
  private Binding<ISyncCatalogAccess> syncCatalogAccess;

  public ReportsMgr$$InjectAdapter() {
    // Non-singleton, so each get call creates a new ReportsMgr and with it a new
    // GoogleAnalyticsBackgroundManager.
    super("com.valvoza.booklib.managers.ReportsMgr", "members/com.valvoza.booklib.managers.ReportsMgr", false, ReportsMgr.class);
  }

  @Override
  public void attach(Linker linker) {
    reportEngine = (Binding<ReportsEngine>) linker.requestBinding("com.valvoza.booklib.engines.reports.ReportsEngine", ReportsMgr.class, getClass().getClassLoader());
    timerClient = (Binding<TimerClient>) linker.requestBinding("com.valvoza.booklib.clients.TimerClient", ReportsMgr.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ReportsMgr.class, getClass().getClassLoader());
    // The key string must match both the qualifier and the type exactly. Using the unqualified
    // IWorkflowMgr key would bind a different provider, or fail linking if none exists.
    workflowMgr = (Binding<IWorkflowMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IWorkflowMgr", ReportsMgr.class, getClass().getClassLoader());
    timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", ReportsMgr.class, getClass().getClassLoader());
    syncCatalogAccess = (Binding<ISyncCatalogAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", ReportsMgr.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(reportEngine);
    getBindings.add(timerClient);
    getBindings.add(context);
    getBindings.add(workflowMgr);
    getBindings.add(timeUtil);
    getBindings.add(syncCatalogAccess);
  }

  @Override
  public ReportsMgr get() {
    // The argument order must follow the constructor: engine, timer, context, workflow, time
    // utility, catalog.
    ReportsMgr result = new ReportsMgr(reportEngine.get(), timerClient.get(), context.get(), workflowMgr.get(), timeUtil.get(), syncCatalogAccess.get());
    return result;
  }

}
