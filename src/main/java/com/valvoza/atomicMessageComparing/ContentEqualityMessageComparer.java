/*
 * Decides whether two atomic messages are duplicates and, if so, which is the original, returning
 * an AtomicMessageDiff. areMessagesTheSame first looks in a per-instance cache keyed by both ids,
 * the wanted certainty and two flags; on a miss, computeDiff runs ordered checks: null, root,
 * mergeability, metadata, then contacts and timestamps, primarity, optional hierarchy, content
 * comparison, originality and certainty. Each check reads and updates one OriginalityData, and any
 * conflict returns the shared unknownDiff. compareContents leaves cropping flags, divergence
 * indices and matches in instance fields, which computeDiff maps onto the original and duplicate.
 * clearCache empties the cache and reports hit and miss counts.
 */
package com.valvoza.atomicMessageComparing;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingContentDataContentComparer;
import com.valvoza.commons.formats.contentData.ParsingContentDataContentComparerResult;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.contentParsing.ParsingUtils.ContactParserUtils;
import com.valvoza.pceUtils.IAtomicMessageComparer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A <code>ContentEqualityMessageComparer</code> is a one that according to it, the computation of the diff between
 * two messages is actually checking if the same.
 *
 */
public class ContentEqualityMessageComparer implements IAtomicMessageComparer {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; updateByTimestamps uses it as the outer bound, beyond
     * which two exactly timestamped messages are ruled out as duplicates.
     */
    private static final long millisPerDay = 24 * 60 * 60 * 1000L;
    /**
     * 60 * 1000 = 60,000 ms, the inner window within which exactly timestamped messages get
     * HIGH_CERTAINTY.
     */
    private static final long millisPerMinute = 60 * 1000L;
    private static final int millisPerSecond = 1000;
    private final static Logger logger = Logger.getLogger(ContentEqualityMessageComparer.class);
    /**
     * These loggers take the main logger's name with a "performance.", "userdata." or "shortterm."
     * prefix, so each category can be configured apart from the main one.
     */
    private final static Logger performanceLogger = Logger.getLogger("performance." + logger.getName());
    private final static Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());
    private final static Logger shortTermLogger = Logger.getLogger("shortterm." + logger.getName());

    /**
     * One shared instance with false, UNKNOWN certainty and no original or duplicate. It is
     * returned for every rejection and every exception, and areMessagesTheSame caches it like any
     * other result, so many callers receive the same object.
     */
    private final static AtomicMessageDiff unknownDiff = new AtomicMessageDiff(false,
            AtomicMessageComparisonCertainty.UNKNOWN, null, null);

    /**
     * Set through setOriginalDuplicateDecider. If it was never set, the metadata step in
     * computeDiff throws NullPointerException, and the catch there turns that into unknownDiff.
     */
    private AtomicMessageMetadataComparer metadataComparer;
    /**
     * Used by updateBySender and haveSameContacts to decide whether two contacts match. It is read
     * through getContactParserUtils, so it must be set before comparing messages that have senders
     * or recipients.
     */
    private ContactParserUtils contactParserUtils;

    // A state to store data while computing comparisons
    boolean firstContentCropped = false;
    boolean secondContentCropped = false;
    /**
     * resetContentState sets these four fields to false and null at the start of each computeDiff.
     * Only compareContents writes them, and only when the contents are comparable but not equal,
     * so for equal contents the diff carries false and null. Because they are instance fields,
     * they always describe the most recent comparison made by this instance.
     */
    ParsingDataIndex firstDivergenceIndex = null;
    ParsingDataIndex secondDivergenceIndex = null;
    /**
     * Taken from the content comparer before the equality test, so the diff carries the matches
     * for equal contents as well as for partly matching contents.
     */
    private List<IContentDataMatchingObject> foundMatches;
    /**
     * The initial capacity of 1000 is only a sizing hint; entries are never evicted and remain
     * until clearCache. Keys are Arrays.asList lists, which compare element by element, so equal
     * ids, certainty and flags find the same entry.
     */
    private final Map<List<Object>, AtomicMessageDiff> diffCache =
            new HashMap<>(1000);
    /**
     * Counts since the last clearCache. They are kept apart from the StatisticsCollector counter,
     * and clearCache flushes them into its own statistics before resetting them to zero.
     */
    private Integer cacheHits = 0;
    private Integer cacheMisses = 0;

    /**
     * Called only after a fresh computation, so every stored value is non-null. This includes
     * unknownDiff from rejections and from caught exceptions.
     */
    private void storeResult(IAtomicMessage message1,
                             IAtomicMessage message2,
                             AtomicMessageComparisonCertainty wantedCertainty,
                             boolean useHierarchy,
                             boolean checkForPrefix,
                             AtomicMessageDiff res) {
        // The key depends on argument order, because it lists message1's id before message2's.
        // Storing under both orders lets a later call with swapped arguments hit the cache. This
        // works because the diff names the original and duplicate explicitly rather than by
        // argument position.
        diffCache.put(computeCacheKey(message1, message2, wantedCertainty, useHierarchy,
                checkForPrefix), res);

        // When both messages have the same id, the two keys are equal and this second put
        // overwrites the first with the same value.
        diffCache.put(computeCacheKey(message2, message1, wantedCertainty, useHierarchy,
                checkForPrefix), res);
    }

    /**
     * Returns null only on a miss. Stored values are never null, so null cannot be confused with a
     * cached result.
     */
    private AtomicMessageDiff getCachedResult(IAtomicMessage message1,
                                              IAtomicMessage message2,
                                              AtomicMessageComparisonCertainty wantedCertainty,
                                              boolean useHierarchy,
                                              boolean checkForPrefix) {
        List<Object> cacheKey = computeCacheKey(message1, message2, wantedCertainty, useHierarchy,
                checkForPrefix);

        if (diffCache.containsKey(cacheKey)) {
            return diffCache.get(cacheKey);
        } else {
            return null;
        }
    }

    /**
     * The key is the list of both ids, the wanted certainty and both flags, so two pairs share an
     * entry only when all five are equal.
     */
    private List<Object> computeCacheKey(IAtomicMessage message1,
                                         IAtomicMessage message2,
                                         AtomicMessageComparisonCertainty wantedCertainty,
                                         boolean useHierarchy,
                                         boolean checkForPrefix) {
        // Example: ids 7 and 9 with HIGH_CERTAINTY, true and false give [7, 9, HIGH_CERTAINTY,
        // true, false]. storeResult also stores the swapped key [9, 7, HIGH_CERTAINTY, true,
        // false]. The booleans are autoboxed, so keys built from equal primitives compare equal.
        return Arrays.<Object>asList(DataModelUtil.getId(message1), DataModelUtil.getId(message2),
                wantedCertainty, useHierarchy, checkForPrefix);
    }

    /**
     * A cached negative answer is returned on a hit just like a positive one, so a pair rejected
     * once stays rejected until clearCache, even if the messages change in the meantime.
     */
    @Override
    public AtomicMessageDiff areMessagesTheSame(IAtomicMessage message1,
                                                IAtomicMessage message2,
                                                AtomicMessageComparisonCertainty wantedCertainty,
                                                boolean useHierarchy,
                                                boolean checkForPrefix) {
        // Get a reference to StatisticsCollector and initiate the cache statistics state counter
        StateCounterUtil cacheCounter =
                StatisticsCollector.getStateCounterUtilByName("CacheCounterForMessageComparer");

        AtomicMessageDiff res = getCachedResult(message1, message2, wantedCertainty, useHierarchy,
                checkForPrefix);

        // A non-null result is a hit; the check does not distinguish unknownDiff from a real
        // duplicate diff.
        if (res != null) {
            if (logger.isTraceEnabled()) {
                LogMF.trace(logger, "Cache hit for params {0}, {1}, {2}",
                        message1.getId(), message2.getId(), wantedCertainty);

                LogMF.trace(logger, " more params: {0}, {1}. Result is {2}.",
                        useHierarchy, checkForPrefix, res);
            }

            // The local counter and the named StateCounterUtil are both incremented. The local
            // totals are reported later by clearCache.
            cacheHits++;
            cacheCounter.addToValue("Cache hit", 1L);
            return res;
        } else {
            cacheMisses++;

            if (logger.isTraceEnabled()) {
                LogMF.trace(logger, "Calculating are messages the same for messages: {0}, {1}," +
                                " Wanted certainty: {2}",
                        message1.getId(), message2.getId(), wantedCertainty);

                LogMF.trace(logger, "Use hierarchy: {0}, check for prefix: {1}.",
                        useHierarchy, checkForPrefix);
            }

            // On a miss, the diff is computed first and then stored under both argument orders.
            res = computeDiff(message1, message2, wantedCertainty, useHierarchy, checkForPrefix);
            cacheCounter.addToValue("Cache miss", 1L);
            storeResult(message1, message2, wantedCertainty, useHierarchy, checkForPrefix, res);
            return res;
        }
    }

    /**
     * Checks run from cheapest to most expensive, so the content comparison runs only after every
     * metadata, contact, time, primarity and hierarchy rule has left the pair possibly duplicate.
     * The first failing check returns unknownDiff. Any exception thrown along the way also returns
     * unknownDiff rather than propagating.
     */
    private AtomicMessageDiff computeDiff(IAtomicMessage message1,
                                          IAtomicMessage message2,
                                          AtomicMessageComparisonCertainty wantedCertainty,
                                          boolean useHierarchy,
                                          boolean checkForPrefix) {
        try {
            // This must run first so that cropping flags, indices or matches from the previous
            // pair cannot leak into this pair's diff when compareContents does not overwrite them.
            resetContentState();
            StateCounterUtil statsCounter =
                    StatisticsCollector.getStateCounterUtilByName("AreMessagesTheSameStatistics");
            // One OriginalityData per pair collects the verdict of every rule that follows, and
            // each later check reads canBeDuplicates or the chosen original from it.
            final OriginalityData originalityData =
                    new OriginalityData(true, false, message1, message2, wantedCertainty);

            // Runs before any message method is called, so the later checks can dereference both
            // messages.
            if (!areNonNull(message1, message2)) {
                if (logger.isTraceEnabled()) {
                    LogMF.trace(logger, "Recieved invalid params for comparison. " +
                                    "Messages are: {0}, {1}",
                            message1, message2);
                }

                statsCounter.addToValue("Found conflict - null message was given", 1L);
                return unknownDiff;
            }

            // Root message should never be compared.
            if (!areNotRoots(message1, message2)) {
                // Rejected through shortTermLogger and the statistics counter, with no state
                // change.
                shortTermLogger.trace("Found conflict - the conversation root was given");
                statsCounter.addToValue("Found conversation root comparison", 1L);
                return unknownDiff;
            }

            // Some messages cannot be merged with others (eg. messages from a conversation that is full)
            if (!canBeMerged(message1, message2)) {
                shortTermLogger.trace("Found conflict - the messages cannot be merged," +
                        " probably becuase conversation is full");
                statsCounter.addToValue("Messages cannot be merged (conversation full)", 1L);
                return unknownDiff;
            }

            // Meta-data can indicate that the messages are not duplicates
            if (!metadataComparer.compareMessagesByMetadata(originalityData, message1, message2)) {
                // The metadata comparer may also update originalityData, but a false return alone
                // is enough to stop here.
                shortTermLogger.debug("Found metadata conflict");
                statsCounter.addToValue("Found metadata conflict", 1L);
                return unknownDiff;
            }

            // contacts and time can indicate high certainty(for equality) in fast way
            updateByContacts(message1, message2, originalityData);
            // Contacts and timestamps each only add evidence to originalityData, so one
            // canBeDuplicates check after both is enough to catch a conflict from either rule.
            updateByTimestamps(message1, message2, originalityData);

            // if the merge failed on the fast light weight rules, then stop here
            if (!originalityData.canBeDuplicates()) {
                // Certainty raised by contacts or timestamps carries forward; only a conflict
                // stops the comparison here.
                shortTermLogger.trace("Found fast conflict (time/contacts)");
                statsCounter.addToValue("Found fast conflict", 1L);
                return unknownDiff;
            }

            // to be a duplicate, at least one should not be primary
            updateByPrimarity(message1, message2, originalityData);

            // if the merge failed on primarity, then stop here
            if (!originalityData.canBeDuplicates()) {
                // Primarity can also pick the original when exactly one message is primary. That
                // choice survives into decideOriginality.
                shortTermLogger.debug("Found fast conflict (primarity)");
                statsCounter.addToValue("Found primarity conflict", 1L);
                return unknownDiff;
            }

            // When useHierarchy is false, ancestor relations are never examined, so an ancestor
            // and its descendant can still be found to be duplicates.
            if (useHierarchy) {
                // an ancestor relation rules out duplicates; shared parents or children raise the certainty
                updateByHierarchy(message1, message2, originalityData);
            }

            // if the merge failed on the hierarchy status of the messages, then stop here
            if (!originalityData.canBeDuplicates()) {
                // Reached only when updateByHierarchy found an ancestor relation, since shared
                // parents or children only raise certainty.
                shortTermLogger.debug("Found hierarchy conflict");
                statsCounter.addToValue("Found hierarchy conflict", 1L);
                return unknownDiff;
            }

            // this is a more heavy weight comparison, that is done after all light weight rules
            if (!this.compareContents(message1, message2, originalityData, checkForPrefix,
                    wantedCertainty)) {
                shortTermLogger.debug("Found content conflict");
                statsCounter.addToValue("Found content conflict", 1L);
                return unknownDiff;
            }

            // At this point the pair is still possibly duplicate. decideOriginality returns false
            // only if canBeDuplicates is already false; otherwise it always chooses an original.
            if (!decideOriginality(originalityData, message1, message2)) {
                statsCounter.addToValue("Found originality conflict", 1L);
                return unknownDiff;
            }

            // A pair can pass every rule and still be rejected here when OriginalityData, which
            // was given wantedCertainty at construction, reports the reached certainty as not
            // enough.
            if (!originalityData.isCertaintyEnough()) {
                statsCounter.addToValue("Messages are the same, Certainty not enough", 1L);
                LogMF.debug(shortTermLogger, "Msgs might be duplicates, but the certainty is" +
                                " not enough - ids [{0}] (the original) and [{1}]. Certainty is {2}",
                        originalityData.getOriginal(), originalityData.getDuplicate(),
                        originalityData.getCertainty());
                return unknownDiff;
            }

            statsCounter.addToValue("Messages are the same", 1L);
            LogMF.debug(logger, "msgs are duplicats - ids [{0}] (the original) and [{1}], " +
                            "with certainty {2}.",
                    originalityData.getOriginal(), originalityData.getDuplicate(),
                    originalityData.getCertainty());
            // The content state is stored by argument position ("first" is message1), while the
            // diff needs it by role. These defaults assume message1 is the original.
            boolean extraEptOnOriginal = firstContentCropped;
            ParsingDataIndex divergenceIndexAtOriginalContentEpt = firstDivergenceIndex;
            boolean extraEptOnDuplicateMessage = secondContentCropped;
            ParsingDataIndex divergenceIndexAtDuplicateContentEpt = secondDivergenceIndex;

            // A reference comparison. Example: if message2 was chosen as the original, its cropped
            // flag and divergence index become the original's values, and message1's become the
            // duplicate's.
            if (originalityData.getOriginal() == message2) {
                extraEptOnOriginal = secondContentCropped;
                divergenceIndexAtOriginalContentEpt = secondDivergenceIndex;

                extraEptOnDuplicateMessage = firstContentCropped;
                divergenceIndexAtDuplicateContentEpt = firstDivergenceIndex;
            }
            // The only positive result: true, the reached certainty, both roles, the role-mapped
            // cropping data and the content matches.
            return new AtomicMessageDiff(true, originalityData.getCertainty(),
                    originalityData.getOriginal(), originalityData.getDuplicate(),
                    extraEptOnOriginal, extraEptOnDuplicateMessage,
                    divergenceIndexAtOriginalContentEpt, divergenceIndexAtDuplicateContentEpt,
                    foundMatches);
        } catch (Exception exception) {
            // The returned unknownDiff is cached by areMessagesTheSame, so a pair that once threw
            // is not retried until clearCache.
            logger.error("failed comparing messages. They will be considered not the same. ",
                    exception);
            return unknownDiff;
        }
    }

    private boolean areNonNull(IAtomicMessage message1, IAtomicMessage message2) {
        return (message1 != null) && (message2 != null);
    }

    /**
     * Must run after the null check, because it calls isRoot on both messages.
     */
    private boolean areNotRoots(IAtomicMessage message1, IAtomicMessage message2) {
        return !message1.isRoot() && !message2.isRoot();
    }

    /**
     * Both messages must allow merging; if either refuses, the pair is rejected.
     */
    private boolean canBeMerged(IAtomicMessage message1, IAtomicMessage message2) {
        return message1.canMergeWithOtherMessages() && message2.canMergeWithOtherMessages();
    }

    /**
     * The first rule that applies wins and returns. An ancestor relation in either direction is a
     * conflict. Otherwise a shared parent raises certainty, and failing that a shared child does.
     * When nothing is shared, originalityData is left unchanged.
     */
    private void updateByHierarchy(IAtomicMessage message1, IAtomicMessage message2,
                                   OriginalityData originalityData) {
        if (message1.isAncestorOf(message2) || message2.isAncestorOf(message1)) {
            // Uses the same false, false, false update as the other conflict paths in this class.
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false,
                    "Hierarchy update");
            return;
        }

        // same parents?
        List<IAtomicMessage> message1Parents = message1.getParents();
        List<IAtomicMessage> message2Parents = message2.getParents();
        if ((!ListUtil.isEmpty(message1Parents)) && (!ListUtil.isEmpty(message2Parents))) {
            // Collections.disjoint compares elements with equals, so one parent present in both
            // lists is enough to raise certainty.
            if (!Collections.disjoint(message1Parents, message2Parents)) {
                // some shared ancestor, that is not one of the messages
                OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, null,
                        AtomicMessageComparisonCertainty.HIGH_CERTAINTY, "Hierarchy update (parents)");
                return;
            }
        }

        // same children?
        List<IAtomicMessage> message1Children = message1.getChildren();
        List<IAtomicMessage> message2Children = message2.getChildren();
        if ((!ListUtil.isEmpty(message1Children)) && (!ListUtil.isEmpty(message2Children))) {
            // Checked only when no parent was shared, because the parents branch returns before
            // reaching this point.
            if (!Collections.disjoint(message1Children, message2Children)) {
                // some shared child, that is not one of the messages
                OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, null,
                        AtomicMessageComparisonCertainty.HIGH_CERTAINTY,
                        "Hierarchy update (children)");
                return;
            }
        }
    }

    /**
     * Only exact timestamps on both messages count. Example: received 10:00:00 and 10:00:45 gives
     * HIGH_CERTAINTY; 25 hours apart is a conflict; 2 hours apart leaves the data unchanged.
     */
    private void updateByTimestamps(IAtomicMessage message1,
                                    IAtomicMessage message2,
                                    OriginalityData originalityData) {
        IAtomicMessageMetadata message1Metadata = message1.getAtomicMessageMetadata();
        IAtomicMessageMetadata message2Metadata = message2.getAtomicMessageMetadata();

        // No metadata to compare
        if ((message1Metadata == null) || (message2Metadata == null)) {
            return;
        }

        // Only exact timestamps are compared
        if (!(message1Metadata.isExactTimestamp() && message2Metadata.isExactTimestamp())) {
            return;
        }

        // Messages received more than a day apart are not duplicates
        if (!isWithinDistance(message1Metadata.getBestKnownReceivedTimestamp(),
                              message2Metadata.getBestKnownReceivedTimestamp(),
                              millisPerDay)) {
            // Because isWithinDistance returns false for a null timestamp, a missing best-known
            // received timestamp on exact metadata also reaches this conflict.
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2,
                    false, false, false, "Time based decision");
            return;
        }

        // Messages received within a minute of each other raise the certainty
        if (isWithinDistance(message1Metadata.getBestKnownReceivedTimestamp(),
                message2Metadata.getBestKnownReceivedTimestamp(),
                millisPerMinute)) {
            // The one-minute window lies inside the one-day window, so this runs only for pairs
            // that passed the day check.
            OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, null,
                    AtomicMessageComparisonCertainty.HIGH_CERTAINTY, "Time based decision");
        }
    }

    /**
     * The bound is inclusive: timestamps exactly 60,000 ms apart count as within a minute. Either
     * timestamp being null gives false.
     */
    private boolean isWithinDistance(Long timestamp1, Long timestamp2, Long distance) {
        if ((timestamp1 == null) || (timestamp2 == null)) {
            return false;
        }

        return Math.abs(timestamp1 - timestamp2) <= distance;
    }

    /**
     * Updates the relation between two messages based on whether they are primary messages of their emails.
     */
    private void updateByPrimarity(IAtomicMessage message1,
                                   IAtomicMessage message2,
                                   OriginalityData originalityData) {
        // Three cases follow: neither message primary leaves the data unchanged; both primary
        // checks the emails; exactly one primary makes that one the original.
        shortTermLogger.trace("Updating relations between massages, based on their primarity.");

        // if neither message is primary, there is nothing to decide here.
        if ((!message1.isPrimary()) && (!message2.isPrimary())) {
            // With no primary message, the later rules decide.
            return;
        }

        // When both messages are primary, attachments decide if either email has any. Otherwise
        // the same email, or equal message-id counts, lowers certainty, and anything else falls to
        // the last update in this branch.
        if (message1.isPrimary() && message2.isPrimary()) {
            IEmail email1 = message1.getEmailAsPrimary();
            IEmail email2 = message2.getEmailAsPrimary();

            // both are primary, so both emails should exist
            if ((email1 == null) || (email2 == null)) {
                // Both messages claim to be primary but at least one has no email. The pair is
                // then marked with the false, true, true update below.
                logger.warn("Messages marked as primary, but no email as primary is set." +
                        " Marking messages as not the same.");
                OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, true, true,
                        "Primarity error");
                return;
            }

            // compare the attachment lists when any of the emails has attachments
            if (hasAttachmentsToCompare(email1, email2)) {
                // Either matching attachments give HIGH_CERTAINTY or differing attachments give a
                // conflict, and then the method returns without the email-size checks.
                if (haveSameAttachments(email1, email2)) {
                    logger.trace("Both messages are primary, and have the same attachment list");
                    OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData,
                            null, AtomicMessageComparisonCertainty.HIGH_CERTAINTY, "Primarity update by attachment");
                } else {
                    logger.trace("Both messages are primary, and have differant attachment list");
                    OriginalityDataUtil
                            .updateOriginalityStatus(originalityData, message1, message2, false, false, false, "Primarity update by attachment");
                }
                return;
            }
            // Example: two distinct emails that each list 3 message ids take this branch and get
            // LOW_CERTAINTY in the second argument slot, not a conflict.
            if ((email1.getId() == email2.getId()) || (email1.getMessageIds().size()
                    == email2.getMessageIds().size())) {
                logger.trace("Both messages are primary of the same email, or of emails of equal size."
                        + " Lowering certainty");
                OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData,
                        AtomicMessageComparisonCertainty.LOW_CERTAINTY, null, "Primarity update");
                return;
            }

            // Reached when both are primary of different emails with different message-id counts
            // and no attachments to compare.
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, true, true,
                    "Primarity");
        } else {
            // the primary message is the original, the other the duplicate
            boolean isMsg1Primary = message1.isPrimary();
            // Exactly one flag is true here, so the primary message is passed as the original and
            // the other as the duplicate.
            boolean isMsg2Primary = message2.isPrimary();
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2,
                    true, isMsg1Primary, isMsg2Primary, "primary");
        }
    }

    /**
     * Non-embedded objects are compared first; if they don't match, the embedded objects are never
     * checked. Each kind matches when both lists are empty or when they are equal ignoring order
     * under that kind's equality tool.
     */
    private boolean haveSameAttachments(IEmail email1, IEmail email2) {

        if ((ListUtil.isEmpty(email1.getNonEmbeddedObjects())
                && ListUtil.isEmpty(email2.getNonEmbeddedObjects())) || ListUtil
                .equalsWithoutOrder(email1.getNonEmbeddedObjects(),
                        email2.getNonEmbeddedObjects(),
                        NonEmbeddedObjectEqualsTool.getInstance())) {
            // Reached only when the non-embedded objects matched, so the result depends on the
            // embedded objects alone.
            return ((ListUtil.isEmpty(email1.getEmbeddedObjects()) && ListUtil
                    .isEmpty(email2.getEmbeddedObjects()))
                    || ListUtil.equalsWithoutOrder(email1.getEmbeddedObjects(),
                    email2.getEmbeddedObjects(),
                    EmbeddedObjectEqualsTool.getInstance()));
        }
        return false;
    }

    /**
     * True when either email has any embedded or non-embedded object. Example: email1 has one
     * embedded object and email2 has none, so this is true, haveSameAttachments is false, and the
     * pair conflicts.
     */
    private boolean hasAttachmentsToCompare(IEmail email1, IEmail email2) {

        boolean IsValidForEmbeddedObjectsComparison;
        boolean IsValidForNonEmbeddedObjectsComparison;
        // comparable if at least one of the emails has attachments of that kind
        if (ListUtil.isEmpty(email1.getEmbeddedObjects()) && ListUtil.isEmpty(email2.getEmbeddedObjects())) {
            IsValidForEmbeddedObjectsComparison = false;
        } else {
            IsValidForEmbeddedObjectsComparison = true;
        }
        if (ListUtil.isEmpty(email1.getNonEmbeddedObjects()) && ListUtil.isEmpty(email2.getNonEmbeddedObjects())) {
            IsValidForNonEmbeddedObjectsComparison = false;
        } else {
            IsValidForNonEmbeddedObjectsComparison = true;
        }
        return (IsValidForEmbeddedObjectsComparison || IsValidForNonEmbeddedObjectsComparison);
    }

    /**
     * Returns false for incomparable contents, which are marked as a conflict, and true for equal
     * contents. Otherwise it may set the original from the content, records cropping and
     * divergence state, and returns canBeDuplicates.
     */
    private boolean compareContents(IAtomicMessage message1,
                                    IAtomicMessage message2,
                                    OriginalityData originalityData,
                                    boolean checkForPrefix,
                                    AtomicMessageComparisonCertainty wantedCertainty) {
        ParsingContentData msg1ParsingData = message1.getParsingData();
        ParsingContentData msg2ParsingData = message2.getParsingData();

        boolean checkForSuffixOnContent1 = false;
        boolean checkForSuffixOnContent2 = false;

        // Suffix checking applies only to a message that is last in its first digested email;
        // without checkForPrefix both flags stay false.
        if (checkForPrefix) {
            checkForSuffixOnContent1 = isLastInEmail(message1);
            checkForSuffixOnContent2 = isLastInEmail(message2);
        }

        // The comparer is given the two parsing data objects and one suffix flag per content, and
        // every later step reads its result.
        ParsingContentDataContentComparerResult contentComparer =
                ParsingContentDataContentComparer
                        .compareParsingContents(msg1ParsingData, msg2ParsingData, checkForSuffixOnContent1,
                                checkForSuffixOnContent2);
        // Incomparable contents are a definite conflict, not merely an undecided case.
        if (!contentComparer.areComparable()) {
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false,
                    "ContentBasedStatusUpdate");
            return false;
        }

        // Empty content up to the divergence index lowers the certainty
        if (wantedCertainty == AtomicMessageComparisonCertainty.HIGH_CERTAINTY) {
            // Done only when HIGH_CERTAINTY was requested. If either message has no content
            // between its start and its divergence index, certainty is lowered via the
            // LOW_CERTAINTY slot, which can later make isCertaintyEnough fail.
            if (msg1ParsingData
                    .isEmptyBetweenIndices(msg1ParsingData.getCurrentMessageStartIndex(),
                            contentComparer.getDivergenceIndexInFirstContentEpt())
                    || msg2ParsingData.isEmptyBetweenIndices(
                            msg2ParsingData.getCurrentMessageStartIndex(),
                            contentComparer.getDivergenceIndexInSecondContentEpt())) {
                OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, AtomicMessageComparisonCertainty.LOW_CERTAINTY,
                        null, "EmptyContentBasedStatusUpdate");
            }
        }

        // Set before the equality return so that equal contents still pass their matches to the
        // diff.
        foundMatches = contentComparer.foundMatches;

        // With equal contents the cropping fields keep their reset values, and originality is left
        // to decideOriginality.
        if (contentComparer.areEqual()) {
            return true;
        }

        // When the comparer cannot tell which content came first, originality stays open, and the
        // cropping state is still recorded below.
        boolean isRelationClear = contentComparer.canDecideOnRelation();

        if (isRelationClear) {
            if (contentComparer.isFirstTheOriginal()) {
                LogMF.debug(logger, "First message with id [{0}] is considered as the original." +
                                " Ept index is [{1}]", message1.getId(),
                        contentComparer.getDivergenceIndexInSecondContentEpt());
                OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, true, true, false,
                        "ContentBasedStatusUpdate");
            } else {
                LogMF.debug(logger, "Second message with id [{0}] is considered as the original." +
                                " Ept index is [{1}]", message2.getId(),
                        contentComparer.getDivergenceIndexInFirstContentEpt());
                OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, true, false, true,
                        "ContentBasedStatusUpdate");
            }
        }

        // Stored by position, first for message1 and second for message2; computeDiff maps them to
        // the original and duplicate roles.
        this.firstContentCropped = contentComparer.shouldFirstContentBeCropped();
        this.firstDivergenceIndex = contentComparer.getDivergenceIndexInFirstContentEpt();

        this.secondContentCropped = contentComparer.shouldSecondContentBeCropped();
        this.secondDivergenceIndex = contentComparer.getDivergenceIndexInSecondContentEpt();
        // An originality update above can conflict with one made by an earlier rule, so the
        // verdict is re-read instead of returning true.
        return originalityData.canBeDuplicates();
    }

    /**
     * Compares with equals against the last entry of the first digested email's message list. An
     * empty list makes get(-1) throw IndexOutOfBoundsException, which computeDiff turns into
     * unknownDiff.
     */
    private boolean isLastInEmail(final IAtomicMessage msg) {
        List<IAtomicMessage> msgsInEmail = msg.getFirstEmailDigestedWithMessage().getMessages();
        IAtomicMessage lastInEmail = msgsInEmail.get(msgsInEmail.size() - 1);

        return lastInEmail.equals(msg);
    }

    /**
     * Keeps any original already chosen by primarity or content. Otherwise it tries received time
     * and position, and as a last resort makes the smaller id the original, so for possible
     * duplicates it always returns true.
     */
    private boolean decideOriginality(final OriginalityData originalityData,
                                      final IAtomicMessage message1,
                                      final IAtomicMessage message2) {
        if (!originalityData.canBeDuplicates()) {
            return false;
        }

        if (originalityData.isOriginalityKnown()) {
            return true;
        }// If not, try deciding based on received timestamps and order in the email.

        updateByReceivedOrder(originalityData, message1, message2);

        if (originalityData.isOriginalityKnown()) {
            return true;
        }// If still not known, choose the less id as the original, everything else is
        // duplicate.

        LogMF.trace(logger, "msgs with ids [{0}] and [{1}] are duplicates, " +
                        "but it's not known which is the original.This will be decided arbitrarily.",
                message1.getId(), message2.getId());
        // Example: ids 12 and 30 make message1 the original. Equal ids fall into the else branch,
        // which makes message2 the original.
        if (message1.getId() < message2.getId()) {
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, true, true, false,
                    "arbitraryDecisionOnOriginal");
        } else {
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, true, false, true,
                    "arbitraryDecisionOnOriginal");
        }
        return true;
    }

    /**
     * Here only timestamp are used, and numbers in parent email.
     */
    private void updateByReceivedOrder(final OriginalityData originalityData,
                                       final IAtomicMessage message1,
                                       final IAtomicMessage message2) {
        // Acts only when the timestamp and the position in the best-fitting email agree. Example:
        // timestamps 100 and 200 with positions 1 and 3 make message1 the original. Equal
        // timestamps with equal positions, or an earlier timestamp with a later position, leave
        // originality unknown.
        IAtomicMessageMetadata message1Metadata = message1.getAtomicMessageMetadata();
        IAtomicMessageMetadata message2Metadata = message2.getAtomicMessageMetadata();

        if ((message1Metadata == null) || (message2Metadata == null)) {
            return;
        }

        if ((message1Metadata.getBestKnownReceivedTimestamp() == null) || (
                message2Metadata.getBestKnownReceivedTimestamp() == null)) {
            return;
        }

        // Positions must differ strictly, so at most one of the two branches can apply.
        if ((message1Metadata.getBestKnownReceivedTimestamp()
                <= message2Metadata.getBestKnownReceivedTimestamp())
                && (message1Metadata.getNumberOfMessageInBestFittingEmail()
                < message2Metadata.getNumberOfMessageInBestFittingEmail())) {
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, true, true, false,
                    "RecievedTimestampAndOrderStatusUpdate");
        }

        if ((message1Metadata.getBestKnownReceivedTimestamp()
                >= message2Metadata.getBestKnownReceivedTimestamp())
                && (message1Metadata.getNumberOfMessageInBestFittingEmail()
                > message2Metadata.getNumberOfMessageInBestFittingEmail())) {
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, true, false, true,
                    "RecievedTimestampAndOrderStatusUpdate");
        }
    }

    /**
     * Restores the defaults that computeDiff reads when compareContents does not overwrite them.
     */
    private void resetContentState() {
        firstContentCropped = false;
        firstDivergenceIndex = null;
        secondContentCropped = false;
        secondDivergenceIndex = null;
        foundMatches = null;
    }

    /**
     * A differing known sender ends the rule with a conflict. Otherwise matching To and Cc lists
     * with at least one contact give HIGH_CERTAINTY, and differing lists are a conflict only when
     * both messages are primary.
     */
    private void updateByContacts(IAtomicMessage message1,
                                  IAtomicMessage message2,
                                  OriginalityData originalityData) {
        // True only when both senders are known and differ. A matching or missing sender continues
        // to the recipient check.
        if (updateBySender(message1, message2, originalityData)) {
            return;
        }

        List<IContact> message1ToList = message1.getTo();
        List<IContact> message2ToList = message2.getTo();
        List<IContact> message1CcList = message1.getCc();
        List<IContact> message2CcList = message2.getCc();

        // Both messages should have the same TO and CC lists
        if (haveSameContacts(message1ToList, message2ToList)
                && haveSameContacts(message1CcList, message2CcList)) {
            // Empty contact lists give no evidence
            if (ListUtil.isEmpty(message1ToList) && ListUtil.isEmpty(message1CcList)) {
                // haveSameContacts already made message2's lists empty too, so neither message has
                // recipients and nothing is updated.
                return;
            } else {
                OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData,
                        null, AtomicMessageComparisonCertainty.HIGH_CERTAINTY, "Contacts based");
                return;
            }
        }

        // When recipients differ and at most one message is primary, the pair stays possible.
        if (message1.isPrimary() && message2.isPrimary()) {
            // Contacts are different, so both can't be duplicates of one non-primary one.
            logger.trace("Contacts are different, Both messages are primary");
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false,
                    "contacts by Primarity");
        }
    }

    /**
     * Contacts are compared by position, so order matters. Example: [a, b] against [b, a] is false
     * even when the same contacts appear. A null list is treated like an empty one only if
     * ListUtil.isEmpty accepts null.
     */
    private boolean haveSameContacts(List<IContact> contactList1, List<IContact> contactList2) {
        // In case both are empty, they have the same contacts,
        // otherwise surly they have different contacts
        if (ListUtil.isEmpty(contactList1)) {
            return ListUtil.isEmpty(contactList2);
        } else if (ListUtil.isEmpty(contactList2)) {
            return false;
        }

        // different size also means different contacts.
        if (contactList1.size() != contactList2.size()) {
            return false;
        }

        // Sizes are already equal here, so indexing contactList2 with the same index cannot go out
        // of bounds.
        for (int index = 0; index < contactList1.size(); ++index) {
            IContact contact1 = contactList1.get(index);
            IContact contact2 = contactList2.get(index);
            if (!getContactParserUtils().compareContacts(contact1, contact2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param message1          The first message.
     * @param message2          The second message.
     * @param originalityData   The object holding the originality data.
     * @return
     * <ul>
     * <li>True -iff- both senders are known and differ, so the messages were marked as not duplicates.
     * <li>False otherwise.
     * </ul>
     */
    private boolean updateBySender(final IAtomicMessage message1,
                                   final IAtomicMessage message2,
                                   final OriginalityData originalityData) {
        // A missing sender on either message lowers certainty through the LOW_CERTAINTY slot but
        // does not reject the pair.
        IContact from1 = message1.getFrom();
        IContact from2 = message2.getFrom();

        if ((from1 != null) && (from2 != null)) {
            LogMF.trace(shortTermLogger, "Comparing contacts [{0}] and [{1}]", from1.getId(),
                    from2.getId());
            if (getContactParserUtils().compareContacts(from1, from2)) { //same sender
                return false;
            }
            LogMF.trace(shortTermLogger, "msgs with ids [{0}] and [{1}] have different senders." +
                            " (not duplicates). Contact ids: [{2}], [{3}]",
                    message1.getId(), message2.getId(), from1.getId(), from2.getId());
            OriginalityDataUtil.updateOriginalityStatus(originalityData, message1, message2, false, false, false,
                    "SenderBasedStatusUpdate");
        } else {
            // Returning false lets updateByContacts go on to compare To and Cc even though a
            // sender is unknown.
            OriginalityDataUtil.updateOriginalityStatusCertainty(originalityData, AtomicMessageComparisonCertainty.LOW_CERTAINTY, null,
                    "UnknownSenderBasedStatusUpdate");
            return false;
        }
        return true;
    }

    /**
     * Despite the parameter name, this sets the comparer used by computeDiff's metadata check.
     */
    public void setOriginalDuplicateDecider(final AtomicMessageMetadataComparer originalDuplicateDecider) {
        this.metadataComparer = originalDuplicateDecider;
    }

    public ContactParserUtils getContactParserUtils() {
        return contactParserUtils;
    }

    public void setContactParserUtils(ContactParserUtils contactParserUtils) {
        this.contactParserUtils = contactParserUtils;
    }

    /**
     * Besides emptying the cache, this logs the hit and miss totals at trace level and adds them
     * to a named statistics counter before resetting them to zero.
     */
    @Override
    public void clearCache() {
        diffCache.clear();

        if (performanceLogger.isTraceEnabled()) {
            LogMF.trace(performanceLogger, "Cache summary of ContentEqualityMessageComparer." +
                            " Cache hits: {0}. Cache misses: {1}.",
                    cacheHits, cacheMisses);
        }

        // Get a reference to StatisticsCollector and initiate the cache statistics state counter
        final StateCounterUtil cacheStatistics = StatisticsCollector.getStateCounterUtilByName(
                "ContentEqualityMessageComparer: Cache statistics");

        // Zero means no lookups since the last clear, and only that fact is recorded.
        if (0 != (cacheHits + cacheMisses)) {
            cacheStatistics.addToValue("#Clear cache for non-empty cache", 1L);
            cacheStatistics.addToValue("Cache hits", cacheHits);
            cacheStatistics.addToValue("Cache misses", cacheMisses);
        } else {
            cacheStatistics.addToValue("#Clear cache for empty cache", 1L);
        }

        cacheHits = 0;
        cacheMisses = 0;
    }
}
