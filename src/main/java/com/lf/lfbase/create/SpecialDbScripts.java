/*
 * Manages rows of xt_business_special_db_script, each a named pair of SQL texts: a delete script
 * and a create script. Callers remove a same-named row with deleteScriptByName, save the pair with
 * saveScript, then run it by name. The run methods execute each row's delete part before its
 * create part and then call CacheRefresher.refreshAllCaches. The bulk runners collect failures and
 * throw them in one message after the refresh. Request entry points read an id parameter and
 * delegate.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.DjhProcedure;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 特殊业务库脚本（xt_business_special_db_script）的保存、执行和删除工具类。
 */
public final class SpecialDbScripts
{
    /** 按 row_index 顺序执行全部脚本；执行失败的脚本标题汇总后抛出。 */
    public static void runAllScripts() throws Exception
    {
        String sql = "select title,del_script, create_script from xt_business_special_db_script  order by row_index ";

        String[] rds = null;
        // Rows come back flattened as title, delete script and create script, in row_index order.
        if (((rds = SqlQuery.queryRows(sql)) != null)
             && (rds.length >= 1))
        {
            String errTitlesAll = "";
            int i;
            for (i = 0; (rds != null) && (i < rds.length); i = i + 3)
            {
                // Rows with a blank title are skipped entirely.
                if (!WebUtil.isBlank(rds[i]))
                {
                    // Delete and create share one try, so a failing delete also skips that row's
                    // create; the title is collected and the loop goes on.
                    try
                    {
                        SqlUpdater.executeUpdate(rds[i+1]);
                        SqlUpdater.executeUpdate(rds[i+2]);
                    }
                    catch (Exception ex)
                    {
                        errTitlesAll = errTitlesAll + rds[i] + ";<br> \r\n";

                        ex.printStackTrace();
                    }
                }
            }
            // Caches are refreshed even when scripts failed, before the error is thrown.
            CacheRefresher.refreshAllCaches();

            if (!WebUtil.isBlank(errTitlesAll))
            {
                throw new Exception("以下为未执行成功的脚本：<br>\r\n" + errTitlesAll);
            }
        }
    }
    /** 执行 table_names / del_script / create_script 含有关键字的脚本及建库时必须执行的脚本；关键字为空时执行全部脚本。 */
    public static void runScriptsByKeyword(String keyword) throws Exception
    {
        if (WebUtil.isBlank(keyword))
        {
            runAllScripts();
            return;
        }

        // Also picks rows flagged sfbxzx_on_creat = '1' whatever the keyword, in ascending
        // row_index order.
        String sql = "select  del_script,create_script from xt_business_special_db_script"
                     + " where table_names like '%" + WebUtil.escapeSqlQuote(keyword) + "%' "
                      + "or del_script like '%"  + WebUtil.escapeSqlQuote(keyword) + "%' "
                      + "or create_script like '%" + WebUtil.escapeSqlQuote(keyword) + "%' "
                      + "or sfbxzx_on_creat = '1' order by row_index asc ";
       String[] rds;
        if (((rds = SqlQuery.queryRows(sql)) != null)
             && (rds.length >= 1))
        {
            String errAll = "";
            // Each value runs as its own statement, so a failing delete does not stop the same
            // row's create; blank parts are skipped and errors are collected by message.
            for (int i = 0; (rds != null) && (i < rds.length); i++)
            {
                if (!WebUtil.isBlank(rds[i]))
                {
                    try
                    {
                        SqlUpdater.executeUpdate(rds[i]);
                    }
                    catch (Exception ex)
                    {
                        errAll = errAll + ex.getMessage() + ";<br> \r\n";
                        ex.printStackTrace();
                    }
                }
            }
            CacheRefresher.refreshAllCaches();

            if (!WebUtil.isBlank(errAll))
            {
                throw new Exception("以下为未执行成功的脚本：<br>\r\n" + errAll);
            }
        }
    }
    /** 按名称执行脚本；名称为空时执行全部脚本。 */
    public static void runScriptsByName(String name) throws Exception
    {
        if (WebUtil.isBlank(name))
        {
            runAllScripts();
            return;
        }

        // Several rows may share a name; every part of each runs in the order returned.
        String sql = "select  del_script,create_script from xt_business_special_db_script where name = '"
                     + WebUtil.escapeSqlQuote(name) + "' ";
       String[] rds;
        if (((rds = SqlQuery.queryRows(sql)) != null)
             && (rds.length >= 1))
        {
            String errAll = "";
            for (int i = 0; (rds != null) && (i < rds.length); i++)
            {
                if (!WebUtil.isBlank(rds[i]))
                {
                    try
                    {
                        SqlUpdater.executeUpdate(rds[i]);
                    }
                    catch (Exception ex)
                    {
                        errAll = errAll + ex.getMessage() + ";<br> \r\n";
                        ex.printStackTrace();
                    }
                }
            }
            CacheRefresher.refreshAllCaches();

            if (!WebUtil.isBlank(errAll))
            {
                throw new Exception("以下为未执行成功的脚本：<br>\r\n" + errAll);
            }
        }
    }

 //保存脚本，返回新记录的 id
    public static String saveScript(
                                 String name, //脚本名称...
                                 String title,
                                 String delScript,
                                 String createScript) throws Exception
   {
      String sql = "";
      String[] rds = null;
      // Fallback row_index when the sequence number is unavailable.
      String rowIndex = "666";
      String id = "";
      sql = "select id from xt_bill_no where bh_name = '特殊业务创建顺序号'";
      // The procedure runs only when xt_bill_no has exactly one non-blank id for this name; its
      // result becomes row_index, and a blank result restores the fallback.
      if(!((rds = SqlQuery.queryRows(sql)) == null)
          && (rds.length == 1) && !WebUtil.isBlank(rds[0])
          && WebUtil.isBlank(rowIndex = DjhProcedure.callComplexDjh(rds[0],"","","")))
      {
            rowIndex = "666";
      }
      // The variable briefly holds today's value, written to the sj column.
      sql = WebUtil.today();
      id = WebUtil.generateSerialId();
      sql =  "insert xt_business_special_db_script(id,name,title,sj,del_script,create_script,row_index)"
           + " values('"+id+"','"+WebUtil.escapeSqlQuote(name)+"','"+WebUtil.escapeSqlQuote(title)+"','"+sql+"',"
           + "'"+WebUtil.escapeSqlQuote(delScript)+"','"+WebUtil.escapeSqlQuote(createScript)+"','"+rowIndex+"')";
      SqlUpdater.executeUpdate(sql);
      return id;
   }
 //保存表单模板
      public static void applyBillTemplateFromRequest(HttpServletRequest request) throws Exception
{
      String id = request.getParameter("id");
      if (WebUtil.isBlank(id))
      {
          throw new Exception("没有相关的表单ID");
      }
      applyBillTemplate(id);
}

    /** 把表单当前的 bill_template 保存为一条更新脚本（同名旧脚本先删除）。 */
    private static void applyBillTemplate(String id) throws Exception
    {
      // The name joins module name, bill name and a template suffix from view_bill_manage; with no
      // matching row nothing is saved.
      String sql = "select modul_name +'('+ bill_name +')' +'模板'  from view_bill_manage  where id = '"
               + WebUtil.escapeSqlQuote(id) + "' ";
       String[] rds;
       if (((rds = SqlQuery.queryRows(sql)) != null)
             && (rds.length >= 1))
        {
           String name = rds[0];
           sql = "select bill_template from xt_bills where id = '"+WebUtil.escapeSqlQuote(id)+"'";
           if( ((rds = SqlQuery.queryRows(sql)) != null)
                   && (rds.length >= 1))
           {
              // The create part writes the bill's current template back, so running the script
              // later restores it; the delete part is empty.
              String co = "update  xt_bills set bill_template ='"+WebUtil.escapeSqlQuote(rds[0])+"' where id = '"+WebUtil.escapeSqlQuote(id)+"'";
              deleteScriptByName(name);
              saveScript(name, name, "",co);
           }
        }
    }

    //按名称删除脚本
    public static void deleteScriptByName(String name) throws Exception
    {
      // A blank name deletes nothing.
      if(WebUtil.isBlank(name))
      {
        return;
      }
      String sql = "delete xt_business_special_db_script  where name = '"+WebUtil.escapeSqlQuote(name)+"'";
      SqlUpdater.executeUpdate(sql);
      return;
    }
    //请求里取id执行其删除脚本
    public static void runDeleteScriptFromRequest(HttpServletRequest request) throws Exception
    {
        String id = request.getParameter("id");
        runDeleteScript(id);
    }
    private static void runDeleteScript(String id) throws Exception
    {
        // A blank id, missing row or blank delete script returns without running anything; only
        // the delete part ever runs, and caches are not refreshed.
        if (WebUtil.isBlank(id))
        {
            return;
        }
       String sql = "select del_script from xt_business_special_db_script  where id = '"
                     + WebUtil.escapeSqlQuote(id) + "'";
       String[] rds;
        if (((rds = SqlQuery.queryRows(sql)) != null)
             && (rds.length >= 1)
             && !WebUtil.isBlank(rds[0]))
        {
             sql = rds[0];
        }
        else
        {
            return;
        }
        SqlUpdater.executeUpdate(sql);
    }

    //请求里取id执行脚本
    public static void runScriptsFromRequest(HttpServletRequest request) throws Exception
    {
        String id = request.getParameter("id");
        // Unlike runDeleteScriptFromRequest, a missing id throws here.
        if (WebUtil.isBlank(id))
        {
            throw new Exception("没有需要执行的业务脚本！");
        }
        runScriptsForId(id);
    }

    /** 执行指定 id 的删除脚本和创建脚本，然后刷新缓存。 */
    public static void runScriptsForId(String id) throws Exception
    {
        String sql = "select del_script,create_script from xt_business_special_db_script "
                      + " where id = '" + WebUtil.escapeSqlQuote(id) + "'";
       String[] rds;
        if (((rds = SqlQuery.queryRows(sql)) != null)
             && (rds.length >= 1))
        {
            // No try here: the first failing statement propagates and the cache refresh is
            // skipped.
            for (int i = 0; (rds != null) && (i < rds.length); i++)
            {
                if (!WebUtil.isBlank(rds[i]))
                {
                    SqlUpdater.executeUpdate(rds[i]);
                }
            }
            CacheRefresher.refreshAllCaches();
        }
    }
}
