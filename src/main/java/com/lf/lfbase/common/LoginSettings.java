/*
 * Holds process-wide login settings in static fields. getLoginInfo copies them into four strings,
 * with maxCount as decimal text and a default of 7.
 */
package com.lf.lfbase.common;

/**
 * 描述：   用户登录系统的配置参数<p>
 */
public final class LoginSettings {
    public static int maxCount = 7;
    public static String loginId = "";
    public static String loginName = "";
    public static String loginGroup = "";
    public static boolean enabled = false;

    /**
     * 依次返回登录编号、名称、分组和最大数量
     */
    public static String[] getLoginInfo() {
        String[] settings = new String[4];
        settings[0] = loginId;
        settings[1] = loginName;
        settings[2] = loginGroup;
        settings[3] = String.valueOf(maxCount);
        return settings;
    }
}
