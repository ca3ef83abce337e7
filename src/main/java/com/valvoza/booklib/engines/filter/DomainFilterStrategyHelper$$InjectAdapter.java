/*
 * Dagger binding that constructs DomainFilterStrategyHelper from an IFilterSettingsAccess: attach
 * resolves the settings binding, getDependencies lists it, and get calls the constructor with it.
 */
package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.dataaccess.IFilterSettingsAccess;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.valvoza.booklib.engines.filter.DomainFilterStrategyHelper}.
 */
public final class DomainFilterStrategyHelper$$InjectAdapter extends Binding<DomainFilterStrategyHelper> implements Provider<DomainFilterStrategyHelper> {
  private Binding<IFilterSettingsAccess> filterSettingsAccess;

  public DomainFilterStrategyHelper$$InjectAdapter() {
    super("com.valvoza.booklib.engines.filter.DomainFilterStrategyHelper", "members/com.valvoza.booklib.engines.filter.DomainFilterStrategyHelper", false, DomainFilterStrategyHelper.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    // The second argument records DomainFilterStrategyHelper as the requester of this binding.
    filterSettingsAccess = (Binding<IFilterSettingsAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.IFilterSettingsAccess", DomainFilterStrategyHelper.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declares the settings binding as a get-time dependency of this one.
    getBindings.add(filterSettingsAccess);
  }

  @Override public DomainFilterStrategyHelper get() {
    // Because the helper's constructor reads the interesting-sender set, each get call triggers
    // that read anew.
    DomainFilterStrategyHelper result = new DomainFilterStrategyHelper(filterSettingsAccess.get());
    return result;
  }

}
