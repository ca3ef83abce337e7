package com.valvoza.booklib.clients;

import com.valvoza.booklib.managers.ICNCMgr;
import com.valvoza.booklib.managers.IReportsMgr;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.IBookAlarmManager;
import com.valvoza.booklib.utils.TimeUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code TimerClient}
 */
public final class TimerClient$$InjectAdapter extends Binding<TimerClient> implements Provider<TimerClient> {
  private Binding<IBookAlarmManager> alarmManager;
  private Binding<TimeUtil> timeUtil;
  private Binding<IWorkflowMgr> workflowMgr;
  private Binding<IReportsMgr> reportsMgr;
  private Binding<ICNCMgr> cncManager;

  public TimerClient$$InjectAdapter() {
    // The binding is not a singleton, so every get() creates a new TimerClient with its own
    // dependencies.
    super("com.valvoza.booklib.clients.TimerClient", "members/com.valvoza.booklib.clients.TimerClient", false, TimerClient.class);
  }

  /**
   * Used internally.
   */
  @Override
  @SuppressWarnings("unchecked") // uses unchecked cast to Binding<IBookAlarmManager>
  public void attach(Linker linker) {
    // The alarm manager and TimeUtil use plain type-name keys with no qualifier.
    alarmManager = (Binding<IBookAlarmManager>) linker.requestBinding("com.valvoza.booklib.pubsub.IBookAlarmManager", TimerClient.class, getClass().getClassLoader());
    timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", TimerClient.class, getClass().getClassLoader());
    // The "@...Proxy()/" prefix selects only bindings qualified with @Proxy. If the annotation
    // changes on the TimerClient constructor, this key must change with it.
    workflowMgr = (Binding<IWorkflowMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IWorkflowMgr", TimerClient.class, getClass().getClassLoader());
    reportsMgr = (Binding<IReportsMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IReportsMgr", TimerClient.class, getClass().getClassLoader());
    cncManager = (Binding<ICNCMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.ICNCMgr", TimerClient.class, getClass().getClassLoader());
  }

  /**
   * Used internally.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings must be listed so each is linked before get() calls it.
    getBindings.add(alarmManager);
    getBindings.add(timeUtil);
    getBindings.add(workflowMgr);
    getBindings.add(reportsMgr);
    getBindings.add(cncManager);
  }

  /**
   * Used internally.
   */
  @Override
  public TimerClient get() {
    // The argument order must match the TimerClient constructor: alarm manager, time util,
    // workflow, reports, CNC.
    TimerClient result = new TimerClient(alarmManager.get(), timeUtil.get(), workflowMgr.get(), reportsMgr.get(), cncManager.get());
    return result;
  }

}
