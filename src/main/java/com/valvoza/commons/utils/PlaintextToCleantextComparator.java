package com.valvoza.commons.utils;

import com.valvoza.commons.formats.ept.EPT;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PlaintextToCleantextComparator {
    private static final Logger log = Logger.getLogger(PlaintextToCleantextComparator.class);

    /**
     * Searches the plaintext, starting at the given index and then at each
     * following line break, for a location where the cleantext matches while
     * ignoring empty characters.
     *
     * @param cleantext to be searched
     * @param plaintext to search in
     * @param plaintextStart start location of search within the plaintext
     * @return match index, or -1 if there is no match
     */
    public static int findIndexOf(String cleantext, String plaintext, int plaintextStart) {
        // Empty cleantext matches at plaintextStart without a bounds check, so start 50 on a
        // 10-char plaintext returns 50.
        if (StringUtils.isEmpty(cleantext)) {
            return plaintextStart;
        }
        if (StringUtils.isEmpty(plaintext)) {
            return -1;
        }
        if (plaintextStart >= plaintext.length()) {
            return -1;
        }

        int index = plaintextStart;

        while (index < plaintext.length()) {
            boolean foundAtLocation = matchesAtLocation(cleantext, plaintext, index);

            if (foundAtLocation) {
                return index;
            } else {
                // Later candidates begin at the newline itself. This lets matchesAtLocation reset
                // its line state and skip the next line's leading '>' markers.
                index = plaintext.indexOf('\n', index + 1);
                if (index == -1) {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * @return true if 'cleantext' matches 'plaintext' starting from 'startPlaintextIndex'
     */
    private static boolean matchesAtLocation(String cleantext, String plaintext, int startPlaintextIndex) {
        int plaintextIndex = startPlaintextIndex;
        boolean foundRealCharInLine = false;
        for (int cleantextIndex = 0; cleantextIndex < cleantext.length(); cleantextIndex++) {
            char cleantextChar = cleantext.charAt(cleantextIndex);
            if (EPT.isEmptyChar(cleantextChar)) {
                continue;
            }
            boolean foundChar = false;

            // plaintextIndex carries over between cleantext chars, so each search resumes after
            // the previous match.
            plaintextSearch: for (; plaintextIndex < plaintext.length(); plaintextIndex++) {
                char plaintextChar = plaintext.charAt(plaintextIndex);
                if (plaintextChar == '\n') {
                    foundRealCharInLine = false;
                }
                if (EPT.isEmptyChar(plaintextChar)) {
                    continue;
                }
                if (EPT.areEquivalent(cleantextChar, plaintextChar)) {
                    // The break skips the loop increment, so the match is stepped past here.
                    plaintextIndex++;
                    foundChar = true;
                    foundRealCharInLine = true;
                    break plaintextSearch;
                } else if (plaintextChar == '>' && !foundRealCharInLine) {
                    // quote markers at the start of a line are skipped
                    continue;
                }

                // didn't find a matching real plaintext location -> exit
                return false;
            }
            // Plaintext ran out before all cleantext chars were matched.
            if (!foundChar) {
                return false;
            }
        }

        return true;
    }

}
