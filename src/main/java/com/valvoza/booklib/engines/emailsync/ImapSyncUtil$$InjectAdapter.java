/*
 * Dagger binding for ImapSyncUtil, with the constructor arguments in the order callback wrapper
 * first, then MailServiceExplicitCommands. get constructs the object and then runs the
 * BaseSyncUtil members injector on it. attach must run before get or getDependencies, so that the
 * three binding fields are set.
 */
package com.valvoza.booklib.engines.emailsync;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link ImapSyncUtil}.
 */
public final class ImapSyncUtil$$InjectAdapter extends Binding<ImapSyncUtil> implements Provider<ImapSyncUtil>, MembersInjector<ImapSyncUtil> {
  private Binding<ImapSyncUtilCallbackWrapper> callbackWrapper;
  private Binding<MailServiceExplicitCommands> mailServiceCommands;
  private Binding<BaseSyncUtil> supertype;

  public ImapSyncUtil$$InjectAdapter() {
    super("com.valvoza.booklib.engines.emailsync.ImapSyncUtil", "members/com.valvoza.booklib.engines.emailsync.ImapSyncUtil", false, ImapSyncUtil.class);
  }

  /**
   * Notifies the Binder of the Bindings required to construct the {@code ImapSyncUtil}
   * instances.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    callbackWrapper = (Binding<ImapSyncUtilCallbackWrapper>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.ImapSyncUtilCallbackWrapper", ImapSyncUtil.class, getClass().getClassLoader());
    mailServiceCommands = (Binding<MailServiceExplicitCommands>) linker.requestBinding("com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands", ImapSyncUtil.class, getClass().getClassLoader());
    supertype = (Binding<BaseSyncUtil>) linker.requestBinding("members/com.valvoza.booklib.engines.emailsync.BaseSyncUtil", ImapSyncUtil.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(callbackWrapper);
    getBindings.add(mailServiceCommands);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ImapSyncUtil get() {
    // injectMembers runs after construction, so fields that BaseSyncUtil receives by injection are
    // unset while the constructor runs.
    ImapSyncUtil result = new ImapSyncUtil(callbackWrapper.get(), mailServiceCommands.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ImapSyncUtil object) {
    // Only superclass members are injected; ImapSyncUtil itself takes its dependencies through its
    // constructor.
    supertype.injectMembers(object);
  }

}
