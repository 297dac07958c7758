/*
 * Gives a servlet its name, its init-param values from web.xml and the owning context; Context
 * builds one per servlet and passes it to Servlet.init.
 */
package com.sun.web.core;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class ServletConfigImpl implements ServletConfig {

    private String name;
    private Hashtable params;
    private ServletContext context;

    ServletConfigImpl(String name, Hashtable params, ServletContext context) {
	this.name = name;
	// The table is kept as given; Context passes a fresh table for each servlet.
	this.params = params;
	this.context = context;
    }

    public String getServletName() {
	return name;
    }

    public String getInitParameter(String name) {
	return (String) params.get(name);
    }

    public Enumeration getInitParameterNames() {
	return params.keys();
    }

    public ServletContext getServletContext() {
	return context;
    }
}
