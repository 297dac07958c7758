/*
 * Serves static files from the context's document base for requests that no servlet mapping
 * claims. The servlet path is resolved to a file, a trailing slash gets "index.html", and a
 * missing or blocked file gives 404. getLastModified lets HttpServlet answer conditional GETs from
 * the file's timestamp.
 */
package com.sun.web.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FileServlet extends HttpServlet {

    private File getFile(HttpServletRequest req) {
	String path = req.getServletPath();
	if (path.endsWith("/"))
	    path += "index.html";
	// Rejects any ".." and any WEB-INF segment, ignoring case. The "/" prefix also catches a path
	// that starts with "WEB-INF" itself.
	if (path.indexOf("..") >= 0 || ("/" + path).toUpperCase().indexOf("/WEB-INF") >= 0)
	    return null;
	File file = new File(getServletContext().getRealPath(path));
	// Directories and missing paths both give null.
	return file.isFile() ? file : null;
    }

    protected long getLastModified(HttpServletRequest req) {
	File file = getFile(req);
	return file == null ? -1 : file.lastModified();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
	File file = getFile(req);
	if (file == null) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	String type = getServletContext().getMimeType(file.getName());
	if (type != null)
	    res.setContentType(type);
	// The file length is narrowed to int for the header.
	res.setContentLength((int) file.length());
	InputStream in = new FileInputStream(file);
	OutputStream out = res.getOutputStream();
	byte[] buf = new byte[4096];
	int n;
	// Copies in 4096-byte blocks until read returns 0 or -1.
	while ((n = in.read(buf)) > 0)
	    out.write(buf, 0, n);
	in.close();
    }
}
