/*
 * Resolves the container DataSource named java:comp/env/jdbc/lfDS when the class loads, and opens
 * connections from it on request.
 */
package com.lf.lfbase.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * jdbc数据连接类。
 */
public final class JndiConnector {
	
	/** 数据源 **/
	private static DataSource dataSource;
	
	static {
		try {
			InitialContext context = new InitialContext();
			dataSource = (javax.sql.DataSource)context.lookup("java:comp/env/jdbc/lfDS");
		} catch (Exception e) {
			e.printStackTrace();
			dataSource = null;
		}
	}

	/**
	 * 获取数据库连接
	 * @return 返回数据库连接
	 * @throws SQLException
	 */
	public final Connection getConnection() throws SQLException {
		// A failed load-time lookup is retried on each call; if it fails again the cause is
		// wrapped in SQLException, which ConnectionManager's loop treats as a retryable attempt.
		if (dataSource == null) {
			try {
				dataSource = (javax.sql.DataSource)new InitialContext().lookup("java:comp/env/jdbc/lfDS");
			} catch (Exception e) {
				throw new SQLException("jdbc/lfDS lookup failed", e);
			}
		}
		return dataSource.getConnection();
	}

}
