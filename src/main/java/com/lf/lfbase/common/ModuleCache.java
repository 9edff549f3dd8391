/*
 * Caches module rows from xt_modul in two static case-insensitive maps. moduleById holds MenuItem
 * objects keyed by trimmed id, and listNames maps a module id to its list module name. When
 * BillSettings.enabledFlag is not "1", every lookup reloads from the database; otherwise a load
 * happens when the map is empty or the key is missing. The request-based helpers take modul_id and
 * fall back to _control_modul_id.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Title: xt_modul的缓存
 */

public final class ModuleCache {

	/**
	 * Filled in batches by loadModule. Entries are only overwritten or removed by clearCaches,
	 * never removed one by one.
	 */
	private static LowerCaseMap moduleById = new LowerCaseMap();
	/**
	 * Maps xt_modul.id to source_list_id, where the query has already replaced '_List' with
	 * '_listModul'.
	 */
	private static LowerCaseMap listNames = new LowerCaseMap();
	// 当前的xt_modul版本号
	private static String version = "1";

	/**
	 * Returns "1" until the first getModule call, which sets the version to
	 * BillSettings.defaultFlag on every call.
	 */
	public static String getVersion() {
		return version;
	}
	
	
	public static void clearCaches() {
		moduleById.clear();
		listNames.clear();
	}

	/**
	 * queryRows returns one flat array, two cells per row. For example,
	 * ["a","x_listModul","b","y"] stores a→x_listModul and b→y. A reload overwrites the same keys
	 * and never removes any.
	 */
	private static void loadModules() throws Exception, SQLException {
		String[] result = SqlQuery
				.queryRows("select distinct xt_modul.id, replace ( source_list_id,'_List','_listModul')   from xt_bill_copy,xt_modul  where xt_modul.display_bill_id = xt_bill_copy.id   and  bill_name not like '%红字%' order by xt_modul.id ");
		for (int j = 0; j < result.length / 2; j++) {
			listNames.putIgnoreCase(result[j * 2], result[j * 2 + 1]);
		}
	}

	public static String getListModulName(String key) throws Exception,
			SQLException {
		// When caching is off, every call queries again; when it is on, only an empty map triggers
		// a load, so a missing key returns null.
		if (BillSettings.enabledFlag.equalsIgnoreCase("1") == false) {
			loadModules();
		} else if (listNames.isEmpty()) {
			loadModules();
		}
		String name = (String) listNames.getIgnoreCase(key);
		return name;
	}


	// 从指定id起载入最多50个模块
	private static void loadModule( String id ) throws Exception, SQLException {
		// Loads up to 50 rows starting at the requested id in id order, so neighbouring modules
		// are cached by one query. Each row is read as 14 cells from the flat result.
		String sql = "select  top 50  * from xt_modul  where id >='"+WebUtil.escapeSqlQuote(id)+"'  order by id";
		// The array has 15 slots but only the first 14 are overwritten for each row, so the last
		// slot stays "". The same array is passed to every MenuItem.load call.
		String[] records = new String[15];
		for (int i = 0; i < 15; i++) {
			records[i] = "";
		}
		String[] result = SqlQuery.queryRows(sql);
		for (int j = 0; j < result.length / 14; j++) {
			for (int m = 0; m < 14; m++)
				records[m] = result[j * 14 + m];
			// The first column is the id; it is trimmed before it is used as the map key, matching
			// the trimmed lookups.
			String recordName = result[j * 14 ];
			if( recordName.equalsIgnoreCase("view_kc_scs_listModul")){
				System.out.println( "" );
			}
			MenuItem item = new MenuItem();
			item.load(records);
			
			String id2 = recordName;
			moduleById.putIgnoreCase(id2.trim(), item);
		}
	}

	
	public static MenuItem getModule(String id ) throws Exception, SQLException {
		version = BillSettings.defaultFlag ;
		if (BillSettings.enabledFlag.equalsIgnoreCase("1") == false ||
			moduleById.isEmpty() ||
			moduleById.getIgnoreCase(id.trim()) == null
		)
			loadModule(id);
		
		MenuItem item = new MenuItem();
		item = (MenuItem) moduleById.getIgnoreCase( id.trim() );
		return item;
	}

	public static String getModuleName(HttpServletRequest request)
			throws Exception, SQLException {
		String key = request.getParameter("modul_id");
		if (WebUtil.isBlank(key)) {
			key =  request.getParameter("_control_modul_id");
		}
		if (key == null)
			return "";
		// The value returned is the MenuItem's parentId, not its menuName.
		if (BillSettings.enabledFlag.equalsIgnoreCase("1") == false || moduleById.isEmpty() || moduleById.getIgnoreCase(key.trim()) == null) { 
			loadModule(key);
		} 
		MenuItem item = (MenuItem) moduleById.getIgnoreCase(key.trim());
		if (item == null)
			return "";
		return item.parentId;
	}

	public static String getModuleTitle(String key) throws Exception,
			SQLException {
		if (BillSettings.enabledFlag.equalsIgnoreCase("1") == false || moduleById.isEmpty() || moduleById.getIgnoreCase(key.trim()) == null) {
			loadModule(key);
		}
		MenuItem item = (MenuItem) moduleById.getIgnoreCase((key));
		if (item == null)
			return "";
		return item.menuName;
	}

	public static String getModuleNameById(String modulId) throws Exception,
			SQLException {
		if (BillSettings.enabledFlag.equalsIgnoreCase("1") == false || moduleById.isEmpty() || moduleById.getIgnoreCase(modulId.trim()) == null) {
			loadModule(modulId);
		}
		MenuItem item = (MenuItem) moduleById.getIgnoreCase((modulId));
		if (item == null)
			return "";
		return item.parentId;
	}

	public static String getReturnUrl(HttpServletRequest request)
			throws Exception, SQLException {
		String key = request.getParameter("modul_id");
		if (WebUtil.isBlank(key)) {
			key =  request.getParameter("_control_modul_id");
		}
		if (key == null)
			return "";
		if (BillSettings.enabledFlag.equalsIgnoreCase("1") == false || moduleById.isEmpty() || moduleById.getIgnoreCase(key.trim()) == null) {
			loadModule(key);
		}
		MenuItem item = (MenuItem) moduleById.getIgnoreCase(key);
		if (item == null)
			return "";
		// The return target is kept in the module's sortIndex field; a blank value gives "".
		String url = item.sortIndex;
		if (WebUtil.isBlank(url)) {
			return "";
		}
		return url;
	}

	/**
	 * Returns the first xt_modul id whose display_bill_id matches and whose id does not end in
	 * PrintModul or ExcelModul. It throws when no row matches.
	 */
	public static String getDisplayModulId(String bill_id) throws Exception {
		String sql = "select id from xt_modul where display_bill_id ='"
				+ WebUtil.escapeSqlQuote(bill_id)
				+ "' and id not like '%PrintModul' and id not like '%ExcelModul'";
		String[] result = {};
		result = SqlQuery.queryRows(sql);
		if (result == null || result.length < 1) {
			throw new Exception("表单：" + bill_id + " 的控制信息没有找到！");
		}
		return result[0];
	}

	/*
	 * 根据当前modul_id,返回【返回地址】，【返回modulId】
	 */
	public static String[] getModuleAndReturnUrl(HttpServletRequest request)
			throws Exception, SQLException {
		// Holds access[0], the hrefUrl of the return module, and access[1], that module's id,
		// which is read from the current module's sortIndex. An LFException is thrown when no key
		// is given, when sortIndex is blank, or when the module it names cannot be loaded through
		// getModule.
		String[] access = new String[2];
		String key = request.getParameter("modul_id");
		if (WebUtil.isBlank(key)) {
			key =  request.getParameter("_control_modul_id");
		}
		if (key == null)
			throw new LFException("未定义该模块的返回地址！");
		if (BillSettings.enabledFlag.equalsIgnoreCase("1") == false || moduleById.isEmpty() || moduleById.getIgnoreCase(key.trim()) == null) {
			loadModule(key);
		}
		MenuItem item = (MenuItem) moduleById.getIgnoreCase(key);
		String url;
		if (item == null)
			url = "";
		else
			url = item.sortIndex;
		if (WebUtil.isBlank(url)) {
			url = "";
		}
		if (url.equalsIgnoreCase("")) {
			throw new LFException("未定义该模块的返回地址！");
		}
		MenuItem returnHdr = getModule( url );
		if (returnHdr == null) {
			throw new LFException("返回地址对应的模块不存在！");
		}
		access[0] = returnHdr.hrefUrl;
		access[1] = url;
		return access;
	}
}
