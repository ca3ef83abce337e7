/*
 * Chooses whether this user gets the Ad or the Free commerce type, stores it in Preferences and
 * logs it as an analytics event. When ads are disabled in resources the type is always Free;
 * otherwise every row of the CommerceType table is read and one type is drawn at random, weighted
 * by each row's ratio. Example: rows ad/3 and free/1 give a four-entry list, so Ad has a 3 in 4
 * chance. Any failure gives null, and the caller then draws from the default ratios.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.ads.CommerceVendor;
import com.valvoza.emailcommon.report.AnalyticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The class responsible to manage the user commerce type such as Ad /Free(without Ad) <br>
 * If there is a problem to get the commerce type from parse - a default type is used.
 */
/* package */ class ParseCommerceTypeHelper {
    private static final String COMMERCE_TYPE_TABLE = "CommerceType";

    private static final String TYPE_COMLUMN = "type";
    private static final String RATIO_COMLUMN = "ratio";

    // The types that defined currently - as Ad or Free
    private static final String AD_TYPE = "ad";
    private static final String FREE_TYPE = "free";


    private static final Logger LOG = Logger.getLogger(ParseCommerceTypeHelper.class);


    /**
     * Default weights: one Ad entry and no Free entries, so the default draw always returns Ad.
     */
    public static int DEFAULT_ADS_RATIO = 1;

	// the default - used if problem to get commerce type from parse
	public static int DEFAULT_FREE_RATIO = 0;


    /**
     * set the current commerce type
     */
    /* package */
    static void selectUserCommerceType(Context context) {
        boolean isAdsEnabled = context.getResources().getBoolean(R.bool.ads_enabled);

        CommerceType ct;
        if(!isAdsEnabled){
            ct = CommerceType.Free;
        }
        else {
            ct = getUserCommerceType(context);
        }
		if (ct == null) {
			ct = getDefaultCommerceType();
			LogMF.warn(LOG, "saveUserCommerceType() -  use default type ={0} , since the Parse have issue !!",ct);
		}
        Preferences prefs = Preferences.getPreferences(context);

        prefs.setUserCommerceType(ct);
        // any commerce type other than Free - vendor is sphere
        if(ct != CommerceType.Free) {
            prefs.setCommerceVendor(CommerceVendor.sphere);
        }

        AnalyticsManager mgr = new AnalyticsManager(context, null);
        mgr.logEvent("user_ecommerce_type_info", ct.toString());
    }

	/* package */static CommerceType getDefaultCommerceType() {
        // With the default ratios the list is [Ad], so index 0 is always picked.
        ArrayList<CommerceType> typeList = new ArrayList<CommerceType>(DEFAULT_ADS_RATIO + DEFAULT_FREE_RATIO);
        for (int i = 0; i < DEFAULT_ADS_RATIO; i++) {
            typeList.add(CommerceType.Ad);
        }
        for (int i = 0; i < DEFAULT_FREE_RATIO; i++) {
            typeList.add(CommerceType.Free);
        }
        return typeList.get(getRandomIndex(typeList.size()));
    }

    /**
     * Return the commerce type for this user , OR null if there any exception or problem
     */
	/* package */ static CommerceType getUserCommerceType(Context context) {
        // Parse is initialised without logging in before reading the table.
        ParseHelper.initParseIfNeededSkipLogin(context);
        try {
            ParseQuery<ParseObject> commerceQuery = ParseQuery.getQuery(COMMERCE_TYPE_TABLE);
            List<ParseObject> found;
            try {
                found = commerceQuery.find();
            } catch (ParseException e) {
                LOG.error("getUserCommerceType() - error while trt to get commerce type from parse  ", e);
                return null;
            }

            ArrayList<String> typeList = new ArrayList<String>(found.size());
            for (ParseObject type : found) {
                String typeName = type.getString(TYPE_COMLUMN);
                int ratio = type.getInt(RATIO_COMLUMN);
                LogMF.info(LOG, "getUserCommerceType() - get Parse commerce type={0} , ratio={1}  ",
                        typeName, ratio);
                for (int i = 0; i < ratio; i++) {
                    typeList.add(typeName);
                }
            }
            // If the table is empty or all ratios are zero or negative, the list is empty and
            // nextInt(0) throws IllegalArgumentException, which the outer catch turns into a null
            // result.
            final String randomType = typeList.get(getRandomIndex(typeList.size()));
            LogMF.info(LOG, "getUserCommerceType() -  the random commerce type is={0}  ", randomType);
            if (AD_TYPE.equals(randomType)) {
                return CommerceType.Ad;
            }
            else if (FREE_TYPE.equals(randomType)) {
                return CommerceType.Free;
            }
            // A drawn name that is neither "ad" nor "free" falls through to the null return, so
            // the caller uses the default type.
            LogMF.warn(LOG,
                    "getUserCommerceType() -  the types that return not fit to pre-defined types - return Free Ad as default  !!",
                    null);

        } catch (Exception e) {
            LOG.error("getUserCommerceType() -  error , s !!", e);
        }
        return null;
    }

    private static int getRandomIndex(int amountOfTypes) {
        // A new generator seeded with the current millisecond is made on each call; nextInt
        // returns an index from 0 to amountOfTypes minus one.
        Random random = new Random(System.currentTimeMillis());
        int index = random.nextInt(amountOfTypes);
        return index;
    }
}
