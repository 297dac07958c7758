/*
 * A session that lives in its context's shared table under a random id. It adds itself on
 * construction, and being present in the table is what makes it valid. isValid expires it by
 * removing it after maxInactiveInterval seconds idle. Request calls isValid and access on each
 * lookup.
 */
package com.sun.web.core;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

class Session implements HttpSession {

    private static SecureRandom random = new SecureRandom();
    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the base-36 id never starts with "-" and
     * runs to at most 13 characters.
     */
    private String id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    private Hashtable sessions;
    private Hashtable attributes = new Hashtable();
    private long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    /**
     * 1800 seconds, that is 30 minutes.
     */
    private int maxInactiveInterval = 1800;
    private boolean isNew = true;

    Session(Hashtable sessions) {
	this.sessions = sessions;
	sessions.put(id, this);
    }

    boolean isValid() {
	// A negative interval never expires. Multiplying by 1000L works in long, so 1800 gives
	// 1,800,000 ms without int overflow.
	if (maxInactiveInterval >= 0 && System.currentTimeMillis() - lastAccessedTime > maxInactiveInterval * 1000L)
	    invalidate();
	// Identity check: false after invalidate, or if another object holds this id.
	return sessions.get(id) == this;
    }

    void access() {
	lastAccessedTime = System.currentTimeMillis();
	isNew = false;
    }

    public String getId() {
	return id;
    }

    public long getCreationTime() {
	return creationTime;
    }

    public long getLastAccessedTime() {
	return lastAccessedTime;
    }

    public int getMaxInactiveInterval() {
	return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int interval) {
	maxInactiveInterval = interval;
    }

    public boolean isNew() {
	return isNew;
    }

    public void invalidate() {
	// Only removes the table entry; attributes stay on the object.
	sessions.remove(id);
    }

    public HttpSessionContext getSessionContext() {
	return null;
    }

    public Object getAttribute(String name) {
	return attributes.get(name);
    }

    public Object getValue(String name) {
	return getAttribute(name);
    }

    public Enumeration getAttributeNames() {
	return attributes.keys();
    }

    public String[] getValueNames() {
	// The array is sized to the attribute count and then filled from the key enumeration.
	String[] names = new String[attributes.size()];
	Enumeration e = attributes.keys();
	for (int i = 0; i < names.length; i++)
	    names[i] = (String) e.nextElement();
	return names;
    }

    public void setAttribute(String name, Object value) {
	attributes.put(name, value);
    }

    public void putValue(String name, Object value) {
	setAttribute(name, value);
    }

    public void removeAttribute(String name) {
	attributes.remove(name);
    }

    public void removeValue(String name) {
	removeAttribute(name);
    }
}
