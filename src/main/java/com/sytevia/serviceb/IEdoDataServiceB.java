/*
 * Data service operations: requests with callbacks, peer indication and device test, listening and
 * disconnecting callbacks by id, and raw sends.
 */
package com.sytevia.serviceb;

import com.sytevia.services.IEdoServiceCallback;

public interface IEdoDataServiceB {

	public void get(String type, String data, IEdoServiceCallback callback);
	public void indicatePeer(String peerAgentName);
	public void testForDeviceB(String peerAgentName);
	public void listen(IEdoServiceBCallback callback, int callbackId);
	public void disconnect(IEdoServiceBCallback callback, int callbackId);
	public boolean send(String data);
}
