/*
 * Carries a list's return context as four string fields and round-trips them through
 * buildQueryString and parse; the static refresh only clears the two metadata caches.
 */
package com.lf.lfbase.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 列表“返回上级”的上下文（参数 listretid）：列表的 modul_id、主表参数 _mainCN/_mainID，
 * 以及再上一级列表的上下文 returnListId（嵌套）。
 * <p>串的格式：四个字段分别以 UTF-8 + base64url（无填充）编码后用“.”连接，
 * 因此可以嵌套，也可以不经编码直接放进链接和隐藏域。</p>
 * <p>静态方法 refresh() 是另一用途：每日刷新表定义和列定义缓存。</p>
 */
public final class DictionaryCache {
    /**
     * Base64url output uses only letters, digits, '-' and '_', so the dot cannot occur inside an
     * encoded part, and a nested context stays inside a single part.
     */
    private static final String SEPARATOR = ".";

    /** 列表的 modul_id */
    public String modulId = "";
    /** 主表名 _mainCN */
    public String mainTable = "";
    /** 主表记录 _mainID */
    public String mainId = "";
    /** 上一级列表的上下文串，没有时为空 */
    public String returnListId = "";

    /**
     * 生成上下文串
     */
    public final String buildQueryString() {
        // Example: modulId "m" with the other fields empty gives "bQ..." followed by three empty
        // parts, that is "bQ...".
        return encode(modulId) + SEPARATOR + encode(mainTable) + SEPARATOR + encode(mainId) + SEPARATOR
                + encode(returnListId);
    }

    /**
     * 解析上下文串；格式不对的部分按空串处理，字段不会为 null
     */
    public static DictionaryCache parse(String query) {
        DictionaryCache dic = new DictionaryCache();
        if (query == null) {
            return dic;
        }
        // The limit -1 keeps trailing empty parts, so "a.b.." yields four parts; the dot is
        // escaped because split takes a regular expression.
        String[] parts = query.trim().split("\\" + SEPARATOR, -1);
        // Missing parts keep the field default "", so a string with fewer than four parts still
        // parses.
        if (parts.length > 0) dic.modulId = decode(parts[0]);
        if (parts.length > 1) dic.mainTable = decode(parts[1]);
        if (parts.length > 2) dic.mainId = decode(parts[2]);
        if (parts.length > 3) dic.returnListId = decode(parts[3]);
        return dic;
    }

    /**
     * 刷新表定义缓存和列定义（系统项目定义）缓存，下次使用时重新装入
     */
    public static void refresh() {
        TableMetaUtil.clearCache();
        ItemDefineCache.clear();
    }

    /**
     * Null and "" both encode to "", so both come back from parse as "".
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        // Malformed base64 yields "" instead of an exception, which is how a bad part becomes an
        // empty field.
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
