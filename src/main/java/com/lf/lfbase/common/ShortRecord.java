/*
 * Holds the first four values of a record array, trimmed; an array shorter than four leaves the
 * fields unchanged.
 */
package com.lf.lfbase.common;

/**
 * 短记录
 * <p>Description: 短记录加载 </p>
 */
public final class ShortRecord {
	public String first;
	public String second;
	public String third;
	public String fourth;

	public final void load(String[] r) {
		if (r.length < 4) {
			return;
		}

		first = r[0].trim();
		second = r[1].trim();
		third = r[2].trim();
		fourth = r[3].trim();
	}

}
