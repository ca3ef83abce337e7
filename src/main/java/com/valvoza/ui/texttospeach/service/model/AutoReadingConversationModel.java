/*
 * Holds one conversation for auto reading: its id, subject and owning account id, plus the array
 * of per-message models that the constructor stores as given.
 */
package com.valvoza.ui.texttospeach.service.model;

/**
 * this class provides a model for conversation 
 *
 */
public class AutoReadingConversationModel {

	//conversation's details:
	public long mId;
	public AutoReadingModeAMModel[] mAMs;
	public String mSubject;
	public long mAccountId;

    public AutoReadingConversationModel(long accountId, long id, String subject, AutoReadingModeAMModel []ams) {
        this.mId = id;
        this.mSubject = subject;
        this.mAMs = ams;
        this.mAccountId = accountId;
    }
}
