/*
 * Holds one pair's duplicate verdict while comparers pass it along: a hard can-be-duplicates flag,
 * which message is original, and two certainty levels (a maximum and a suspected one).
 * canBeDuplicates() combines the flag with the wanted certainty given at construction. The
 * originality getters throw IllegalStateException when that combined check fails, and the original
 * and duplicate getters also throw when originality is unknown, so callers must check first. The
 * setters accept any value without checks.
 */
package com.valvoza.atomicMessageComparing;

import com.valvoza.commons.dataModel.IAtomicMessage;

/** Helper class to go along in the calls, contain all originality related data and be invalid from carrying no data (can't be duplicates = false)
 *  Access is segregated into access to hard information - canBeDuplicates, originality - and softer information - certainty levels.
 */
public class OriginalityData
{
    private AtomicMessageComparisonCertainty maxCertaintyLevel;
    private AtomicMessageComparisonCertainty suspectedCertaintyLevel;

    private boolean canBeDuplicates;
    private boolean originalityKnown;
    private IAtomicMessage original;
    private IAtomicMessage duplicate;
    
    private final AtomicMessageComparisonCertainty wantedCertainty;

    public OriginalityData(boolean canBeDuplicates, boolean isOriginalityKnown, IAtomicMessage original,
            IAtomicMessage duplicate,AtomicMessageComparisonCertainty wantedCertainty)
    {
        this.canBeDuplicates = canBeDuplicates;
        this.originalityKnown = isOriginalityKnown;
        this.original = original;
        this.duplicate = duplicate;
        
        this.wantedCertainty = wantedCertainty;
        
        //initially - not deciding whether certainty is enough, so not setting this to low, but to high.
        setMaxCertaintyLevel(AtomicMessageComparisonCertainty.HIGH_CERTAINTY);
        
        // Suspected certainty starts low, so with nothing else recorded, getCertainty resolves
        // HIGH and LOW to LOW.
        setSuspectedCertaintyLevel(AtomicMessageComparisonCertainty.LOW_CERTAINTY);
    }
    
    /**
     * For example, with the flag true, wanted HIGH and max LOW, this returns false.
     */
    public boolean canBeDuplicates(){ return canBeDuplicates && meetsWantedCertainty();}
    
    public boolean isOriginalityKnown()
    {
        if(!canBeDuplicates())
        {
            throw new IllegalStateException("The two AMs can't be duplicates, it is invalid to get this data.");
        }
        return originalityKnown;
    }
    
    public IAtomicMessage getOriginal()
    {
        if(!canBeDuplicates())
        {
            throw new IllegalStateException("The two AMs can't be duplicates, it is invalid to get this data.");
        }
        if(!isOriginalityKnown())
        {
            throw new IllegalStateException("It is not known which of the two AMs is original, it is invalid to get this data.");
        }
        return original;
    }
    
    public IAtomicMessage getDuplicate()
    {
        if(!canBeDuplicates())
        {
            throw new IllegalStateException("The two AMs can't be duplicates, it is invalid to get this data.");
        }
        if(!isOriginalityKnown())
        {
            throw new IllegalStateException("It is not known which of the two AMs is original, it is invalid to get this data.");
        }
        return duplicate;
    }
    
    /**
     * Returns the raw flag, ignoring certainty, unlike canBeDuplicates().
     */
    public boolean isCanBeDuplicates()
    {
        return canBeDuplicates;
    }

    public void setCanBeDuplicates(boolean canBeDuplicates)
    {
        this.canBeDuplicates = canBeDuplicates;
    }

    public void setOriginalityKnown(boolean isOriginalityKnown)
    {
        this.originalityKnown = isOriginalityKnown;
    }

    public void setOriginal(IAtomicMessage original)
    {
        this.original = original;
    }

    public void setDuplicate(IAtomicMessage duplicate)
    {
        this.duplicate = duplicate;
    }

    
    public AtomicMessageComparisonCertainty getMaxCertaintyLevel()
    {
        return maxCertaintyLevel;
    }

    public void setMaxCertaintyLevel(AtomicMessageComparisonCertainty maxCertaintyLevel)
    {
        this.maxCertaintyLevel = maxCertaintyLevel;
    }

    public AtomicMessageComparisonCertainty getSuspectedCertaintyLevel()
    {
        return suspectedCertaintyLevel;
    }

    public void setSuspectedCertaintyLevel(AtomicMessageComparisonCertainty suspectedCertaintyLevel)
    {
        this.suspectedCertaintyLevel = suspectedCertaintyLevel;
    }

    
    /**
     * Resolves the two levels into one. Equal levels return that level; a HIGH max returns the
     * suspected level; a LOW max returns LOW against HIGH and otherwise the suspected level; an
     * UNKNOWN max returns UNKNOWN. For example, max LOW with suspected UNKNOWN gives UNKNOWN.
     */
    public AtomicMessageComparisonCertainty getCertainty()
    {
        if(maxCertaintyLevel == suspectedCertaintyLevel)
        {
            return maxCertaintyLevel;
        }
        if(maxCertaintyLevel == AtomicMessageComparisonCertainty.HIGH_CERTAINTY)
        {
            return suspectedCertaintyLevel;
        }
        if(maxCertaintyLevel == AtomicMessageComparisonCertainty.LOW_CERTAINTY)
        {
            if(suspectedCertaintyLevel == AtomicMessageComparisonCertainty.HIGH_CERTAINTY)
            {
                return maxCertaintyLevel;
            }
            else
            {
                return suspectedCertaintyLevel;
            }
        }
        if(maxCertaintyLevel == AtomicMessageComparisonCertainty.UNKNOWN)
        {
            return maxCertaintyLevel;
        }
        return AtomicMessageComparisonCertainty.UNKNOWN;
    }

    /**
     * Looks only at maxCertaintyLevel, whereas isCertaintyEnough uses getCertainty. With wanted
     * HIGH, max HIGH and suspected LOW, this returns true while isCertaintyEnough returns false.
     */
    private boolean meetsWantedCertainty()
    {
        if(wantedCertainty == AtomicMessageComparisonCertainty.HIGH_CERTAINTY &&
                maxCertaintyLevel == AtomicMessageComparisonCertainty.LOW_CERTAINTY)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    
    /** Return false if high certainty is wanted but the resulting certainty (see getCertainty) is only low, true otherwise.
     *  This allows evaluation of it before doing content comparing..
     */
    public boolean isCertaintyEnough()
    {
        if(wantedCertainty == AtomicMessageComparisonCertainty.HIGH_CERTAINTY &&
                getCertainty() == AtomicMessageComparisonCertainty.LOW_CERTAINTY)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
