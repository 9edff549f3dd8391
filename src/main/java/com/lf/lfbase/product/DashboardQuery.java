package com.lf.lfbase.product;

import com.lf.lfbase.common.TodoSummary;
import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 首页数据查询类。
 *
 * <p>用于提供首页查询相关数据。</p>
 */
public final class DashboardQuery
{

   /**
    * 加载首页所需的内容数据。
    *
    * <p>查询论坛、个人提醒、个人任务和待办事项。</p>
    *
    * @param request 当前 HTTP 请求对象
    * @param pn 每类数据返回的条数
    * @return 二维数组结果，依次为论坛、提醒、任务和待办事项
    * @throws Exception 处理当前流程时抛出的异常
    */
   public static String[][] loadDashboard( HttpServletRequest request, String pn) throws Exception
   {
      // 构造当前场景需要读取的 SQL 语句。
      String strSQL0, strSQL1, strSQL2;
      String qxzArr[];
      int i;
      // pn is trimmed and parsed once, so a non-numeric value throws before any query runs; the
      // same nTop caps the first three queries.
      int nTop = Integer.parseInt(pn.trim());
      strSQL0 = "select top " + nTop + " id,title,publish_time from oa_forum_paste where " +
      "cid='001' order by publish_time desc";

      // An alert is listed if it is not timed (is_timer='0') or its alert time is already past,
      // compared as text with the current date-time string.
      strSQL1 = "select top " + nTop + " id,alert_content,alert_time from oa_alert where " +
      " (is_timer='0' or alert_time<='" + WebUtil.nowDateTime() + "') " +
      " and receiver='" + request.getSession().getAttribute( "userId") + "' order by alert_time desc";

      // Status is derived from which fields are filled: empty qsr gives 待签收, qsr set with empty
      // wcr gives 未完成, and wcr set gives 已完成. Only rows with an empty gbr are kept.
      strSQL2 = "select top " + nTop + " id,rwzt,case when qsr='' then '待签收' " +
      "when qsr<>'' and wcr='' then '未完成' when wcr<>'' then '已完成' " +
      " end zt,lrrq from oa_rw where  gbr='' ";
      // A task matches if the user entered it, is its ywy_id, or appears anywhere inside qtzxr as
      // a substring.
      strSQL2 +=
      " and (lrr = '" + request.getSession().getAttribute( "userId") + "' or " +
      "ywy_id = '" + request.getSession().getAttribute( "userId") + "' or " +
      "qtzxr like '%" + request.getSession().getAttribute( "userId") + "%') " +
      "order by lrrq desc,id desc";

      UserLogin userLogin = new UserLogin();
      userLogin.fillFromRow( (String[])request.getSession().getAttribute( "userInfo"));
      qxzArr = (String[])request.getSession().getAttribute( "userQxz");

      // A user without any assigned position is rejected before any query runs.
      if (qxzArr == null || qxzArr.length < 1)
         throw new Exception(" 找不到该用户的所属岗位权限，请让系统管理员为该用户分配岗位! ");

      String strWhere = "";
      for (i = 0; i < qxzArr.length; i++)
         strWhere += " c.qxz_id = '" + qxzArr[i] + "' or ";
      strWhere.trim();
      strWhere.substring(0, strWhere.length() - 3);

      String[][] aRet = new String[4][];

      // 论坛、个人提醒和个人未完成任务均不需要特殊权限，直接查询
      aRet[0] = SqlQuery.queryRows(strSQL0);
      aRet[1] = SqlQuery.queryRows(strSQL1);
      aRet[2] = SqlQuery.queryRows(strSQL2);

      // 待办事项最多保留 5 * pn 条
      String[] taskList = TodoSummary.queryTodoItems(request,
                                                     nTop);

      if (taskList.length > 5 * nTop)
      {
         aRet[3] = new String[5 * nTop];
         for (i = 0; i < 5 * nTop; i++)
            aRet[3][i] = taskList[i];
      }
      else
         aRet[3] = taskList;

      return aRet;
   }

}
