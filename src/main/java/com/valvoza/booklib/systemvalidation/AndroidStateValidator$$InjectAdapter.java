/*
 * Lets the dependency-injection graph build AndroidStateValidator instances. attach looks up
 * bindings for the three constructor arguments by key, getDependencies reports them, and get
 * builds a new validator from their current values. attach must run before get, because the
 * binding fields stay null until then.
 */
package com.valvoza.booklib.systemvalidation;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class AndroidStateValidator$$InjectAdapter extends Binding<AndroidStateValidator> implements Provider<AndroidStateValidator> {
  private Binding<IAndroidStateGetter> androidStateGetter;
  private Binding<IAndroidStateValidationConfig> androidValidationConfig;
  private Binding<Context> context;

  public AndroidStateValidator$$InjectAdapter() {
    // The two keys name this class for constructor and member injection; false marks the binding
    // as not a singleton, so each get builds a new instance.
    super("com.valvoza.booklib.systemvalidation.AndroidStateValidator", "members/com.valvoza.booklib.systemvalidation.AndroidStateValidator", false, AndroidStateValidator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names, and AndroidStateValidator.class is passed as the class
    // requiring each binding.
    androidStateGetter = (Binding<IAndroidStateGetter>) linker.requestBinding("com.valvoza.booklib.systemvalidation.IAndroidStateGetter", AndroidStateValidator.class, getClass().getClassLoader());
    androidValidationConfig = (Binding<IAndroidStateValidationConfig>) linker.requestBinding("com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig", AndroidStateValidator.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AndroidStateValidator.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather dependencies for bindings/providers.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because the validator receives all of its dependencies through
    // its constructor and has no injected members.
    getBindings.add(androidStateGetter);
    getBindings.add(androidValidationConfig);
    getBindings.add(context);
  }

  @Override public AndroidStateValidator get() {
    AndroidStateValidator result = new AndroidStateValidator(androidStateGetter.get(), androidValidationConfig.get(), context.get());
    return result;
  }
}
