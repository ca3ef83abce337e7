/*
 * Supplies EmailSyncMgrProxy instances to the Dagger object graph. attach asks the Linker for the
 * IPubSub binding, getDependencies reports that binding, and get builds a new proxy from it on
 * each call.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.pubsub.IPubSub;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EmailSyncMgrProxy$$InjectAdapter extends Binding<EmailSyncMgrProxy> implements Provider<EmailSyncMgrProxy> {
  private Binding<IPubSub> pubSub;

  public EmailSyncMgrProxy$$InjectAdapter() {
    // The first argument is the provide key, the second adds the "members/" prefix to it, and
    // false marks the binding as not a singleton.
    super("com.valvoza.booklib.commands.emailsync.EmailSyncMgrProxy", "members/com.valvoza.booklib.commands.emailsync.EmailSyncMgrProxy", false, EmailSyncMgrProxy.class);
  }

  @Override
  public void attach(Linker linker) {
    pubSub = (Binding<IPubSub>) linker.requestBinding("com.valvoza.booklib.pubsub.IPubSub", EmailSyncMgrProxy.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(pubSub);
  }

  @Override
  public EmailSyncMgrProxy get() {
    // attach must have run first, because pubSub is null until then and get would throw a
    // NullPointerException.
    EmailSyncMgrProxy result = new EmailSyncMgrProxy(pubSub.get());
    return result;
  }

}
