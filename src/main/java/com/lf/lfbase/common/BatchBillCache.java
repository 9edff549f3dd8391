/*
 * Caches BatchBill objects built from every xt_batch_bill row, keyed by trimmed id. When
 * BillSettings.enabledFlag is not "1", each lookup reloads the table; otherwise it loads only
 * while the map is empty. clearCache makes the next lookup reload.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

import java.sql.SQLException;

public final class BatchBillCache {
	private static StringMap cache = new StringMap();
	
	public static void clearCache() {
		cache.clear();
	}
	
	private static void loadBatchBills() throws Exception, SQLException {
		String sql = "select * from xt_batch_bill ";
		
		String[] row = new String[8];
		String[] values = SqlQuery.queryRows(sql);
		
		// Rows arrive flattened, eight values each: 17 values give 17/8 = 2 rows, and the leftover
		// value is dropped.
		for (int i = 0; i < values.length / 8; i++) {
			for (int j = 0; j < 8; j++) {
				row[j] = values[8 * i + j];
			}
			
			String id = values[8 * i];
			BatchBill batchBill = new BatchBill();
			
			batchBill.load(row);
			cache.put(id.trim(), batchBill);
		}
	}
	
	public static BatchBill getBatchBill(String id) throws Exception, SQLException {
		// reload on every call unless caching is enabled
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
			loadBatchBills();
		}
		else {
			if (cache.isEmpty()) {
				loadBatchBills();
			}
		}
		
		BatchBill batchBill = (BatchBill) cache.get(id.trim());
		
		return batchBill;
	}
}
