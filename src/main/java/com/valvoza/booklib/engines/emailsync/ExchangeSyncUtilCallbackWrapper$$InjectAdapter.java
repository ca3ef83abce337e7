/*
 * Dagger binding that builds ExchangeSyncUtilCallbackWrapper from a single dependency, the
 * IEmailSyncMgr qualified with @Proxy. attach resolves it, getDependencies reports it, and get
 * passes its instance to the constructor, so attach must come first.
 */
package com.valvoza.booklib.engines.emailsync;

import com.valvoza.booklib.managers.IEmailSyncMgr;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link ExchangeSyncUtilCallbackWrapper}.
 */
public final class ExchangeSyncUtilCallbackWrapper$$InjectAdapter extends Binding<ExchangeSyncUtilCallbackWrapper> implements Provider<ExchangeSyncUtilCallbackWrapper> {
  private Binding<IEmailSyncMgr> callback;

  public ExchangeSyncUtilCallbackWrapper$$InjectAdapter() {
    super("com.valvoza.booklib.engines.emailsync.ExchangeSyncUtilCallbackWrapper", "members/com.valvoza.booklib.engines.emailsync.ExchangeSyncUtilCallbackWrapper", false, ExchangeSyncUtilCallbackWrapper.class);
  }

  /**
   * Notifies the Binder of the Bindings required to construct the
   * {@code ExchangeSyncUtilCallbackWrapper} instances.
   * <p>In this case, that includes the {@code @Proxy IEmailSyncMgr}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The qualifier annotation is part of the key, so only an IEmailSyncMgr binding marked @Proxy
    // satisfies it; an unqualified IEmailSyncMgr binding does not.
    callback = (Binding<IEmailSyncMgr>) linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", ExchangeSyncUtilCallbackWrapper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(callback);
  }

  @Override
  public ExchangeSyncUtilCallbackWrapper get() {
    ExchangeSyncUtilCallbackWrapper result = new ExchangeSyncUtilCallbackWrapper(callback.get());
    return result;
  }

}
