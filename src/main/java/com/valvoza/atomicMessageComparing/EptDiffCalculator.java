/*
 * Works out how a longer EPT's raw text differs from a shorter one when the shorter text can be
 * obtained only by deleting characters from the longer. findDiffSequences walks both strings and
 * collects runs of extra characters in the longer text as [start, end) pairs. mergeAdjacentDiffs
 * then joins runs that differ only in where the greedy walk split them. calcDiffOnlyInsertion
 * turns the runs into insert operations positioned in the shorter text.
 */
package com.valvoza.atomicMessageComparing;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.EptIntext;
import com.valvoza.commons.utils.IntextInsert;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EptDiffCalculator
{
    private static final Logger logger = Logger.getLogger(EptDiffCalculator.class);

    /** Find all the sequences of different content between two similar strings */
    public List<Pair<Integer,Integer>> calcDiffSequences(String shorter, String longer)
    {
        ArrayList<Pair<Integer, Integer>> diffs = findDiffSequences(shorter, longer);
        mergeAdjacentDiffs(longer, diffs);
        return diffs;
    }

    /**
     * Greedy walk: equivalent characters advance both indices and close any open run, while a
     * mismatch skips one longer character and extends the run. For shorter "ac" and longer "abc",
     * this gives [(1,2)]. It returns null when the shorter text isn't fully consumed, as with "ax"
     * against "abc".
     */
    private ArrayList<Pair<Integer, Integer>> findDiffSequences(String shorter, String longer)
    {
        int longIdx = 0;
        int shortIdx = 0;
        Pair<Integer,Integer> currDiffSequence=null; 
        ArrayList<Pair<Integer, Integer>> diffs = new ArrayList<Pair<Integer,Integer>>();
        while (shortIdx < shorter.length() && longIdx < longer.length())
        {
            char shortChar = shorter.charAt(shortIdx);
            char longChar = longer.charAt(longIdx);
            
            if(EPT.areEquivalent(shortChar, longChar))
            {
                if(currDiffSequence != null)
                {
                    diffs.add(currDiffSequence);
                    currDiffSequence = null;
                }
                
                ++shortIdx;
                ++longIdx;
                continue;
            }
            
            //short char not equal to long
            if(currDiffSequence == null)
            {
                currDiffSequence = new Pair<Integer, Integer>(longIdx, null);
            }
            ++longIdx;
            currDiffSequence.second = longIdx;
        }
        
        // An open run at loop exit always leaves shorter unfinished, so it ends in the null
        // branch; only leftover longer characters form a trailing run.
        if(shortIdx != shorter.length())
        {
            return null;
        }
        else if(longIdx != longer.length())
        {
            currDiffSequence = new Pair<Integer, Integer>(longIdx, longer.length());
            diffs.add(currDiffSequence); 
        }
        return diffs;
    }

    /**
     * When the matched gap between two runs equals the next run, the extra text can be read as
     * lying before the gap, so the runs fuse. For shorter "acd" and longer "abccd", the walk gives
     * (1,2) and (3,4); gap "c" equals run "c", so the result is [(1,3)], which is "bc" inserted at
     * 1.
     */
    private void mergeAdjacentDiffs(String longer, ArrayList<Pair<Integer, Integer>> diffs)
    {
        if(ListUtil.isEmpty(diffs))
        {
            return;
        }
        int diffIdx=0;
        while(diffIdx + 1 < diffs.size())
        {
            Pair<Integer, Integer> currDiff = diffs.get(diffIdx);
            Pair<Integer, Integer> nextDiff = diffs.get(diffIdx + 1);
            
            int endOfCurrDiff = currDiff.second;
            int startOfNextDiff = nextDiff.first;
            
            int endOfNextDiff = nextDiff.second;
            
            //check for the diff of the diffs:
            if(rangesEquivalent(longer,endOfCurrDiff, startOfNextDiff, 
                    longer, startOfNextDiff, endOfNextDiff))
            { //merge
                // The merged run ends where the next run began; its length equals the sum of both
                // runs, because the gap and the next run have the same length.
                currDiff.second =  nextDiff.first;
                diffs.remove(diffIdx + 1);
            }
            else
            {
                diffIdx++;
            }
        }
    }

    /**
     * Ranges match only when they have the same length and every character pair is EPT-equivalent.
     */
    private boolean rangesEquivalent(String s1, int s1Start, int s1End, String s2, int s2Start, int s2End)
    {
        if(s1End - s1Start != s2End - s2Start)
        {
            return false;
        }
        int len = s1End - s1Start;
        for (int i = 0; i < len; i++)
        {
            if(!EPT.areEquivalent(s1.charAt(s1Start+i), s2.charAt(s2Start+i)))
            {
                return false;
            }
        }
        return true;
    }

    /** Return the insertion that aligns one ept to the other, or null if not. All original ept indices are based on the shorter ept */
    public EptIntext calcDiffOnlyInsertion(EPT ept1, EPT ept2)
    {
        // Equal raw lengths return null, since an insert-only alignment needs the texts to differ
        // in length.
        if(ept1.rawLength() == ept2.rawLength())
        {
            return null; //could also be the same length and difference - so what's the diff...
        }
        
        String longer = ept1.getRawContent();
        String shorter = ept2.getRawContent();
        if(ept1.rawLength() < ept2.rawLength())
        {
            String temp = longer;
            longer = shorter;
            shorter = temp;
        }
        
        // Null means the shorter text can't be obtained from the longer one by deletions alone.
        List<Pair<Integer, Integer>> diffs = calcDiffSequences(shorter, longer);
        if(diffs == null)
        {
            return null; //the shorter content is not contained in the longer one
        }
        
        EptIntext ret = new EptIntext();
        
        int sumLensDiffs = 0;
        for (Pair<Integer, Integer> diff : diffs)
        {
            // Subtracting the lengths of earlier runs maps each run to its position in the shorter
            // text. For example, unmerged runs (1,2) and (3,4) in "abccd" would insert at 1 and
            // 3−1=2.
            int indexInShortEpt = diff.first - sumLensDiffs;
            EPT diffContent = new EPT(longer.substring(diff.first, diff.second));
            ret.addOperation(new IntextInsert(indexInShortEpt, diffContent));
            sumLensDiffs += diff.second - diff.first;
        }
        return ret;
    }
}
