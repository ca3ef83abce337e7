/*
 * Holds one conversation as an array of AutoReadingModeAMModel plus a position that walks over it.
 * One of the two init overloads must run before any other call: one builds from an
 * IConversationEx, the other wraps a single message and its body. While on an item, the position
 * runs from 0 to count-1. A failed moveNext parks it at count and a failed movePrev at -1;
 * getCurrentAm indexes the array directly, so it must not be called in those states.
 */
package com.valvoza.ui.texttospeach.service;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.ui.texttospeach.service.model.AutoReadingConversationModel;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeAMModel;
import com.valvoza.ui.texttospeach.service.model.HtmlToPlainTextFormatter;

public class AutoReadingConversationPager {

    private AutoReadingConversationModel mConversationModel; 
    private long mConversationId;
    /**
     * Both stay -1 until init runs.
     */
    private int mCurrentPosition = -1;
    private int mAmsCount = -1;
    
    public void init(long accountId, long conversationId, IConversationEx conversationData) {
        mConversationId = conversationId;
        
        mCurrentPosition = 0;
        String subject = conversationData.getSubject();
        
        IAtomicMessageEx[] amsEx = conversationData.getMessages();
        AutoReadingModeAMModel[] ams = new AutoReadingModeAMModel[amsEx.length];
        int index = 0;
        // Example with 3 messages: the first becomes slot 2 built with index 2, the second slot 1,
        // and the third slot 0. With no messages the count is 0, so position 0 is already past the
        // end and isAfterLastAm is true.
        index = mAmsCount = amsEx.length;
        index--;
        // the messages are stored in reverse order
        for (IAtomicMessageEx am : amsEx) {
            AutoReadingModeAMModel amModel = new AutoReadingModeAMModel();
            amModel.build(am, index);
            ams[index--] = amModel;
        }
        mConversationModel = new AutoReadingConversationModel(accountId, mConversationId, subject, ams);
    }
    
    public AutoReadingModeAMModel getCurrentAm(){
        return mConversationModel.mAMs[mCurrentPosition];
    }

    public AutoReadingConversationModel getCurrentConversation(){
        return mConversationModel;
    }

    public void moveFirst(){
        mCurrentPosition = 0;
    }

    public boolean moveNext(){
        // With count 3 and position 2, no move is possible, so the position becomes 3 and
        // isAfterLastAm turns true.
        if (!canMoveNext()){
            mCurrentPosition = mAmsCount;
            return false;
        }
        mCurrentPosition++;
        return true;
    }

    public boolean movePrev(){
        if (!canMovePrev()){
            mCurrentPosition = -1;
            return false;
        }
        mCurrentPosition--;
        return true;
    }

    private boolean canMovePrev() {
        return mCurrentPosition > 0;
    }

    private boolean canMoveNext() {
        return mCurrentPosition < mAmsCount-1;
    }

    /**
     * A simplified construction for messages
     * @param accountId
     * @param conversationId
     * @param message
     * @param body 
     */
    public void init(long accountId, long conversationId, EmailContent.Message message, String body ) {
        mConversationId = conversationId;
        
        mCurrentPosition = 0;
        String subject = message.mSubject;

        AutoReadingModeAMModel[] ams = new AutoReadingModeAMModel[1];
        // With one item, moveNext from 0 fails at once and parks the position at 1.
        mAmsCount = 1;
        
        AutoReadingModeAMModel amModel = new AutoReadingModeAMModel();
        // The body is treated as HTML and reduced to plain text before it is stored for reading.
        String plaintext = HtmlToPlainTextFormatter.getPlainText(body);
        amModel.build(message, plaintext, 0);
        ams[0] = amModel;
        mConversationModel = new AutoReadingConversationModel(accountId, mConversationId, subject, ams);
    }

    public boolean isAfterLastAm() {
        return mCurrentPosition >= mAmsCount; 
    }
}
