/*
 * Holds a type, a value list and a mode, which `load` fills from a three-element array.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/*
 * 三项参数：类型、值列表、模式。
 */
public final class SelectionParams
{
    // 类型。
    int type = 0;

    // 值列表。
    String[] values;
    
    // 模式，默认"0"。
    String mode = "0";

    /* 从数组加载：[0]类型，[1]以","分隔的值列表，[2]模式。
     * 元素不足3个时不做任何修改。
     */
    public final void load(String[] parts)
    {
        if (parts.length < 3)
        {
            return;
        }
        // The type is parsed with `parseIntSafe`, and the values are split on commas and trimmed.
        this.type = WebUtil.parseIntSafe(parts[0]);
        this.values = WebUtil.splitTrimmed(parts[1], ",");
        this.mode = parts[2];
    }
}
