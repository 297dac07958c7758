/*
 * Remote object bound in the registry by Startup. shutdown returns to the caller at once and hands
 * the work to a ShutdownThread, which stops the HttpServer and then exits the JVM.
 */
package com.sun.web.shell;

import com.sun.web.server.HttpServer;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class AdminImpl
    extends UnicastRemoteObject
    implements Admin
{
    private HttpServer server;

    AdminImpl(HttpServer server) throws RemoteException {
	this.server = server;
    }

    public void shutdown() throws RemoteException {
	// Runs on a new thread so the remote call can send its reply before the process exits.
	new ShutdownThread(this).start();
    }

    static class ShutdownThread extends Thread {
	private AdminImpl admin;

	ShutdownThread(AdminImpl admin) {
	    this.admin = admin;
	}

	public void run() {
	    // brief pause before stopping the server
	    try { Thread.sleep(100); } catch (InterruptedException ie) { }
	    try {
		admin.server.stop();
		System.out.println("Server shutdown");
	    } catch (Exception e) {
		System.out.println("Could not shutdown server due to:");
		System.out.println(e);
		e.printStackTrace();
	    }

	    // Exits whether or not stop succeeded.
	    System.exit(0);
	}
    }
}
