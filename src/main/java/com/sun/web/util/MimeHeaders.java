/*
 * A header table that ignores case and keeps one value per name. Both maps are keyed by the
 * lowercased name; names holds the spelling last used and values holds the value, so lookups in
 * any case find the same entry.
 */
package com.sun.web.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class MimeHeaders {

    private Hashtable names = new Hashtable();
    private Hashtable values = new Hashtable();

    public void putHeader(String name, String value) {
	// A later put replaces the value and the spelling: "Content-Type" followed by "content-type"
	// lists as "content-type".
	names.put(name.toLowerCase(), name);
	values.put(name.toLowerCase(), value);
    }

    public void putIntHeader(String name, int value) {
	putHeader(name, String.valueOf(value));
    }

    public void putDateHeader(String name, long value) {
	putHeader(name, new HttpDate(value).toString());
    }

    public String getHeader(String name) {
	return (String) values.get(name.toLowerCase());
    }

    public boolean containsHeader(String name) {
	return values.containsKey(name.toLowerCase());
    }

    public Enumeration names() {
	// Lists the original spellings, not the lowercased keys.
	return names.elements();
    }

    public void clear() {
	names.clear();
	values.clear();
    }
}
