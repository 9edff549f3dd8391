/*
 * Recognises "errorNNN" strings, maps the known codes to prompt text, and tells pages whether to
 * show errors in place; the only state it reads is Api.debug.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;

/**
 * 错误代码的解释。业务方法以 "errorNNN" 开头的字符串（返回值或 LFException 的消息）报告错误，
 * 代码后面可以跟具体说明，例如 "error105代码长度不正确"。
 */
public final class ErrorHelper {

    private static final String PREFIX = "error";

    private ErrorHelper() {
    }

    /** 是否为 "errorNNN" 形式的错误代码。 */
    public static boolean isErrorCode(String msg) {
        // Needs the five-letter prefix followed by three digits at positions 5 to 7; "error105x"
        // passes, "error10" fails the length test, "errorABC" fails the digit test.
        return msg != null && msg.startsWith(PREFIX) && msg.length() >= PREFIX.length() + 3
                && Character.isDigit(msg.charAt(5)) && Character.isDigit(msg.charAt(6))
                && Character.isDigit(msg.charAt(7));
    }

    /** 错误代码的提示文字；代码后带有说明时取说明；不是错误代码时原样返回。 */
    public static String getErrorText(String msg) {
        if (!isErrorCode(msg)) {
            return msg;
        }
        // The detail is whatever follows the three digits; "error105代码长度不正确" gives "代码长度不正确".
        String detail = msg.substring(PREFIX.length() + 3).trim();
        // With no detail, "error105" alone is looked up by its first eight characters.
        return detail.length() > 0 ? detail : getErrorMessage(msg.substring(0, PREFIX.length() + 3));
    }

    /** 出错时页面是否转到系统提示页；调试时留在本页显示错误。 */
    public static boolean isRedirectSystem() {
        // Only Api.debug "1" keeps the error on the page; any other value, including null,
        // redirects.
        return !"1".equalsIgnoreCase(Api.debug);
    }

    /** 按错误代码（"error101" 或 "101"）取提示文字，未知代码原样返回。 */
    public static String getErrorMessage(String id) {
        if (id == null) {
            return "";
        }
        // Both "error101" and "101" reduce to "101"; matching uses startsWith, so "101abc" is
        // treated as 101.
        String code = id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id;
        if (code.startsWith("101")) {
            return "代码值或代码名称已经存在，请重新输入！"; // OptionService2.addOption/updateOption
        } else if (code.startsWith("102")) {
            return "统计模板或对应的列表不存在！"; // CountReportBuilder, ChartRenderer
        } else if (code.startsWith("103")) {
            return "模板类型不正确，应该是:'3,2,1'; 注意不能用汉字的的逗号分隔符"; // OptionService2.isValidTemplate
        } else if (code.startsWith("104")) {
            return "代码模板只能在原模板后面追加级次，不允许修改！"; // OptionService2.isTemplateAllowed
        } else if (code.startsWith("105")) {
            return "代码格式不正确或下级代码已用完！"; // OptionService2 代码长度检查、自动编码
        } else if (code.startsWith("107")) {
            return "在下级编码中应该包含父编码！"; // OptionService2.checkCodeFormat
        }
        // Codes without an entry, such as 106, come back as the argument exactly as given, prefix
        // included.
        return id;
    }
}
