/*
 * Holds process-wide counters, the current user and role names, a last-access time and an enabled
 * flag as public static fields.
 */
package com.lf.lfbase.common;

public final class GlobalState {
	public static int sessionCount = 0;
	public static int userCount = 0;
	public static String currentUserName = "";
	public static int loginCount = 0;
	public static String currentRoleName = "";
	public static long lastAccessTime = 0L;
	public static boolean enabledFlag = true;
}
