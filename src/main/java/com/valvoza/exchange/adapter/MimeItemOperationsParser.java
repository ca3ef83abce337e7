/*
 * Reads an ItemOperations fetch response with nested loops: parse walks the top-level tags,
 * recording the status and descending through Response and Fetch into Properties. Each Properties
 * element goes to an EasEmailSyncParser built on a fresh EmailSyncAdapter, which fills a new
 * Message tagged with the given message id. Callers run parse, then read getStatusCode and
 * getMessage, which stay 0 and null when those elements are absent.
 */
package com.valvoza.exchange.adapter;

import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.exchange.EasSyncService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an ItemOperations fetch response into a message.
 */
public class MimeItemOperationsParser extends Parser {

	private final EasSyncService mService;
	private int mStatusCode = 0;
	private String mMessageId;
	private EmailContent.Message mMessage;

	public MimeItemOperationsParser(EasSyncService service, InputStream in, String messageId)
			throws IOException {
		super(in);
		mService = service;
		mMessageId = messageId;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public EmailContent.Message getMessage() {
		return mMessage;
	}

	@Override
	public boolean parse() throws IOException {
		// res is never changed, so parse returns false; results come from the getters.
		boolean res = false;
		// A response that does not open with ITEMS_ITEMS is rejected.
		if (nextTag(START_DOCUMENT) != Tags.ITEMS_ITEMS)
			throw new IOException();
		// Unrecognised tags are skipped whole so the loop stays aligned with the document's
		// nesting.
		while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
			if (tag == Tags.ITEMS_STATUS) {
				mStatusCode = getValueInt();
			} else if (tag == Tags.ITEMS_RESPONSE) {
				parseResponse();
			} else
				skipTag();
		}
		return res;
	}

	private void parseResponse() throws IOException {
		// Each nested loop ends at the END of the parent tag passed to nextTag.
		while (nextTag(Tags.ITEMS_RESPONSE) != END) {
			if (tag == Tags.ITEMS_FETCH) {
				parseFetch();
			} else
				skipTag();
		}
	}

	private void parseFetch() throws IOException {
		while (nextTag(Tags.ITEMS_FETCH) != END) {
			if (tag == Tags.ITEMS_PROPERTIES) {
				parseProperties();
			} else
				skipTag();
		}
	}
	private void parseProperties() throws IOException {
		EmailContent.Message msg = new EmailContent.Message();
		msg.mProtocolSearchInfo = mMessageId;
		EmailSyncAdapter adapter = new EmailSyncAdapter(mService);
		// The sync parser is built on this parser instance, and addData receives the current tag,
		// ITEMS_PROPERTIES.
		EmailSyncAdapter.EasEmailSyncParser parser = adapter.new EasEmailSyncParser(this, adapter);
		parser.addData(msg, tag);
		// When several Properties elements arrive, each one replaces mMessage, so only the last is
		// kept.
		mMessage = msg;
	}
}
