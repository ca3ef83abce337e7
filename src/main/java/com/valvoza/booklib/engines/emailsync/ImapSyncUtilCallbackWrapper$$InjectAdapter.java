package com.valvoza.booklib.engines.emailsync;

import com.valvoza.booklib.managers.IEmailSyncMgr;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds a ImapSyncUtilCallbackWrapper type so that dependencies may be injected into the field's of type
 * ImapSyncUtilCallbackWrapper.
 */
public final class ImapSyncUtilCallbackWrapper$$InjectAdapter extends Binding<ImapSyncUtilCallbackWrapper> implements Provider<ImapSyncUtilCallbackWrapper> {
  private Binding<IEmailSyncMgr> callback;

  public ImapSyncUtilCallbackWrapper$$InjectAdapter() {
    // false marks the binding as not a singleton, so every get() builds a new wrapper.
    super("com.valvoza.booklib.engines.emailsync.ImapSyncUtilCallbackWrapper", "members/com.valvoza.booklib.engines.emailsync.ImapSyncUtilCallbackWrapper", false, com.valvoza.booklib.engines.emailsync.ImapSyncUtilCallbackWrapper.class);
  }

  /**
   * Requests the binding of the constructor's dependency from the linker.
   *
   * @param linker containing this Binding
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key includes the @Proxy qualifier and must match the constructor's annotation, or
    // linking fails.
    callback = (Binding<IEmailSyncMgr>)linker.requestBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", com.valvoza.booklib.engines.emailsync.ImapSyncUtilCallbackWrapper.class, getClass().getClassLoader());
  }

  /**
   * Get the dependencies of this Binding.
   *
   * @param getBindings is populated by this method
   * @param injectMembersBindings is populated by this method
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The manager is the only dependency and is needed for construction; there are no member
    // injections.
    getBindings.add(callback);
  }

  /**
   * Returns a new instance built with the injected dependency.
   *
   * @return an injected instance
   */
  @Override
  public ImapSyncUtilCallbackWrapper get() {
    // callback is set only in attach(), so get() must not run before linking.
    ImapSyncUtilCallbackWrapper result = new ImapSyncUtilCallbackWrapper(callback.get());
    return result;
  }

}
