/*
 * Command-line client that looks up the "admin" object in the registry Startup creates on
 * localhost port 1109 and asks it to shut down, printing the error if the lookup or call fails.
 */
package com.sun.web.shell;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class Shutdown {
    public static void main(String args[]) {
	try {
	    Registry reg = LocateRegistry.getRegistry("localhost", 1109);
            Admin admin = (Admin) reg.lookup("admin");
            admin.shutdown();
        } catch (Exception e) {
	    System.out.println("Could not shutdown server due to:");
            System.out.println(e.toString());
	    e.printStackTrace();
        }
    }
}
