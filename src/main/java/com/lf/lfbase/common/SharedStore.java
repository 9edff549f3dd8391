/*
 * Provides one process-wide map; each single call on it is synchronized.
 */
package com.lf.lfbase.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SharedStore {
    /**
     * 全局共享的同步映射。
     */
    public static Map entries = Collections.synchronizedMap(new HashMap());
}
