package com.valvoza.pce;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.interfaces.IUsersManagerToDbProxyGetter;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.pce.digestionPathChooser.ShouldEmailBeIgnoredHtmlRule;
import com.valvoza.pce.digestionPathChooser.ShouldEmailBeIgnoredParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Picks a DigestionPathEnum for incoming data; the checks run in a fixed order and the first that
 * applies wins.
 */
public class PCEDigestionPathChooser {

    /**
     * Thread IDs longer than 32 characters count as threading information that keeps an email.
     */
    private static final int MAX_LENGTH_FOR_CHECK = 32;

    private static final Logger logger = Logger.getLogger(PCEDigestionPathChooser.class);

    IUsersManagerToDbProxyGetter usersManagerGetter;

    IDBProxyWrapper dbProxyWrapper;

    ShouldEmailBeIgnoredParams shouldEmailBeIgnoredParams;

    public DigestionPathEnum chooseDigestionPathForEmail(PCEEmailData emailData) {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName(
                "PCEDigestionPathChooser: chooseDigestionPathForEmail");

        DigestionPathEnum res = chooseDigestionPath(emailData);

        perfUtil.stop();
        return res;
    }

    private DigestionPathEnum chooseDigestionPath(PCEEmailData emailData) {
        //Check if user doesn't exist
        if(!userExists(emailData.userId)) {
            return DigestionPathEnum.HANDLE_AS_MISSING_USER_EMAIL;
        }
        //Check if email is a duplicate.
        IEmail existingRecord = dbProxyWrapper.getDBProxy().getEmailByClientId(emailData.clientId);
        if (existingRecord != null) {
            return DigestionPathEnum.HANDLE_AS_KNOWN_EMAIL;
        }
        //At this point, we know it is a new email for this user.
        //Check whether pre-processing marked the email as erroneous.
        if (emailData.failed) {

            return DigestionPathEnum.HANDLE_AS_ERROR_EMAIL;
        }
        //Check if email should be ignored
        if (isEmailIgnored(emailData)) {
            return DigestionPathEnum.HANDLE_AS_IGNORED_EMAIL;
        }
        //Or the opposite: consume the email.
        return DigestionPathEnum.HANDLE_AS_REGULAR_EMAIL;
    }

    /**
     * Returns true only when no keep condition holds and an HTML rule matches. Example: no
     * inReplyTo, a 10-character thread ID, one reference, not a sent item and a message ID set
     * leaves the decision to the subject and HTML.
     */
    private boolean isEmailIgnored(PCEEmailData emailData) {

        //Do not ignore an email if it refers to a previous one:

        //An email should not be ignored if it has an inReplyTo
        if(!StringUtils.isEmpty(emailData.inReplyTo)) {
            return false;
        }

        //An email should not be ignored if it has a long thread ID
        if(!StringUtils.isEmpty(emailData.threadIndex) && emailData.threadIndex.length() > MAX_LENGTH_FOR_CHECK) {
            return false;
        }

        //An email should not be ignored if it has 2+ references to a previous message ID
        if(!ListUtil.isEmpty(emailData.references) && emailData.references.size() > 1) {
            return false;
        }

        //An email should not be ignored if it was marked as a sent item
        if(emailData.isSentItem != null && emailData.isSentItem) {
            return false;
        }

        //An email without any threading information is not ignored
        if(StringUtils.isEmpty(emailData.messageId) &&
                StringUtils.isEmpty(emailData.inReplyTo) &&
                StringUtils.isEmpty(emailData.threadIndex) &&
                ListUtil.isEmpty(emailData.references)) {
            return false;
        }

        //An email with subject that matches one of the subject rules, should not be ignored
        if(hasInterestingSubjectPrefix(emailData.subject, shouldEmailBeIgnoredParams)) {
            return false;
        }

        //Otherwise the html rules decide
        return !shouldKeepEmailByHtml(emailData.html, shouldEmailBeIgnoredParams);

    }


    private boolean hasInterestingSubjectPrefix(String subject, ShouldEmailBeIgnoredParams shouldEmailBeIgnoredParams) {
        // isStringPrefixIsMatch returns -1 for no match; an empty or null subject never matches.
        return !StringUtils.isEmpty(subject) &&
                shouldEmailBeIgnoredParams.getInterestingSubjectPrefixIndicatorComparer().isStringPrefixIsMatch(subject)
                        != -1;
    }

    /**
     * Return true if the given HTML gives no reason to ignore the email: it is empty or short, contains an
     * interesting indicator, or satisfies none of the ignore rules.
     */
    private boolean shouldKeepEmailByHtml(String html, ShouldEmailBeIgnoredParams shouldEmailBeIgnoredParams) {
        if(StringUtils.isEmpty(html)) {
            return true;
        }
        // HTML shorter than the configured minimum is kept without checking any rule.
        if(html.length() < shouldEmailBeIgnoredParams.getMinimalHtmlLengthForIgnoredEmailHtml()) {
            return true;
        }

        //Keep the email if it seems interesting, without checking the rules:
        if (containsInterestingIndicator(html, shouldEmailBeIgnoredParams)) {
            return true;
        }

        boolean foundMatchingIgnoredEmailRule = false;
        //The email is ignored only if one of the ignore rules is satisfied.

        Map<String, Integer> precountedTagsMap = new HashMap<String, Integer>();
        // One map, empty for each email, is passed to every rule in this loop. An empty rule list
        // keeps the email.
        for(ShouldEmailBeIgnoredHtmlRule htmlRule : shouldEmailBeIgnoredParams.getHtmlRules()) {
            if(htmlRule.isRuleSatisfied(html, precountedTagsMap)) {
                foundMatchingIgnoredEmailRule = true;
                break;
            }
        }

        return !foundMatchingIgnoredEmailRule;
    }

    private boolean containsInterestingIndicator(String html, ShouldEmailBeIgnoredParams shouldEmailBeIgnoredParams) {
        return shouldEmailBeIgnoredParams.getInterestingEmailIndicatorStringsComparer().isStringMatchAtAnyLocation
                (html) != -1;
    }

    private boolean userExists(String userId) {
        // Relies on checkIfUserExists returning a non-null result.
        return usersManagerGetter.checkIfUserExists(userId).getResult();
    }

    public void setUsersManagerGetter(IUsersManagerToDbProxyGetter usersManagerGetter) {
        this.usersManagerGetter = usersManagerGetter;
    }

    public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
        this.dbProxyWrapper = dbProxyWrapper;
    }

    public void setShouldEmailBeIgnoredParams(ShouldEmailBeIgnoredParams shouldEmailBeIgnoredParams) {
        this.shouldEmailBeIgnoredParams = shouldEmailBeIgnoredParams;
    }
}
