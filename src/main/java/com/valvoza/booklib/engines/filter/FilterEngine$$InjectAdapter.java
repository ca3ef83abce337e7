/*
 * Dagger binding that builds FilterEngine from three dependencies: the sync catalog, the subject
 * strategy and the domain strategy. attach resolves all three bindings from the linker,
 * getDependencies reports them, and get passes their instances to the constructor in that order.
 */
package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.valvoza.booklib.engines.filter.FilterEngine}.
 */
public final class FilterEngine$$InjectAdapter extends Binding<FilterEngine> implements Provider<FilterEngine> {
  private Binding<ISyncCatalogAccess> syncCatalog;
  private Binding<SubjectFilterStrategy> subjectFilterStrategy;
  private Binding<DomainFilterStrategy> domainFilterStrategy;

  public FilterEngine$$InjectAdapter() {
    super("com.valvoza.booklib.engines.filter.FilterEngine", "members/com.valvoza.booklib.engines.filter.FilterEngine", false, FilterEngine.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    syncCatalog = (Binding<ISyncCatalogAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", FilterEngine.class, getClass().getClassLoader());
    subjectFilterStrategy = (Binding<SubjectFilterStrategy>) linker.requestBinding("com.valvoza.booklib.engines.filter.SubjectFilterStrategy", FilterEngine.class, getClass().getClassLoader());
    // The strategies are requested as concrete classes, matching the constructor's parameter types
    // rather than IFilterStrategy.
    domainFilterStrategy = (Binding<DomainFilterStrategy>) linker.requestBinding("com.valvoza.booklib.engines.filter.DomainFilterStrategy", FilterEngine.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are constructor dependencies, so each goes into getBindings and none into
    // injectMembersBindings.
    getBindings.add(syncCatalog);
    getBindings.add(subjectFilterStrategy);
    getBindings.add(domainFilterStrategy);
  }

  @Override public FilterEngine get() {
    // Argument order must match the constructor: catalog, subject strategy, domain strategy.
    FilterEngine result = new FilterEngine(syncCatalog.get(), subjectFilterStrategy.get(), domainFilterStrategy.get());
    return result;
  }

}
