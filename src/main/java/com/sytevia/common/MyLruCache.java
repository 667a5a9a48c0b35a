package com.sytevia.common;

import android.util.LruCache;

/**
 * LRU cache keyed by string (e.g. icon URL), holding at most maxSize entries.
 */
public class MyLruCache<V> extends LruCache<String, V> {

	public MyLruCache(int maxSize) {
		super(maxSize);
	}
}
