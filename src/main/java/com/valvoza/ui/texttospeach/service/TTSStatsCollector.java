/*
 * Builds the two strings that the analytics classes save. Each reported id is appended to a list.
 * An id in the monitored set also records its list index together with the milliseconds elapsed
 * since the reference time, which is set at construction or by a later reset. Both lists grow for
 * the object's whole life, and each getter joins its list with commas.
 */
package com.valvoza.ui.texttospeach.service;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TTSStatsCollector {
    private static final boolean DEBUG = false;

    private static void log(String msg) {
    }


    public  List<Integer> mReportsList = new ArrayList<>();
    /**
     * toString gives the "(index,ms)" form that ends up in the joined report.
     */
    private class TimePair <K,V> extends Pair<K,V> {
        public TimePair(K first, V second) {
            super(first, second);
        }

        @Override
        public String toString() {
            return "(" + first + "," + second + ")";
        }
    }
    public List<TimePair<Integer, Long>> mTimeReportsList = new ArrayList<>();



    /**
     * The set is kept by reference, not copied, and only membership checks are made on it.
     */
    public final Set<Integer> mReportEventsTime;
    private long mReferenceTime;

    public TTSStatsCollector(Set<Integer> timeReport) {
        mReportEventsTime = timeReport;
        setRefernceTime();
    }

    /**
     * Later reports are timed from the new reference; entries already recorded keep their values.
     */
    public void setRefernceTime() {
        mReferenceTime = System.currentTimeMillis();
    }

    public void report(int reportId) {
        mReportsList.add(reportId);
        if (mReportEventsTime.contains(reportId)) {
            long timePassed = System.currentTimeMillis() - mReferenceTime;
            // Example: construct, report 1, then report 4 (monitored) 1500 ms later; the list
            // reads "1,4" and the time report reads "(1,1500)".
            mTimeReportsList.add(new TimePair<> (mReportsList.size()-1, timePassed));
        }
    }

    public String getMonitorTimeReport() {
        // TextUtils.join uses each element's toString, which is why TimePair overrides it.
        return TextUtils.join(",", mTimeReportsList.toArray());
    }

    public String getReportList() {
        return TextUtils.join(",", mReportsList.toArray());
    }

}
