/*
 * Caches IconPair entries read from xt_modul_type, seven columns per row, keyed without regard to
 * case on the first column. get reloads on every call unless BillSettings.enabledFlag is "1"; in
 * that case it loads only while empty. It then returns the cached object itself, not a copy.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

public final class ModuleTypeCache {
    private static LowerCaseMap mCache = new LowerCaseMap();

    public static void clear() {
        mCache.clear();
    }

    private static void loadAll() throws Exception {
        String lSql = "select * from xt_modul_type ";
        // The buffer is reused for each row, so IconPair.parse sees new values on every pass.
        String[] lModul = new String[7];

        String[] lArrModul = SqlQuery.queryRows(lSql);
        IconPair lItem;
        String lErpModul;
        for (int i = 0; i < lArrModul.length / 7; i++) {
            for (int j = 0; j < 7; j++) {
                lModul[j] = lArrModul[i * 7 + j];
            }
            lItem = new IconPair();
            lErpModul = lArrModul[i * 7];
            lItem.parse(lModul);
            // A reload puts each row over the existing entry with the same key.
            mCache.putIgnoreCase(lErpModul.trim(), lItem);
        }
    }

    /**
     * 获取图标信息。
     * 
     * @param pErpModul
     *            模块标识
     * @return 图标信息。
     * @throws Exception
     *             处理失败时抛出异常
     */
    public static IconPair get(String pErpModul) throws Exception {
        if ((BillSettings.enabledFlag.equalsIgnoreCase("1") == false)) {
            loadAll();
        } else {
            if (mCache.isEmpty()) {
                loadAll();
            }
        }
        IconPair lRet = new IconPair();
        // The lookup result replaces the object created above, so an unknown module id returns
        // null.
        lRet = (IconPair) mCache.getIgnoreCase(pErpModul);

        return lRet;
    }
}
