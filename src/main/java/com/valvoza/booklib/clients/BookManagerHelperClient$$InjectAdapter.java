package com.valvoza.booklib.clients;

import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.systemvalidation.IAndroidStateGetter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code BookManagerHelperClient}
 */
public final class BookManagerHelperClient$$InjectAdapter extends Binding<BookManagerHelperClient> implements Provider<BookManagerHelperClient> {
  /**
   * There is one binding per constructor parameter of BookManagerHelperClient.
   */
  private Binding<IAndroidStateGetter> androidStateGetter;
  private Binding<ISyncCatalogAccess> catalogAccess;
  private Binding<SyncCommandRequestStateHanlderAccess> syncCommandRequestStateHanlderAccess;

  public BookManagerHelperClient$$InjectAdapter() {
    // The arguments are the provide key, the members key, false for not singleton, and the class.
    // Each get() therefore builds a new helper, and BookManager keeps its own copy.
    super("com.valvoza.booklib.clients.BookManagerHelperClient", "members/com.valvoza.booklib.clients.BookManagerHelperClient", false, BookManagerHelperClient.class);
  }

  /**
   * Used internally.
   */
  @Override
  @SuppressWarnings("unchecked") // uses unchecked cast to Binding<IAndroidStateGetter>
  public void attach(Linker linker) {
    // Each key is the fully qualified type name. It must match the key a module binds, or linking
    // fails for this class.
    androidStateGetter = (Binding<IAndroidStateGetter>) linker.requestBinding("com.valvoza.booklib.systemvalidation.IAndroidStateGetter", BookManagerHelperClient.class, getClass().getClassLoader());
    catalogAccess = (Binding<ISyncCatalogAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", BookManagerHelperClient.class, getClass().getClassLoader());
    syncCommandRequestStateHanlderAccess = (Binding<SyncCommandRequestStateHanlderAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess", BookManagerHelperClient.class, getClass().getClassLoader());
  }

  /**
   * Used internally.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding used in get() must be listed here so the linker resolves it first.
    getBindings.add(androidStateGetter);
    getBindings.add(catalogAccess);
    getBindings.add(syncCommandRequestStateHanlderAccess);
  }

  /**
   * Used internally.
   */
  @Override
  public BookManagerHelperClient get() {
    // The argument order must match the BookManagerHelperClient constructor parameters.
    BookManagerHelperClient result = new BookManagerHelperClient(androidStateGetter.get(), catalogAccess.get(), syncCommandRequestStateHanlderAccess.get());
    return result;
  }

}
