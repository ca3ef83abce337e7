/*
 * Builds an ItemOperations fetch request for one message's body with a Serializer, posts it
 * through the sync service, and hands a successful, non-empty response to ItemOperationsParser
 * together with the request's message id. The loader holds only the service and request given to
 * its constructor, and each loadHtmlBody call builds and sends a fresh request.
 */
package com.valvoza.exchange.adapter;

import android.content.Context;

import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.exchange.EasResponse;
import com.valvoza.exchange.EasSyncService;
import com.valvoza.exchange.HtmlBodyFetchRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

public class HtmlBodyLoader {

	private static Logger LOG = Logger.getLogger(HtmlBodyLoader.class);
	private final HtmlBodyFetchRequest mHtmlBodyFetchRequest;
	private final EasSyncService mService;

	public HtmlBodyLoader(EasSyncService service,
			HtmlBodyFetchRequest htmlBodyFetchRequest) {
		super();
		mHtmlBodyFetchRequest = htmlBodyFetchRequest;
		mService = service;
	}

	public void loadHtmlBody(Context context, Mailbox mailbox)
			throws IOException {

		// Fetch the item with the given server id from the mailbox
		Serializer s = new Serializer();
		// The elements opened here stay open until the closing end() chain below; the mailbox
		// server id names the collection and the request's server id names the item.
		s.start(Tags.ITEMS_ITEMS).start(Tags.ITEMS_FETCH);
		s.data(1287, "Mailbox");
		s.data(Tags.SYNC_COLLECTION_ID, mailbox.mServerId);

		s.data(Tags.SYNC_SERVER_ID, mHtmlBodyFetchRequest.mServerId);

		s.start(1288);
		// This block sits inside the element opened by start(1288) and is closed by the single
		// end() that follows.
		s.start(Tags.BASE_BODY_PREFERENCE);
		s.data(Tags.BASE_TYPE, "2");
		s.data(1095, "200000");
		s.end();
		// The three end() calls close the elements opened by start(1288), start(ITEMS_FETCH) and
		// start(ITEMS_ITEMS), innermost first; the order must mirror the nesting.
		s.end().end().end().done();

		EasResponse resp = mService.sendHttpClientPost("ItemOperations",
				s.toByteArray());
		try {
			// A non-200 status or an empty response skips parsing without any exception or log.
			if (resp.getStatus() == HttpStatus.SC_OK && !resp.isEmpty()) {
				InputStream is = resp.getInputStream();
				int len = resp.getLength();

				ItemOperationsParser p = new ItemOperationsParser(context, is,
						mHtmlBodyFetchRequest.mMessageId, len);
				p.parse();
				// Only status 1 counts as success; any other value takes the failure branch.
				if (p.getStatusCode() != 1) {
					if (LOG.isDebugEnabled()) {
						LOG.warn("loadHtmlBody() -Failed to FETCH email body. MessageId = "
								+ mHtmlBodyFetchRequest.mMessageId);
					}
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("loadHtmlBody() -Succesfully to FETCH email body. MessageId = "
								+ mHtmlBodyFetchRequest.mMessageId);
					}
				}
			}
		} finally {
			// Closing in finally releases the response even when parsing throws.
			resp.close();
		}
	}
}
