package com.valvoza.booklib.pubsub;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for PubSub; key strings must match the fully qualified class names.
 */
public final class PubSub$$InjectAdapter extends Binding<PubSub> implements Provider<PubSub> {
  private Binding<PubSubEnqueuer> enqueuer;

  public PubSub$$InjectAdapter() {
    super("com.valvoza.booklib.pubsub.PubSub", "members/com.valvoza.booklib.pubsub.PubSub", false, PubSub.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    enqueuer = (Binding<PubSubEnqueuer>) linker.requestBinding("com.valvoza.booklib.pubsub.PubSubEnqueuer", PubSub.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reports the single constructor dependency so the graph can be validated; there is no member
    // injection.
    getBindings.add(enqueuer);
  }

  @Override
  public PubSub get() {
    PubSub result = new PubSub(enqueuer.get());
    return result;
  }

}
