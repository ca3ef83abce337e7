/*
 * Points to one stored email body by account, header id, location and size, and loads the body
 * text lazily through the EmailBodyCatalog passed to getBody.
 */
package com.valvoza.booklib.data;

import com.valvoza.booklib.dataaccess.EmailBodyCatalog;

public class EmailBody {

	public final long accountId;
	public final long headerId;
	public final String uri;
	public final int size;
	
	private String mBody;
	
	public EmailBody(long accountId, long headerId, String uri, int size) {
		super();
		this.accountId = accountId;
		this.headerId = headerId;
		this.uri = uri;
		this.size = size;
	}

	public String getBody(EmailBodyCatalog bodyCatalog) {
		// The text is cached after the first non-null load; a null result is requested again on
		// the next call.
		if (mBody == null) {
			mBody = bodyCatalog.getBody(uri);
		}
		return mBody;
	}
	
}
