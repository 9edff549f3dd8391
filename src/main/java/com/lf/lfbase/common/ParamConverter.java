package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * 请求参数转换
 */
public final class ParamConverter {

    /**
     * 把请求参数转换成可直接使用的值：为空时返回""，否则去掉首尾空格
     */
    public static String convert(String param) {
        return WebUtil.trimOrEmpty(param);
    }
}
