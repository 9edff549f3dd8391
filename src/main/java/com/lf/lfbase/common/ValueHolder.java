/*
 * Holds one cached string value; the constructor keeps only the value.
 */
package com.lf.lfbase.common;

/**
 * Title: 单独的需要缓存的元素
 */

public final class ValueHolder {

	ValueHolder( String id, String value ){
		this.value = value;
	}
	
	public String value;

}
