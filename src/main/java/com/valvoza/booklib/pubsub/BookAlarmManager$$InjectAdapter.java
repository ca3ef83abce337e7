package com.valvoza.booklib.pubsub;

import android.content.Context;

import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.Preferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-class injection adapter is a subclass of {@link Binding} that knows how to perform
 * injections for a particular class. Per-class injection adapters have a reference to
 * the binding adapters for each of the {@link javax.inject.Inject} fields and constructors of the class.
 */
public final class BookAlarmManager$$InjectAdapter extends Binding<BookAlarmManager> implements Provider<BookAlarmManager> {
  /**
   * Bindings for the three constructor arguments. attach fills them in before get is called.
   */
  private Binding<Context> context;
  private Binding<TimeUtil> timeUtil;
  private Binding<Preferences> preferences;

  public BookAlarmManager$$InjectAdapter() {
    // Registers BookAlarmManager under its provider key and its members key.
    super("com.valvoza.booklib.pubsub.BookAlarmManager", "members/com.valvoza.booklib.pubsub.BookAlarmManager", false, BookAlarmManager.class);
  }

  /**
   * Used internally to configure bindings for fields and constructor parameters.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", BookAlarmManager.class, getClass().getClassLoader());
    timeUtil = (Binding<TimeUtil>) linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", BookAlarmManager.class, getClass().getClassLoader());
    preferences = (Binding<Preferences>) linker.requestBinding("com.valvoza.emailcommon.Preferences", BookAlarmManager.class, getClass().getClassLoader());
  }

  /**
   * Add each dependency of this binding to the specified {@code getBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only get-bindings are listed. BookAlarmManager has no injected fields, so
    // injectMembersBindings is left untouched.
    getBindings.add(context);
    getBindings.add(timeUtil);
    getBindings.add(preferences);
  }

  /**
   * Returns a fully injected instance of this binding.
   */
  @Override
  public BookAlarmManager get() {
    // Builds a new BookAlarmManager on every call, passing the resolved Context, TimeUtil and
    // Preferences in constructor order.
    BookAlarmManager result = new BookAlarmManager(context.get(), timeUtil.get(), preferences.get());
    return result;
  }

}
