/*
 * Remote interface through which a separate process asks the running server to shut down.
 */
package com.sun.web.shell;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Admin extends Remote {
    public void shutdown() throws RemoteException;
}
