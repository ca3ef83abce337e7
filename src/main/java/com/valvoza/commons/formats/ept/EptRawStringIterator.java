package com.valvoza.commons.formats.ept;

import org.apache.log4j.Logger;

/**
 * Iterator for ept which simply iterates over all strings contained in it.<br>
 * <b> This class does not support addition of elements to the ept while it is iterated.</b>
 * 
 * 
 */
public class EptRawStringIterator {
    private final static Logger logger = Logger.getLogger(EptRawStringIterator.class);
    
    /**
     * Position inside currentEpt; goes back to 0 when that segment is used up.
     */
    private int charIndex = 0;
    private EPT currentEpt = null;
    private final EptIterator eptIterator;
    
    public EptRawStringIterator(EPT ept) {
        // Only addition metadata is visited; each addition's element EPT is read inline at its
        // place.
        this.eptIterator = new EptIterator(ept, true);
    }
    
    public boolean hasNext() {
        // Empty additions are skipped here too, so a trailing one does not report a next char.
        if (loadNextEptSegment()) {
            return true;
        }
        return this.eptIterator.hasNext();
    }
    
    /**
     * Chars of an open addition come before the next char of the outer EPT.
     */
    public char next() {
        if (loadNextEptSegment()) {
            return readCharFromCurrentEpt();
        }
        
        return this.eptIterator.nextChar();
    }
    
    private boolean loadNextEptSegment() {
        if (isInMiddleOfAddition()) {
            return true;
        }
        
        while (this.eptIterator.hasNext() && this.eptIterator.typeOfNext() == EptIteratorNextType.META_DATA) {
            // Consumes the metadata; its chars are then served from the element's EPT.
            EPT segment = this.eptIterator.nextMetaData().element.getEpt();
            if (segment.length() > 0) {
                this.currentEpt = segment;
                return true;
            }
        }
        return false;
    }
    
    private char readCharFromCurrentEpt() {
        char ret = this.currentEpt.charAt(this.charIndex);
        this.charIndex++;
        // After the last char of the segment, isInMiddleOfAddition turns false again.
        if (this.charIndex >= this.currentEpt.length()) {
            this.currentEpt = null;
            this.charIndex = 0;
        }
        return ret;
    }
    
    public boolean isInMiddleOfAddition() {
        return this.currentEpt != null;
    }
    
    /**
     * @return the index in the original ept
     */
    public int currIndexInEpt() {
        // While inside an addition, this stays at the outer index where the addition sits.
        return this.eptIterator.currIndexInEpt();
    }
    
}
