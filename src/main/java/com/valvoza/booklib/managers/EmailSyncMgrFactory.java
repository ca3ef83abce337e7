/*
 * Service factory for IEmailSyncMgr: the @Actual provider is stored at injection, and each build
 * call returns whatever that provider yields at that moment.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.infra.IServiceFactory;
import com.valvoza.booklib.infra.init.Actual;

import javax.inject.Inject;
import javax.inject.Provider;

public class EmailSyncMgrFactory implements IServiceFactory<IEmailSyncMgr>{

	Provider<IEmailSyncMgr> _emailSyncMgrProvider;

	@Inject
	public EmailSyncMgrFactory(@Actual Provider<IEmailSyncMgr> emailSyncMgrProvider) {
	    _emailSyncMgrProvider = emailSyncMgrProvider;
	}

	public IEmailSyncMgr build() {
		return _emailSyncMgrProvider.get();
	}
}
