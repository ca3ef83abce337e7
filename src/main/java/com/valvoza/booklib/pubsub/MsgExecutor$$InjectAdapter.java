package com.valvoza.booklib.pubsub;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for MsgExecutor. The key strings are fully qualified names and must change if the
 * class is moved or renamed.
 */
public final class MsgExecutor$$InjectAdapter extends Binding<MsgExecutor> implements Provider<MsgExecutor> {
  private Binding<MsgToCommandTranslator> msgToCommandTranslator;

  public MsgExecutor$$InjectAdapter() {
    super("com.valvoza.booklib.pubsub.MsgExecutor", "members/com.valvoza.booklib.pubsub.MsgExecutor", false, MsgExecutor.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    msgToCommandTranslator = (Binding<MsgToCommandTranslator>) linker.requestBinding("com.valvoza.booklib.pubsub.MsgToCommandTranslator", MsgExecutor.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(msgToCommandTranslator);
  }

  @Override
  public MsgExecutor get() {
    // Builds a new MsgExecutor on every get(), using the translator binding resolved in attach().
    MsgExecutor result = new MsgExecutor(msgToCommandTranslator.get());
    return result;
  }

}
