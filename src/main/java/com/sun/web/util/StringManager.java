/*
 * Caches one StringManager per package, each wrapping that package's LocalStrings resource bundle,
 * and looks up messages by key, optionally formatting one argument into them.
 */
package com.sun.web.util;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StringManager {

    private static Hashtable managers = new Hashtable();
    private ResourceBundle bundle;

    private StringManager(String packageName) {
	// getBundle throws MissingResourceException if the package has no LocalStrings bundle.
	bundle = ResourceBundle.getBundle(packageName + ".LocalStrings");
    }

    /**
     * Synchronized so that concurrent first calls create only one manager per package.
     */
    public static synchronized StringManager getManager(String packageName) {
	StringManager mgr = (StringManager) managers.get(packageName);
	if (mgr == null) {
	    mgr = new StringManager(packageName);
	    managers.put(packageName, mgr);
	}
	return mgr;
    }

    public String getString(String key) {
	try {
	    return bundle.getString(key);
	} catch (MissingResourceException mre) {
	    // A missing key yields null instead of an exception.
	    return null;
	}
    }

    public String getString(String key, Object arg) {
	// The argument fills the {0} placeholder of the looked-up pattern.
	return MessageFormat.format(getString(key), new Object[] { arg });
    }
}
