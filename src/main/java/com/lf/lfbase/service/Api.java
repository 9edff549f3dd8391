package com.lf.lfbase.service;

import com.lf.lfbase.common.OptionService;

/**
 * 系统全局开关与常用取值。
 */
public final class Api {
    /** 调试开关："1" 打印执行的 sql，"0" 关闭。 */
    public static String debug = "0";

    private Api() {
    }

    /** 取代码 code 在选项 optionId 下的名称。 */
    public static String getValueName(String optionId, String code) throws Exception {
        return OptionService.translateCodes(optionId, code);
    }
}
