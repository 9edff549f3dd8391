/*
 * Prints a message to standard output, with no newline, only when Api.debug is "1".
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;

public final class DebugLog {
	public static void debugPrint(String msg) {
		if (Api.debug.equalsIgnoreCase("1"))
			System.out.print(msg);
	}
}
