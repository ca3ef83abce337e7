/*
 * Dagger binding that builds ExchangeSyncUtil in two steps. get calls the constructor with
 * MailServiceExplicitCommands and ExchangeSyncUtilCallbackWrapper, then injectMembers fills
 * BaseSyncUtil's injected fields through the supertype members binding. attach must run first to
 * resolve all three bindings, and getDependencies splits them into a construction set and a
 * members-injection set.
 */
package com.valvoza.booklib.engines.emailsync;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link ExchangeSyncUtil}.
 */
public final class ExchangeSyncUtil$$InjectAdapter extends Binding<ExchangeSyncUtil> implements Provider<ExchangeSyncUtil>, MembersInjector<ExchangeSyncUtil> {
  private Binding<MailServiceExplicitCommands> mailServiceCommands;
  private Binding<ExchangeSyncUtilCallbackWrapper> callbackWrapper;
  private Binding<BaseSyncUtil> supertype;

  public ExchangeSyncUtil$$InjectAdapter() {
    super("com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil", "members/com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil", false, ExchangeSyncUtil.class);
  }

  /**
   * Notifies the Binder of the Bindings required to construct the {@code ExchangeSyncUtil}
   * instances.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mailServiceCommands = (Binding<MailServiceExplicitCommands>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands", ExchangeSyncUtil.class, getClass().getClassLoader());
    callbackWrapper = (Binding<ExchangeSyncUtilCallbackWrapper>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.ExchangeSyncUtilCallbackWrapper", ExchangeSyncUtil.class, getClass().getClassLoader());
    // The members/ key asks for BaseSyncUtil's field injector rather than a provider of it, and
    // the false flag means the superclass is not required to have any injected fields.
    supertype = (Binding<BaseSyncUtil>) linker.requestBinding("members/com.valvoza.booklib.engines.emailsync.BaseSyncUtil", ExchangeSyncUtil.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(mailServiceCommands);
    getBindings.add(callbackWrapper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ExchangeSyncUtil get() {
    ExchangeSyncUtil result = new ExchangeSyncUtil(mailServiceCommands.get(), callbackWrapper.get());
    // Members are injected only after the constructor returns, so fields that BaseSyncUtil
    // receives by injection are still unset while the constructors run.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExchangeSyncUtil object) {
    supertype.injectMembers(object);
  }

}
