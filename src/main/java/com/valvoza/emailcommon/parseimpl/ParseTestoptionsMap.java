/*
 * Looks up rows of the TestoptionsMap Parse class, which map a test option to a product id, a
 * feature and an item type. A lazily created singleton starts Parse initialisation on a background
 * task and records success in a flag; until that flag is true, lookups return null. Each lookup
 * queries the local datastore first. On a miss it falls back to the server and, on a hit, asks
 * ParseHelper to cache the class in the background. Public getters turn the matched objects into a
 * Testoption, a product id or a list of features.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.billingmanager.Testoption;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helper class for general access to the TestoptionsMap class in Parse.
 * The main interface point is getInst(), which returns the singleton instance.
 *
 */
public class ParseTestoptionsMap {

    public final static String EXCHANGE_LICENSE_TESTOPTION = "exchange_license";
    public static final String CLASS_NAME = "TestoptionsMap";
    private static final String TESTOPTION_COLUMN = "testoption";
    private static final String PRDUCT_ID_COLUMN = "productID";
    private static final String FEATURE_COLUMN = "feature";
    private static final String ITEM_TYPE_COLUMN = "itemType";
    
    private static final Logger LOG = Logger.getLogger(ParseTestoptionsMap.class);
    
    /**
     * Set by getInst() and cleared by the background task when initialisation fails, so a later
     * getInst() builds a new instance and tries again.
     */
    private static ParseTestoptionsMap s_instance = null;
    
    /**
     * Written only by the background task started in the constructor.
     */
    private boolean sParseInitilized = false; 

    /**
     * Returns at once while initialisation runs in parallel. A lookup made right after getInst()
     * can therefore still see the flag as false and return null.
     */
    private ParseTestoptionsMap(final Context context)
    {
        EmailAsyncTask.runAsyncParallel(new Runnable() 
        {
            @Override
            public void run() 
            {
                sParseInitilized = ParseHelper.initParseIfNeededSkipLogin(context);
                if(!sParseInitilized)
                {
                    // Callers that already hold this instance keep it, with the flag still false.
                    s_instance = null;
                }
            }
        });
    }
    
    /**
     * Return the singleton instance of this class
     * @param context
     * @return
     */
    public static ParseTestoptionsMap getInst(Context context)
    {
        if (s_instance != null)
        {
            return s_instance;
        }
        
        // instance was not created yet,
        // let's create the instance 
        // and return it
        s_instance = new ParseTestoptionsMap(context);
        return s_instance;
    }
    
    public Testoption getTestoptionObjByTestoptionID(String testoptionID)
    {
        Testoption testoptionSetting = null;
        ParseObject result = getParseObjectByTestoptionsID(testoptionID);
        // The result is null when Parse is not initialised or no row matches the id.
        if(result!=null)
        {
            testoptionSetting = new Testoption(result.getString(TESTOPTION_COLUMN),result.getString(FEATURE_COLUMN),result.getString(PRDUCT_ID_COLUMN),result.getString(ITEM_TYPE_COLUMN));   
        }
        return testoptionSetting;
    }
    
    public String getProductIdByTestoptionID(String testoptionID)
    {
        // Requires a matching row. The lookup returns null before initialisation or when nothing
        // matches, and getString on that null then throws NullPointerException.
        return getParseObjectByTestoptionsID(testoptionID).getString(PRDUCT_ID_COLUMN);
    }
    
    public String getFeatureByTestoptionID(String testoptionID)
    {
        // Has the same precondition as getProductIdByTestoptionID.
        return getParseObjectByTestoptionsID(testoptionID).getString(FEATURE_COLUMN);
    }
    
    private ParseObject getParseObjectByTestoptionsID(String testoptionID)
    {
        return getFirstParseObjectByColumn(testoptionID, TESTOPTION_COLUMN);
    }
    
    private ParseObject getFirstParseObjectByColumn(String requestedValue,String columnName)
    {
        // Guard for every single-row lookup. The null returned here is what callers get before
        // background initialisation completes.
        if (sParseInitilized == false)
        {
            return null;
        }
        
        ParseQuery<ParseObject> parseQuery = getNewParseQuery(requestedValue, columnName);
        // The local datastore is tried first, which avoids a network round trip when the row was
        // cached earlier.
        parseQuery.fromLocalDatastore();
        ParseObject result = null;
        try {
            result = parseQuery.getFirst();
        } 
        catch (ParseException e) 
        {
            // OBJECT_NOT_FOUND is the normal local miss and is not logged. Any failure, logged or
            // not, leaves result null and leads to the server query.
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) 
            {
                LOG.error("getParseObjectByColumn query fromLocalDatastore failed", e);
            }
        }
        //object was not in the local datastore.
        if (result == null) 
        {
            ParseQuery<ParseObject> newParseQuery = getNewParseQuery(requestedValue, columnName);
            try {
                result = newParseQuery.getFirst();
                if (result != null) 
                {
                    // Caching is requested only on a server hit, so an id with no row on the
                    // server costs a network query on every call.
                    ParseHelper.cacheClassInBackground(CLASS_NAME);
                }
            } catch (ParseException e) 
            {
                if (e.getCode() != ParseException.OBJECT_NOT_FOUND) 
                {
                    LOG.error("getParseObjectByColumn query failed", e);
                } else 
                {
                    // A server miss is logged at error level, unlike a local miss.
                    LOG.error("getParseObjectByColumn - no object found");
                }
            }
        }
        return result;
    }
    
    private List<ParseObject> getAllParseObjectsByColumn(String requestedValue, String columnName) {
        ParseQuery<ParseObject> parseQuery = getNewParseQuery(requestedValue, columnName);
        // Same local-then-server order as getFirstParseObjectByColumn, but collecting every
        // matching row.
        parseQuery.fromLocalDatastore();
        List<ParseObject> result = null;
        try {
            result = parseQuery.find();
        }
        catch (ParseException e)
        {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                LOG.error("getParseObjectByColumn query fromLocalDatastore failed", e);
            }
        }
        //object was not in the local datastore.
        if (result == null || result.size() == 0) {
            ParseQuery<ParseObject> newParseQuery = getNewParseQuery(requestedValue, columnName);
            try {
                result = newParseQuery.find();
                if (result != null) {
                    ParseHelper.cacheClassInBackground(CLASS_NAME);
                }
            } catch (ParseException e) {
                if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    LOG.error("getParseObjectByColumn query failed", e);
                } else {
                    LOG.error("getParseObjectByColumn - no object found");
                }
            }
        }

        // Null when both queries threw. An empty list when the local query found nothing and the
        // server query then threw or also found nothing.
        return result;
    }
    
    /**
     * Returns a new query on the TestoptionsMap class matching the given column value.
     * @param requestedValue
     * @param columnName 
     * @return
     */
    private ParseQuery<ParseObject> getNewParseQuery(String requestedValue,String columnName){
        ParseQuery<ParseObject> parseQuery = new ParseQuery<ParseObject>(CLASS_NAME);
        parseQuery.whereEqualTo(columnName, requestedValue);    
        return parseQuery;
    }
    
    public List<String> getProductIdListFromTestOptions(List<String> testOptions)
    {
        // A null input returns null, and so does an empty input, because the loop body never runs.
        List<String> productIdList = null;
        
        if(testOptions!=null)
        {
            // only the first test option is looked up
            for (String testOption: testOptions)
            {
                // The list is built inside the loop, so the first element alone decides the
                // result. For [a, b] with a mapped to p1, the result is [p1] and b is never
                // queried. A matching row with no productID value leaves the list empty.
                productIdList = new ArrayList<String>();
                String productID = getProductIdByTestoptionID(testOption);
                if (productID != null) productIdList.add(productID);
                break;
            }
        }

        return productIdList;
    }
    
    private List<String> queryFilterValue(String filterValue,String filterColumn,String ReturnValuesColumn)
    {
        // Checked here because getAllParseObjectsByColumn does not check the flag itself.
        if (sParseInitilized == false)
        {
            return null;
        }
        List<String> returnList = null;
        List<ParseObject> parseList = getAllParseObjectsByColumn(filterValue, filterColumn);

        if(parseList!=null)
        {
            returnList = new ArrayList<String>();
             
            for (ParseObject parseItem : parseList)
            {
                // getString gives null for a row without this column, and that null is still
                // added, so the output has exactly one entry per matching row.
                String item = parseItem.getString(ReturnValuesColumn);
                
                returnList.add(item);                
            }
        }
        return returnList;
    }
    
    public List<String> getFeaturesByProduct(String productId)
    {
        // Example: every row whose productID equals productId contributes its feature value, in
        // the order the query returned them.
        return queryFilterValue(productId,PRDUCT_ID_COLUMN,FEATURE_COLUMN);
    }

    // internal testoptions
    public static final String PRO_TESTOPTION = "mailwise_pro";
    public static final String SUBSCRIPTION_TESTOPTION = "mailwise_sub_149";
    public static final String MAILWISE_PRO_LIMITED_TIME_DISCOUNT_TESTOPTION = "mailwise_pro_limited_time_discount";
}
