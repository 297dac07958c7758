/*
 * Tests the Startup shell. Bad options are checked by capturing standard output. A full run
 * launches the server in a separate JVM with a config file, a root document base and a web app at
 * /app holding EchoServlet. Raw socket requests then check headers, routing, parameters, cookies,
 * sessions, HTTP/0.9, body streaming and error pages, and finally Shutdown must stop the process
 * cleanly.
 */
package com.sun.web.shell;

import static org.junit.Assert.assertTrue;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private int port;

    /**
     * Captures everything Startup prints, plus any StartupException message, and restores
     * System.out in the finally block even if construction throws.
     */
    private String start(String... args) {
	PrintStream out = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	System.setOut(new PrintStream(buf));
	try {
	    new Startup(args);
	} catch (StartupException e) {
	    System.out.println(e.getMessage());
	} finally {
	    System.setOut(out);
	}
	return buf.toString();
    }

    @Test
    public void helpPrintsTheOptions() {
	assertTrue(start("-help").contains("-docbase DIR"));
    }

    @Test
    public void badStartInputGivesOneMessage() {
	assertTrue(start("-noconfig", "-port", "x").contains("Bad port given with -port: x"));
	assertTrue(start("-noconfig").contains("No port given"));
	assertTrue(start("-noconfig", "-port", "1", "-inet", "nosuch.invalid").contains("Unknown host"));
	assertTrue(start("-config", "nosuch.cfg").contains("Could not read"));
    }

    private File write(String name, String text) throws Exception {
	File file = new File(tmp.getRoot(), name);
	file.getParentFile().mkdirs();
	Files.write(file.toPath(), text.getBytes());
	return file;
    }

    private static String read(File file) throws Exception {
	return new String(Files.readAllBytes(file.toPath()));
    }

    private String get(String path) throws Exception {
	// Always sends cookie c=v, because EchoServlet reads getCookies()[0].
	return http("GET " + path + " HTTP/1.0\r\nCookie: c=v\r\n\r\n");
    }

    private String http(String request) throws Exception {
	Socket socket = new Socket("127.0.0.1", port);
	// A 5-second read timeout makes a stuck server fail the test instead of hanging it.
	socket.setSoTimeout(5000);
	socket.getOutputStream().write(request.getBytes());
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	InputStream in = socket.getInputStream();
	// Reads until the server closes the connection, which HttpServer does after every request.
	for (int c; (c = in.read()) >= 0; )
	    buf.write(c);
	socket.close();
	return buf.toString();
    }

    private static String mapping(String pattern) {
	return "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>";
    }

    @Test
    public void servesFilesAndServletsUntilShutdown() throws Exception {
	// Binding to port 0 picks a free port, which is then released for the child server.
	ServerSocket free = new ServerSocket(0);
	port = free.getLocalPort();
	free.close();
	write("docs/hello.txt", "hello");
	write("app/page.html", "<p>page</p>");
	write("app/WEB-INF/web.xml", "<!DOCTYPE web-app SYSTEM \"http://localhost:1/web-app.dtd\"><web-app><servlet>"
	      + "<servlet-name>echo</servlet-name><servlet-class>com.sun.web.shell.StartupTest$EchoServlet</servlet-class><init-param>"
	      + "<param-name>greeting</param-name><param-value>hi</param-value></init-param></servlet>"
	      + mapping("/hello") + mapping("/echo/*") + mapping("*.do") + "</web-app>");
	String classes = "com/sun/web/shell/StartupTest$EchoServlet.class";
	// Copies the compiled servlet into the app's WEB-INF/classes so Context's URLClassLoader can
	// load it by its binary name with "$".
	Files.copy(Paths.get("target/test-classes", classes), write("app/WEB-INF/classes/" + classes, "").toPath(), REPLACE_EXISTING);
	File cfg = write("test.cfg", "server.port=" + port + "\nserver.inet=127.0.0.1\nserver.docbase=docs\nserver.tempdir="
			 + tmp.getRoot() + "/work\nserver.webapp.app.mapping=/app\nserver.webapp.app.docbase=app\n");
	// The classpath is the main classes plus the location that holds javax.servlet.
	String cp = "target/classes" + File.pathSeparator + Servlet.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	File log = new File(tmp.getRoot(), "log");
	// The separate JVM lets Shutdown stop it and its exit code be checked; all of its output goes
	// to the log file.
	Process server = new ProcessBuilder("java", "-cp", cp, "com.sun.web.shell.Startup", "-config", cfg.getPath())
	    .redirectErrorStream(true).redirectOutput(log).start();
	try {
	    // Polls at most 100 times every 100 ms, so up to 10 seconds, for the servlet's init
	    // message.
	    for (int i = 0; i < 100 && !read(log).contains("echo: init"); i++)
		Thread.sleep(100);

	    String res = get("/hello.txt");
	    // Served by the root context: the type comes from the JDK's file name map and the length
	    // is 5 bytes.
	    assertTrue(res, res.startsWith("HTTP/1.0 200 OK\r\nDate: ") && res.endsWith("\r\n\r\nhello")
		       && res.contains("\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n"));
	    assertTrue(get("/nosuch.txt").startsWith("HTTP/1.0 404 Not Found\r\n"));
	    // The file servlet refuses WEB-INF paths, so this gives 404.
	    assertTrue(get("/app/WEB-INF/web.xml").startsWith("HTTP/1.0 404 "));
	    // HTTP/0.9 returns the body alone.
	    assertTrue(http("GET /hello.txt\r\n").equals("hello"));
	    assertTrue(get("/app/page.html").endsWith("<p>page</p>"));

	    // The exact mapping "/hello" gives servletPath "/hello" and pathInfo null. The session is
	    // new, so its attribute prints null.
	    res = get("/app/hello?a=1");
	    assertTrue(res, res.contains("\r\nSet-Cookie: seen=yes\r\n")
		       && res.contains("init=hi\npaths=/app|/hello|null\na=1 b=null\ncookie=c=v\nsession=null\ntempdir=true\n"));
	    // Takes the JSESSIONID value up to the ';' that starts the cookie's attributes.
	    String id = res.substring(res.indexOf("JSESSIONID=") + 11, res.indexOf(";", res.indexOf("JSESSIONID=")));
	    res = http("POST /app/echo/x.do HTTP/1.0\r\nCookie: c=v; JSESSIONID=" + id
		       + "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 3\r\n\r\nb=2");
	    assertTrue(res, res.contains("paths=/app|/echo|/x.do\na=null b=2\ncookie=c=v\nsession=yes\n"));
	    // Only "*.do" matches here, so servletPath is the whole relative URI.
	    assertTrue(get("/app/a/b.do").contains("paths=/app|/a/b.do|null\n"));
	    // The body "xyz" is echoed. flushBuffer commits the response, so reset throws and the
	    // servlet prints true.
	    assertTrue(http("POST /app/hello?echo=1 HTTP/1.0\r\nContent-Length: 3\r\n\r\nxyz").endsWith("\r\n\r\nxyztrue"));
	    // The servlet resets and throws before anything is sent, so the server answers 500.
	    assertTrue(get("/app/hello?fail=1").startsWith("HTTP/1.0 500 Internal Server Error\r\n"));

	    Shutdown.main(new String[0]);
	    assertTrue(server.waitFor(10, TimeUnit.SECONDS) && server.exitValue() == 0 && read(log).contains("Server shutdown"));
	} finally {
	    // Kills the child JVM even if an assertion fails.
	    server.destroy();
	}
    }

    /**
     * Public and static with an implicit no-argument constructor, so Context can create it with
     * newInstance.
     */
    public static class EchoServlet extends HttpServlet {

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	    if (req.getParameter("fail") != null) {
		res.reset();
		throw new ServletException("fail");
	    }
	    PrintWriter out = res.getWriter();
	    if (req.getParameter("echo") != null) {
		Reader in = req.getReader();
		for (int c; (c = in.read()) >= 0; )
		    out.write(c);
		res.flushBuffer();
		try {
		    res.reset();
		} catch (IllegalStateException e) {
		    out.print(res.isCommitted());
		}
		return;
	    }
	    // Creates the session on the first request. "seen" is printed before it is set, so the
	    // first request prints null and a later one with the same cookie prints yes.
	    HttpSession session = req.getSession(true);
	    Cookie cookie = req.getCookies()[0];
	    res.addCookie(new Cookie("seen", "yes"));
	    out.println("init=" + getInitParameter("greeting"));
	    out.println("paths=" + req.getContextPath() + "|" + req.getServletPath() + "|" + req.getPathInfo());
	    out.println("a=" + req.getParameter("a") + " b=" + req.getParameter("b"));
	    out.println("cookie=" + cookie.getName() + "=" + cookie.getValue());
	    out.println("session=" + session.getAttribute("seen"));
	    // True only because the config sets server.tempdir, which createContext turns into this
	    // attribute.
	    out.println("tempdir=" + (getServletContext().getAttribute("javax.servlet.context.tempdir") instanceof File));
	    session.setAttribute("seen", "yes");
	}
    }
}
