/*
 * Caches xt_preference rows in a static case-insensitive map from name to LabelHolder. When
 * BillSettings.enabledFlag is not "1", each lookup reloads the table; otherwise a load happens
 * only when the cache is empty. A load also copies the isAutoLoad value into three BillSettings
 * fields. updatePreference writes to the database and then clears the cache, so the next lookup
 * reloads.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * Title: System Preference
 */

public final class SystemPreference {

	// 系统参数缓存：名称=LabelHolder
	private static LowerCaseMap cache = new LowerCaseMap();

	// 清除缓存内容 ；\n更新系统参数以后清除共享缓存数据
	public static void clearCache() {
		cache.clear();
	}

	/**
	 * Returns "" when the isystemenabled preference is absent.
	 */
	public static String getSystemEnabled() throws Exception {
		String systemEnabled = "";
		LabelHolder lableHdr;
		String pre_name = "isystemenabled";
		lableHdr = findPreference(pre_name);
		systemEnabled = lableHdr != null ? lableHdr.label : "";
		return systemEnabled;
	}

	/**
	 * 读取参数，写入cache
	 * 
	 */
	public static void loadPreferences() throws Exception {
		// Five columns per row; the name column (index 1), trimmed, becomes the key, and later
		// duplicates overwrite earlier ones.
		String sql = "select id,name,discription,value,xtbz from xt_preference ";
		String[] result = {};
		String[] records = new String[5];
		LabelHolder findHolder;
		result = SqlQuery.queryRows(sql);
		for (int j = 0; j < result.length / 5; j++) {
			for (int m = 0; m < 5; m++) {
				records[m] = result[j * 5 + m];
			}
			String recordName = result[j * 5 + 1];
			findHolder = new LabelHolder();
			findHolder.parse(records);
			cache.putIgnoreCase(recordName.trim(), findHolder);
		}
		findHolder = (LabelHolder) cache.getIgnoreCase("isAutoLoad");
		// A missing isAutoLoad row gives "" for all three BillSettings fields.
		String isAutoLoad = findHolder != null ? findHolder.label : "";
		BillSettings.zeroCountX = isAutoLoad;
		BillSettings.zeroCountY = isAutoLoad;
		BillSettings.zeroCountZ = isAutoLoad;
	}

	/**
	 * 根据条件从cache中获得参数，如果没找到，返回空
	 */
	private static LabelHolder findPreference(String name) throws Exception {
		// Returns null when the name is not cached; getPreference turns that into "".
		LabelHolder lableHolder;
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
			loadPreferences();
		} else {
			if (cache.isEmpty()) {
				loadPreferences();
			}
		}
		lableHolder = new LabelHolder();
		lableHolder = (LabelHolder) cache.getIgnoreCase(name);
		return lableHolder;

	}

	/**
	 * 从cache中获得参数，如果没找到，返回空
	 */
	public static String getPreference(String name) throws Exception {
		LabelHolder findHolder;
		findHolder = findPreference(name);
		if (findHolder != null)
			return findHolder.label;
		else
			return "";
	}

	/**
	 * 系统参数更新 清空cache
	 * 
	 * @param name
	 * @param value
	 */
	public static void updatePreference(String name, String value)
			throws Exception {
		// Single quotes in the value are doubled, and a null value is written as the text "null"
		// through String.valueOf. The name is inserted as given.
		String sql = "update xt_preference set value = '"
				+ String.valueOf(value).replace("'", "''")
				+ "' where name = '" + name + "'";
		SqlUpdater.executeUpdate(sql);
		clearCache();
	}
}
