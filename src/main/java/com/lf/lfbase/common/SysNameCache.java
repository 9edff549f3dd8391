/*
 * Caches id to name_title pairs from xt_sys_name_reg in a case-insensitive map and answers getName
 * lookups from that map.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

/**
 * 业务名称缓存类
 * 
 * @li 主要取得业务表中的字段标题名称（name_title)
 */
public final class SysNameCache {

	private static LowerCaseMap cache = new LowerCaseMap();

    public static void clearCache() {

        cache.clear();
    }

	private static void loadNames() throws Exception {

		String[] res = SqlQuery
				.queryRows(" select id,name_title from xt_sys_name_reg ");
		ValueHolder value;
		for (int i = 0; i < res.length / 2; i++) {
			value = new ValueHolder(res[2 * i], res[2 * i + 1]);
			cache.putIgnoreCase(res[2 * i], value);
		}
	}

	/**
	 * 根据业务id取得业务名称
	 */
	public static String getName(String id) throws Exception {

		ValueHolder value;
		// Unless BillSettings.enabledFlag is 1, the table is re-read on every call; otherwise it
		// is loaded only while the cache is empty. An unknown id gives an empty string.
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
			loadNames();
		} else if (cache.isEmpty())
			loadNames();
		if ((value = (ValueHolder) cache.getIgnoreCase(id)) != null) {
			return value.value;
		} else {
			return "";
		}
	}
}
