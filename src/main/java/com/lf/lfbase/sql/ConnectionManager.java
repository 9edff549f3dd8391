/*
 * Gets a connection through the shared connector, making one first attempt and then up to three
 * retries spaced 20 ms apart, and turns a lasting failure into a single busy exception.
 */
package com.lf.lfbase.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库连接的连接控制类。
 */
public final class ConnectionManager {

	/**
	 * 获取一个数据库连接，失败时重试
	 * @return 返回数据库连接
	 * @throws Exception
	 */
	public static Connection getConnection() throws Exception {
		Connection conn = null;
		String retryCount = "3";
		int retry = 0;
		
		// This first attempt is outside any try, so an SQLException here reaches the caller at
		// once and no retries happen; only a null result leads into the retry loop.
		conn = openConnection(); 
		
		if (retryCount == "") {
			retryCount= "3";
		}
		
		while (retry<Integer.parseInt(retryCount) && conn == null) {
			try {
				conn = openConnection();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			try {
				if (conn == null) {
					Thread.sleep(20);
				}
			} catch(InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag and leaves the loop; conn is still null, so the busy
				// exception is thrown next.
				Thread.currentThread().interrupt();
				break;
			}
			retry++;
		}
		
		if (conn == null) {
			throw new Exception("服务器数据库忙，请稍后再试！");	
		}

		return conn;
	}

	private static Connection openConnection() throws SQLException {		
	    return ConnectionHolder.getInstance().getConnection();
	}
	
}
