/*
 * Remembers, per bill id, the option source ids used by a bill's columns, and refreshBill drops
 * those ids from OptionService.optionCache and filteredCache. The id list is computed once per
 * bill and reused while BillSettings.enabledFlag is "1"; otherwise it is rebuilt on each call.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.util.WebUtil;

/**
 * 单据所用下拉列表（选项源）的登记。保存单据前把这些选项源从 OptionService 的缓存中移去，
 * 使保存时的校验（层次码、代码翻译）用到最新的列表数据。
 */
public final class ListCache {
	// 单据 id -> 该单据各区域用到的选项源 id
	private static LowerCaseMap billSources = new LowerCaseMap();

	public static void clearCache() {
		billSources.clear();
	}

	/**
	 * Gathers the main area's ids first, then each sub area's in order, trimmed and passed through
	 * WebUtil.addIfAbsent.
	 */
	private static String[] collectSources(BillTemplate bill) {
		ArrayList ids = new ArrayList();
		addSources(ids, bill.mainArea);
		for (int i = 0; bill.subAreas != null && i < bill.subAreas.length; i++) {
			addSources(ids, bill.subAreas[i]);
		}
		String[] ret = new String[ids.size()];
		ids.toArray(ret);
		return ret;
	}

	private static void addSources(ArrayList ids, BillArea area) {
		for (int i = 0; area != null && area.columns != null && i < area.columns.length; i++) {
			if (!WebUtil.isBlank(area.columns[i].optionSourceId)) {
				WebUtil.addIfAbsent(ids, area.columns[i].optionSourceId.trim());
			}
		}
	}

	public static void refreshBill(BillTemplate bill, HttpServletRequest request) throws Exception {
		if (bill == null || bill.mainArea == null || WebUtil.isBlank(bill.billId)) {
			return;
		}
		String[] sources = (String[]) billSources.getIgnoreCase(bill.billId);
		if (sources == null || !BillSettings.enabledFlag.equalsIgnoreCase("1")) {
			sources = collectSources(bill);
			billSources.putIgnoreCase(bill.billId, sources);
		}
		for (int i = 0; i < sources.length; i++) {
			// Ids are lowercased before removal, so only lowercase cache keys are removed.
			OptionService.optionCache.remove(sources[i].toLowerCase());
			OptionService.filteredCache.remove(sources[i].toLowerCase());
		}
	}
}
