/*
 * Accessory SDK socket that forwards its error, data and connection-lost callbacks unchanged to
 * the IEdoSockConnection given to setAgency. setAgency has to be called before any callback
 * arrives, because each forwarder dereferences agency.
 */
package com.sytevia.serviceb;

import com.samsung.android.sdk.accessory.SASocket;

public class EdoProviderConnection extends SASocket {
	public static final String TAG = "EdoServiceB-P";

	private IEdoSockConnection agency;

	public EdoProviderConnection() {
		super(EdoProviderConnection.class.getName());
	}

	public void setAgency(IEdoSockConnection agency) {
		this.agency = agency;
	}

	@Override
	public void onError(int channelId, String errorString, int error) {
		agency.onError(channelId, errorString, error);
	}

	@Override
	public void onReceive(int channelId, byte[] data) {
		agency.onReceive(channelId, data);
	}

	@Override
	public void onServiceConnectionLost(int errorCode) {
		agency.onServiceConnectionLost(errorCode);
	}
}
