/*
 * Result callback taking a cookie, one of the codes below, data and an object. EdoHttpService
 * passes cookie 0 with OP_SUCCESS or OP_ERROR.
 */
package com.sytevia.serviceb;

public interface IEdoServiceBCallback {
	int OP_SUCCESS = 0;
	int OP_ERROR = -1;
	int FIND_PEER_SUCCESS = 101;
	int FIND_PEER_ERROR = -101;
	int REQ_CONNECTION_SUCCESS = 102;
	int REQ_CONNECTION_ERROR = -102;
	int IND_CONNECTION_LOST = -103;	// peer connection lost

	void callback(int cookie, int result, String data, Object object);
}
