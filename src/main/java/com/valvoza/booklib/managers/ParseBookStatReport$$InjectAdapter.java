/*
 * Dagger binding that builds ParseBookStatReport. During linking, attach asks the Linker for the
 * ISyncCatalogAccess, Context and IAccountDataUtil bindings by key, and getDependencies reports
 * those same three so the graph can check them. get then reads each binding and passes the values
 * to the constructor in that order.
 */
package com.valvoza.booklib.managers;

import android.content.Context;

import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.utils.IAccountDataUtil;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ParseBookStatReport$$InjectAdapter extends Binding<ParseBookStatReport> implements Provider<ParseBookStatReport> {
  private Binding<ISyncCatalogAccess> syncCatalogAccess;
  private Binding<Context> context;
  private Binding<IAccountDataUtil> accountDataUtil;

  public ParseBookStatReport$$InjectAdapter() {
    // The false argument marks the binding as non-singleton, so every get call builds a new report
    // object and runs its Parse initialization again.
    super("com.valvoza.booklib.managers.ParseBookStatReport", "members/com.valvoza.booklib.managers.ParseBookStatReport", false, ParseBookStatReport.class);
  }

  @Override
  public void attach(Linker linker) {
    syncCatalogAccess = (Binding<ISyncCatalogAccess>) linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", ParseBookStatReport.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ParseBookStatReport.class, getClass().getClassLoader());
    accountDataUtil = (Binding<IAccountDataUtil>) linker.requestBinding("com.valvoza.booklib.utils.IAccountDataUtil", ParseBookStatReport.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(syncCatalogAccess);
    getBindings.add(context);
    getBindings.add(accountDataUtil);
  }

  @Override
  public ParseBookStatReport get() {
    // The fields are set only in attach, so linking must have run before get is called.
    ParseBookStatReport result = new ParseBookStatReport(syncCatalogAccess.get(), context.get(), accountDataUtil.get());
    return result;
  }

}
