/*
 * A HashMap whose String keys are trimmed and lowercased on put, get and containsKey, so "Abc "
 * and "abc" reach the same entry.
 */
package com.lf.lfbase.common;

import java.util.HashMap;

/**
 * 大小写不敏感的MAP。
 * 
 */
public final class LowerCaseMap extends HashMap {

    public final Object putIgnoreCase(String pKey, Object pValue) {
        // A null key throws NullPointerException from trim instead of being stored.
        return super.put(pKey.trim().toLowerCase(), pValue);
    }

    public final Object getIgnoreCase(String pKey) {
        return super.get(pKey.trim().toLowerCase());
    }

    /**
     * 通过lowercase存储
     * 
     * @param pKey 关键字
     * @param pValue 值
     * @return 存储结果
     */
    @Override
    public final Object put(Object pKey, Object pValue) {
        // put casts every key to String, so any other key type throws ClassCastException. get and
        // containsKey instead fall back to an exact lookup for such keys.
        return putIgnoreCase((String) pKey, pValue);
    }

    @Override
    public final Object get(Object pKey) {
        return pKey instanceof String ? getIgnoreCase((String) pKey) : super.get(pKey);
    }

    @Override
    public final boolean containsKey(Object pKey) {
        return super.containsKey(pKey instanceof String ? ((String) pKey).trim().toLowerCase() : pKey);
    }
}
