// Stand-in for the Samsung Accessory SDK's SAAgent: the service that accepts a watch's connections; no watch exists, a test plays one through requestConnectionForTest.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
	private final String name;
	private final Class<? extends SASocket> socketClass;
	private SASocket acceptedSocket;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.name = name;
		this.socketClass = socketClass;
	}

	protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

	/**
	 * A watch asks for a connection; the agent answers with acceptServiceConnectionRequest.
	 */
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
	}

	/**
	 * Opens a socket of the agent's socket class (through its no-argument constructor) and reports
	 * it with result 0 to onServiceConnectionResponse(SAPeerAgent, SASocket, int).
	 */
	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		SASocket socket;
		try {
			Constructor<? extends SASocket> constructor = socketClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			socket = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create socket " + socketClass.getName() + " for " + name, e);
		}
		acceptedSocket = socket;
		onServiceConnectionResponse(peerAgent, socket, 0);
	}

	protected void onServiceConnectionResponse(SASocket socket, int result) {
	}

	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
	}

	protected void onError(String errorMessage, int errorCode) {
	}

	/**
	 * Test hook of this stand-in (not an SDK member): plays a watch asking for a service connection.
	 * Calls onServiceConnectionRequested with a new peer; returns the socket made if the agent
	 * accepted, or null. The test then talks as the watch through the socket's receiveForTest and
	 * sentForTest.
	 */
	public SASocket requestConnectionForTest() {
		acceptedSocket = null;
		onServiceConnectionRequested(new SAPeerAgent());
		return acceptedSocket;
	}
}
