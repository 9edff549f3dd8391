/*
 * Mirrors added and removed attribute names into SharedStore.entries, each mapped to an empty
 * string.
 */
package com.lf.lfbase.common;

/**
 * 登记会话属性名。
 */
public class SessionTracker {
    public void attributeAdded(String name) {
        SharedStore.entries.put(name, "");
    }

    public void attributeRemoved(String name) {
        SharedStore.entries.remove(name);
    }
}
