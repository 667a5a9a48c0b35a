/*
 * Callback that carries a service message type and an untyped payload.
 */
package com.sytevia.services;

public interface IEdoServiceCallback {
	void callback(int serviceMsgType, Object obj);
}
