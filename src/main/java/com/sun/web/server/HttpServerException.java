/*
 * A checked exception that start throws when the server socket cannot be bound; its message
 * carries the port and the cause's message.
 */
package com.sun.web.server;

public class HttpServerException extends Exception {

    public HttpServerException(String msg) {
	super(msg);
    }
}
