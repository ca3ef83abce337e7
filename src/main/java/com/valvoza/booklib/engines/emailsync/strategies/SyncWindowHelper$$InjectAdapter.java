/*
 * Dagger binding that builds SyncWindowHelper through its injected constructor: attach resolves
 * the TimeUtil binding from the linker, getDependencies declares it, and get creates a new helper
 * on every call.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.utils.TimeUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper}.
 */
public final class SyncWindowHelper$$InjectAdapter extends Binding<SyncWindowHelper> implements Provider<SyncWindowHelper> {
  private Binding<TimeUtil> timeUtil;

  public SyncWindowHelper$$InjectAdapter() {
    super("com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper", "members/com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper", false, SyncWindowHelper.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    // Must run before get, because until then timeUtil is null.
    timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", SyncWindowHelper.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(timeUtil);
  }

  @Override public SyncWindowHelper get() {
    // Nothing is cached, so each get returns a distinct SyncWindowHelper with whatever TimeUtil
    // the binding supplies.
    SyncWindowHelper result = new SyncWindowHelper(timeUtil.get());
    return result;
  }

}
