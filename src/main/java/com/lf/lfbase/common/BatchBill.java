/*
 * Holds one batch-bill row; load copies array columns 2 to 5 into the four fields, but only when
 * the row has at least eight columns.
 */
package com.lf.lfbase.common;

/**
 * 批量单据 (xt_batch_bill) 的一行
 * <p>Description: 批量单据加载 </p>
 */
public final class BatchBill {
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
