/*
 * Decides whether a feature that is no longer reported as enabled should stay on for a three-day
 * grace period, keeping one long per feature in a private SharedPreferences file. That long is
 * FEATURE_WAS_ACTIVE after the feature was seen enabled, the start time in milliseconds once grace
 * begins, GRACE_EXPIRED after grace runs out, and 0 when nothing was ever stored.
 */
package com.valvoza.emailcommon.billingmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class BillingGracePeriodManager {

    private static BillingGracePeriodManager s_BillingGracePeriodManager;
    private static final String BM_GRACE_PERIOD_PER_ITEM_STATE_MAP = "bm_grace_period_per_item_state_map";
    /**
     * Negative markers, so they never collide with the positive timestamps that mark a running
     * grace period.
     */
    private static final int FEATURE_WAS_ACTIVE = -100;
    private static final int GRACE_EXPIRED = -200;
    private static final int GRACE_ACTIVE = -50;
    private static final long GRACE_TIME_IN_MILIS = 259200000;//(3 * 24 * 60 * 60 * 1000 ) = 3 Days in milis
    private SharedPreferences mGracePeriodStateSharedPreference;

    public static synchronized BillingGracePeriodManager getInstance(Context context){
        if(s_BillingGracePeriodManager==null)  {
            s_BillingGracePeriodManager = new BillingGracePeriodManager(context);
        }
        return s_BillingGracePeriodManager;
    }

    private BillingGracePeriodManager(Context context) {
        mGracePeriodStateSharedPreference = context.getSharedPreferences(BM_GRACE_PERIOD_PER_ITEM_STATE_MAP, Context.MODE_PRIVATE);
    }

    /**
     * Example: a check with the feature enabled stores -100. The first disabled check stores the
     * current time T and returns true. At T plus one day, 86,400,000 is under 259,200,000, so it
     * returns true. At T plus four days it stores -200 and returns false until the feature is
     * enabled again. A feature never seen enabled (0) returns false and nothing is written.
     */
    public boolean getShouldFeatureEnabledAndUpdateGraceStatus(boolean isFeatureEnabled, String feature){
        if(isFeatureEnabled)    {
            markGracePeriodAsFeatureActive(feature);
            return true;
        }
        else    {
            long currentGracePeriod = getCurrentGracePeriod(feature);
            switch (getCurrentGraceStatus(currentGracePeriod)) {
                case GRACE_EXPIRED:
                    return false;
                case FEATURE_WAS_ACTIVE:
                    markGracePeiordTimeStarted(feature);
                    return true;
                default:
                    if(isGarceActive(currentGracePeriod))   {
                        return true;
                    }
                    else  {
                        if (wasGraceActive(currentGracePeriod)) {
                            markGraceAsExpired(feature);
                        }
                        return false;
                    }
            }
        }
    }

    private boolean wasGraceActive(long currentGracePeriod) {
        return currentGracePeriod > 0;
    }

    /**
     * Maps any positive timestamp to GRACE_ACTIVE; the markers and 0 are returned as they are,
     * which the int cast preserves.
     */
    private int getCurrentGraceStatus(long currentGracePeriod) {
        if(currentGracePeriod > 0)  {
            return GRACE_ACTIVE;
        }
        else    {
            return (int) currentGracePeriod;
        }
    }

    private void markGraceAsExpired(String feature) {
        mGracePeriodStateSharedPreference.edit().putLong(feature, GRACE_EXPIRED).apply();
    }

    private boolean isGarceActive(long currentGracePeriod)  {
        // A negative difference, when the clock is earlier than the stored start, counts as not
        // active, and the caller then marks grace as expired.
        long timeSinceGraceCounter = System.currentTimeMillis() - currentGracePeriod;
        return  (currentGracePeriod > 0) &&
                (timeSinceGraceCounter >= 0) &&
                (timeSinceGraceCounter < GRACE_TIME_IN_MILIS);
    }

    private void markGracePeiordTimeStarted(String feature) {
        mGracePeriodStateSharedPreference.edit().putLong(feature, System.currentTimeMillis()).apply();
    }

    private long getCurrentGracePeriod(String feature)  {
        return mGracePeriodStateSharedPreference.getLong(feature, 0);
    }

    private void markGracePeriodAsFeatureActive(String feature)    {
        mGracePeriodStateSharedPreference.edit().putLong(feature, FEATURE_WAS_ACTIVE).apply();
    }

}
