/*
 * Holds shared settings as mutable public statics: menu suffixes, paging and length limits, lists
 * of table, field and option names, marker strings and a default user password. None of the fields
 * is final, so any caller can reassign one and every later reader sees the new value.
 * loadUserDefaultPassword reads name/value pairs from xt_preference. It replaces the password only
 * when a pair's name matches the preference name the method checks for.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 公共配置常量，以及从 xt_preference 加载的偏好设置
 */
public final class BillSettings {

    /**
     * batchMenuSuffix and batchCloseMenuSuffix hold the same text but are separate fields, so
     * reassigning one leaves the other unchanged.
     */
    public static String batchMenuSuffix = "160";
    public static String batchBookkeepingMenuSuffix = "130";
    public static String batchBookkeepingCancelMenuSuffix = "135";
    public static String batchAuditMenuSuffix = "140";
    public static String batchAuditCancelMenuSuffix = "145";
    public static String batchApproveMenuSuffix = "150";
    public static String batchApproveCancelMenuSuffix = "155";
    public static String batchCloseMenuSuffix = "160";
    public static String batchCloseCancelMenuSuffix = "165";
    public static String queryMenuSuffix = "180";
    public static String countMenuSuffix = "800";

    public static int pageSize = 40;
    public static int maxInitialsLength = 50;

    public static String defaultFlag = "1";
    public static String[] cachedNames = null;

    public static String tdBill00 = "bill_td_00";
    public static String tdBill01 = "bill_td_01";
    public static String tdBill10 = "bill_td_10";
    public static String tdBill11 = "bill_td_11";

    public static String enabledFlag = "1";

    public static int priceHistoryRows = 3;
    public static int maxSearchKeywords = 2;

    /** 零值 */
    public static String zeroAmount = "0.00";
    public static String zeroCountX = "0";
    public static String zeroCountY = "0";
    public static String zeroCountZ = "0";

    /**
     * The list is comma-separated and some entries carry spaces around them, such as " ,czbh" and
     * " czbm ", so splitting on commas alone leaves those spaces in the names.
     */
    public static String fieldListText = "lrbm,lrr,lrrq,shr,shrq,shzt,jzr,jzrq,jzzt,hzr,hzzt,gbr,gbzt,zdbz,enabled,autokeyword,jiezbz,zdzy,ywbm_mc,ywy_mc,ywbm_id,ywy_id,cz_id "
            + ",czbh, czbm ,czlx,xt_is_red_status";

    public static String tableListText = "xt_tables,xt_tables_define,kh_da";

    public static String optionListText = "xt_bill_no,xt_bm,xt_inneroption_code,xt_modul_type "
            + ",xt_option_code,xt_option_source,xt_qxz,xt_yh,xt_table_use_limit,xt_value_limit,xt_qxz";

    public static String badCharsText = "\"\r\n'\t>";

    /** 特殊标记 */
    public static String dollarMarker = "$";
    public static String tripleDollarMarker = "$$$";
    public static String tripleTildeMarker = "~~~";
    public static String nnSeparator = "nn,,nn";
    public static String dateSpecialGroup = "$datespecialgroup$";

    public static int yearCount = 5;

    public static String dateOptionName = "dateopt";

    /** emadmin 路径 */
    public static String emadminPath = "/emadmin/";

    /** 用户默认密码 */
    public static String defaultPassword = "111111";

    /**
     * Null until assigned; no method in this class sets it.
     */
    public static String webRoot = null;

    // ========== 基础方法 ==========

    /**
     * 从 xt_preference 加载用户默认密码
     */
    public static void loadUserDefaultPassword() throws Exception {
        // The loop reads the result as a flat array of pairs, with the name at index i and its
        // value at i + 1, so it steps by two.
        String sql = "select name,value from xt_preference ";
        String[] result = SqlQuery.queryRows(sql);
        // A null result counts as zero entries, so the loop never runs and the current default is
        // kept.
        int num = result == null ? 0 : result.length;
        int i = 0;
        while (i < num) {
            // A pair with a blank name or a blank value is skipped and cannot clear the existing
            // password.
            if (WebUtil.isBlank(result[i]) || WebUtil.isBlank(result[i + 1])) {
                i = i + 2;
                continue;
            }
            String s1 = result[i].trim();
            String s2 = result[i + 1].trim();
            // The name is trimmed and compared without regard to case; if several rows match, the
            // last one read wins.
            if (s1.equalsIgnoreCase("用户默认密码")) {
                defaultPassword = s2;
            }
            i = i + 2;
        }
    }
}
