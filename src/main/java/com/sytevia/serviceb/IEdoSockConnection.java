/*
 * Channel events: received data, file transfer progress and completion, errors and connection
 * loss. EdoProviderConnection forwards three of them.
 */
package com.sytevia.serviceb;

public interface IEdoSockConnection {
	void onReceive(int channelId, byte[] data);
	void onSendComplete(int channelId, String filePath, int nRet);
	void onReceiveComplete(int channelId, String filePath, int nRet);
	void onSendFile(int channelId, String filePath);
	void onFileProgress(int channelId, long bytes);
	void onError(int channelId, String errorString, int error);
	void onServiceConnectionLost(int error);
}
