package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;

/**
 * 调试开关：切换 Api.debug（"1" 打印执行的 sql，"0" 关闭）。
 */
public final class DebugSwitch {

    private DebugSwitch() {
    }

    /** 打开或关闭调试：在 "0" 与 "1" 之间切换。 */
    public static void toggle() {
        Api.debug = "1".equalsIgnoreCase(Api.debug) ? "0" : "1";
    }
}
