/*
 * Dagger binding that builds DBSyncCatalog by constructor injection. attach must run first: it
 * looks up the Context and ContentResolver bindings through the Linker. getDependencies reports
 * both bindings to the graph, and get constructs a new DBSyncCatalog from their current values.
 */
package com.valvoza.booklib.data;

import android.content.ContentResolver;
import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DBSyncCatalog}.
 */
public final class DBSyncCatalog$$InjectAdapter extends Binding<DBSyncCatalog> implements Provider<DBSyncCatalog>
{
   private Binding<Context> context;
   private Binding<ContentResolver> contentResolver;

   public DBSyncCatalog$$InjectAdapter()
   {
      // Registers the provide key and the members key for DBSyncCatalog; the false flag marks the
      // binding as not a singleton.
      super("com.valvoza.booklib.data.DBSyncCatalog", "members/com.valvoza.booklib.data.DBSyncCatalog", false, DBSyncCatalog.class);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void attach(Linker linker)
   {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", DBSyncCatalog.class, getClass().getClassLoader());
      contentResolver = (Binding<ContentResolver>) linker.requestBinding("android.content.ContentResolver", DBSyncCatalog.class, getClass().getClassLoader());
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      getBindings.add(context);
      getBindings.add(contentResolver);
   }

   @Override
   public DBSyncCatalog get()
   {
      // The argument order must match the injected constructor: Context first, then
      // ContentResolver.
      DBSyncCatalog result = new DBSyncCatalog(context.get(), contentResolver.get());

      return result;
   }

}
