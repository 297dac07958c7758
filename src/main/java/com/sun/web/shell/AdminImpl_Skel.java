/*
 * Server-side dispatcher for remote calls on AdminImpl. It rejects calls whose interface hash
 * differs from its own, selects the method by operation number and returns an empty result. Its
 * operation table and hash must stay identical to those in AdminImpl_Stub.
 */
package com.sun.web.shell;

import java.rmi.Remote;

public final class AdminImpl_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("void shutdown()")
    };
    private static final long interfaceHash = -1294827731217272485L;

    public java.rmi.server.Operation[] getOperations() {
	// Returns a copy so callers cannot alter the shared table.
	return (java.rmi.server.Operation[]) operations.clone();
    }

    public void dispatch(Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash)
	throws Exception
    {
	if (hash != interfaceHash)
	    throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	AdminImpl server = (AdminImpl) obj;

	switch (opnum) {
	case 0: {
	    // shutdown takes no arguments, so the input is released before the call.
	    theCall.releaseInputStream();
	    server.shutdown();
	    try {
		// Passing true marks a normal return; a void method has nothing further to write.
		theCall.getResultStream(true);
	    } catch (java.io.IOException ioe) {
		throw new java.rmi.MarshalException("error marshalling return", ioe);
	    }
	    break;
	}

	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
