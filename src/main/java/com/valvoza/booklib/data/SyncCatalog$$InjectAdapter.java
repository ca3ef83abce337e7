/*
 * Dagger binding that builds SyncCatalog. attach looks up the SharedPreferences and
 * IPersistencyUtil bindings by their type names. getDependencies reports both bindings to the
 * graph. get then calls the injected constructor with their current values. attach must run before
 * get, because both fields stay null until then, and get itself constructs a new instance on each
 * call.
 */
package com.valvoza.booklib.data;

import android.content.SharedPreferences;

import com.valvoza.booklib.utils.IPersistencyUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link SyncCatalog}
 */
public final class SyncCatalog$$InjectAdapter extends Binding<SyncCatalog>
        implements Provider<SyncCatalog> {
  private Binding<SharedPreferences> sharedPreferences;
  private Binding<IPersistencyUtil> persistencyUtil;

  public SyncCatalog$$InjectAdapter() {
    super("com.valvoza.booklib.data.SyncCatalog", "members/com.valvoza.booklib.data.SyncCatalog", false, SyncCatalog.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key is the fully qualified type name, and SyncCatalog.class is passed as the class that
    // requires it.
    sharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", SyncCatalog.class, getClass().getClassLoader());
    persistencyUtil = (Binding<IPersistencyUtil>) linker.requestBinding("com.valvoza.booklib.utils.IPersistencyUtil", SyncCatalog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferences);
    getBindings.add(persistencyUtil);
  }

  @Override
  public SyncCatalog get() {
    SyncCatalog result = new SyncCatalog(sharedPreferences.get(), persistencyUtil.get());
    return result;
  }

}
