package com.sun.web.core;

import com.sun.web.server.ServerResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Context implements ServletContext {

    private String path;
    private File base;
    private Hashtable attributes = new Hashtable();
    private Hashtable initParams = new Hashtable();
    private Hashtable servlets = new Hashtable();
    private Hashtable mappings = new Hashtable();
    private Servlet fileServlet = new FileServlet();
    Hashtable sessions = new Hashtable();

    public Context(String path) {
	// A trailing slash is dropped so "/app/" and "/app" give the same prefix "/app"; the root
	// context uses "".
	this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public String getPath() {
	return path;
    }

    public void setDocumentBase(URL url) {
	base = new File(url.getFile());
    }

    public void init() {
	try {
	    // The file servlet is initialized before web.xml is looked at, so static files are still
	    // served when web.xml is absent or fails to load.
	    fileServlet.init(new ServletConfigImpl("file", new Hashtable(), this));
	    File xml = new File(base, "WEB-INF/web.xml");
	    if (!xml.exists())
		return;
	    // The loader's parent is this class's loader, so loaded servlets share the server's
	    // javax.servlet types.
	    ClassLoader loader = new URLClassLoader(new URL[] { new File(base, "WEB-INF/classes/").toURI().toURL() },
						    getClass().getClassLoader());
	    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    // Every external entity, such as the DOCTYPE's DTD, is replaced by empty input, so parsing
	    // never fetches the DTD's URL.
	    builder.setEntityResolver(new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
		    return new InputSource(new StringReader(""));
		}
	    });
	    Element root = builder.parse(xml).getDocumentElement();
	    initParams = getParams(root, "context-param");
	    NodeList list = root.getElementsByTagName("servlet");
	    for (int i = 0; i < list.getLength(); i++) {
		Element e = (Element) list.item(i);
		String name = getText(e, "servlet-name");
		// This needs a public no-argument constructor. Any failure jumps to the catch below,
		// skipping the remaining servlets and all mappings, while servlets already stored stay
		// registered.
		Servlet servlet = (Servlet) loader.loadClass(getText(e, "servlet-class")).newInstance();
		servlet.init(new ServletConfigImpl(name, getParams(e, "init-param"), this));
		// A later servlet with the same name replaces the earlier one.
		servlets.put(name, servlet);
	    }
	    list = root.getElementsByTagName("servlet-mapping");
	    for (int i = 0; i < list.getLength(); i++) {
		Element e = (Element) list.item(i);
		mappings.put(getText(e, "url-pattern"), getText(e, "servlet-name"));
	    }
	} catch (Exception e) {
	    // A failed init is only logged; the context stays usable, and unmatched requests still
	    // reach the file servlet.
	    log("Can't initialize context " + path, e);
	}
    }

    private static String getText(Element e, String tag) {
	// Reads the first descendant with that tag, trimmed. A missing tag makes item(0) null and
	// throws, which init's catch logs.
	return e.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static Hashtable getParams(Element e, String tag) {
	Hashtable params = new Hashtable();
	NodeList list = e.getElementsByTagName(tag);
	for (int i = 0; i < list.getLength(); i++) {
	    Element param = (Element) list.item(i);
	    // A repeated param-name keeps the last value.
	    params.put(getText(param, "param-name"), getText(param, "param-value"));
	}
	return params;
    }

    public void service(Request req, Response res) throws ServletException, IOException {
	// The URI is made relative to the context: "/app/echo/x.do" under "/app" becomes "/echo/x.do".
	String uri = req.getRequestURI().substring(path.length());
	String servletPath = uri;
	String pathInfo = null;
	String name = (String) mappings.get(uri);
	for (int i = uri.length(); name == null && i >= 0; i = uri.lastIndexOf('/', i - 1)) {
	    name = (String) mappings.get(uri.substring(0, i) + "/*");
	    if (name != null) {
		servletPath = uri.substring(0, i);
		pathInfo = i < uri.length() ? uri.substring(i) : null;
	    }
	}
	int dot = uri.lastIndexOf('.');
	// The extension counts only when the dot lies in the last segment: "/a/b.do" tries "*.do", but
	// "/a.b/c" is skipped. servletPath stays the whole URI and pathInfo null.
	if (name == null && dot > uri.lastIndexOf('/'))
	    name = (String) mappings.get("*" + uri.substring(dot));
	if (name == null)
	    name = (String) mappings.get("/");
	// These fields are set before dispatch because Request.getSession reads context, response and
	// contextPath.
	req.context = this;
	req.response = res;
	req.contextPath = path;
	req.servletPath = servletPath;
	req.pathInfo = pathInfo;
	(name == null ? fileServlet : (Servlet) servlets.get(name)).service(req, res);
    }

    public void destroy() {
	// Only servlets from web.xml are destroyed; the file servlet is not.
	Enumeration e = servlets.elements();
	while (e.hasMoreElements())
	    ((Servlet) e.nextElement()).destroy();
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

    public String getInitParameter(String name) {
	return (String) initParams.get(name);
    }

    public Enumeration getInitParameterNames() {
	return initParams.keys();
    }

    public int getMajorVersion() {
	return 2;
    }

    public int getMinorVersion() {
	return 2;
    }

    public String getServerInfo() {
	return ServerResponse.SERVER_INFO;
    }

    public String getMimeType(String file) {
	// Looks the type up in the JDK's file name map; returns null for an unknown extension.
	return URLConnection.getFileNameMap().getContentTypeFor(file);
    }

    public String getRealPath(String path) {
	// Joins the path to the document base: "/hello.txt" under base "docs" gives "docs/hello.txt".
	return new File(base, path).getPath();
    }

    public URL getResource(String path) throws MalformedURLException {
	File file = new File(getRealPath(path));
	// Returns null rather than a URL when the file does not exist.
	return file.exists() ? file.toURI().toURL() : null;
    }

    public InputStream getResourceAsStream(String path) {
	try {
	    return new FileInputStream(getRealPath(path));
	} catch (IOException e) {
	    // Any open failure, including a missing file, yields null.
	    return null;
	}
    }

    public ServletContext getContext(String uri) {
	return null;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
	return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
	return null;
    }

    public Servlet getServlet(String name) {
	return null;
    }

    public Enumeration getServlets() {
	return new Vector().elements();
    }

    public Enumeration getServletNames() {
	return new Vector().elements();
    }

    public void log(String msg) {
	// All logging goes to standard output.
	System.out.println(msg);
    }

    public void log(String msg, Throwable t) {
	log(msg);
	t.printStackTrace(System.out);
    }

    public void log(Exception e, String msg) {
	log(msg, e);
    }
}
