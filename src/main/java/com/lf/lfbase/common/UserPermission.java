/*
 * Loads each user's data-scope permission for a module from their role assignments.
 * `filterByPermission` then turns that list into the user ids whose data scope covers the given
 * departments or people. `loadPermissions` keeps one entry per user, and `filterByPermission`
 * reads `dataType`, `bmId`, `qxzIds` and `qxValue` to decide.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

// 用户权限。
public final class UserPermission
{
	String  userId;

	String  bmId;

	int  dataType = 0;

	// 指定授权的部门id列表。
	String  [] qxzIds = new String [0] ;

	// 指定部门的匹配方式："0"时按部门编码精确匹配，否则按前缀匹配（含下级）。为空时取"1"。
	String qxValue = "0";


	/*
	 * 构造函数。
	 */
	private UserPermission( String _userId, String _bmId, String _dataType, String _qxzIds, String _qxValue )
	{
		this.userId = _userId;
		this.bmId = _bmId;

		// The data type selects the branch in `filterByPermission`: 0 self, 1 own department, 2
		// listed departments, 3 own department and below, 4 everything.
		this.dataType = WebUtil.parseIntSafe( _dataType ) ;

		if( !WebUtil.isBlank( _qxzIds ) )
		{
			this.qxzIds = WebUtil.splitTrimmed( _qxzIds,  "," ) ;
		}

		this.qxValue = _qxValue;
		if( WebUtil.isBlank( this.qxValue )  ) this.qxValue = "1";
	}

	// 读取各用户在模块上的数据权限，每个用户只取第一条。
	public static ArrayList loadPermissions( String userRoleIds , String moduleId )  throws Exception
	{
		ArrayList list = new ArrayList( ) ;

		if( WebUtil.isBlank( userRoleIds) || WebUtil.isBlank( moduleId ) ) return list ;

		String roleListInClause = WebUtil.toSqlInListFromCsv( userRoleIds ) ;

		// Links the user's roles to the role permissions on this module. Ordering by user, then
		// `data_qx` descending, puts each user's widest data type first.
		String sql = "select a.yh_id, (select top 1 bm_id from xt_yh where xt_yh.id = a.yh_id) as bm_id, b.data_qx,b.data_tdbmsqx,b.data_tdbmqxlx from "
			+ " (select yh_id,qxz_id from xt_yh_qxz "
			+ " where qxz_id in (" + roleListInClause + ") "
			+ " ) as a ,"         
			+ " (select qxz_id, data_qx,data_tdbmsqx,data_tdbmqxlx from xt_qxz_qx"
			+ " where modul_id = '" + moduleId.replace( "'", "''" ) + "' and qxz_id in ("  + roleListInClause + "))"
			+ " as b where a.qxz_id = b.qxz_id "  
			+ " order by a.yh_id,b.data_qx desc";

		String [] rowsData = SqlQuery.queryRows( sql ) ;

		String curUserId = "" ;
		// Rows arrive flat with five cells each (user, department, data type, listed departments,
		// match mode).
		for( int i = 0; i < rowsData.length/5; i++ )
		{
			// Skipping a repeat user only works because the query groups rows by user, so the
			// first row kept is the highest `data_qx`.
			if( rowsData[5*i].equalsIgnoreCase( curUserId ) ) 
			{
				continue ;
			}

			curUserId = rowsData[5*i] ;  // 用户id. 

			list.add( new UserPermission( rowsData[5*i], rowsData[5*i+1], rowsData[5*i+2], rowsData[5*i+3], rowsData[5*i+4] ) )  ;
		}

		return list;
	}

	/*
	 * 按数据权限筛选出可访问的用户id。
	 * 
	 * @priList    用户权限列表。
	 * @codeList   部门编码列表，以","分隔并首尾带","。
	 * @peopleList 用户id列表，以","分隔并首尾带","。
	 */
	public static ArrayList filterByPermission( ArrayList priList,  String codeList, String peopleList) throws Exception
	{
		ArrayList selected = new ArrayList() ;

		for( int i = 0; i < priList.size(); i++ ) 
		{
			UserPermission pri = (UserPermission) priList.get( i ) ;

			// Any data type outside 0 to 4 adds nothing.
			switch( pri.dataType ) 
			{
				case 1:   // 本部门
					// Both lists are wrapped in commas, so ",01," matches only the exact code 01,
					// not 0101.
					if( codeList.indexOf( "," + pri.bmId + "," ) >= 0 )
					{
						selected.add( pri.userId  );
					}
					break;

				case 2 : // 指定部门
					if( pri.qxzIds != null && pri.qxzIds.length != 0  && !WebUtil.isBlank( pri.qxValue ) )
					{
						for( int k = 0; k < pri.qxzIds.length; k++ )
						{
							String id = pri.qxzIds[ k ] ;

							// Each user is added at most once, because the loop breaks at the
							// first listed department that matches.
							if( pri.qxValue.equalsIgnoreCase( "0" ) ) // 精确匹配
							{
								if( codeList.indexOf( "," + id + "," ) >= 0 )
								{
									selected.add( pri.userId  );
									break;
								}
							}
							else
							{
								// Prefix mode also covers child codes: id 01 matches ",0102,"
								// through the substring ",01".
								if( codeList.indexOf( "," + id ) >= 0 )
								{
									selected.add( pri.userId  );
									break;
								}
							}
						}
					}
					break;

				case 3: // 本部门及下级
					// For example, with bmId 01 and codeList ",0102,", case 3 includes the user,
					// while case 1 would not.
					if( codeList.indexOf( "," + pri.bmId  ) >= 0 )
					{
						selected.add( pri.userId  );
					}
					break;

				case 4:  // 全部数据  
					selected.add( pri.userId  );
					break;

				case 0: // 本人
					if( peopleList.indexOf( "," + pri.userId + "," ) >= 0 )
					{
						selected.add( pri.userId  );
					}
					break;

				default:
					break;
			}
		}

		return selected;
	}
}
