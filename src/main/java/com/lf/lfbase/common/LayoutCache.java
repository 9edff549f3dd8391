/*
 * Builds and caches, from view_bill_relate, one ShortRecord per source/target table pair, each
 * holding two SQL condition strings that contain a <pkvalue> placeholder. getLayouts loads the
 * list when it is empty or when BillSettings.enabledFlag is not "1". isRelated scans that list by
 * table name, and clearCache empties it so the next getLayouts reloads.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 单据上下游关联的布局缓存（来源 view_bill_relate）。
 * <p>每条布局是一个 ShortRecord：first 来源表，second 目标表，
 * third 在目标表中查找由来源单据生成的下游单据的条件，
 * fourth 在来源表中查找目标单据的上游单据的条件。
 * 条件中的 &lt;pkvalue&gt; 由 RelatedBill 替换为当前单据的主键值。</p>
 */
public final class LayoutCache {
	private static ArrayList layouts = new ArrayList();

	/** 清空布局缓存，下次使用时重新从数据库加载 */
	public static void clearCache() {
		layouts.clear();
	}

	private static void loadLayouts() throws Exception {
		ArrayList list = new ArrayList();
		String sql = "select source_table,target_table from view_bill_relate ";
		String[] rows = SqlQuery.queryRows(sql);
		String[] row = new String[4];
		// rows is flat, with two values per record, so record i sits at i*2 and i*2+1; an odd
		// trailing value is ignored.
		for (int i = 0; rows != null && i < rows.length / 2; i++) {
			String source = WebUtil.nullToEmpty(rows[i * 2]).trim();
			String target = WebUtil.nullToEmpty(rows[i * 2 + 1]).trim();
			if (WebUtil.isBlank(source) || WebUtil.isBlank(target)) {
				continue;
			}
			row[0] = source;
			row[1] = target;
			// 下游单据以 czbm/cz_id 指向来源单据
			row[2] = " czbm = '" + WebUtil.escapeSqlQuote(source) + "' and cz_id = '<pkvalue>' ";
			row[3] = " id in (select cz_id from " + target + " where czbm = '" + WebUtil.escapeSqlQuote(source)
					+ "' and id = '<pkvalue>') ";
			ShortRecord lay = new ShortRecord();
			lay.load(row);
			list.add(lay);
		}
		// The new list replaces the old one only after the loop finishes, so a failing query
		// leaves the previous layouts in place.
		layouts = list;
	}

	/** 返回所有布局（ShortRecord） */
	public static ArrayList getLayouts() throws Exception {
		// An empty result also counts as not loaded, so when there are no layouts every call
		// queries again.
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1") || layouts.isEmpty()) {
			loadLayouts();
		}
		return layouts;
	}

	/**
	 * 单据是否有相关单据：本表是某个布局的来源表，或本单据由 czbm 表生成且有对应布局。
	 */
	public static boolean isRelated(String czbm, String tableName) throws Exception {
		if (WebUtil.isBlank(tableName)) {
			return false;
		}
		ArrayList lays = getLayouts();
		for (int i = 0; i < lays.size(); i++) {
			ShortRecord lay = (ShortRecord) lays.get(i);
			if (lay.first.equalsIgnoreCase(tableName.trim())) {
				return true;
			}
			if (!WebUtil.isBlank(czbm) && lay.first.equalsIgnoreCase(czbm.trim())
					&& lay.second.equalsIgnoreCase(tableName.trim())) {
				return true;
			}
		}
		return false;
	}
}
