/*
 * Keeps the forum category tree stored in oa_forum_category and turns it into JavaScript that
 * builds a folder tree through insFld and gFld calls. Each category id (cid) is its parent's cid
 * plus a three-digit suffix, so ancestry, level and parent are all worked out from string prefixes
 * and lengths. The static treeScript field caches the full tree script: getTree builds it on first
 * use, and addCategory, updateCategory and deleteCategory rebuild it after their writes.
 * renderTree instead builds a per-request subtree and locks nodes the session user may not open.
 * Query results arrive as one flat String array that is read 22 columns per record by fixed
 * offsets.
 */
package com.lf.lfbase.oa;

import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 知识管理栏目业务逻辑服务. 本类实现了知识管理栏目的浏览(树)、创建、修改和删除.
 * 
 */
public final class ForumCategoryService {
	/**
	 * 栏目缓存树片断.
	 */
	private static String treeScript = "";
	


	// ---------private---------------------------------------------------------

	/**
	 * 查询栏目.
	 * 
	 * @return 数组形式的栏目树.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	private static String[] queryCategories() throws Exception {
		// Applies no state filter, so disabled categories are included too; ordering by level puts
		// every level-n row before any level-n+1 row, so each parent's aux variable is declared
		// before a child refers to it.
		String sql = "";
		String[] result = null;

		sql = "select * from oa_forum_category "
			+ " where 1=1";

		sql += " order by level,item_order,id";
		result = SqlQuery.queryRows(sql);

		return result;
	}

	/**
	 * 重载方法. 确定栏目树节点的parent.
	 * 
	 * @param cid
	 *            栏目编号.
	 * @return parent.
	 * @exception Exception
	 *                栏目编号为空.
	 */
	private static String parentVar(String cid) throws Exception {
		// A three-character cid is top level and hangs off foldersTree. Longer cids drop their
		// last three characters, so cid 001002 gives aux001, the variable declared for cid 001.
		String result = "";
		if (null == cid) {
			throw new Exception("出现了不合法的栏目编号：" + cid);
		}
		if (3 == cid.length()) {
			result = "foldersTree";
		} else {
			result = "aux" + cid.substring(0, cid.length() - 3);
		}
		return result;
	}

	/**
	 * 重载方法. 确定栏目树节点的parent.
	 * 
	 * @param cid
	 *            栏目编号.
	 * @param list
	 *            父栏目.
	 * @return parent.
	 * @exception Exception
	 *                栏目编号为空.
	 */
	private static String parentVar(String cid, String list) throws Exception {
		// Does the same job relative to the subtree root list. A cid exactly three characters
		// longer than list is a direct child of the rendered root: with list 001, cid 001004 gives
		// foldersTree and 001004002 gives aux001004. list must not be null; renderTree passes an
		// empty string when no cid was given.
		String result = "";
		if (null == cid) {
			throw new Exception("出现了不合法的栏目编号：" + cid);
		}
		if (cid.length() == list.length() + 3) {
			result = "foldersTree";
		} else {
			result = "aux" + cid.substring(0, cid.length() - 3);
		}
		return result;
	}

	/**
	 * 转换为可安全放入脚本字符串中的文本.
	 * 
	 * @param s
	 *            原文本.
	 * @return 转换后的文本.
	 */
	private static String escapeJs(String s) {
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&'
					|| c == 0x2028 || c == 0x2029) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 重新构建Tree.
	 * 
	 * @exception Exception
	 *                数据库操作异常.
	 */
	private static void rebuildTree() throws Exception {
		// Column 1 is the cid and column 3 the display name. Every node links to
		// category_index.jsp, whatever the category's state or access settings.
		String result = "";
		String treeVar = null;
		String[] folders = queryCategories();

		// 每条栏目记录占 22 列
		for (int i = 0; i < folders.length; i = i + 22) {
			// For cid 001 named News this yields
			// aux001=insFld(foldersTree,gFld('News','category_index.jsp?cid=001','mainFrame'));
			String link = "category_index.jsp?cid=" + folders[i + 1];
			treeVar = "aux" + folders[i + 1] + "=insFld("
					+ parentVar(folders[i + 1]) + ",gFld('" + escapeJs(folders[i + 3])
					+ "','" + link + "','mainFrame'));";
			result += treeVar;
		}
		// The cache is replaced only after the whole string is built, so if the query or parentVar
		// throws, the previous script stays.
		treeScript = result;
	}

	// ---------public---------------------------------------------------------

	/**
	 * 取缓存的栏目树.
	 * 
	 * @return 缓存的栏目树.
	 */
	public static String getTree() throws Exception {
		// An empty table rebuilds to an empty script, so in that case every call queries again.
		if (treeScript.equalsIgnoreCase("")) {
			rebuildTree();
		}
		return treeScript;
	}

	/**
	 * 创建知识管理栏目树.
	 * 
	 * @param request
	 *            HTTP请求信息包 <LI>cid：父栏目ID <LI>cname：父栏目名称
	 * @return 树字符串.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static String renderTree(HttpServletRequest request) throws Exception {
		String result = "";
		String treeVar = "";
		String sql = "";
		// With no cid the whole tree is rendered under a fixed root label, and the prefix match
		// below then matches every cid.
		String cid = request.getParameter("cid");
		String cname = request.getParameter("cname");
		if (cid == null) {
			cid = "";
			cname = "知识管理";
		}
		// Selects active (state '1') descendants of cid by prefix match and leaves out cid itself,
		// which is already represented by foldersTree.
		sql = "select * from oa_forum_category "
				+ "where state='1' and cid<>'"
				+ WebUtil.escapeSqlQuote(cid) + "' and  cid like '" + WebUtil.escapeSqlQuote(cid)
				+ "%' order by level,item_order,id ";

		String[] folders = SqlQuery.queryRows(sql);

		// The userInfo session attribute supplies the account, userName and userId that the access
		// test below compares against.
		UserLogin user = new UserLogin();
		user.fillFromRow((String[]) request.getSession().getAttribute(
				"userInfo"));
		String link = "";

		// foldersTree is declared first so the insFld calls that follow can attach to it.
		result = "foldersTree = gFld(\"" + escapeJs(cname) + "\", \"" + link
				+ "\",'mainFrame');";

		for (int i = 0; i < folders.length; i = i + 22) {
			// A category is open to the user when column 14 is not '1', when the account equals
			// column 9 or 10, or when the name or id appears in columns 15 or 16. Those columns
			// are searched with commas on both sides, so only a whole entry of a list such as
			// ,a,b, matches.
			if (!folders[i + 14].equalsIgnoreCase("1")
					|| folders[i + 9].equalsIgnoreCase(user.account)
					|| folders[i + 10].equalsIgnoreCase(user.account)
					|| folders[i + 15].indexOf("," + user.userName + ",") >= 0
					|| folders[i + 16].indexOf("," + user.userId + ",") >= 0) {
				// 可访问的栏目
				if (folders[i + 7].equalsIgnoreCase("1")) {
					// Only when column 7 is '1' does the node link to the post list; otherwise it
					// shows without a target.
					link = "lt_titlelist.jsp?cid=" + folders[i + 1];
				} else {
					link = "";
				}
				treeVar = "aux" + folders[i + 1] + "=insFld("
						+ parentVar(folders[i + 1], cid) + ",gFld('"
						+ escapeJs(folders[i + 3]) + "','" + link
						+ "','mainFrame'));";
			} else { // 受限栏目：无链接，显示加锁图标
				link = "";
				treeVar = "aux" + folders[i + 1] + "=insFld("
						+ parentVar(folders[i + 1], cid) + ",gFld('"
						+ escapeJs(folders[i + 3]) + "','" + link
						+ "','mainFrame'));";
				// Restricted nodes still appear in the tree, with both their open and closed icons
				// swapped for a lock image.
				treeVar += "aux" + folders[i + 1]
						+ ".iconSrc=ICONPATH+'ftv2folderlock.gif';";
				treeVar += "aux" + folders[i + 1]
						+ ".iconSrcClosed=ICONPATH+'ftv2folderlock.gif';";
			}
			result += treeVar;
		}
		return result;
	}

	/**
	 * 添加栏目.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static void addCategory(HttpServletRequest request) throws Exception {
		String sql = "";
		String cid = request.getParameter("cid");

		if (cid == null) {
			throw new Exception("创建栏目错误，传入的栏目cid参数不正确！");
		}
		// The new cid is the parent cid plus the next free suffix. openId in the session records
		// the new cid.
		String newCid = nextCategoryId(cid);

		request.getSession().setAttribute("openId", newCid);

		UserLogin user = new UserLogin();
		user.fillFromRow((String[]) request.getSession().getAttribute(
				"userInfo"));
		String[] sqls = new String[2];

		sqls[0] = "insert into oa_forum_category values(";
		sqls[0] += " '" + WebUtil.generateSerialId() + "',";
		sqls[0] += " '" + WebUtil.escapeSqlQuote(newCid) + "',";
		// The level is the cid length divided by three, so 001002 is level 2.
		sqls[0] += " " + newCid.length() / 3 + ",";
		sqls[0] += " '" + WebUtil.escapeSqlQuote(request.getParameter("name")) + "',";
		sqls[0] += " '',";
		sqls[0] += " '_self',";
		// item_order is the suffix with a 0 appended, so suffix 004 gives 0040, which the
		// statement reads as the number 40.
		sqls[0] += " " + newCid.substring(newCid.length() - 3, newCid.length()) + "0,";
		sqls[0] += " '1',";
		sqls[0] += " '1',";
		sqls[0] += " '" + WebUtil.escapeSqlQuote(user.account) + "',";
		sqls[0] += " '" + WebUtil.escapeSqlQuote(user.account) + "',";
		sqls[0] += " '1',";
		sqls[0] += " '1',";
		sqls[0] += " '1',";
		sqls[0] += " '0',";
		sqls[0] += " '1',";
		sqls[0] += " '1',";
		sqls[0] += " '',";
		sqls[0] += " '',";
		sqls[0] += " '',";
		sqls[0] += " '',";
		sqls[0] += " '')";
		// Marks the parent as a non-leaf in the same script as the insert.
		sqls[1] = "update oa_forum_category set is_leaf='0' where cid='" + WebUtil.escapeSqlQuote(cid) + "'";

		SqlUpdater.executeScript(sqls);

		// 父栏目的第一个子栏目：把父栏目下的帖子移到新栏目
		if (newCid.length() > 3
				&& newCid.substring(newCid.length() - 3, newCid.length())
						.equalsIgnoreCase("001")) {
			// nextCategoryId returns suffix 001 when the parent has no child yet, so the parent's
			// posts move down to its first child. Top-level cids (length 3) skip this step.
			sql = "update oa_forum_paste set cid='" + WebUtil.escapeSqlQuote(newCid) + "' where cid='"
					+ WebUtil.escapeSqlQuote(cid) + "'";
			SqlUpdater.executeUpdate(sql);
		}

		rebuildTree();
	}

	/**
	 * 生成下一个栏目唯一标识（cid）.
	 * 
	 * @param cid
	 *            上级栏目标识
	 * @exception Exception
	 *                数据库操作异常.
	 */
	private static String nextCategoryId(String cid) throws Exception {
		String sql = "";
		String[] result = null;
		String nextId = "";
		int id = 1;

		// Takes the highest cid one level below the parent within its prefix; parent 001 (length
		// 3) looks at level 2.
		sql = "select max(cid) from oa_forum_category where cid like '" 
				+ WebUtil.escapeSqlQuote(cid)	+ "%' and level=" + (cid.length() / 3 + 1) + "";
		result = SqlQuery.queryRows(sql);

		// A missing, empty or NULL maximum keeps id at 1. Otherwise the last three characters are
		// parsed and incremented, so a maximum of 001007 gives 8.
		if (result != null && result.length == 1 && result[0].length() > 0 && !result[0].trim().equalsIgnoreCase("NULL")) {
			id = Integer.valueOf(
					result[0].substring(result[0].length() - 3, result[0].length()))
					.intValue();
			id++;
		}
		nextId = String.valueOf(id);
		// Pads to three digits, so 8 becomes 008 and the result is 001008; numbers of three or
		// more digits are appended as they are.
		if (nextId.length() == 1) {
			nextId = cid + "00" + nextId;
		} else if (nextId.length() == 2) {
			nextId = cid + "0" + nextId;
		} else {
			nextId = cid + nextId;
		}
		return nextId;
	}

	/**
	 * 修改栏目.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static void updateCategory(HttpServletRequest request) throws Exception {
		String sql = "";
		String cid = request.getParameter("cid");

		if (cid == null) {
			throw new Exception("传入的栏目cid参数不正确！");
		}

		sql = "update oa_forum_category set ";
		sql += "	name         ='"
				+ WebUtil.escapeSqlQuote(request.getParameter("name")) + "',";
		sql += "	link         ='"
				+ WebUtil.escapeSqlQuote(request.getParameter("link")) + "',";
		sql += "	item_order   ="
			+ Integer.parseInt(String.valueOf(request.getParameter("item_order")).trim()) + ",";
		sql += "	state        ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("state")) + "',";
		sql += "	admin        ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("admin")) + "',";
		sql += "	admin1       ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("admin1")) + "',";
		sql += "	is_create    ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("is_create")) + "',";
		sql += "	is_reply     ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("is_reply")) + "',";
		sql += "	is_html      ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("is_html")) + "',";
		sql += "	is_qx      ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("is_qx")) + "',";
		String[] s = request.getParameterValues("departments");
		// Selected values are stored comma-wrapped, so a and b become ,a,b, and no selection
		// leaves a single comma.
		String departments = ",";
		for (int i = 0; s != null && i < s.length; i++) {
			departments += WebUtil.escapeSqlQuote(s[i]) + ",";
		}
		sql += " departments='" +departments+ "',";
		
		String[] u = request.getParameterValues("users");
		String users = ",";
		for (int i = 0; u != null && i < u.length; i++) {
			users += WebUtil.escapeSqlQuote(u[i]) + ",";
		}
		sql += " users='" +users+ "',";
		sql += "	c1           ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("c1")) + "',";
		sql += "	c2           ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("c2")) + "',";
		sql += "	c3           ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("c3")) + "',";
		sql += "	c4           ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("c4")) + "',";
		sql += "	c5           ='"
			+ WebUtil.escapeSqlQuote(request.getParameter("c5")) + "' ";
		sql += "  where cid = '" + WebUtil.escapeSqlQuote(cid) + "'";

		SqlUpdater.executeUpdate(sql);

		rebuildTree();
	}

	/**
	 * 删除栏目.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static void deleteCategory(HttpServletRequest request) throws Exception {

		String cid = request.getParameter("cid");

		if (cid == null) {
			throw new Exception("传入的栏目cid参数不正确！");
		}

		// 删除栏目及其子栏目和所属帖子
		String[] sqls = new String[2];
		// Posts go first, then categories, both matched by cid prefix, so every descendant
		// category and its posts are removed as well.
		sqls[0] = "delete from oa_forum_paste where cid like '" + WebUtil.escapeSqlQuote(cid) + "%'";
		sqls[1] = "delete from oa_forum_category where cid like '"
				+ WebUtil.escapeSqlQuote(cid) + "%'";
		SqlUpdater.executeScript(sqls);

		// 父栏目已无子栏目时重新标记为叶子
		if (cid != null && cid.length() > 3) {
			String[] result = null;

			// The parent cid is this cid minus its last three characters. If the parent has no
			// other descendants left, it is flagged as a leaf again.
			String sql = "select cid from oa_forum_category where cid like '"
					+ WebUtil.escapeSqlQuote(cid.substring(0, cid.length() - 3)) + "%' and cid<>'"
					+ WebUtil.escapeSqlQuote(cid.substring(0, cid.length() - 3)) + "'";
			result = SqlQuery.queryRows(sql);

			if (result != null && result.length == 0) {
				SqlUpdater.executeUpdate("update oa_forum_category set is_leaf='1' where cid='"
								+ WebUtil.escapeSqlQuote(cid.substring(0, cid.length() - 3)) + "'");
			}
		}

		request.getSession().setAttribute("openId", cid);

		rebuildTree();
	}

	/**
	 * 装载栏目.
	 * 
	 * @param request
	 *            HTTP请求信息包 <LI>cid：栏目ID
	 * @return 栏目所有属性的数组结构.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static String[] getCategory(HttpServletRequest request) throws Exception {
		String cid = request.getParameter("cid");
		return loadCategory(cid);
	}

	/**
	 * 装载栏目.
	 * 
	 * @param cid
	 *            栏目ID
	 * @return 栏目所有属性的数组结构.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	private static String[] loadCategory(String cid) throws Exception {
		// An empty cid returns an empty array without querying; a null cid is not caught here and
		// goes on to the query.
		if (cid != null && cid.length() == 0) {
			return new String[]{};
		}

		String sql = "", qx[] = null;

		sql = "select * from oa_forum_category  where cid = '" + WebUtil.escapeSqlQuote(cid) + "'";
		qx = SqlQuery.queryRows(sql);
		// A cid with no row throws instead of returning an empty result.
		if (qx == null || qx.length == 0) {
			throw new Exception("不能装载栏目节点,该节点在数据库中不存在！");
		}
		return qx;
	}
}
