/*
 * Buffers body output in a 4096-byte array in front of the socket stream, calling
 * ServerResponse.writeHeaders on the first flush so that headers always precede body bytes. A full
 * buffer, an oversized write, an explicit flush or close triggers a flush. After close, further
 * writes are silently dropped.
 */
package com.sun.web.server;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class ServletOutputStreamImpl extends ServletOutputStream {

    private ServerResponse      response;
    private OutputStream  out;
    private byte buffer[] = new byte[4096];
    private int bufferCount;
    private int totalCount;
    private boolean committed = false;
    private boolean closed = false;

    ServletOutputStreamImpl(ServerResponse response, OutputStream out) {
        this.response = response;
        this.out = out;
    }

    public void write(int b) throws IOException {
	if (closed) return;	// writes after close are ignored
        buffer[bufferCount] = (byte)b;
        bufferCount++;
        totalCount++;
        if (bufferCount >= buffer.length)
            flush();
    }

    public void write(byte b[], int off, int len) throws IOException {
	if (closed) return;	// writes after close are ignored
        if (len < 0)
            throw new IllegalArgumentException();
        // Blocks at least as large as the buffer bypass it: headers and pending bytes go out
        // first, then the block is written directly, which keeps the order intact.
        if ( len >= buffer.length ) {
            flush();
            out.write(b, off, len);
        } else {
            // Flushes first when the block won't fit, e.g. 4000 bytes buffered plus a 200-byte
            // write sends the 4000 and then copies the 200.
            if ( len > buffer.length - bufferCount )
                flush();
            System.arraycopy(b, off, buffer, bufferCount, len);
            bufferCount += len;
        }
    }

    void reset() {
        bufferCount = 0;
    }

    public void flush() throws IOException {
        // Guards writeHeaders so it runs once however often flush is called; even an empty flush
        // sends the headers.
        if (!committed) {
            response.writeHeaders(out);
            committed = true;
        }
        if (bufferCount > 0) {
            out.write(buffer, 0, bufferCount);
        }
        bufferCount = 0;
    }

    public void close() throws IOException {
	// Set before the final flush, so every later write is ignored.
	closed = true;
        flush();
        out.close();
    }
}
