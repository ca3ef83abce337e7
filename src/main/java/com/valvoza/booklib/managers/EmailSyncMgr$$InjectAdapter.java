/*
 * Dagger binding that builds EmailSyncMgr from nine dependencies. attach requests one binding per
 * constructor parameter by key, and getDependencies reports all nine so the linker resolves them
 * before use. get then reads each binding in constructor order and calls the constructor. The
 * workflow, self and analysis managers are requested under the @Proxy qualifier, and the rest use
 * bare type keys. Calls must follow Dagger's order: attach, then linking, then get.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.dataaccess.ISyncStateAccess;
import com.valvoza.booklib.engines.emailsync.DBSyncEngine;
import com.valvoza.booklib.engines.emailsync.EmailSyncEngine;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory;
import com.valvoza.booklib.utils.IAccountDataUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of a @Inject constructor.
 */
public final class EmailSyncMgr$$InjectAdapter extends Binding<EmailSyncMgr> implements Provider<EmailSyncMgr> {
  private Binding<IWorkflowMgr> workflowMgr;
  private Binding<IEmailSyncMgr> selfQueue;
  private Binding<EmailSyncEngine> engine;
  private Binding<IAnalysisMgr> analsysMgr;
  private Binding<IAccountDataUtil> accountDataUtli;
  private Binding<ISyncStateAccess> syncStateAccess;
  private Binding<IEmailSyncUtilFactory> syncUtilFacotry;
  private Binding<TimerClient> timerClient;
  private Binding<DBSyncEngine> dbSyncEngine;

  public EmailSyncMgr$$InjectAdapter() {
    // The false flag marks the binding as not singleton, so each get builds a new EmailSyncMgr.
    super("com.valvoza.booklib.managers.EmailSyncMgr", "members/com.valvoza.booklib.managers.EmailSyncMgr", false, EmailSyncMgr.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key string must match a provided key exactly, qualifier prefix included, and a key with
    // no matching binding makes linking fail. The selfQueue binding asks for the @Proxy
    // IEmailSyncMgr, which is the same interface EmailSyncMgr implements.
    workflowMgr = (Binding<IWorkflowMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IWorkflowMgr", EmailSyncMgr.class, getClass().getClassLoader());
    selfQueue = (Binding<IEmailSyncMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", EmailSyncMgr.class, getClass().getClassLoader());
    engine = (Binding<EmailSyncEngine>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.EmailSyncEngine", EmailSyncMgr.class, getClass().getClassLoader());
    analsysMgr = (Binding<IAnalysisMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IAnalysisMgr", EmailSyncMgr.class, getClass().getClassLoader());
    accountDataUtli = (Binding<IAccountDataUtil>) linker.requestBinding("com.valvoza.booklib.utils.IAccountDataUtil", EmailSyncMgr.class, getClass().getClassLoader());
    syncStateAccess = (Binding<ISyncStateAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncStateAccess", EmailSyncMgr.class, getClass().getClassLoader());
    syncUtilFacotry = (Binding<IEmailSyncUtilFactory>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory", EmailSyncMgr.class, getClass().getClassLoader());
    timerClient = (Binding<TimerClient>) linker.requestBinding("com.valvoza.booklib.clients.TimerClient", EmailSyncMgr.class, getClass().getClassLoader());
    dbSyncEngine = (Binding<DBSyncEngine>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.DBSyncEngine", EmailSyncMgr.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled; injectMembersBindings is left untouched because EmailSyncMgr has
    // no injected fields.
    getBindings.add(workflowMgr);
    getBindings.add(selfQueue);
    getBindings.add(engine);
    getBindings.add(analsysMgr);
    getBindings.add(accountDataUtli);
    getBindings.add(syncStateAccess);
    getBindings.add(syncUtilFacotry);
    getBindings.add(timerClient);
    getBindings.add(dbSyncEngine);
  }

  @Override
  public EmailSyncMgr get() {
    // Arguments are passed by position, so this order must follow the constructor's parameter list
    // exactly.
    final EmailSyncMgr result = new EmailSyncMgr(workflowMgr.get(), selfQueue.get(), engine.get(), analsysMgr.get(), accountDataUtli.get(), syncStateAccess.get(), syncUtilFacotry.get(), timerClient.get(), dbSyncEngine.get());
    return result;
  }

}
