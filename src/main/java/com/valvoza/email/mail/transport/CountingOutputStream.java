/*
 * Discards every written byte and only counts them; inherited array writes go through write(int),
 * so they are counted too.
 */
package com.valvoza.email.mail.transport;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    private long mCount;

    public long getCount() {
        return mCount;
    }

    @Override
    public void write(int oneByte) throws IOException {
        ++mCount;
    }
}
