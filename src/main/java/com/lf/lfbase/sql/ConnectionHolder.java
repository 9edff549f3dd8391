/*
 * Lazily creates one JndiConnector on the first call and returns that same instance afterward; if
 * construction throws, the error is printed and null is returned, so the next call tries again.
 */
package com.lf.lfbase.sql;

import java.sql.SQLException;

/**
 * jdbc数据连接控制类。
 */
public final  class ConnectionHolder  {
	/** JndiConnector实例 **/
	private static JndiConnector holder = null;

	/**
	 * 获取JndiConnector实例
	 * @return 返回JndiConnector实例
	 * @throws SQLException
	 */
	public static JndiConnector getInstance() throws SQLException {
		
		try	{
			if (holder==null) {
				holder = new JndiConnector();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return holder;
	}

}
