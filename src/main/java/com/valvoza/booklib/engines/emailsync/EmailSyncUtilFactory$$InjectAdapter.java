/*
 * Dagger binding that builds EmailSyncUtilFactory by constructor injection. attach resolves the
 * bindings for ImapSyncUtil and ExchangeSyncUtil, and getDependencies reports both to the graph.
 * get asks each binding for an instance and passes them to the constructor in that order. attach
 * must run before get, because both fields stay null until it does.
 */
package com.valvoza.booklib.engines.emailsync;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link EmailSyncUtilFactory}.
 */
public final class EmailSyncUtilFactory$$InjectAdapter extends Binding<EmailSyncUtilFactory> implements Provider<EmailSyncUtilFactory> {
  private Binding<ImapSyncUtil> imapSyncUtil;
  private Binding<ExchangeSyncUtil> easSyncUtil;

  public EmailSyncUtilFactory$$InjectAdapter() {
    // The provide key and the members key name the same class, and the false flag leaves the
    // binding unscoped, so nothing in this class caches a factory between get calls.
    super("com.valvoza.booklib.engines.emailsync.EmailSyncUtilFactory", "members/com.valvoza.booklib.engines.emailsync.EmailSyncUtilFactory", false, EmailSyncUtilFactory.class);
  }

  /**
   * Notifies the Binder of the Bindings required to construct the
   * {@code EmailSyncUtilFactory} instances.
   * <p>In this case, that includes {@code ImapSyncUtil} and {@code ExchangeSyncUtil}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    imapSyncUtil = (Binding<ImapSyncUtil>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.ImapSyncUtil", EmailSyncUtilFactory.class, getClass().getClassLoader());
    easSyncUtil = (Binding<ExchangeSyncUtil>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil", EmailSyncUtilFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(imapSyncUtil);
    getBindings.add(easSyncUtil);
  }

  @Override
  public EmailSyncUtilFactory get() {
    EmailSyncUtilFactory result = new EmailSyncUtilFactory(imapSyncUtil.get(), easSyncUtil.get());
    return result;
  }

}
