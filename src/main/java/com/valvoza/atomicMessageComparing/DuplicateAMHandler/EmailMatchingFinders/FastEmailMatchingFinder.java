/*
 * Finds the best EmailMatching for one email by passing the injected association manager, message
 * comparer and DAG path merger to EmailMatchingFinderImplementor.findBestMatchingForEmail. All
 * three collaborators come in through setters and must be set before findBestMatchingForEmail
 * runs.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.pce.IAssociationManager;
import com.valvoza.pceUtils.IAtomicMessageComparer;

import org.apache.log4j.Logger;

public class FastEmailMatchingFinder implements IEmailMatchingFinder {
	private static final Logger logger = Logger.getLogger(FastEmailMatchingFinder.class);
	private IAtomicMessageComparer _messageComparer;
	private IAssociationManager _associationManager;

	/**
	 * Typed as the IDagPathMerger interface, so any merger implementation can be injected; its
	 * clearCache is called around each search.
	 */
	private IDagPathMerger _fastDagPathMerger;

	@Override
	public EmailMatching findBestMatchingForEmail(IEmail email) {
		EmailMatching res = null;
		// Both caches are emptied before the search so that state left from an earlier email
		// cannot affect this one. They are emptied again afterwards so nothing is held between
		// calls.
		_messageComparer.clearCache();
		_fastDagPathMerger.clearCache();
		res = EmailMatchingFinderImplementor.findBestMatchingForEmail (email, _associationManager, _messageComparer,
				_fastDagPathMerger,
				true);
		// Clear the caches again after the calculation.
		_messageComparer.clearCache();
		_fastDagPathMerger.clearCache();
		return res;
	}

	public IAtomicMessageComparer getMessageComparer() {
		return _messageComparer;
	}

	public void setMessageComparer(IAtomicMessageComparer messageComparer) {
		_messageComparer = messageComparer;
	}

	public IAssociationManager getAssociationManager() {
		return _associationManager;
	}

	public void setAssociationManager(IAssociationManager associationManager) {
		_associationManager = associationManager;
	}

	public IDagPathMerger getFastDagPathMerger() {
		return _fastDagPathMerger;
	}

	public void setFastDagPathMerger(IDagPathMerger fastDagPathMerger) {
		_fastDagPathMerger = fastDagPathMerger;
	}

	
}
