/*
 * Holds a parsed HTTP request. A subclass fills method, requestURI, queryString, protocol, headers
 * and in, and Context.service sets context, response and the path fields before any servlet sees
 * it. Parameters are parsed lazily on first use, merging the query string with a form-encoded POST
 * body. Sessions are found in the context's shared table through the JSESSIONID cookie; a new
 * session is announced by adding that cookie to the response.
 */
package com.sun.web.core;

import com.sun.web.util.CookieUtils;
import com.sun.web.util.HttpDate;
import com.sun.web.util.MimeHeaders;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public abstract class Request implements HttpServletRequest {

    static final String SESSION_COOKIE = "JSESSIONID";

    protected String method;
    protected String requestURI;
    protected String queryString;
    protected String protocol;
    protected MimeHeaders headers = new MimeHeaders();
    protected ServletInputStream in;
    Context context;
    Response response;
    String contextPath;
    String servletPath;
    String pathInfo;
    private Hashtable attributes = new Hashtable();
    private Hashtable parameters;
    private Session session;

    public String getMethod() {
	return method;
    }

    public String getRequestURI() {
	return requestURI;
    }

    public String getQueryString() {
	return queryString;
    }

    public String getProtocol() {
	return protocol;
    }

    public String getScheme() {
	return "http";
    }

    public boolean isSecure() {
	return false;
    }

    public String getContextPath() {
	return contextPath;
    }

    public String getServletPath() {
	return servletPath;
    }

    public String getPathInfo() {
	return pathInfo;
    }

    public String getPathTranslated() {
	// Maps pathInfo through the context's document base.
	return pathInfo == null ? null : context.getRealPath(pathInfo);
    }

    public String getRealPath(String path) {
	return context.getRealPath(path);
    }

    public String getHeader(String name) {
	return headers.getHeader(name);
    }

    public Enumeration getHeaders(String name) {
	// MimeHeaders keeps one value per name, so this enumeration holds at most one element.
	Vector v = new Vector();
	if (getHeader(name) != null)
	    v.addElement(getHeader(name));
	return v.elements();
    }

    public Enumeration getHeaderNames() {
	return headers.names();
    }

    public int getIntHeader(String name) {
	String value = getHeader(name);
	// Returns -1 when absent; a non-numeric value throws NumberFormatException.
	return value == null ? -1 : Integer.parseInt(value);
    }

    public long getDateHeader(String name) {
	String value = getHeader(name);
	// Returns -1 when absent; a badly formatted date throws IllegalArgumentException from
	// HttpDate.parse.
	return value == null ? -1 : HttpDate.parse(value);
    }

    public int getContentLength() {
	return getIntHeader("Content-Length");
    }

    public String getContentType() {
	return getHeader("Content-Type");
    }

    public String getCharacterEncoding() {
	return null;
    }

    public ServletInputStream getInputStream() {
	return in;
    }

    public BufferedReader getReader() {
	// Decodes with the platform default charset, since getCharacterEncoding returns null.
	return new BufferedReader(new InputStreamReader(in));
    }

    private Hashtable parameters() {
	// Parsing happens once and the table is cached. Reading a form POST body here consumes the
	// input stream, so the body and the parameters cannot both be read.
	if (parameters == null) {
	    parameters = queryString == null ? new Hashtable() : HttpUtils.parseQueryString(queryString);
	    // String.valueOf turns a missing Content-Type into "null", so startsWith never sees null.
	    if (method.equals("POST") && String.valueOf(getContentType()).startsWith("application/x-www-form-urlencoded")) {
		Hashtable post = HttpUtils.parsePostData(getContentLength(), in);
		Enumeration names = post.keys();
		while (names.hasMoreElements()) {
		    String name = (String) names.nextElement();
		    // Query values come first: query "a=1" and body "a=2" give {"1", "2"}.
		    String[] a = (String[]) parameters.get(name);
		    String[] b = (String[]) post.get(name);
		    if (a != null) {
			String[] c = new String[a.length + b.length];
			System.arraycopy(a, 0, c, 0, a.length);
			System.arraycopy(b, 0, c, a.length, b.length);
			b = c;
		    }
		    parameters.put(name, b);
		}
	    }
	}
	return parameters;
    }

    public String getParameter(String name) {
	String[] values = getParameterValues(name);
	// Returns only the first value.
	return values == null ? null : values[0];
    }

    public String[] getParameterValues(String name) {
	return (String[]) parameters().get(name);
    }

    public Enumeration getParameterNames() {
	return parameters().keys();
    }

    public Cookie[] getCookies() {
	String header = getHeader("Cookie");
	// Returns null, not an empty array, when there is no Cookie header.
	return header == null ? null : CookieUtils.parseCookieHeader(header);
    }

    public Object getAttribute(String name) {
	return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
	return attributes.keys();
    }

    public void setAttribute(String name, Object value) {
	attributes.put(name, value);
    }

    public void removeAttribute(String name) {
	attributes.remove(name);
    }

    public HttpSession getSession() {
	return getSession(true);
    }

    public HttpSession getSession(boolean create) {
	// A cached session is reused while it is valid; otherwise it is looked up again.
	if (session == null || !session.isValid()) {
	    // String.valueOf keeps a missing cookie from passing null as a key, which Hashtable
	    // rejects.
	    session = (Session) context.sessions.get(String.valueOf(getRequestedSessionId()));
	    if (session != null && session.isValid())
		session.access();
	    else
		session = null;
	}
	if (session == null && create) {
	    // The Session constructor registers itself in the shared table.
	    session = new Session(context.sessions);
	    Cookie cookie = new Cookie(SESSION_COOKIE, session.getId());
	    // The cookie is scoped to the context path, or "/" for the root context whose path is "".
	    cookie.setPath(contextPath.length() == 0 ? "/" : contextPath);
	    response.addCookie(cookie);
	}
	return session;
    }

    public String getRequestedSessionId() {
	Cookie[] cookies = getCookies();
	// The first JSESSIONID cookie wins.
	for (int i = 0; cookies != null && i < cookies.length; i++) {
	    if (cookies[i].getName().equals(SESSION_COOKIE))
		return cookies[i].getValue();
	}
	return null;
    }

    public boolean isRequestedSessionIdValid() {
	// True only when a live session exists and its id equals the cookie's. A session created
	// during this request has a fresh id, so it does not count.
	return getSession(false) != null && session.getId().equals(getRequestedSessionId());
    }

    public boolean isRequestedSessionIdFromCookie() {
	// Any JSESSIONID cookie counts, whether or not it names a live session.
	return getRequestedSessionId() != null;
    }

    public boolean isRequestedSessionIdFromURL() {
	return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
	return false;
    }

    public Locale getLocale() {
	return Locale.getDefault();
    }

    public Enumeration getLocales() {
	Vector v = new Vector();
	v.addElement(getLocale());
	return v.elements();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
	return null;
    }

    public String getAuthType() {
	return null;
    }

    public String getRemoteUser() {
	return null;
    }

    public Principal getUserPrincipal() {
	return null;
    }

    public boolean isUserInRole(String role) {
	return false;
    }
}
