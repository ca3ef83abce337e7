/*
 * Builds a per-message model for auto reading in one of two ways. From an IAtomicMessageEx, build
 * fills position, sender, timestamps and spoken text through the private setters. From an
 * EmailContent.Message, it takes a body the caller already has. For the spoken text, the HTML body
 * converted to plain text comes first, and the character runs of the message's EPT are the
 * fallback.
 */
package com.valvoza.ui.texttospeach.service.model;

import com.google.common.base.Strings;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IContactEx;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.formats.ept.EptIterator;
import com.valvoza.commons.formats.ept.EptIteratorNextType;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.engine.helper.ContactAddressUtilities;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * this class provides a model for atomic message
 *
 */
public class AutoReadingModeAMModel {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    //atomnc message's details:
    public int mPosition;
    public long mDateTime;
    public String mDateTimeStr;
    public String mSender;
    public String mPlaintText;
    
    
    /**
     * 
     * this method should fill the fields with the relevant data
     * from atomic message
     * 
     * 
     * @param atomicMessage
     */
	public void build(IAtomicMessageEx atomicMessage, int absolutePosition) {
		mPosition = absolutePosition;
		setSender(atomicMessage);
		setDateTime(atomicMessage);
		setPlaintText(atomicMessage);
	}

	private void setDateTime(IAtomicMessageEx atomicMessage) {
		mDateTime = atomicMessage.getReceivedTimestamp();
		mDateTimeStr = atomicMessage.getReceivedTime();
	}

	private void setPlaintText(IAtomicMessageEx atomicMessage) {
		String body = getPlainTextFromHtml(atomicMessage);
		// A missing HTML part returns null and a conversion that yields nothing returns empty, and
		// both fall through to the EPT text.
		if (Strings.isNullOrEmpty(body)) {	
			body = getPlainText(atomicMessage);
		}
		mPlaintText = body;
	}

	/**
	 * get the html of  the body and parse to plaintext 
	 * @param atomicMessage 
	 * @return plain text from html
	 */
	private String getPlainTextFromHtml(
			IAtomicMessageEx atomicMessage) {
		if (atomicMessage.getHtmlData() == null){
			return null;
		}
		String html = atomicMessage.getHtmlData().getHtml();
		return HtmlToPlainTextFormatter.getPlainText(html);
	}
	
	/**
	 * Walks the EPT iterator and appends only CHAR items. META_DATA items are read and dropped,
	 * and an exception while reading one is caught and the loop goes on.
	 */
	private String getPlainText(IAtomicMessageEx atomicMessage) {
		EPT ept = atomicMessage.getEpt();
		EptIterator iter = ept.getIterator();
		StringBuilder text = new StringBuilder();
		while (iter.hasNext()) {
			if (iter.typeOfNext() == EptIteratorNextType.CHAR) {
				text.append(iter.nextString());
			} else if (iter.typeOfNext() == EptIteratorNextType.META_DATA) {
				try {
					iter.nextMetaData();
				} catch (Exception e) {
					continue;
				}
			}
		}
		return text.toString();
	}

	private void setSender(IAtomicMessageEx atomicMessage) {
		IContactEx fromContact = atomicMessage.getFrom();
		if (fromContact != null){
			mSender = ContactAddressUtilities.getFriendlyName(fromContact);
		} else {
			// A message without a sender gets a single space, so mSender is not null after this
			// build path.
			mSender = " ";
		}
	}
	
	/**
	 * Fills from a stored message without touching mDateTimeStr, so that field keeps its earlier
	 * value, which is null on a fresh instance.
	 */
	public void build(EmailContent.Message msg, String body, int absolutePosition) {
		mSender = msg.mDisplayName;
		mDateTime = msg.mTimeStamp;
		mPosition = absolutePosition;
		mPlaintText = body;
	}
	
}
