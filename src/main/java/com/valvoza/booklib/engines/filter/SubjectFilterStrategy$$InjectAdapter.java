/*
 * Dagger binding that creates SubjectFilterStrategy from a SubjectFilterStrategyHelper: attach
 * resolves the helper binding by name, getDependencies declares it, and get builds a fresh
 * strategy on each call.
 */
package com.valvoza.booklib.engines.filter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.valvoza.booklib.engines.filter.SubjectFilterStrategy}.
 */
public final class SubjectFilterStrategy$$InjectAdapter extends Binding<SubjectFilterStrategy> implements Provider<SubjectFilterStrategy> {
  private Binding<SubjectFilterStrategyHelper> helper;

  public SubjectFilterStrategy$$InjectAdapter() {
    super("com.valvoza.booklib.engines.filter.SubjectFilterStrategy", "members/com.valvoza.booklib.engines.filter.SubjectFilterStrategy", false, SubjectFilterStrategy.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    // Requested with SubjectFilterStrategy as requester, and the key must match the helper's
    // qualified class name.
    helper = (Binding<SubjectFilterStrategyHelper>) linker.requestBinding("com.valvoza.booklib.engines.filter.SubjectFilterStrategyHelper", SubjectFilterStrategy.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(helper);
  }

  @Override public SubjectFilterStrategy get() {
    // No instance is cached here; each call yields a new strategy around the helper the binding
    // supplies.
    SubjectFilterStrategy result = new SubjectFilterStrategy(helper.get());
    return result;
  }

}
