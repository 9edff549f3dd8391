package com.lf.lfbase.common;

/**
 * 长记录
 * <p>Description: 长记录加载 </p>
 */
public final class LongRecord {
	public String firstValue ;
	public String secondValue;
	public String thirdValue;
	public String fourthValue;

	public final void load(String[] r) {
		if (r.length < 8) return;

		firstValue  = r[2];
		secondValue = r[3];
		thirdValue  = r[4];
		fourthValue = r[5];
	}

}
