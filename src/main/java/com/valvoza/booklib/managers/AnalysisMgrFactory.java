package com.valvoza.booklib.managers;

import com.valvoza.booklib.infra.IServiceFactory;
import com.valvoza.booklib.infra.init.Actual;

import javax.inject.Inject;
import javax.inject.Provider;

public class AnalysisMgrFactory implements IServiceFactory<IAnalysisMgr> {
	private Provider<IAnalysisMgr> _analysisMgrProvider;
	
	@Inject
	public AnalysisMgrFactory(@Actual Provider<IAnalysisMgr> analysisMgrProvider){
		_analysisMgrProvider=analysisMgrProvider;
	}
	

	@Override
	public IAnalysisMgr  build(){
		// Asks the provider on every call, so instance lifetime follows its binding.
		return _analysisMgrProvider.get();
	}
}
