package com.valvoza.engine.service.strategies;

import com.valvoza.emailcommon.provider.BackgroundDigestionState;
import com.valvoza.engine.service.BackgroundEmailsTableIterator;
import com.valvoza.engine.service.IterationBackgroundDigestionStateHelper;

/**
 * A strategy belongs to one BackgroundDigestionState. It supplies its own selection query and
 * arguments, and a digestion timeout in milliseconds.
 */
public interface IBackgroundDigestionStrategy {
	
	/**
	 * Handle the current email (iterator is pointing at the current email)
	 * @param emailsIterator The iterator, pointing at the current Email.
	 * @param digestionStateHelper A helper used to access DB state data
	 * @return True iff the iteration should go on to the next email
	 */
	public boolean handleCurrentEmail(BackgroundEmailsTableIterator emailsIterator,
			IterationBackgroundDigestionStateHelper digestionStateHelper);
	
	/**
	 * Called before iterating. A true return lets the iteration go on; the standard strategy
	 * always returns true and uses this call to reset its counters when the iterator is empty.
	 */
	public boolean preProcessIterator(BackgroundEmailsTableIterator emailsIterator,
			IterationBackgroundDigestionStateHelper digestionStateHelper);

	public BackgroundDigestionState getCorrespondingDigestionState();
	public String getMessageSeletionQuery();
	public String[] getMessageSeletionQueryArgs(long accountId);
	public long getDigestionTimeout();
}
