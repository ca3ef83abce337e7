/*
 * Analytics record for a whole session that adds only its Parse class name. The object is created
 * once, so repeated save() calls reuse it.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseObject;

public class ParseTTSSeesionAnalyticsObject extends ParseTTSBaseAnalyticsObject {
   
    static final String TABLE_NAME = "ReadAloudSessionStatistics";
    
    public ParseTTSSeesionAnalyticsObject(Context context) {
        super(context);
    }
    
    @Override
    protected void initParseObjectIfNeeded() {
        if (mParseObject == null) {
            mParseObject = new ParseObject(TABLE_NAME);
        }
    }
}
