/*
 * Adapts a message comparer to the node-comparer interface by comparing the messages held by two
 * dag path merger nodes. The hierarchy and prefix flags are fixed when the wrapper is built and
 * passed on unchanged, and every comparison asks for low certainty.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.pceUtils.IAtomicMessageComparer;

import org.apache.log4j.Logger;

/**
 * Wraps the atomic message comparer, so it will implement the dag path interface
 */
class AtomicMessageComparerDagPathWrapper implements IDagPathMergerNodesComparer{

    private static final Logger logger = Logger
            .getLogger(AtomicMessageComparerDagPathWrapper.class);
    
	/**
	 * Package-private and not final, unlike the two flags, so code in the same package can read or
	 * replace it after construction.
	 */
	IAtomicMessageComparer messageComparer;
	private final boolean useHierarchy;
    private final boolean checkForPrefix;

    public AtomicMessageComparerDagPathWrapper(final IAtomicMessageComparer messageComparer, final boolean useHierarchy, boolean checkForPrefix) {
		this.messageComparer = messageComparer;
		this.useHierarchy = useHierarchy;
		this.checkForPrefix = checkForPrefix;
	}
	@Override
	public AtomicMessageDiff compareNodes(final IDagPathMergerNode first, final IDagPathMergerNode second)
	{
		// Only the nodes' messages reach the comparer, so two nodes holding equal messages get the
		// same diff wherever they sit in their paths.
		return messageComparer.areMessagesTheSame(first.getMessage(), second.getMessage(), AtomicMessageComparisonCertainty.LOW_CERTAINTY, useHierarchy, checkForPrefix);
	}
}
