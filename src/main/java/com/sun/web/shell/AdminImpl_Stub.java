/*
 * Client-side proxy for Admin. shutdown sends operation 0 with the interface hash shared with
 * AdminImpl_Skel over the remote reference and waits for the reply.
 */
package com.sun.web.shell;

public final class AdminImpl_Stub
    extends java.rmi.server.RemoteStub
    implements Admin, java.rmi.Remote
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("void shutdown()")
    };
    private static final long interfaceHash = -1294827731217272485L;

    public AdminImpl_Stub() {
	super();
    }

    public AdminImpl_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }

    // implementation of shutdown()

    public void shutdown() throws java.rmi.RemoteException{
	try {
	    // The call is created, invoked and then released with done; an exception skips done.
	    java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 0, interfaceHash);
	    ref.invoke(call);
	    ref.done(call);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception ex) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
	}
    }
}
