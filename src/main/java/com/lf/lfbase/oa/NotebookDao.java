/*
 * Stores and reads each user's notes in the notebook table and their note groups in the
 * notebook_group table, with one static method per operation. Each method passes its string inputs
 * through WebUtil.escapeSqlQuote, writes them into the SQL as quoted literals, and sends the
 * statement to SqlUpdater for writes or SqlQuery for reads. Every statement is also filtered by
 * user_id, so a caller only reaches rows belonging to the user id it passes. Notes link to groups
 * through group_id: updateGroup moves notes along when a group's id changes, and listGroups
 * creates four default groups the first time a user has none. pageNotes instead takes its filters
 * from the HTTP request and session and returns a filled Pager.
 */
package com.lf.lfbase.oa;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;
import com.lf.lfbase.util.Pager;

import javax.servlet.http.HttpServletRequest;

public final class NotebookDao {
	/**
	 * The row id comes from WebUtil.generateSerialId and reg_time from WebUtil.nowDateTime, so
	 * callers never supply either one.
	 */
	public static void addNote(String user_id, String content, String reg_ip,
			String group_id, String title) throws Exception {
		user_id = WebUtil.escapeSqlQuote(user_id);
		content = WebUtil.escapeSqlQuote(content);
		reg_ip = WebUtil.escapeSqlQuote(reg_ip);
		group_id = WebUtil.escapeSqlQuote(group_id);
		title = WebUtil.escapeSqlQuote(title);

		String sql = "insert into notebook (id,user_id,content,reg_ip,reg_time,group_id,title) values (";

		sql += ("'" + WebUtil.generateSerialId() + "',");
		sql += ("'" + user_id + "',");
		sql += ("'" + content + "',");
		sql += ("'" + reg_ip + "',");
		sql += ("'" + WebUtil.nowDateTime() + "',");
		sql += ("'" + group_id + "',");
		sql += ("'" + title + "')");
		SqlUpdater.executeUpdate(sql);
	}

	/**
	 * Returns the count as the first row text of the query, or "0" when the query yields null or
	 * no rows.
	 */
	public static String countNotes(String user_id, String group_id)
			throws Exception {
		user_id = WebUtil.escapeSqlQuote(user_id);
		group_id = WebUtil.escapeSqlQuote(group_id);
		String sql = "select  count(*)  from notebook where   user_id='"
				+ user_id + "' and group_id='" + group_id + "' ";
		String[] res = SqlQuery.queryRows(sql);
		if ((res == null) || (res.length == 0))
			return "0";
		return res[0];
	}

	/**
	 * Rows are ordered newest first by reg_time.
	 */
	public static String[] listNotes(String user_id, String group_id,
			String start, String count) throws Exception {
		user_id = WebUtil.escapeSqlQuote(user_id);
		group_id = WebUtil.escapeSqlQuote(group_id);
		String sql = "select *  from notebook where   user_id='" + user_id
				+ "' and group_id='" + group_id + "' order by reg_time desc";
		// start and count are parsed as integers instead of quoted, so non-numeric text throws
		// NumberFormatException. For example, start " 20" and count "10" produce offset 20 rows
		// fetch next 10 rows only, which returns rows 21 to 30.
		sql += (" offset " + Integer.parseInt(start.trim()) + " rows fetch next "
				+ Integer.parseInt(count.trim()) + " rows only ");
		return SqlQuery.queryRows(sql);
	}

	/**
	 * Page size comes from count and the page number from start_page, defaulting to 1. Keywords,
	 * when present and non-empty, must appear in the title or the content.
	 */
	public static Pager pageNotes(HttpServletRequest req, String count)
			throws Exception {
		Pager pb = new Pager();
		pb.pageSize = Integer.valueOf(count).intValue();
		pb.pageMultiplier = 1;
		pb.pageStyle = 8;
		pb.currentPage = (req.getParameter("start_page") == null ? 1 : Integer
				.valueOf(req.getParameter("start_page")).intValue());
		pb.totalCount = (req.getParameter("sum_count") == null ? -1 : Integer
				.valueOf(req.getParameter("sum_count")).intValue());
		String groupId = req.getParameter("group_id");
		String sql = "select TOP 100 PERCENT *  from notebook where   ";
		// The user comes from the session attribute userId, not a parameter; String.valueOf turns
		// a missing attribute into the text "null".
		sql += (" user_id='"
				+ WebUtil.escapeSqlQuote(String.valueOf(req.getSession()
						.getAttribute("userId")))
				+ "' and group_id='"
				+ (groupId == null ? null : WebUtil.escapeSqlQuote(groupId))
				+ "' ");
		if ((req.getParameter("keywords") != null)
				&& (req.getParameter("keywords").length() > 0)) {
			sql += (" and (title like '%"
					+ WebUtil.escapeSqlQuote(req.getParameter("keywords"))
					+ "%' or content like '%"
					+ WebUtil.escapeSqlQuote(req.getParameter("keywords")) + "%') ");
		}
		sql += " order by reg_time desc";
		String[][] res = SqlRunner.queryPage(sql, pb.currentPage, pb.pageSize);
		// queryPage returns the total row count in its first cell, which replaces any sum_count
		// sent by the client, and the page rows in its second entry.
		pb.totalCount = Integer.parseInt(res[0][0]);
		pb.extraArgs = res[1];
		return pb;
	}

	public static String[] getNote(String user_id, String id) throws Exception {
		user_id = WebUtil.escapeSqlQuote(user_id);
		id = WebUtil.escapeSqlQuote(id);
		String sql = "select *  from notebook where   user_id='" + user_id
				+ "' and id='" + id + "'";
		return SqlQuery.queryRows(sql);
	}

	/**
	 * reg_time is left unchanged. user_id appears only in the where clause, so the update never
	 * matches another user's note with the same id.
	 */
	public static void updateNote(String id, String user_id, String content,
			String reg_ip, String group_id, String title) throws Exception {
		id = WebUtil.escapeSqlQuote(id);
		user_id = WebUtil.escapeSqlQuote(user_id);
		content = WebUtil.escapeSqlQuote(content);
		reg_ip = WebUtil.escapeSqlQuote(reg_ip);
		group_id = WebUtil.escapeSqlQuote(group_id);
		title = WebUtil.escapeSqlQuote(title);
		String sql = "update notebook set ";

		sql += (" content\t='" + content + "',");
		sql += (" reg_ip\t='" + reg_ip + "',");
		sql += (" group_id\t='" + group_id + "',");
		sql += (" title\t='" + title + "'");

		sql += (" where id='" + id + "' and  user_id='" + user_id + "'");

		SqlUpdater.executeUpdate(sql);
	}

	public static void deleteNote(String id, String user_id) throws Exception {
		id = WebUtil.escapeSqlQuote(id);
		user_id = WebUtil.escapeSqlQuote(user_id);
		String sql = "delete from notebook  where id='" + id
				+ "' and  user_id='" + user_id + "'";
		SqlUpdater.executeUpdate(sql);
	}

	public static void addGroup(String user_id, String id, String name,
			String color) throws Exception {
		user_id = WebUtil.escapeSqlQuote(user_id);
		id = WebUtil.escapeSqlQuote(id);
		name = WebUtil.escapeSqlQuote(name);
		color = WebUtil.escapeSqlQuote(color);
		String sql = "insert into notebook_group (id,user_id,name,color) values (";
		sql += ("'" + id + "',");
		sql += ("'" + user_id + "',");
		sql += ("'" + name + "',");
		sql += ("'" + color + "')");
		SqlUpdater.executeUpdate(sql);
	}

	/**
	 * user_id is escaped before the check, so the same escaped value is written into the default
	 * inserts below.
	 */
	public static String[] listGroups(String user_id) throws Exception {
		user_id = WebUtil.escapeSqlQuote(user_id);
		String sql = "select id,name,color  from notebook_group where   user_id='"
				+ user_id + "' order by id ";
		String[] mp = SqlQuery.queryRows(sql);
		if ((mp == null) || (mp.length == 0)) {
			// first use: create the default groups, then read them back
			SqlUpdater
					.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('01','记事本','DEB887','"
							+ user_id + "')");
			SqlUpdater
					.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('02','备忘','D8BFD8','"
							+ user_id + "')");
			SqlUpdater
					.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('03','文摘','6B8E23','"
							+ user_id + "')");
			SqlUpdater
					.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('04','日记','D2691E','"
							+ user_id + "')");
			// Re-runs the original select so the caller gets the new groups in the same id order
			// and column layout.
			mp = SqlQuery.queryRows(sql);
		}
		return mp;
	}

	public static String[] getGroup(String id, String user_id) throws Exception {
		id = WebUtil.escapeSqlQuote(id);
		user_id = WebUtil.escapeSqlQuote(user_id);
		String sql = "select *  from notebook_group where   user_id='"
				+ user_id + "' and id='" + id + "' ";
		return SqlQuery.queryRows(sql);
	}

	/**
	 * id is the group's current id and group_id is its new id; both the lookup and the note move
	 * use the current id.
	 */
	public static void updateGroup(String id, String group_id, String user_id,
			String name, String color) throws Exception {
		group_id = WebUtil.escapeSqlQuote(group_id);
		id = WebUtil.escapeSqlQuote(id);
		user_id = WebUtil.escapeSqlQuote(user_id);
		name = WebUtil.escapeSqlQuote(name);
		color = WebUtil.escapeSqlQuote(color);
		String sql1 = "update notebook_group set ";

		sql1 += (" name\t='" + name + "',");
		sql1 += (" id\t='" + group_id + "',");
		sql1 += (" color\t='" + color + "'");

		sql1 += (" where id='" + id + "' and  user_id='" + user_id + "'");

		// notes follow their group when its id changes
		String sql2 = "update notebook set group_id='" + group_id + "'";
		sql2 += (" where group_id='" + id + "' and  user_id='" + user_id + "'");

		SqlUpdater.executeUpdate(sql1);
		// The group row is renamed first, and notes are moved only if the ids differ, compared
		// ignoring case. For example, id "01" and group_id "05" move notes from 01 to 05; with
		// "01" and "01", only the name and color change.
		if (!id.equalsIgnoreCase(group_id))
			SqlUpdater.executeUpdate(sql2);
	}

	/**
	 * Only the group row is removed; notes that still carry this group_id are not changed here.
	 */
	public static void deleteGroup(String id, String user_id) throws Exception {
		id = WebUtil.escapeSqlQuote(id);
		user_id = WebUtil.escapeSqlQuote(user_id);
		String sql = "delete from notebook_group  where id='" + id
				+ "' and  user_id='" + user_id + "'";
		SqlUpdater.executeUpdate(sql);
	}
}
