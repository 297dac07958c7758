/*
 * Builds a Set-Cookie header line from a Cookie and splits a Cookie request header into Cookie
 * objects.
 */
package com.sun.web.util;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;

public class CookieUtils {

    public static String getCookieHeader(Cookie cookie) {
	// The returned text includes the "Set-Cookie: " name itself.
	StringBuffer buf = new StringBuffer("Set-Cookie: ");
	buf.append(cookie.getName()).append("=").append(cookie.getValue());
	if (cookie.getDomain() != null)
	    buf.append("; Domain=").append(cookie.getDomain());
	if (cookie.getPath() != null)
	    buf.append("; Path=").append(cookie.getPath());
	// A non-negative max age becomes an absolute Expires of now plus maxAge*1000 ms. A negative
	// age adds no Expires, so the cookie lasts only for the browser session.
	if (cookie.getMaxAge() >= 0)
	    buf.append("; Expires=").append(new HttpDate(System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
	if (cookie.getSecure())
	    buf.append("; Secure");
	return buf.toString();
    }

    public static Cookie[] parseCookieHeader(String header) {
	Vector v = new Vector();
	// Splits on both ';' and ',': "c=v; JSESSIONID=abc" gives two cookies.
	StringTokenizer tok = new StringTokenizer(header, ";,");
	while (tok.hasMoreTokens()) {
	    String pair = tok.nextToken().trim();
	    int i = pair.indexOf('=');
	    // Pairs with no name before '=' are skipped, as are "$"-prefixed attributes such as $Path.
	    // The value may be empty.
	    if (i > 0 && pair.charAt(0) != '$')
		v.addElement(new Cookie(pair.substring(0, i), pair.substring(i + 1)));
	}
	Cookie[] cookies = new Cookie[v.size()];
	v.copyInto(cookies);
	return cookies;
    }
}
