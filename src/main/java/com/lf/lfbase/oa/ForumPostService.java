/*
 * Reads and writes forum posts in oa_forum_paste, where a topic has father '0' and a reply's
 * father holds its topic's id. listPosts and viewPost fill a Pager from SqlRunner.queryPage,
 * taking the total count from the first value of the first result row and the page data from the
 * second row. viewPost increments the click counter before it reads the thread. updatePost and
 * deletePost join with oa_forum_category, so they change a row only when the session account is
 * the category's admin or admin1 or the session userId wrote the post; otherwise nothing matches
 * and nothing happens.
 */
package com.lf.lfbase.oa;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;
import com.lf.lfbase.util.Pager;

import javax.servlet.http.HttpServletRequest;

/**
 * 帖子业务逻辑服务.本类实现了帖子列表、添加、修改、删除、查看帖子和留言功能.
 * 
 */
public final class ForumPostService {

	// ---------public---------------------------------------------------------

	/**
	 * 列出帖子列表.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @param rows
	 *            每页显示记录条数
	 * @return 查询的分页数据集.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static Pager listPosts(HttpServletRequest request, String rows)
			throws Exception {
		String sql = "";
		Pager objPageBean = new Pager();
		// rows must be numeric. start_page defaults to 1 and sum_count to -1, but the count is
		// later replaced by the query's result.
		objPageBean.pageSize = Integer.valueOf(rows);
		objPageBean.pageMultiplier = 1;
		objPageBean.currentPage = (request.getParameter("start_page") == null) ? 1
				: Integer.valueOf(request.getParameter("start_page"))
						.intValue();
		objPageBean.totalCount = (request.getParameter("sum_count") == null) ? -1
				: Integer.valueOf(request.getParameter("sum_count"))
						.intValue();

		// 主题帖及其回复数、最后回复时间
		sql = "  select TOP 100 PERCENT a.id,a.title,a.author,a.publish_time,a.clicked,";
		// For topic a, b ranges over a itself (father '0', same id) and its replies. x adds 1 for
		// each b row whose father is not '0', so a topic with three replies gives 3 and one with
		// none gives 0.
		sql += " convert(varchar(255),sum(case when  b.father='0' then 0 else 1 end)) x,";
		// y is the latest reply time, or empty when there are no replies; z is the content length
		// that DATALENGTH reports in bytes.
		sql += " max(case when  b.father='0' then '' else b.publish_time end) y,DATALENGTH(a.content) z,a.publish_ip";
		sql += "   from oa_forum_paste a,oa_forum_paste b  where  ";
		sql += "  a.cid='" + WebUtil.escapeSqlQuote(request.getParameter("cid")) + "' ";
		sql += "  and a.father='0' and (a.id=b.father or (b.father='0' and a.id=b.id)) ";
		sql += "  group by a.id,a.title,a.author,a.publish_time,a.clicked,DATALENGTH(a.content),a.publish_ip     ";
		sql += " order by a.publish_time desc  ";

		String[][] recordSet = SqlRunner.queryPage(sql,
				objPageBean.currentPage, objPageBean.pageSize);
		// The pager's total and rows both come from queryPage's result, not from the request.
		objPageBean.totalCount = Integer.parseInt(recordSet[0][0]);
		objPageBean.extraArgs = recordSet[1];

		return objPageBean;
	}

	/**
	 * 添加帖子.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static void addPost(HttpServletRequest request) throws Exception {
		String sql = "";

		sql = "insert into oa_forum_paste values(";
		sql += "'" + WebUtil.generateSerialId() + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("cid")) + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("title")) + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("content")) + "',";
		// The author is the session's zhanghao account and user_id comes from the session userId.
		// The click count starts at 0 and the publish time is the current time.
		sql += "'" + WebUtil.escapeSqlQuote((String) request.getSession().getAttribute("zhanghao")) + "',";
		sql += "0,";
		sql += "'" + request.getSession().getAttribute("userId") + "',";
		sql += "'" + WebUtil.nowDateTime() + "',";
		sql += "'" + request.getRemoteAddr() + "',";
		// With no father parameter the post is a new topic (father '0'); with one, it is a reply
		// to that topic id.
		sql += "'" + ((request.getParameter("father") == null) ? "0" : WebUtil.escapeSqlQuote(request
				.getParameter("father"))) + "',";
		sql += "'',";
		sql += "'',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("ishtml")) + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("c1")) + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("c2")) + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("c3")) + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("c4")) + "',";
		sql += "'" + WebUtil.escapeSqlQuote(request.getParameter("c5")) + "')";

		SqlUpdater.executeUpdate(sql);

	}

	/**
	 * 修改帖子.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static void updatePost(HttpServletRequest request)
			throws Exception {
		String sql = "";
		String userId = (String) request.getSession().getAttribute("userId");
		String zhanghao = WebUtil.escapeSqlQuote((String) request.getSession().getAttribute("zhanghao"));

		// 仅栏目管理员或发帖人可修改
		sql = "update oa_forum_paste set ";
		sql += " title='" + WebUtil.escapeSqlQuote(request.getParameter("title")) + "',";
		sql += " content='" + WebUtil.escapeSqlQuote(request.getParameter("content")) + "',";
		sql += " change_time='" + WebUtil.nowDateTime() + "' ";
		// The FROM join links the post to its category so the WHERE clause can check admin and
		// admin1. When neither matches and user_id differs, zero rows are updated and no error is
		// raised.
		sql += " from oa_forum_category ";
		sql += " where (oa_forum_category.admin='" + zhanghao + "' " + "or oa_forum_category.admin1='" + zhanghao + "'";
		sql += " or oa_forum_paste.user_id='" + userId + "')";
		sql += " and oa_forum_category.cid=oa_forum_paste.cid and oa_forum_paste.id=" + "'" + WebUtil.escapeSqlQuote(request.getParameter("id")) + "'";

		SqlUpdater.executeUpdate(sql);

	}

	/**
	 * 删除帖子.
	 * 
	 * @param id
	 *            帖子标识
	 * @param request
	 *            HTTP请求信息包
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static void deletePost(String id, HttpServletRequest request)
			throws Exception {
		String sql = "";
		
		String userId = (String) request.getSession().getAttribute("userId");
		String zhanghao = WebUtil.escapeSqlQuote((String) request.getSession().getAttribute("zhanghao"));

		// 仅栏目管理员或发帖人可删除
		sql = "delete  oa_forum_paste from oa_forum_category ";
		sql += " where (oa_forum_category.admin='" + zhanghao
				+ "' or oa_forum_category.admin1='"
				+ zhanghao + "'";
		sql += " or oa_forum_paste.user_id='" + userId + "')";
		// Only the post with this id is removed. Its replies, which are keyed by father, are not
		// touched by this statement.
		sql += " and oa_forum_category.cid=oa_forum_paste.cid and oa_forum_paste.id=" + "'"
				+ WebUtil.escapeSqlQuote(id) + "'";

		SqlUpdater.executeUpdate(sql);

	}

	/**
	 * 查看帖子.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @param rows
	 *            每页显示记录条数
	 * @return 查询的分页数据集.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static Pager viewPost(HttpServletRequest request, String rows)
			throws Exception {
		// The count goes up before the read, so the returned topic row already includes this view.
		// Every call counts, including requests for later pages of the same thread.
		incrementClicks(request);
		return queryThread(request, rows);
	}

	/**
	 * 累积浏览次数.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @exception Exception
	 *                数据库操作异常.
	 */
	private static void incrementClicks(HttpServletRequest request)
			throws Exception {
		String sql = "";
		sql = "update oa_forum_paste set clicked=clicked+1 where id=" + "'"
				+ WebUtil.escapeSqlQuote(request.getParameter("id")) + "'";
		SqlUpdater.executeUpdate(sql);

	}

	/**
	 * 查询帖子和关联的留言.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @param rows
	 *            每页显示记录条数
	 * @return 查询的分页数据集.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	private static Pager queryThread(HttpServletRequest request,
			String rows) throws Exception {
		String sql = "";
		Pager objPageBean = new Pager();
		objPageBean.pageSize = Integer.valueOf(rows);
		objPageBean.pageMultiplier = 1;
		objPageBean.currentPage = (request.getParameter("start_page") == null) ? 1
				: Integer.valueOf(request.getParameter("start_page"))
						.intValue();
		objPageBean.totalCount = (request.getParameter("sum_count") == null) ? -1
				: Integer.valueOf(request.getParameter("sum_count"))
						.intValue();

		// Returns the topic (id match) and its replies (father match), oldest first by publish
		// time.
		sql = "  select  TOP 100 PERCENT  * from oa_forum_paste where ";
		sql += " id='" + WebUtil.escapeSqlQuote(request.getParameter("id")) + "' ";
		sql += " or father='" + WebUtil.escapeSqlQuote(request.getParameter("id")) + "' ";
		sql += " order by publish_time ";

		String[][] recordSet = SqlRunner.queryPage(sql,
				objPageBean.currentPage, objPageBean.pageSize);
		objPageBean.totalCount = Integer.parseInt(recordSet[0][0]);
		objPageBean.extraArgs = recordSet[1];

		return objPageBean;
	}

	/**
	 * 装载帖子信息.
	 * 
	 * @param request
	 *            HTTP请求信息包
	 * @return 装载的帖子所有属性的数组结构.
	 * @exception Exception
	 *                数据库操作异常.
	 */
	public static String[] getPost(HttpServletRequest request) throws Exception {
		String[] result = null;
		String sql = "";

		sql = "select * " + " from oa_forum_paste where id='" + WebUtil.escapeSqlQuote(request.getParameter("id")) + "'";

		// The row comes back as a flat array. Unlike loadCategory, there is no check for an empty
		// result.
		result = SqlQuery.queryRows(sql);
		return result;
	}
}
