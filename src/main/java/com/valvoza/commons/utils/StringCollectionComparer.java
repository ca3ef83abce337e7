package com.valvoza.commons.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StringCollectionComparer {

    private static final Logger log = Logger.getLogger(StringCollectionComparer.class);

    List<String> strings;

    private final Pattern pattern;

    public StringCollectionComparer(List<String> stringsToCompareAsRegexp) {
        // Entries are regular expression fragments, not literals, so metacharacters such as "."
        // stay active. Matching ignores case.
        pattern = Pattern.compile(buildRegexp(stringsToCompareAsRegexp), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Joins the given strings into one alternation regular expression.
     */
    private String buildRegexp(List<String> stringList) {
        if (log.isTraceEnabled()) {
            log.trace("The list of strings for parsing is : " + stringList);
        }
        // ["re:", "fw:"] gives "re:|fw:".
        return StringUtils.join(stringList, '|');
    }

    /**
     * @return The index of the match if there is a match, -1 otherwise.
     */
    public int isStringMatchAtAnyLocation(String string) {
        Matcher matcher = pattern.matcher(string);
        if (matcher.find() == false) {
            return -1;
        }
        // The start of the leftmost match anywhere in the string.
        return matcher.start();
    }

    /**
     * @return The index of the end of the match if there is a match, -1 otherwise.
     */
    public int isStringExactMatch(String string) {
        Matcher matcher = pattern.matcher(string);
        if (matcher.matches() == true) {
            // A full match, so the end always equals the string length.
            return matcher.end();
        }
        return -1;
    }

    /**
     * @return The index of the end of the match if there is a match, -1 otherwise.
     */
    public int isStringPrefixIsMatch(String string) {
        Matcher matcher = pattern.matcher(string);
        // Anchored only at the start, so the result is the length of the matched prefix.
        if (matcher.lookingAt()) {
            return matcher.end();
        }
        return -1;
    }

}
