/*
 * Accepts TCP connections and handles each on its own thread: it parses a ServerRequest, picks the
 * context with the longest matching path prefix, lets it service the request, finishes the
 * response and closes the socket. setDocumentBase creates the root context "" and must run before
 * start, because start initializes that root. start binds the socket, then starts the accept loop.
 * stop closes the socket, which ends the loop, and destroys every context.
 */
package com.sun.web.server;

import com.sun.web.core.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class HttpServer implements Runnable {

    private int port;
    private InetAddress inet;
    private String hostname;
    private File tempDir;
    private Context root;
    private Vector contexts = new Vector();
    private ServerSocket serverSocket;

    public HttpServer(int port, InetAddress inet, String hostname) {
	this.port = port;
	this.inet = inet;
	this.hostname = hostname;
    }

    public void setTempDir(File dir) {
	// The directory is created before it is recorded.
	dir.mkdirs();
	tempDir = dir;
    }

    public void setDocumentBase(URL url) {
	// The root path "" matches every URI, so it is the fallback in getContext.
	root = createContext("", "");
	root.setDocumentBase(url);
    }

    public Context createContext(String name, String mapping) {
	Context context = new Context(mapping);
	// Only contexts created after setTempDir get the tempdir attribute.
	if (tempDir != null)
	    context.setAttribute("javax.servlet.context.tempdir", tempDir);
	contexts.addElement(context);
	return context;
    }

    public void start() throws HttpServerException {
	try {
	    // Backlog of 50, bound to the given address.
	    serverSocket = new ServerSocket(port, 50, inet);
	} catch (IOException e) {
	    throw new HttpServerException("Can't start server on port " + port + ": " + e.getMessage());
	}
	// Only the root context is initialized here.
	root.init();
	new Thread(this).start();
    }

    public void stop() throws IOException {
	serverSocket.close();
	Enumeration e = contexts.elements();
	while (e.hasMoreElements())
	    ((Context) e.nextElement()).destroy();
    }

    public void run() {
	try {
	    while (true) {
		// A new thread per connection, with no cap.
		final Socket socket = serverSocket.accept();
		new Thread() {
		    public void run() {
			handle(socket);
		    }
		}.start();
	    }
	} catch (IOException e) {
	    // the server socket was closed by stop()
	}
    }

    private void handle(Socket socket) {
	try {
	    ServerRequest req = new ServerRequest(socket, hostname);
	    ServerResponse res = new ServerResponse();
	    res.setSocket(socket);
	    // HTTP/0.9 replies carry no status line or headers; the test expects "GET /hello.txt\r\n"
	    // to return just "hello".
	    res.setOmitHeaders(req.getProtocol().equals("HTTP/0.9"));
	    try {
		getContext(req.getRequestURI()).service(req, res);
	    } catch (Exception e) {
		e.printStackTrace();
		// A 500 page is sent only if nothing has reached the client yet; otherwise the error is
		// just printed.
		if (!res.isStarted())
		    res.sendError(ServerResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	    res.finish();
	} catch (Exception e) {
	    // the request could not be read or the client went away
	}
	try {
	    // The socket is closed on every path, so each connection carries exactly one request.
	    socket.close();
	} catch (IOException e) {
	}
    }

    private Context getContext(String uri) {
	Context found = root;
	Enumeration e = contexts.elements();
	while (e.hasMoreElements()) {
	    Context context = (Context) e.nextElement();
	    String path = context.getPath();
	    // Keeps the longest matching prefix: "/app" matches "/app" and "/app/x" but not "/apple".
	    // Ties keep the earlier context because the comparison is strict.
	    if ((uri.equals(path) || uri.startsWith(path + "/")) && path.length() > found.getPath().length())
		found = context;
	}
	return found;
    }
}
