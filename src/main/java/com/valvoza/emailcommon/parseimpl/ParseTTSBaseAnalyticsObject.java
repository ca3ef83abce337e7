/*
 * Collects analytics for one session or conversation and keeps them as a Parse object pinned in
 * the local datastore. The constructor reads the device id and the app version code once. Callers
 * then set the times, the action list and the duration map through the setters. save() copies
 * every non-null field into the object that a subclass creates in initParseObjectIfNeeded().
 * Subclasses choose the Parse class name and may put extra columns before calling save().
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.valvoza.emailcommon.Device;

import java.io.IOException;
import java.util.Date;

public abstract class ParseTTSBaseAnalyticsObject {
    
    protected static final String MAILWISE_ID_COLUMN = "mailwiseID";
    protected static final String APP_VERSION_COLUMN  = "AppVersion";
    protected static final String START_TIME_COLUMN = "StartTime";
    protected static final String END_TIME_COLUMN = "EndTime";
    protected static final String ACTIONS_LIST_COLUMN = "ActionsList";
    protected static final String ACTIONS_PARAMS_MAP_COLUMN = "ActionParamsMap";
    protected static final String DURATION_MAP_COLUMN = "DurationMap";
    
    protected ParseObject mParseObject;
    private Date mSessionStartTime;
    private Date mSessionEndTime;
    private Context mContext;
    private String mActionsList;
    private String mMailWiseId;
    private String mDurationMap;
    private int mAppVersion;
    
    public ParseTTSBaseAnalyticsObject(Context context) {
        
        // Called before anything else so that Parse setup happens before this object is used.
        ParseHelper.initParseAndLoginIfNeeded(context);
        mContext = context;
        try 
        {
            mMailWiseId = Device.getDeviceId(mContext);
        } catch (IOException e) {
            //just in case we couldn't find the device id...
            mMailWiseId = "Unset";
        }
        
        try {
            mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a version code that could not be read, and it is still stored: putSafe
            // skips only nulls, and an int is boxed to a non-null Integer.
            mAppVersion = -1;
        }
        
    }
    
    public void setStartSessionTime(Date time) {
        mSessionStartTime = time;
    }
    
    public void setEndSessionTime(Date time) {
        mSessionEndTime = time;
    }
    
    public void setActionsList(String val) {
        mActionsList = val;
    }
    
    public void setDurationMap(String val) {
        mDurationMap = val;
    }
    
    abstract protected void initParseObjectIfNeeded();

    public void save() {
        // Must run before the puts, because putSafe drops every value while mParseObject is still
        // null.
        initParseObjectIfNeeded();
        
        putSafe(MAILWISE_ID_COLUMN, mMailWiseId);
        putSafe(ACTIONS_LIST_COLUMN, mActionsList);
        putSafe(DURATION_MAP_COLUMN, mDurationMap);
        putSafe(START_TIME_COLUMN, mSessionStartTime);
        putSafe(END_TIME_COLUMN, mSessionEndTime);
        putSafe(APP_VERSION_COLUMN, mAppVersion);
        
        // Keep the object in the local datastore
        try 
        {
            // pin() stores the object only in the local datastore. A failed pin is ignored, so
            // save() never throws.
            mParseObject.pin();
        } 
        catch (ParseException e) 
        {
            // not much we can do here
        }
     
    }
    
    /**
     * Unset fields, such as a missing end time, leave their column absent rather than set to null.
     * If the subclass never created the Parse object, every put is a no-op.
     */
    protected void putSafe(String key, Object value) {
        if (value != null && mParseObject != null) {
            mParseObject.put(key, value);
        }
    }

}
