package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.valvoza.emailcommon.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 *
 * Updates Parse with the keep alive data once a day.
 * 
 * Parse class structure:
 * 
 * Each year's information stored in a single row.
 * 
 * each row contains the following columns:
 * mailwiseID -string - the mailwise id of the user.
 * year       -int - the year coded in this row
 * jan        - bitwise presentation of the jan data, 1 is the first day and 31 is the last day.
 * feb        - bitwise presentation of the feb data, 1 is the first day and 28/29 is the last day.
 * mar        - bitwise presentation of the mar data, 1 is the first day and 31 is the last day.
 * apr        - bitwise presentation of the apr data, 1 is the first day and 30 is the last day.
 * may        - bitwise presentation of the may data, 1 is the first day and 31 is the last day.
 * jun        - bitwise presentation of the jun data, 1 is the first day and 30 is the last day.
 * jul        - bitwise presentation of the jul data, 1 is the first day and 31 is the last day.
 * aug        - bitwise presentation of the aug data, 1 is the first day and 31 is the last day.
 * sep        - bitwise presentation of the sep data, 1 is the first day and 30 is the last day.
 * oct        - bitwise presentation of the oct data, 1 is the first day and 31 is the last day.
 * nov        - bitwise presentation of the nov data, 1 is the first day and 30 is the last day.
 * dec        - bitwise presentation of the dec data, 1 is the first day and 31 is the last day.
 */
public class ParseUsageData {

    /**
     * Name of the table we use to save the keepalive data points in.
     */
    private static final String YEARLY_USAGE_BITS_CLASS_NAME = "yearlyUsageBits";
    
    /**
     * Name of the column we use to save the mailwise id.
     */
    private static final String MAILWISE_ID_COMLUMN = "mailwiseID";
    
    /**
     * Name of the column we use to save the year.
     */
    private static final String YEAR_COLUMN = "year";

    private static final String PRASE_PIN_LABEL_FOR_KEEP_ALIVE_OBJECTS = "keep_alive";
    
    private static final Logger LOG = Logger.getLogger(ParseUsageData.class);
    
    private static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    
    



    /**
     * Marks the last opened day in this year's usage bits and saves them to Parse if needed.
     * @param context
     * @param mailWiseId 
     * @return true if the object was saved to Parse.
     */
    protected static boolean updateAndSendToParseIfNeeded(Context context, String mailWiseId) {
        Date lastOpenedDate = new Date(Preferences.getPreferences(context).getAppLastOpened());
        // Either check being true is enough to work out the date and fetch the object. Each check
        // is tested again below to decide what to do.
        if ( isKeepaliveParseUpdateNeeded(context) || ParseKeepAliveHelper.isKeepaliveSaveToParseNeeded(context))
        {
            // Year, month and day are all taken in UTC. This matches the UTC day count used by
            // isKeepaliveParseUpdateNeeded.
            SimpleDateFormat simpleUTCDateFormat = new SimpleDateFormat("yyyy", Locale.US);
            simpleUTCDateFormat.setTimeZone(UTC_TIME_ZONE);
            
            // the year arrives as a string, parse it to an int
            int lastOpenedYear = Integer.parseInt(simpleUTCDateFormat.format(lastOpenedDate));
            simpleUTCDateFormat.applyPattern("MMM");
            
            // US month abbreviations, lowercased, give "jan" to "dec", which are the column names
            // listed above.
            String lastOpenedMonthName = simpleUTCDateFormat.format(lastOpenedDate).toLowerCase(Locale.US);
            
            simpleUTCDateFormat.applyPattern("d");
            int lastOpenedDayOfTheMonth = Integer.parseInt(simpleUTCDateFormat.format(lastOpenedDate));
            
            ParseObject userYearlyUsageBits = getOrCreateYearlyBitParseObject(context, mailWiseId, lastOpenedYear);
            
            if (userYearlyUsageBits != null)
            {
                // Marking runs before the save, so a save made in the same call already carries
                // today's bit.
                if(isKeepaliveParseUpdateNeeded(context))
                {
                    updateInParseYearlybitKeepaliveObject(lastOpenedDate, lastOpenedMonthName, lastOpenedDayOfTheMonth, userYearlyUsageBits, context);
                } 
                if (ParseKeepAliveHelper.isKeepaliveSaveToParseNeeded(context))
                {
                    return saveToParseYearlybitKeepaliveObject(userYearlyUsageBits, context);
                }
            }
            else
            {
                LogMF.error(LOG, "We Failed to get or an create  the yearly object", null);
            }
        }
        return false;
    }

    private static void updateInParseYearlybitKeepaliveObject(Date lastOpenedDate, String lastOpenedMonthName, int lastOpenedDayOfTheMonth, ParseObject userYearlyUsageBits,Context context)
    {
        // A missing month column reads as 0, so the first marked day of a month starts from an
        // empty mask.
        int userMonthlyUsageBits = userYearlyUsageBits.getInt(lastOpenedMonthName);
        LOG.info("previous report data retrived " + userMonthlyUsageBits);

        // Day d sets bit d-1: day 1 is bit 0 and day 31 is bit 30, which fits in a positive int.
        // Example: mask 3 (days 1 and 2) with day 5 ORs in 16, giving 19. Marking a day twice
        // leaves the mask unchanged.
        userMonthlyUsageBits = userMonthlyUsageBits | (1<< (lastOpenedDayOfTheMonth-1));
        
        LOG.info("After update " + userMonthlyUsageBits +", DAy of the month" + lastOpenedDayOfTheMonth +",Month Requested =" + lastOpenedMonthName);

        userYearlyUsageBits.put(lastOpenedMonthName, userMonthlyUsageBits);
        
        try 
        {
            // The day is recorded only after the pin succeeds. If the pin fails, the day stays
            // unrecorded and the next call marks it again.
            userYearlyUsageBits.pin();
            ParseSharedPreferences.getParseSharedPreferences(context).setLastUpdatedInParseOpenDayInMilis(lastOpenedDate.getTime());
            LOG.info("Updating last open date as "+lastOpenedDate.getTime()+", "+ lastOpenedDate.toString());
        } catch (ParseException e) 
        {
            LOG.error("Failied to update parse object",e);
        } 
    }
    
    private static boolean saveToParseYearlybitKeepaliveObject(ParseObject userYearlyUsageBits,Context context)
    {
        if (ParseHelper.saveWithAcl(userYearlyUsageBits) == true)
        {
            LOG.info("Saved Parse usage succsuffuly "+userYearlyUsageBits.getObjectId());
            return true;
        }
        return false;
    }
    
    private static ParseObject getOrCreateYearlyBitParseObject(Context ctx,String mailwiseID,int yearColumnValue)
    {
        ParseObject rseultParseObject = null;
        ParseSharedPreferences ParsePref = ParseSharedPreferences.getParseSharedPreferences(ctx);
        String lastSavedObjectId = ParsePref.getLastSavedYearlyBitObjectId();
        
        int LastSavedObjectYear = ParsePref.getYearLastSavedKeepAliveBits();
        // If the stored year matches, the local copy is tried first. If a different, non-zero year
        // is stored, that year's object is flushed. A stored 0 means no year yet, so nothing is
        // flushed.
        if(yearColumnValue == LastSavedObjectYear)
        {
            LOG.info("We should have previoud data lets try local data store first");
            rseultParseObject = getLastSavedYearlyBitObject(mailwiseID,yearColumnValue, lastSavedObjectId);
        }
        else if (LastSavedObjectYear != 0)
        {
            saveAndUnPin(mailwiseID, LastSavedObjectYear, lastSavedObjectId);
            // The old year's id must not be used to look up the new year's object.
            lastSavedObjectId = null;
        }
        if(rseultParseObject == null)
        {
            // not found locally, query Parse and create a new object if none exists.
            ParseQuery<ParseObject> query = new  ParseQuery<ParseObject>(YEARLY_USAGE_BITS_CLASS_NAME);

            // This query goes to the server: first by the stored id, then by year plus mailwiseID.
            rseultParseObject = runQueryAndGetyearlyKeepAliveFirstresult(mailwiseID, yearColumnValue, lastSavedObjectId, query);
            
            if(rseultParseObject == null)
            {
                // A new row gets only year and mailwiseID, and month columns appear as days are
                // marked. It has no objectId until saved, so null is stored as the id below.
                rseultParseObject = new ParseObject(YEARLY_USAGE_BITS_CLASS_NAME);
                rseultParseObject.put(YEAR_COLUMN, yearColumnValue);
                rseultParseObject.put(MAILWISE_ID_COMLUMN, mailwiseID);
            }
        }
        if(rseultParseObject!=null)
        {
            try {
                // The object is pinned under its own label. The stored year and id steer the next
                // lookup back to it.
                rseultParseObject.pin(PRASE_PIN_LABEL_FOR_KEEP_ALIVE_OBJECTS);
                ParsePref.setLastSavedKeepAliveBitsYearValue(yearColumnValue);
                ParsePref.setLastSavedYearlyBitObjectId(rseultParseObject.getObjectId());
            } 
            catch (ParseException e) 
            {
                LogMF.error(LOG,e,"Failed to save parse object", null);
            }
            
        }
        return rseultParseObject;
    }
    
    private static ParseObject runQueryAndGetyearlyKeepAliveFirstresult(String mailwiseIDColumnValue, int yearColumnValue, String lastSavedObjectId, ParseQuery<ParseObject> query)
    {
        ParseObject rseultParseObject = null;
        // The stored id takes priority. The year and mailwiseID filters apply only when the id is
        // missing or not found.
        if(lastSavedObjectId!=null && !lastSavedObjectId.isEmpty())
        {
            try
            {
                LOG.info("quering for object ID = "+ lastSavedObjectId);
                rseultParseObject = query.get(lastSavedObjectId);
                if (rseultParseObject != null)
                {
                    return rseultParseObject;
                }
            }
            catch (ParseException e)
            {
                LogMF.debug(LOG,e,"Can't Find Object By OBJECTID", null);
            }
        }
        try 
        {
            LOG.info("quering for year = "+ yearColumnValue+ ", mailwiseID ="+ mailwiseIDColumnValue);
            // The same query object is reused, so it keeps its local-or-server source, and the
            // constraints are added only after the id lookup.
            query.whereEqualTo(YEAR_COLUMN, yearColumnValue);    
            query.whereEqualTo(MAILWISE_ID_COMLUMN, mailwiseIDColumnValue);
            rseultParseObject = query.getFirst();
            
        } catch (ParseException e) {
            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                LOG.info("no exisiting usage data found.");
            }
            else
            {
                LOG.error("Parse query for existing object failed", e);
            }
        }
        if(rseultParseObject!=null)
        {
            LOG.info("returnign object with Id "+rseultParseObject.getObjectId());
        }
        return rseultParseObject;
    }
    
    private static void saveAndUnPin(String mailwiseID, int lastYearInt, String lastSavedYearlyBitObjectId)
    {
        LOG.info("Save And Unpin was called");
        final ParseObject lastYearParseObject = getLastSavedYearlyBitObject(mailwiseID, lastYearInt, lastSavedYearlyBitObjectId);
        
        if (lastYearParseObject == null)
        {
            LogMF.error(LOG, "We failed to retrive last years object we might have lost some data points", null);
            return;
        }
        // TODO in case of failure, is it needed 
        // to retry to save the data ?
        
        lastYearParseObject.setACL(new ParseACL());
        // The ACL is replaced with an empty one before this save. Unpinning happens only after a
        // successful save, so a failed save leaves last year's copy pinned.
        lastYearParseObject.saveInBackground(new SaveCallback()
        {
            
            @Override
            public void done(ParseException e)
            {
                if(e==null)
                {
                    lastYearParseObject.unpinInBackground();
                    lastYearParseObject.unpinInBackground(PRASE_PIN_LABEL_FOR_KEEP_ALIVE_OBJECTS);
                }
                else
                {
                    LogMF.error(LOG, e, "We failed to save last years object we might have lost some data points", null);
                }
                
            } 
        });
    }

    private static ParseObject getLastSavedYearlyBitObject(String mailwiseID, int yearColumnValue, String lastSavedObjectId)
    {
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(YEARLY_USAGE_BITS_CLASS_NAME);
        // Searches only the local datastore, so a copy that was never pinned yields null.
        parseQuery.fromLocalDatastore();
        LOG.info("Setting qury to run from local data store");
        return runQueryAndGetyearlyKeepAliveFirstresult(mailwiseID, yearColumnValue, lastSavedObjectId, parseQuery);
    }

    /**
	 * @return true if the last opened day differs from the last day updated in Parse.
	 */
	private static boolean isKeepaliveParseUpdateNeeded(Context context)
	{
		Preferences prefs = Preferences.getPreferences(context);
		
		// Converts milliseconds to whole UTC days since the epoch. 24*3600*1000 = 86,400,000, so
		// 172,800,000 ms is day 2. Any two times in the same UTC day give the same number.
		long lastOpenedDayInDays = prefs.getAppLastOpened()/(24*3600*1000);
        long lastUpdatedInParseOpenDayInDays = ParseSharedPreferences.getParseSharedPreferences(context).getLastUpdatedInParseOpenDayInDays();
        return (lastUpdatedInParseOpenDayInDays != lastOpenedDayInDays);
	}
    
    public static void startKeepAliveifParseUpdateNeeded(Context context)
    {
        // Only the new-day check is made here, and the service is started only when it is true.
        if(isKeepaliveParseUpdateNeeded(context))
        {
            ParseIntentService.startKeepalive(context);
        }
    }
    
}
