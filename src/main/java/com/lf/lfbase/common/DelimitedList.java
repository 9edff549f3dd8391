/*
 * Holds the comma-separated values taken from the second element of a string array, each piece
 * split and trimmed by WebUtil.splitTrimmed.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.util.WebUtil;

/**
 * 由键与逗号分隔的值列表组成的数据：第一个元素为键，第二个元素拆分为值列表。
 */
public final class DelimitedList  {

	public DelimitedList() {	}

	/**
	 * 将字符数组的第二个元素按逗号拆分为值列表；元素不足两个时不做处理。
	 */
	public final void splitValues(String[] tempStrArr) {
		if (tempStrArr.length < 2) return;
		String mKey = tempStrArr[0].trim();
		String tmpStr = tempStrArr[1];
		String[] mValues = WebUtil.splitTrimmed(tmpStr, ",");
        // Each call replaces the list, so values stays null until a call gets at least two
        // elements.
        values = new ArrayList();
		for (int i = 0; i < mValues.length; i++) {
			values.add(mValues[i]);
		}
	}

	public ArrayList values;
    
}
