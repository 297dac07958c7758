/*
 * Starts the web server from command-line flags and a properties file, with flags taking
 * precedence. The constructor runs the steps in order: load the config unless -noconfig is given,
 * resolve the port, hostname and address, build the HttpServer, set its temp dir, bind the
 * shutdown object in a loopback-only RMI registry, set the document base, create each web
 * application context, then start the server. Configuration errors surface as StartupException,
 * which main prints before exiting with status 1.
 */
package com.sun.web.shell;

import com.sun.web.core.Context;
import com.sun.web.server.HttpServer;
import com.sun.web.server.HttpServerException;
import com.sun.web.util.StringManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Startup
{
    private StringManager sm = StringManager.getManager("com.sun.web.shell");
    private String[] args;
    private Properties props = new Properties();
    /**
     * Used when -config is absent; if no such file exists in the working directory, one is first
     * written from the class's resources.
     */
    private static final String CONFIG_FILE = "default.cfg";
    /**
     * False after -noconfig, in which case the port and document base must come from flags.
     */
    private boolean useconfig = true;
    private HttpServer server;
    private int port;
    private String hostname;
    private InetAddress inet;
    /**
     * Set by loadProps; relative docbase entries in the config are resolved against it.
     */
    private URL configURL;
    

    public Startup(String[] args) throws StartupException {
	this.args = args; // need args for everyone
	System.out.println(sm.getString("startup.startup.banner"));

	if ( isArg("-help") ) {
	    System.out.println(sm.getString("startup.startup.help"));
	    // With -help the constructor returns here, so no server is created.
	    return;
	}

	if ( isArg("-noconfig") ) {
	    useconfig = false;
	} else {
	    loadProps();
	}

	determinePort();
	determineHostname();
	determineInet();

	// The port is always set by now; hostname and inet may still be null.
	server = new HttpServer(port, inet, hostname);

        // set temp dir for servlets
        String tmpdir = props.getProperty("server.tempdir");
        if (tmpdir != null) {
            server.setTempDir(new File(tmpdir));
        }

        Registry reg;
        try {
            // The socket factory binds to InetAddress.getByName(null), the loopback address, so
            // the admin registry accepts connections on the loopback interface only.
            reg = LocateRegistry.createRegistry(1109, null, new RMIServerSocketFactory() {
		public ServerSocket createServerSocket(int port) throws IOException {
		    return new ServerSocket(port, 0, InetAddress.getByName(null));
		}
	    });
            reg.bind("admin", new AdminImpl(server));
        } catch (Exception e) {
            System.out.println("Can't set up server admin");
            System.out.println(e.toString());
            System.exit(1);
        }

	// Done after the admin object is bound and before start, so the contexts exist when the server
	// begins serving.
	setDocumentBase();
	configureApps();

	try {
	    // A start failure is printed but not rethrown, so main does not exit with status 1 for it.
	    server.start();
	} catch (HttpServerException hse) {
	    System.out.println(hse.getMessage());
	}

    }

    /**
     * Takes -port first and falls back to server.port; a value that is absent or not numeric ends
     * startup with a StartupException.
     */
    private void determinePort() throws StartupException {
	String arg = getArg("-port");
	if (arg != null) {
	    try {
		port = Integer.parseInt(arg);
	    } catch(NumberFormatException nfe) {
		String msg = sm.getString("startup.setport.nfe1", arg);
		throw new StartupException(msg);
	    }
	} else {
	    if (useconfig) {
		try {
		    arg = props.getProperty("server.port");
		    port = Integer.parseInt(arg);
		} catch (NumberFormatException nfe) {
		    String msg = sm.getString("startup.setport.nfe2", arg);
		    throw new StartupException(msg);
		} catch (NullPointerException npe) {
		    String msg = sm.getString("startup.setport.npe");
		    throw new StartupException(msg);
		}
	    } else {
		String msg = sm.getString("startup.setport.noport");
		throw new StartupException(msg);
	    }
	}
    }

    /**
     * Either source may leave the hostname null.
     */
    private void determineHostname() {
	hostname = getArg("-hostname");
	if (hostname == null && useconfig)
	    hostname = props.getProperty("server.hostname");
    }

    /**
     * -inet wins over server.inet; an empty or missing property leaves inet null.
     */
    private void determineInet() throws StartupException {
	String arg = getArg("-inet");
	if (arg != null) {
	    try {
		inet = InetAddress.getByName(arg);
	    } catch (UnknownHostException uhe) {
		String msg = sm.getString("startup.setinet.uhe1", arg);
		throw new StartupException(msg);
	    }
	} else {
	    if (useconfig) {
		try {
		    arg = props.getProperty("server.inet");
		    if (arg != null && arg.length() > 0)
			inet = InetAddress.getByName(arg);
		} catch (UnknownHostException uhe) {
		    String msg = sm.getString("startup.setinet.uhe2", arg);
		    throw new StartupException(msg);
		}
	    }
	}
    }

    /**
     * A -docbase flag is resolved relative to the working directory, while server.docbase from the
     * config is resolved relative to the config file's location.
     */
    private void setDocumentBase() throws StartupException {
	String arg = getArg("-docbase");
	if (arg != null) {
	    try {
		URL url = resolveURL(arg);
		server.setDocumentBase(url);
	    } catch (MalformedURLException e) {
		String msg = sm.getString("startup.setdocbase.mue1", arg);
		throw new StartupException(msg);
	    }
	} else {
	    if (useconfig) {
		try {
		    arg = props.getProperty("server.docbase");
		    URL url = resolveConfigURL(arg);
		    server.setDocumentBase(url);
		} catch (MalformedURLException e) {
		    String msg = sm.getString("startup.setdocbase.mue2", arg);
		    throw new StartupException(msg);
		} catch (NullPointerException e) {
		    String msg = sm.getString("startup.setdocbase.npe");
		    throw new StartupException(msg);
		}
	    } else {
		String msg = sm.getString("startup.setdocbase.nodocbase");
		throw new StartupException(msg);
	    }
	}
    }

    /**
     * Each application needs both server.webapp.<app>.mapping and server.webapp.<app>.docbase; a
     * missing one stops startup.
     */
    private void configureApps() throws StartupException {
	Enumeration apps = getAppList().elements();
	while (apps.hasMoreElements()) {
	    String app = (String) apps.nextElement();
	    String mapping = props.getProperty("server.webapp." + app + ".mapping");
	    String docbase = props.getProperty("server.webapp." + app + ".docbase");
	    if (mapping == null) {
		String msg = sm.getString("startup.configapp.nomapping", app);
		throw new StartupException(msg);
	    }
	    if (docbase == null) {
		String msg = sm.getString("startup.configapp.nodocbase", app);
		throw new StartupException(msg);
	    }
	    // the docbase is treated as a directory, so it must end with "/"
	    if (! docbase.endsWith("/"))
		docbase += "/";
	    Context context = server.createContext(app, mapping);
	    URL url = null;
	    try {
		url = resolveConfigURL(docbase);
	    } catch (MalformedURLException e) {
		String msg = sm.getString("startup.configapp.mue", docbase);
		throw new StartupException(msg);
	    }
	    context.setDocumentBase(url);
	    // init runs only after the document base is set.
	    context.init();

	}
    }

    /**
     * Takes the part between "server.webapp." and the next dot, e.g.
     * "server.webapp.examples.docbase" gives "examples". Duplicates are skipped, and a name with
     * no further dot makes indexOf return -1, so substring throws and that property is ignored.
     */
    private Vector getAppList() {
	Vector v = new Vector();
	String prefix = "server.webapp";
	int prefixlen = prefix.length() + 1; // 1 for the "."
	Enumeration names = props.propertyNames();
	while (names.hasMoreElements()) {
	    String s = (String) names.nextElement();
	    if (s.startsWith(prefix)) {
		try {
		    String app = s.substring(prefixlen, s.indexOf('.', prefixlen));
		    if (! v.contains(app))
			v.addElement(app);
		} catch (IndexOutOfBoundsException oob) {
		    // property has no app name part; skip it
		}
	    }
	}
	return v;
    }

    private void loadProps() throws StartupException {
	String file = getArg("-config");
	if (file == null) {
	    file = CONFIG_FILE;
	    if (! (new File(file)).exists()) {
		// install it as "default.cfg"
		try {
		    InputStream in = getClass().getResourceAsStream(CONFIG_FILE);
		    FileOutputStream out = new FileOutputStream(CONFIG_FILE);
		    byte[] buf = new byte[1024];
		    int amt = 0;
		    // Writes before reading: the first pass writes 0 bytes, each chunk is written on the
		    // following pass, and the -1 from read ends the loop without being written.
		    do {
			out.write(buf, 0, amt);
			amt = in.read(buf, 0, buf.length);
		    } while (amt > -1);
		    in.close();
		    out.close();
		} catch (IOException e) {
		    throw new StartupException("massive internal error " + e);
		}
	    }
	}

	try {
	    // The path may be a full URL or a file path, since it goes through resolveURL.
	    configURL = resolveURL(file);
	} catch (MalformedURLException e) {
	    String msg = sm.getString("startup.loadprops.mue", file);
	    throw new StartupException(msg);
	}
	    
	try {
	    URLConnection conn = configURL.openConnection();
	    conn.connect();
	    InputStream in = conn.getInputStream();
	    props.load(in);
	    in.close();
	} catch (IOException e) {
	    String msg = sm.getString("startup.loadprops.ioe", e);
	    throw new StartupException(msg);
	}

	String msg = sm.getString("startup.loadprops.msg", configURL);
	System.out.println(msg);
    }

    /**
     * Anything containing ":/" is taken as a full URL, and a path starting with "/" becomes a file
     * URL. Anything else is relative to user.dir, e.g. "conf/a.cfg" with working directory "/srv"
     * gives file:/srv/conf/a.cfg.
     */
    private URL resolveURL(String url) throws MalformedURLException {
	if (url.indexOf(":/") > -1) {
	    return new URL(url);
	} else if (url.startsWith("/")) {
	    return new URL("file", null, url);
	} else {
	    String cwd = System.getProperty("user.dir");
	    return new URL("file", null, cwd + "/" + url);
	}
    }

    /**
     * Relative paths resolve against the config file's URL, e.g. file:/srv/default.cfg with
     * "webpages/" gives file:/srv/webpages/. Without a config URL, this falls back to resolveURL.
     */
    private URL resolveConfigURL(String url) throws MalformedURLException {
	if (url.indexOf(":/") > -1) {
	    return new URL(url);
	} else if (configURL != null) {
	    return new URL(configURL, url);
	} else {
	    return resolveURL(url);
	}
    }

    private boolean isArg(String s) {
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals(s))
		return true;
	}
	return false;
    }

    /**
     * Returns the argument after the flag; a flag given last returns null, the same as an absent
     * flag.
     */
    private String getArg(String s) {
	 for (int i = 0; i < args.length; i++) {
	    if (args[i].equals(s)) {
		try {
		    return args[i+1];
		} catch (ArrayIndexOutOfBoundsException aioob) {
		    return null;
		}
	    }
	 }
	 return null;
    }

    public static void main(String[] args) {
	try {
	    new Startup(args);
	} catch (StartupException se) {
	    System.out.println(se.getMessage());
	    System.exit(1);
	}
    }
}
