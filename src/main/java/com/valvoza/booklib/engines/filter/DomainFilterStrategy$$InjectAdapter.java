/*
 * Dagger binding that creates DomainFilterStrategy from a DomainFilterStrategyHelper: attach looks
 * up the helper binding by class name, getDependencies reports it as a constructor dependency, and
 * get builds a new strategy on each call.
 */
package com.valvoza.booklib.engines.filter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.valvoza.booklib.engines.filter.DomainFilterStrategy}.
 */
public final class DomainFilterStrategy$$InjectAdapter extends Binding<DomainFilterStrategy> implements Provider<DomainFilterStrategy> {
  private Binding<DomainFilterStrategyHelper> helper;

  public DomainFilterStrategy$$InjectAdapter() {
    super("com.valvoza.booklib.engines.filter.DomainFilterStrategy", "members/com.valvoza.booklib.engines.filter.DomainFilterStrategy", false, DomainFilterStrategy.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    // The key string must match the helper's fully qualified name for the linker to find it.
    helper = (Binding<DomainFilterStrategyHelper>) linker.requestBinding("com.valvoza.booklib.engines.filter.DomainFilterStrategyHelper", DomainFilterStrategy.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(helper);
  }

  @Override public DomainFilterStrategy get() {
    // helper.get() yields whatever instance the helper binding supplies; this adapter keeps no
    // cache.
    DomainFilterStrategy result = new DomainFilterStrategy(helper.get());
    return result;
  }

}
