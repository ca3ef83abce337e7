/*
 * Records the analytics of a whole reading-mode session as an ordered list of event ids, each
 * timed from when this object is built. TTSStatsCollector collects the list and times, and
 * mParseHelper stores them. Unlike the conversation analytics, the constructor saves nothing. The
 * first save happens on the first report or on dump, and each later report re-saves everything.
 */
package com.valvoza.ui.texttospeach.service;

import android.content.Context;

import com.valvoza.emailcommon.parseimpl.ParseTTSSeesionAnalyticsObject;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TTSSessionAnalytics {

    public static enum SessionReportId {
        EnterReadingMode(201),
        EulaShown(202),
        EulaAccepted(203),
        EulaRejected(204),
        StartReadingConversation(205),
        CallEnter(206),
        CallEnd(207),
        CallOutgoing(208),
        GoingToBackground(209),
        GoingToForeground(210),
        FinishReadingConversationList(211),
        BackToExit (212),
        UserChoseToExit(249),
        ExitReadingMode(250);
        private int mValue;

        /**
         * Filled once in the static block, so get can map a raw id back to its constant.
         */
        private static final Map<Integer,SessionReportId> sLookup = new HashMap<Integer, SessionReportId>();

        static
        {
            for (SessionReportId id : EnumSet.allOf(SessionReportId.class))
                sLookup.put(id.getValue(), id);
        }

        SessionReportId(int val) {
            mValue = val;
        }
        public int getValue() {
            return mValue;
        }

        /**
         * Returns null for an id that is not one of the constants above, for example 213.
         */
        public static SessionReportId get(int id) {
            return sLookup.get(id);
        }
    }
    private ParseTTSSeesionAnalyticsObject mParseHelper;
    private TTSStatsCollector mStatsCollector = new TTSStatsCollector(getMonitorEventsSet());

    public TTSSessionAnalytics(Context context) {
        mParseHelper = new ParseTTSSeesionAnalyticsObject(context);
        mParseHelper.setStartSessionTime(new Date());
    }

    /**
     * Every constant is timed. A reported id outside the enum is still listed but gets no time
     * entry.
     */
    private Set<Integer> getMonitorEventsSet() {
        Set<Integer> result = new HashSet<>();
        for (SessionReportId reportId : SessionReportId.values()) {
            result.add(reportId.getValue());
        }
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

    public void report(int value) {
        mStatsCollector.report(value);
        saveInternal();
    }

}
