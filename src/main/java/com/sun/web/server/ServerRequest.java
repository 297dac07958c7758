/*
 * Reads the request line and headers from the socket into Request's fields, then limits the body
 * stream to Content-Length. Local and remote addresses come from the socket, and a configured
 * hostname takes precedence over the local address.
 */
package com.sun.web.server;

import com.sun.web.core.Request;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

public class ServerRequest extends Request {

    private Socket socket;
    private String hostname;

    ServerRequest(Socket socket, String hostname) throws IOException {
	this.socket = socket;
	this.hostname = hostname;
	ServletInputStreamImpl sis = new ServletInputStreamImpl(this, socket.getInputStream());
	in = sis;
	// For example, "GET /app/hello?a=1 HTTP/1.0" gives method GET, URI "/app/hello", query "a=1"
	// and protocol HTTP/1.0. A blank line throws NoSuchElementException, which HttpServer.handle
	// swallows.
	StringTokenizer tok = new StringTokenizer(sis.readLine());
	method = tok.nextToken();
	String uri = tok.nextToken();
	int q = uri.indexOf('?');
	requestURI = q < 0 ? uri : uri.substring(0, q);
	queryString = q < 0 ? null : uri.substring(q + 1);
	// A request line with only two tokens is HTTP/0.9 and has no header block.
	if (tok.hasMoreTokens()) {
	    protocol = tok.nextToken();
	    String line;
	    // Headers are read up to the first blank line. A line without ':' makes substring(0, -1)
	    // throw.
	    while ((line = sis.readLine().trim()).length() > 0) {
		int i = line.indexOf(':');
		// Splits at the first colon, so values that contain colons stay intact.
		headers.putHeader(line.substring(0, i).trim(), line.substring(i + 1).trim());
	    }
	} else {
	    protocol = "HTTP/0.9";
	}
	// A missing Content-Length gives -1, clamped to 0, so no body is readable.
	sis.setLimit(Math.max(getContentLength(), 0));
    }

    public String getRemoteAddr() {
	return socket.getInetAddress().getHostAddress();
    }

    public String getRemoteHost() {
	return socket.getInetAddress().getHostName();
    }

    public String getServerName() {
	if (hostname != null && hostname.length() > 0)
	    return hostname;
	return socket.getLocalAddress().getHostAddress();
    }

    public int getServerPort() {
	return socket.getLocalPort();
    }
}
