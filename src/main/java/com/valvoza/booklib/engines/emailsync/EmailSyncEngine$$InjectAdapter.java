/*
 * Lets the Dagger runtime linker build an EmailSyncEngine through its constructor. attach looks up
 * one binding for each constructor argument by its key. getDependencies reports all of these
 * bindings as construction-time dependencies. get then calls each binding's get in
 * constructor-parameter order to create the engine. attach must run before get, or every binding
 * field is still null.
 */
package com.valvoza.booklib.engines.emailsync;

import android.content.Context;

import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;
import com.valvoza.booklib.utils.TimeUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EmailSyncEngine$$InjectAdapter extends Binding<EmailSyncEngine> implements Provider<EmailSyncEngine> {
  private Binding<ISyncCatalogAccess> syncProductAccess;
  private Binding<IEmailSyncMgr> emailSyncMgrProxy;
  private Binding<ISystemStateValidator> stateValidator;
  private Binding<SyncWindowHelper> syncWindowHelper;
  private Binding<TimeUtil> timeUtil;
  private Binding<SyncCommandRequestStateHanlderAccess> syncCommandRequestStateHanlderAccess;
  private Binding<Context> context;

  public EmailSyncEngine$$InjectAdapter() {
    // The arguments are the provided key, the members-injection key, a singleton flag and the
    // requesting class. Because the flag is false, this binding does not cache its result, so each
    // call to get builds a new engine.
    super("com.valvoza.booklib.engines.emailsync.EmailSyncEngine", "members/com.valvoza.booklib.engines.emailsync.EmailSyncEngine", false, com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup names the engine class as the requester and resolves the binding with this
    // adapter's class loader.
    syncProductAccess = (Binding<ISyncCatalogAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class, getClass().getClassLoader());
    // The key is prefixed with the Proxy qualifier. It therefore resolves the qualified
    // IEmailSyncMgr binding that matches the @Proxy constructor parameter, not an unqualified one.
    emailSyncMgrProxy = (Binding<IEmailSyncMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class, getClass().getClassLoader());
    stateValidator = (Binding<ISystemStateValidator>) linker.requestBinding("com.valvoza.booklib.systemvalidation.ISystemStateValidator", com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class, getClass().getClassLoader());
    syncWindowHelper = (Binding<SyncWindowHelper>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper", com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class, getClass().getClassLoader());
    timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class, getClass().getClassLoader());
    syncCommandRequestStateHanlderAccess = (Binding<SyncCommandRequestStateHanlderAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess", com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", com.valvoza.booklib.engines.emailsync.EmailSyncEngine.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into getBindings and none into injectMembersBindings, because the
    // engine takes every dependency through its constructor.
    getBindings.add(syncProductAccess);
    getBindings.add(emailSyncMgrProxy);
    getBindings.add(stateValidator);
    getBindings.add(syncWindowHelper);
    getBindings.add(timeUtil);
    getBindings.add(syncCommandRequestStateHanlderAccess);
    getBindings.add(context);
  }

  @Override
  public com.valvoza.booklib.engines.emailsync.EmailSyncEngine get() {
    // The argument order must match the EmailSyncEngine constructor's parameter order. Reordering
    // these calls would pass values of the wrong type, or silently swap dependencies that share a
    // type.
    com.valvoza.booklib.engines.emailsync.EmailSyncEngine result = new com.valvoza.booklib.engines.emailsync.EmailSyncEngine(syncProductAccess.get(), emailSyncMgrProxy.get(), stateValidator.get(), syncWindowHelper.get(), timeUtil.get(), syncCommandRequestStateHanlderAccess.get(), context.get());
    return result;
  }

}
