/*
 * Thin wrapper over a HashMap that restricts keys to strings, matched case-sensitively, and
 * exposes only put, get, isEmpty and clear.
 */
package com.lf.lfbase.common;

import java.util.HashMap;

/**
 * 以字符串为键的映射（键区分大小写）。
 */
public final class StringMap {
	private final HashMap map = new HashMap();

	public final Object put(String key, Object value) {
		return map.put(key, value);
	}

	public final Object get(String key) {
		return map.get(key);
	}

	public final boolean isEmpty() {
		return map.isEmpty();
	}

	public final void clear() {
		map.clear();
	}
}
