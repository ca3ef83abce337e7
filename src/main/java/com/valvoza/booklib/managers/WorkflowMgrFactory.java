package com.valvoza.booklib.managers;

import com.valvoza.booklib.infra.IServiceFactory;
import com.valvoza.booklib.infra.init.Actual;

import javax.inject.Inject;
import javax.inject.Provider;

public class WorkflowMgrFactory implements IServiceFactory<IWorkflowMgr> {

    Provider<IWorkflowMgr> _workflowMgrProvider;

    @Inject
    public WorkflowMgrFactory(@Actual Provider<IWorkflowMgr> workflowMgrProvider){
        _workflowMgrProvider = workflowMgrProvider;
    }


    @Override
    public IWorkflowMgr build() {
        return _workflowMgrProvider.get();
    }
}
