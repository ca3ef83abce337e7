/*
 * Analytics record for one conversation, kept in its own Parse class, with the conversation id and
 * length added to the columns the base class fills.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseObject;

public class ParseTTSConversationAnalyticsObject extends ParseTTSBaseAnalyticsObject {
   
    static
    final String TABLE_NAME = "ReadAloudConversationStatistics";
    private static final String CONV_ID_COLUMN = "ConversationID";
    private static final String CONV_LEN_COLUMN = "ConversationLength";
    private long mConvId;
    private int mConvLen;

    public ParseTTSConversationAnalyticsObject(Context context, long convId, int convLen) {
        
        super(context);
        mConvId = convId;
        mConvLen = convLen;
    }

    @Override
    protected void initParseObjectIfNeeded() {
        if (mParseObject == null) {
            mParseObject = new ParseObject(TABLE_NAME);
        }
    }
    
    @Override
    public void save() {
        // Creates the object first so putSafe does not drop the two puts below. The base save()
        // then finds it already set and reuses it.
        initParseObjectIfNeeded();
        
        putSafe(CONV_ID_COLUMN, mConvId);
        putSafe(CONV_LEN_COLUMN, mConvLen);
        super.save();
    }

}
