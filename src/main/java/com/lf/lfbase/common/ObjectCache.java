/*
 * Caches BillTemplate objects by bill name, ignoring case and surrounding spaces. Each get loads
 * and stores a fresh template through loadBill when none is cached or when
 * BillSettings.enabledFlag is not "1", and it always returns a copy. The request variant also
 * stores BillSettings.defaultFlag in mMode, which getMode reads, and marks hidden controls on the
 * copy for that request.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

public final class ObjectCache {
    private static LowerCaseMap mCache = new LowerCaseMap();
    /**
     * mMode is one static value shared by all callers. It holds "1" until the request variant of
     * get first runs, and after that holds whatever the latest such call set.
     */
    private static String mMode = "1";

    public static String getMode() {

        return mMode;
    }

    public static BillTemplate get(String pBillName, HttpServletRequest pRequest) throws Exception {
        mMode = BillSettings.defaultFlag;
        BillTemplate lRet = (BillTemplate) mCache.getIgnoreCase(pBillName.trim());
        if (lRet == null || (BillSettings.enabledFlag.equalsIgnoreCase("1") == false)) {
            lRet = new BillTemplate();
            lRet.loadBill(pBillName);
            mCache.putIgnoreCase(pBillName.trim(), lRet);
        }

        // 返回缓存对象的副本
        lRet = lRet.copy();

        // 按请求标记隐藏的控件
        lRet.markHiddenControls(pRequest);

        return lRet;
    }

    public static BillTemplate get(String pBillName) throws Exception {
        BillTemplate lRet = (BillTemplate) mCache.getIgnoreCase(pBillName.trim());
        if (lRet == null || (BillSettings.enabledFlag.equalsIgnoreCase("1") == false)) {
            lRet = new BillTemplate();
            lRet.loadBill(pBillName);
            mCache.putIgnoreCase(pBillName.trim(), lRet);
        }
        // 返回缓存对象的副本
        lRet = lRet.copy();

        return lRet;
    }

    public static void clear() {
        mCache.clear();
    }
}
