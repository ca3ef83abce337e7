/*
 * Declares email association: digest is the first call EmailParser.parse makes. The two lookups
 * return sets of AtomicMessageDiff for one message or a whole email, each taking a minimum
 * comparison certainty argument.
 */
package com.valvoza.pce;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;

import java.util.Set;

public interface IAssociationManager {

    public void digest(IEmail email);

    public Set<AtomicMessageDiff> getPossibleMatchWithTailForMessage(IEmail email, IAtomicMessage atomicMessage, AtomicMessageComparisonCertainty possibleMatchMinCertainty);

    public Set<AtomicMessageDiff> getPossibleMatchesForEmail(IEmail email, AtomicMessageComparisonCertainty possibleMatchMinCertainty);

}
