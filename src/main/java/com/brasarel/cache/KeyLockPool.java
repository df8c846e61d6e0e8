/*
 * Hands out one lock per key; synchronized, so concurrent callers asking for the same key receive
 * the same lock.
 */
package com.brasarel.cache;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 锁池，用来创建指定key值的锁
 */
class KeyLockPool {
	private final Map<String, ReentrantLock> locks = new WeakHashMap<String, ReentrantLock>();
	
	synchronized ReentrantLock getLock(String key) {
		ReentrantLock result = locks.get(key);
		if (result == null) {
			result = new ReentrantLock();
			locks.put(key, result);
		}
		return result;
	}
}
