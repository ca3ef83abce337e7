package com.valvoza.booklib.managers;

import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.dataaccess.IBookStatisticsLastRunAccess;
import com.valvoza.booklib.dataaccess.IFilterSettingsAccess;
import com.valvoza.booklib.engines.reports.ReportAgent;
import com.valvoza.booklib.utils.IAccountDataUtil;
import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.Preferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CNCMgr>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Using the @Inject-annotated constructor to create instances.
 * </ul>
 */
public final class CNCMgr$$InjectAdapter extends Binding<CNCMgr> implements Provider<CNCMgr> {
  private Binding<ReportAgent> reportAgent;
  private Binding<IAccountDataUtil> accountUtil;
  private Binding<IFilterSettingsAccess> filterSettingsAccess;
  private Binding<IBookStatisticsLastRunAccess> bookStatisticsLastRunAccess;
  private Binding<TimerClient> timerClient;
  private Binding<ParseBookStatReport> parseBookStatReport;
  private Binding<TimeUtil> timeUtil;
  private Binding<IWorkflowMgr> workflowMgr;
  private Binding<Preferences> prefs;

  public CNCMgr$$InjectAdapter() {
    super("com.valvoza.booklib.managers.CNCMgr", "members/com.valvoza.booklib.managers.CNCMgr", false, CNCMgr.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name; only workflowMgr carries a qualifier prefix. A
    // key that matches no binding makes linking fail. get() dereferences these fields, so attach
    // must run first.
    reportAgent = (Binding<ReportAgent>) linker.requestBinding("com.valvoza.booklib.engines.reports.ReportAgent", CNCMgr.class, getClass().getClassLoader());
    accountUtil = (Binding<IAccountDataUtil>) linker.requestBinding("com.valvoza.booklib.utils.IAccountDataUtil", CNCMgr.class, getClass().getClassLoader());
    filterSettingsAccess = (Binding<IFilterSettingsAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.IFilterSettingsAccess", CNCMgr.class, getClass().getClassLoader());
    bookStatisticsLastRunAccess = (Binding<IBookStatisticsLastRunAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.IBookStatisticsLastRunAccess", CNCMgr.class, getClass().getClassLoader());
    timerClient = (Binding<TimerClient>) linker.requestBinding("com.valvoza.booklib.clients.TimerClient", CNCMgr.class, getClass().getClassLoader());
    parseBookStatReport = (Binding<ParseBookStatReport>) linker.requestBinding("com.valvoza.booklib.managers.ParseBookStatReport", CNCMgr.class, getClass().getClassLoader());
    timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", CNCMgr.class, getClass().getClassLoader());
    // The Proxy-qualified key matches the @Proxy on the constructor's workflow manager parameter.
    workflowMgr = (Binding<IWorkflowMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IWorkflowMgr", CNCMgr.class, getClass().getClassLoader());
    prefs = (Binding<Preferences>) linker.requestBinding("com.valvoza.emailcommon.Preferences", CNCMgr.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine constructor dependencies are listed so the linker resolves each one before get()
    // runs.
    getBindings.add(reportAgent);
    getBindings.add(accountUtil);
    getBindings.add(filterSettingsAccess);
    getBindings.add(bookStatisticsLastRunAccess);
    getBindings.add(timerClient);
    getBindings.add(parseBookStatReport);
    getBindings.add(timeUtil);
    getBindings.add(workflowMgr);
    getBindings.add(prefs);
  }

  @Override
  public CNCMgr get() {
    // Arguments are positional and follow the CNCMgr constructor parameter order.
    CNCMgr result = new CNCMgr(reportAgent.get(), accountUtil.get(), filterSettingsAccess.get(), bookStatisticsLastRunAccess.get(), timerClient.get(), parseBookStatReport.get(), timeUtil.get(), workflowMgr.get(), prefs.get());
    return result;
  }
}
