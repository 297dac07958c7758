/*
 * Builds the HTTP response for one connection. Status, content type, cookies and extra headers
 * gathered here are written out as a status line and header block the first time the output stream
 * flushes. setSocket must run before any body access, because it creates the single
 * ServletOutputStreamImpl that getOutputStream returns directly and getWriter wraps in a
 * PrintWriter. That stream calls back into writeHeaders once, which commits the response, and from
 * then on reset throws. finish pushes any pending writer and stream data out at the end of the
 * request.
 */
package com.sun.web.server;

import com.sun.web.core.Response;
import com.sun.web.util.CookieUtils;
import com.sun.web.util.HttpDate;
import com.sun.web.util.MimeHeaders;
import com.sun.web.util.StringManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;

public class ServerResponse extends Response {

    /**
     * Sent in the Server header of every response whose headers are not omitted.
     */
    public static final String SERVER_INFO = "Tomcat/2.1";

    private StringManager sm = StringManager.getManager("com.sun.web.server");
    private Socket       socket;
    /**
     * Extra headers set by the servlet; cookies come from the inherited list and are written
     * before these.
     */
    private MimeHeaders  headers = new MimeHeaders();
    private ServletOutputStreamImpl  out;
    private PrintWriter  writer;
    /**
     * Together with usingWriter, makes getOutputStream and getWriter mutually exclusive: once one
     * is handed out, the other throws IllegalStateException.
     */
    private boolean      usingStream = false;
    private boolean      usingWriter = false;
    private boolean      started = false;
    private boolean      committed = false;
    /**
     * When true, writeHeaders still commits the response but writes nothing, so only body bytes
     * reach the socket.
     */
    private boolean      omitHeaders = false;

    public boolean isStarted() {
        return started;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void setOmitHeaders(boolean omit) {
        omitHeaders = omit;
    }

    void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        OutputStream os = socket.getOutputStream();
        out = new ServletOutputStreamImpl(this, os);
    }

    // This method writes the status line and headers.
    // All non replaceable outgoing headers must be set when this method
    // is called.
    void writeHeaders(OutputStream os) throws IOException  {
	// Set before the omit check, so a response whose headers are omitted still cannot be reset.
	committed = true;

	if (omitHeaders)
            return;

        StringBuffer buf = new StringBuffer();

	// The reason phrase is looked up under an "sc." key for the status code; when none is found,
	// only the number follows the version, e.g. "HTTP/1.0 200".
	String statusString = sm.getString("sc." + status);
        buf.append("HTTP/1.0 ").append(status);
        if (statusString != null)
            buf.append(" ").append(statusString);
        buf.append("\r\n");

        buf.append("Date: ").append(new HttpDate(System.currentTimeMillis())).append("\r\n");
        buf.append("Server: ").append(SERVER_INFO).append("\r\n");
	buf.append("Content-Type: ").append(contentType).append("\r\n");
        // -1 means the length is unknown, so the header is left out.
        if (contentLength != -1)
            buf.append("Content-Length: ").append(contentLength).append("\r\n");

	// Add cookies
        Enumeration cookieList = cookies.elements();
	while (cookieList.hasMoreElements()) {
	    Cookie cookie = (Cookie) cookieList.nextElement();
	    buf.append(CookieUtils.getCookieHeader(cookie)).append("\r\n");
	}

        Enumeration headerList = headers.names();
        while (headerList.hasMoreElements()) {
            String name = (String) headerList.nextElement();
            buf.append(name).append(": ").append(headers.getHeader(name));
            buf.append("\r\n");
        }

        // The empty line ends the header block; body bytes follow directly.
        buf.append("\r\n");
        os.write(buf.toString().getBytes());
    }

    /**
     * Discards status, headers and buffered body so the servlet can start over; this is only
     * allowed while nothing has been written to the socket.
     */
    public void reset() {
	if (committed)
	    throw new IllegalStateException();
	super.reset();
	headers.clear();
        usingWriter = false;
        // Only unsent buffered bytes are dropped; the stream still writes headers on its next
        // flush.
        out.reset();
        writer = null;
        started = false;
        committed = false;
    }

    /**
     * The writer is flushed first so its pending characters reach the buffered stream; the stream
     * flush then sends headers if needed, followed by the buffer. A SocketException means the
     * client is gone and is ignored.
     */
    void finish() throws IOException {
	try {
	    if (usingWriter)
		writer.flush();
	    out.flush();
	} catch (SocketException se) {
	    // client connection was reset; nothing more to send
	}
    }

    public boolean containsHeader(String name) {
        return headers.containsHeader(name);
    }

    public ServletOutputStream getOutputStream() {
	started = true;
        if (usingWriter)
            throw new IllegalStateException("Writer is already being used for this request");
        usingStream = true;
	return out;
    }

    public PrintWriter getWriter() {
	started = true;
        if (usingStream)
            throw new IllegalStateException("OutputStream is already being used for this request");
        usingWriter = true;
        // Repeated calls return the same PrintWriter, so characters it holds are not split across
        // two writers.
        if (writer == null)
            writer = new PrintWriter(out);
        return writer;
    }

    public void setDateHeader(String name, long date) {
	headers.putDateHeader(name, date);
    }

    public void setHeader(String name, String value) {
        headers.putHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        headers.putIntHeader(name, value);
    }
}
