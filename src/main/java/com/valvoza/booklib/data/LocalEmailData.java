package com.valvoza.booklib.data;

import java.io.Serializable;

/**
 * A downloaded email: its header and body. Only read back from the legacy catalog file.
 */
public class LocalEmailData implements Serializable {

	private static final long serialVersionUID = 1L;

	public final EmailHeader header;
	public final String body;
	public final Object extra;

	public LocalEmailData(EmailHeader header, String body, Object extra) {
		this.header = header;
		this.body = body;
		this.extra = extra;
	}
}
