package com.lf.lfbase.common;

/**
 * 长记录
 * <p>Description: 长记录加载 </p>
 */
public final class LongRecord {
	public String listId ;
	public String title;
	public String batchSql;
	public String listFilter;

	public final void load(String[] r) {
		if (r.length < 8) return;

		listId  = r[2];
		title = r[3];
		batchSql  = r[4];
		listFilter = r[5];
	}

}
