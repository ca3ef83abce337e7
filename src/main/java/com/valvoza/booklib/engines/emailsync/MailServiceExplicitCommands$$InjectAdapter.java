package com.valvoza.booklib.engines.emailsync;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds a MailServiceExplicitCommands type so that dependencies may be injected into the field's of type
 * MailServiceExplicitCommands.
 */
public final class MailServiceExplicitCommands$$InjectAdapter extends Binding<MailServiceExplicitCommands> implements Provider<MailServiceExplicitCommands> {
  private Binding<Context> context;

  public MailServiceExplicitCommands$$InjectAdapter() {
    // false marks the binding as not a singleton; each get() creates a new command sender.
    super("com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands", "members/com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands", false, com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.class);
  }

  /**
   * Requests the binding of the constructor's dependency from the linker.
   *
   * @param linker containing this Binding
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The Context is requested without a qualifier, so some module must bind a plain
    // android.content.Context.
    context = (Binding<Context>)linker.requestBinding("android.content.Context", com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.class, getClass().getClassLoader());
  }

  /**
   * Get the dependencies of this Binding.
   *
   * @param getBindings is populated by this method
   * @param injectMembersBindings is populated by this method
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  /**
   * Returns a new instance built with the injected dependency.
   *
   * @return an injected instance
   */
  @Override
  public MailServiceExplicitCommands get() {
    // context is set only in attach(), so this must run after linking.
    MailServiceExplicitCommands result = new MailServiceExplicitCommands(context.get());
    return result;
  }

}
