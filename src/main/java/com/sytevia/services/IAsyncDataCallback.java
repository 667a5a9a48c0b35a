package com.sytevia.services;

/**
 * Answer of an asynchronous call, e.g. an activity result (code = result code, data = intent).
 */
public interface IAsyncDataCallback<T> {
	void callback(int code, T data);
}
