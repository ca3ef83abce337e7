/*
 * Records the analytics of reading one conversation aloud: each event id passed to report is
 * appended to an in-order action list, and a few chosen ids are also timed. TTSStatsCollector owns
 * the lists and times, and mParseHelper stores them. The constructor saves a first record with the
 * start time. Each report then saves the whole action list and timing string again, so the stored
 * record is current after every event. dump adds the end time and saves once more.
 */
package com.valvoza.ui.texttospeach.service;

import android.content.Context;

import com.valvoza.emailcommon.parseimpl.ParseTTSConversationAnalyticsObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TTSConversationAnalytics {

    /**
     * Ids 1 to 18 keep conversation events apart from the session ids in TTSSessionAnalytics,
     * which start at 201.
     */
    public static enum ConversationReportId {
        StartReadingConversation(1),
        StartReadingSubject(2),
        StartReadingAmHeader(3),
        StartReadingAM(4),
        SwipeDownText(5),
        PauseReading(6),
        ResumeReading(7),
        EnterActionMode(8),
        StartReadingActionOptions(9),
        MarkAsStar(10),
        DeleteArchive(11),
        SwipeUp(12),
        ExitActionMode(13),
        BackToExit (14),
        FinishReadingConversation(15),
        UserSwipeForNextConversation(16),
        UserSwipeForRereadingConversation(17),
        UserSwipeForPreviouseConversation(18);

        private int mValue;
        ConversationReportId(int val) {
            mValue = val;
        }
        public int getValue() {
            return mValue;
        }
    }

    private ParseTTSConversationAnalyticsObject mParseHelper;
    /**
     * The collector's reference time is set here, when this object is built, so every timing it
     * records counts milliseconds from the start of the conversation.
     */
    private TTSStatsCollector mStatsCollector = new TTSStatsCollector(getMonitorEventsSet());


    public TTSConversationAnalytics(Context context, long conversationID, int conversationLength) {
        mParseHelper = new ParseTTSConversationAnalyticsObject(context, conversationID, conversationLength);
        mParseHelper.setStartSessionTime(new Date());
        mParseHelper.save();
    }

    /**
     * Only four ids are timed (4, 3, 13 and 8). Other ids still go into the action list but have
     * no time entry.
     */
    private Set<Integer> getMonitorEventsSet() {
        Set<Integer> result = new HashSet<Integer>();
        result.add(ConversationReportId.StartReadingAM.getValue());
        result.add(ConversationReportId.StartReadingAmHeader.getValue());
        result.add(ConversationReportId.ExitActionMode.getValue());
        result.add(ConversationReportId.EnterActionMode.getValue());
        return result;
    }

    public void dump() {
        mParseHelper.setEndSessionTime(new Date());
        saveInternal();
    }

    private void saveInternal() {
        mParseHelper.setActionsList(mStatsCollector.getReportList());
        mParseHelper.setDurationMap(mStatsCollector.getMonitorTimeReport());
        mParseHelper.save();
    }

    /**
     * Each call re-sends the full accumulated lists rather than only the new event.
     */
    public void report(int value) {
        mStatsCollector.report(value);
        saveInternal();
    }

}
