/*
 * Yields a parent's children with the preferred child first, then the rest in list order, skipping
 * the slot whose id matches the preferred child. The object is its own Iterable, so iterator()
 * hands back this same single-pass instance.
 */
package com.valvoza.convStructure;

import com.valvoza.commons.dataModel.IAtomicMessage;

import java.util.Iterator;
import java.util.List;

public class MsgChildrenIterator implements Iterable<IAtomicMessage>, Iterator<IAtomicMessage> {

	private int index;
	private boolean hasPending;
	private final List<IAtomicMessage> children;
	private final IAtomicMessage preferredChild;
	private IAtomicMessage current;
	
	public MsgChildrenIterator(IAtomicMessage parent, IAtomicMessage preferredChild) {
		children = parent.getChildren();
		this.preferredChild = preferredChild;
		reset();
	}

	@Override
	public boolean hasNext() {
		if (hasPending) {
			return true;
		}
		if (index + 1 >= children.size()) {
			return false;
		}
		IAtomicMessage nextMessage = children.get(index + 1);
		if (!sameMessage(nextMessage,preferredChild)) {
			return true;
		}
		
		// The next slot holds the preferred child, already yielded, so another child must follow
		// it; e.g. children [A, P] at index 0 gives false.
		return index + 2 < children.size();
	}

	@Override
	public IAtomicMessage next() {
		if (hasPending) {
			hasPending = false;
			current = preferredChild;
			return current;
		}
		
		advance();
		if (!sameMessage(current,preferredChild)) {
			return current;
		}
		// current matched the preferred child, so step once more; hasNext made sure that slot
		// exists.
		advance();
		return current;
	}

	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException("Removing items is not supported by this iterator.");
	}

	private void reset() {
		index = -1;
		// A null preferred child leaves hasPending false, so only the list itself is walked.
		if (preferredChild != null) {
			hasPending = true;
		}
	}

	private boolean sameMessage(IAtomicMessage msg1, IAtomicMessage msg2) {
		if (msg1 == null || msg2 == null) {
			return msg1 == msg2;
		}
		
		return msg1.getId() == msg2.getId();
	}

	private void advance() {
		index++;
		current = children.get(index);
	}

	@Override
	public Iterator<IAtomicMessage> iterator() {
		return this;
	}
	
}
