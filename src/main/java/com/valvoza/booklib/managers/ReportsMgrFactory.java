/*
 * Service factory that returns IReportsMgr objects from the Actual-qualified provider, resolving
 * one on each build call rather than once at construction.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.infra.IServiceFactory;
import com.valvoza.booklib.infra.init.Actual;

import javax.inject.Inject;
import javax.inject.Provider;

public class ReportsMgrFactory implements IServiceFactory<IReportsMgr> {
  Provider<IReportsMgr> _reportsMgrProvider;
  
  @Inject
  public ReportsMgrFactory(@Actual Provider<IReportsMgr> reportsMgrProvider) {
    super();
    _reportsMgrProvider = reportsMgrProvider;

  }

  @Override
  public IReportsMgr build() {
    return _reportsMgrProvider.get();
  }

}
