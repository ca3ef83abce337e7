package com.valvoza.booklib.pubsub;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for PubSubEnqueuer; the graph must supply a binding under the key
 * android.content.Context.
 */
public final class PubSubEnqueuer$$InjectAdapter extends Binding<PubSubEnqueuer> implements Provider<PubSubEnqueuer> {
  private Binding<Context> context;

  public PubSubEnqueuer$$InjectAdapter() {
    super("com.valvoza.booklib.pubsub.PubSubEnqueuer", "members/com.valvoza.booklib.pubsub.PubSubEnqueuer", false, PubSubEnqueuer.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PubSubEnqueuer.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public PubSubEnqueuer get() {
    // Creates a new enqueuer on each get(), holding the resolved Context.
    PubSubEnqueuer result = new PubSubEnqueuer(context.get());
    return result;
  }

}
