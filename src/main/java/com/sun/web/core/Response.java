/*
 * Keeps the status, content type, content length and cookies of a response. A subclass supplies
 * the writer, the stream, header storage, the commit state and the actual writing. reset restores
 * the same defaults as the field initializers. sendError and sendRedirect refuse once the response
 * is committed.
 */
package com.sun.web.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public abstract class Response implements HttpServletResponse {

    protected int status = SC_OK;
    protected String contentType = "text/plain";
    protected int contentLength = -1;
    protected Vector cookies = new Vector();

    public void reset() {
	status = SC_OK;
	contentType = "text/plain";
	contentLength = -1;
	cookies.removeAllElements();
    }

    public void setStatus(int sc) {
	status = sc;
    }

    public void setStatus(int sc, String msg) {
	// The message is ignored; only the code is kept.
	status = sc;
    }

    public void sendError(int sc) throws IOException {
	sendError(sc, null);
    }

    public void sendError(int sc, String msg) throws IOException {
	if (isCommitted())
	    throw new IllegalStateException();
	status = sc;
	contentType = "text/html";
	// For example, sendError(404) writes "<html><body><h1>Error 404</h1></body></html>" through
	// the writer.
	PrintWriter w = getWriter();
	w.print("<html><body><h1>Error " + sc + "</h1>");
	if (msg != null)
	    w.print(msg);
	w.print("</body></html>");
    }

    public void sendRedirect(String location) throws IOException {
	if (isCommitted())
	    throw new IllegalStateException();
	status = SC_MOVED_TEMPORARILY;
	setHeader("Location", location);
    }

    public void setContentType(String type) {
	contentType = type;
    }

    public void setContentLength(int len) {
	contentLength = len;
    }

    public void addCookie(Cookie cookie) {
	cookies.addElement(cookie);
    }

    public void addHeader(String name, String value) {
	// The add methods delegate to the set methods, so this class never keeps more than what
	// setHeader keeps.
	setHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
	setIntHeader(name, value);
    }

    public void addDateHeader(String name, long date) {
	setDateHeader(name, date);
    }

    public String encodeURL(String url) {
	return url;
    }

    public String encodeRedirectURL(String url) {
	return url;
    }

    public String encodeUrl(String url) {
	return url;
    }

    public String encodeRedirectUrl(String url) {
	return url;
    }

    public String getCharacterEncoding() {
	return "ISO-8859-1";
    }

    public void setLocale(Locale locale) {
    }

    public Locale getLocale() {
	return Locale.getDefault();
    }

    public void setBufferSize(int size) {
    }

    public int getBufferSize() {
	// Always reports 4096; setBufferSize ignores its argument.
	return 4096;
    }

    public void flushBuffer() throws IOException {
	try {
	    // Under the servlet API, getWriter throws IllegalStateException once the output stream is
	    // in use, so the stream is flushed instead.
	    getWriter().flush();
	} catch (IllegalStateException ise) {
	    getOutputStream().flush();
	}
    }
}
