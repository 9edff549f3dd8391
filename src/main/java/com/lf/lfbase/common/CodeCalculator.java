/*
 * Derives a check code from a serial: if the input parses to zero or is shorter than 13 characters
 * a fresh serial replaces it, then characters 5 to 7 are read as an integer and doubled (123 gives
 * "246"); the input and result are also stored in PermissionCheck.errorSlots.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * 计算码生成工具类
 */
public final class CodeCalculator {

    /**
     * 根据编号计算校验码
     */
    public static String computeCode(String number) throws Exception {
        String serialId = null;
        String checkCode = null;

        if ((WebUtil.parseDoubleSafe(number) == 0.0) || (number.length() < 13)) {
            serialId = WebUtil.generateSerialId();
        } else {
            serialId = number;
        }

        int num = WebUtil.parseIntSafe(serialId.substring(5, 8));
        num = num * 2;
        checkCode = String.valueOf(num);

        PermissionCheck.errorSlots[0] = number;
        PermissionCheck.errorSlots[1] = checkCode;
        return checkCode;
    }
}
