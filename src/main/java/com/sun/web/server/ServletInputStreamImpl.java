/*
 * Wraps the connection's input stream for servlets and can cap how many bytes are read, so a body
 * of known length is not read past its end. setLimit restarts the count; every read then counts
 * bytes and returns -1 once the limit is reached, while a limit of -1 passes reads straight
 * through.
 */
package com.sun.web.server;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

class ServletInputStreamImpl extends ServletInputStream {

    private ServerRequest  request;
    private InputStream    in;
    private int            bytesRead;
    private int            limit = -1;

    ServletInputStreamImpl(ServerRequest request, InputStream in) {
        this.request = request;
        this.in = in;
    }

    // limits the number of bytes that can be read; -1 means no limit
    void setLimit(int limit) {
        // Resetting the count lets the stream be reused with a new limit.
        bytesRead = 0;
        this.limit = limit;
    }

    public int read() throws IOException {
        if (limit != -1) {
            if (bytesRead >= limit)
                return -1;
            bytesRead++;
            return in.read();
        } else {
            return in.read();
        }
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (limit != -1) {
            if (bytesRead == limit)
                return -1;
            // A request is cut to what remains, e.g. limit 100 with 90 already read turns a len of
            // 50 into a read of 10.
            if (bytesRead + len > limit)
                len = limit - bytesRead;
            int i = in.read(b, off, len);
            // A return of -1 leaves the count unchanged, so end of stream does not skew later
            // limit checks.
            if (i > 0)
                bytesRead += i;
            return i;
        } else {

            return in.read(b, off, len);

        }
    }

    // reads at most 1024 bytes of a line
    public String readLine() throws IOException {
        // A longer line is split: its remaining bytes come back on the next call. At end of stream
        // an empty string is returned instead of null.
        byte buf[] = new byte[1024];
        int i = readLine(buf, 0, buf.length);
        if (i >= 0)
            return new String(buf, 0, i);
        else
            return "";
    }
}
