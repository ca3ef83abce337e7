package com.valvoza.ui.texttospeach.service;

import android.content.Context;

import com.valvoza.emailcommon.parseimpl.ParseIntentService;

/**
 * Keeps the statistics of one read-aloud session: the session's own events, and the events of the
 * conversation being read (one conversation session at a time). Both are kept in the local Parse
 * store; when the session stops they are sent to the server in the background.
 * Called from the service's command tasks and from the state machine's thread.
 */
public class TTSAnalyticsManager {

    private Context mContext;
    private TTSSessionAnalytics mSessionAnalytics;
    private TTSConversationAnalytics mConversationAnalytics;

    public TTSAnalyticsManager(Context context) {
        mContext = context;
    }

    public synchronized void startSession() {
        mSessionAnalytics = new TTSSessionAnalytics(mContext);
    }

    public synchronized void stopSession() {
        if (mSessionAnalytics != null) {
            mSessionAnalytics.dump();
            mSessionAnalytics = null;
            ParseIntentService.sendTTSStats(mContext.getApplicationContext());
        }
    }

    /**
     * Ignored outside a session, and for an id that matches no event.
     */
    public synchronized void reportSessionEvent(TTSSessionAnalytics.SessionReportId reportId) {
        if (mSessionAnalytics != null && reportId != null) {
            mSessionAnalytics.report(reportId.getValue());
        }
    }

    /**
     * A conversation session still open is closed first.
     */
    public synchronized void startConversationSession(long conversationId, int amsCount) {
        stopConversationSession();
        mConversationAnalytics = new TTSConversationAnalytics(mContext, conversationId, amsCount);
    }

    public synchronized void stopConversationSession() {
        if (mConversationAnalytics != null) {
            mConversationAnalytics.dump();
            mConversationAnalytics = null;
        }
    }

    /**
     * Ignored while no conversation session is open.
     */
    public synchronized void reportConversationEvent(TTSConversationAnalytics.ConversationReportId reportId) {
        if (mConversationAnalytics != null) {
            mConversationAnalytics.report(reportId.getValue());
        }
    }
}
