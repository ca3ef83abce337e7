package com.valvoza.booklib.infra;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<DataCollectionContext>} implementation
 */
public final class DataCollectionContext$$InjectAdapter extends Binding<DataCollectionContext> implements Provider<DataCollectionContext> {

  public DataCollectionContext$$InjectAdapter() {
    super("com.valvoza.booklib.infra.DataCollectionContext", "members/com.valvoza.booklib.infra.DataCollectionContext", false, DataCollectionContext.class);
  }

  /**
   * Has no dependencies to link, so get() builds a new instance on every call with the no-argument
   * constructor.
   */
  @Override
  public DataCollectionContext get() {
    DataCollectionContext result = new DataCollectionContext();
    return result;
  }
}
