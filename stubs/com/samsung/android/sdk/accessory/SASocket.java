// Stand-in for the Samsung Accessory SDK's SASocket: a service connection with one accessory; keeps what is sent so a test can read it as the watch.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SASocket {
	private final String name;
	private final List<Integer> sentChannels = new ArrayList<Integer>();
	private final List<byte[]> sentData = new ArrayList<byte[]>();
	private boolean closed;

	protected SASocket(String name) {
		this.name = name;
	}

	/**
	 * Hands the bytes to the watch; on this stand-in they are kept for sentForTest.
	 */
	public void send(int channelId, byte[] data) throws IOException {
		if (closed) {
			throw new IOException("Socket " + name + " is closed");
		}
		sentChannels.add(channelId);
		sentData.add(data.clone());
	}

	public void close() {
		closed = true;
	}

	public abstract void onReceive(int channelId, byte[] data);

	public abstract void onError(int channelId, String errorMessage, int errorCode);

	public abstract void onServiceConnectionLost(int errorCode);

	/**
	 * Test hook of this stand-in (not an SDK member): the watch sends data on a channel, which
	 * arrives at onReceive.
	 */
	public void receiveForTest(int channelId, byte[] data) {
		onReceive(channelId, data);
	}

	/**
	 * Test hook of this stand-in (not an SDK member): what the app has sent on a channel so far,
	 * oldest first, as the watch would read it.
	 */
	public List<byte[]> sentForTest(int channelId) {
		List<byte[]> result = new ArrayList<byte[]>();
		for (int i = 0; i < sentData.size(); i++) {
			if (sentChannels.get(i) == channelId) {
				result.add(sentData.get(i));
			}
		}
		return result;
	}
}
