/*
 * Checked exception carrying the message that Startup.main prints before exiting with status 1.
 */
package com.sun.web.shell;

class StartupException
    extends Exception
{
    public StartupException() {
	super();
    }

    public StartupException(String msg) {
	super(msg);
    }
}
