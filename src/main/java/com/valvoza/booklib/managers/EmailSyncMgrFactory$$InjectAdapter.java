/*
 * Dagger binding that builds EmailSyncMgrFactory. attach requests the @Actual
 * Provider<IEmailSyncMgr> binding, getDependencies reports it for linking, and get passes the
 * resolved provider into the constructor. Because the dependency is a Provider, the factory gets a
 * way to obtain IEmailSyncMgr instances later rather than a single instance at construction.
 */
package com.valvoza.booklib.managers;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of a @Inject constructor.
 */
public final class EmailSyncMgrFactory$$InjectAdapter extends Binding<EmailSyncMgrFactory> implements Provider<EmailSyncMgrFactory> {
  private Binding<Provider<IEmailSyncMgr>> emailSyncMgrProvider;

  public EmailSyncMgrFactory$$InjectAdapter() {
    super("com.valvoza.booklib.managers.EmailSyncMgrFactory", "members/com.valvoza.booklib.managers.EmailSyncMgrFactory", false, EmailSyncMgrFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    emailSyncMgrProvider = (Binding<Provider<IEmailSyncMgr>>)linker.requestBinding("@com.valvoza.booklib.infra.init.Actual()/javax.inject.Provider<com.valvoza.booklib.managers.IEmailSyncMgr>", EmailSyncMgrFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(emailSyncMgrProvider);
  }

  @Override
  public EmailSyncMgrFactory get() {
    // The binding is not a singleton, so each get call creates another factory.
    final EmailSyncMgrFactory result = new EmailSyncMgrFactory(emailSyncMgrProvider.get());
    return result;
  }

}
