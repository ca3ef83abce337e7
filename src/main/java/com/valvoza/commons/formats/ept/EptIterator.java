package com.valvoza.commons.formats.ept;

import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * An iterator for {@link EPT}. A wrapper over the EPT's metadata iteration that checks if the next element is an
 * EptMetaData or not, and iterates one character at a time otherwise. <br/>
 * <b>The functions of this class assume that they are called only after {@link #hasNext()} returns true. In case they
 * are not they will fail (either by an exception or by returning undefined values)</b>
 * 
 * 
 */
public class EptIterator {
    private static final Logger logger = Logger.getLogger(EptIterator.class);
    private int currIndex = 0;
    /**
     * Metadata already fetched from the EPT but not yet returned; null once the EPT has no more to
     * give.
     */
    private EptMetaData pendingMetaData = null;
    private boolean onlyIterateAdditions = false;
    private EptIteratorNextType nextType = EptIteratorNextType.NONE;
    
    public final EPT ept;
    
    public EptIterator(EPT ept) {
        this.ept = ept;
        initialize(false);
    }
    
    public EptIterator(EPT ept, boolean onlyIterateAdditions) {
        this.ept = ept;
        initialize(onlyIterateAdditions);
    }
    
    /**
     * The metadata cursor is kept on the EPT, so this reset also restarts the sequence for any
     * other iterator sharing the same EPT.
     */
    private void initialize(boolean onlyIterateAdditions) {
        this.onlyIterateAdditions = onlyIterateAdditions;
        this.ept.resetMetaDataIteration();
        // Must run before updateNextType, which reads pendingMetaData.
        loadNextMetaData();
        updateNextType();
    }
    
    private void loadNextMetaData() {
        if (onlyIterateAdditions) {
            pendingMetaData = this.ept.getNextAdditionMetaData();
        } else {
            pendingMetaData = this.ept.getNextMetaData();
        }
    }
    
    /**
     * Metadata wins over the char at the same index. With metadata at index 3 and currIndex 3, the
     * metadata is returned first, then the char at 3. Metadata at index length() still yields
     * META_DATA after the last char.
     */
    private void updateNextType() {
        if (pendingMetaData != null && pendingMetaData.index == currIndex) {
            nextType = EptIteratorNextType.META_DATA; //First priority - metadata.
        } else if (currIndex < ept.length()) {
            nextType = EptIteratorNextType.CHAR; //Second priority - char.
        } else { //There is no more char or metaData.
            nextType = EptIteratorNextType.NONE;
        }
    }
    
    /**
     * @return true if and only if {@link #nextChar()} or {@link #nextMetaData()} should be called
     */
    public boolean hasNext() {
        return (typeOfNext() != EptIteratorNextType.NONE);
    }
    
    /**
     * @return the type of the next element in the iteration, it is then safe to call either {@link #nextChar()},
     *         {@link #nextString()} or {@link #nextMetaData()}.
     */
    public EptIteratorNextType typeOfNext() {
        return nextType;
    }
    
    /**
     * Assumes that the next element is a char (return value of {@link #typeOfNext()} is {@link EptIteratorNextType#CHAR}
     * ). Next the iterator by a single char.
     * 
     * @return the next char
     */
    public char nextChar() {
        if (typeOfNext() != EptIteratorNextType.CHAR) {
            throw new NoSuchElementException(
                    "Call to nextChar was made but the next element in the EPT is not a char (or there are no more elements)");
        }
        // Reads the char at currIndex, then advances.
        char ret = ept.charAt(currIndex++);
        updateNextType();
        return ret;
    }
    
    /**
     * Assumes that the next element is a char (return value of {@link #typeOfNext()} is {@link EptIteratorNextType#CHAR}
     * ). Next the iterator by consuming all chars until a different type of element is reached. Call
     * {@link #typeOfNext()} to check the type of the new next element.
     * 
     * @return the consecutive chars starting at the current next
     */
    public String nextString() {
        if (typeOfNext() != EptIteratorNextType.CHAR) {
            throw new NoSuchElementException(
                    "Call to nextString was made but the next element in the EPT is not a char (or there are no more elements)");
        }
        StringBuilder res = new StringBuilder();
        
        // Stops at the end of the EPT or where metadata sits at the new index.
        while (typeOfNext() == EptIteratorNextType.CHAR) {
            res.append(nextChar());
        }
        
        return res.toString();
    }
    
    /**
     * Assumes that next element is an EptMetaData (return value of {@link #typeOfNext()} is
     * {@link EptIteratorNextType#META_DATA}). Next the iterator by one element.
     * 
     * @return the next EptMetaData
     */
    public EptMetaData nextMetaData() {
        if (typeOfNext() != EptIteratorNextType.META_DATA) {
            throw new NoSuchElementException(
                    "Call to nextMetaData was made but the next element in the EPT is not an EptMetaData (or there are no more elements)");
        }
        // Kept before loadNextMetaData overwrites pendingMetaData.
        EptMetaData ret = pendingMetaData;
        loadNextMetaData();
        // currIndex is unchanged, so further metadata at the same index comes before that index's
        // char.
        updateNextType();
        return ret;
    }
    
    /**
     * @return the index in the built EPT of the current next char
     */
    public int currIndexInEpt() {
        return currIndex;
    }
    
}
