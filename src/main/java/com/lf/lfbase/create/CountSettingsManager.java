/*
 * Stores and displays the default selections of a count report. saveCountDefaults reads the chosen
 * head group, left groups and targets from the request. It writes them to xt_count through a
 * special script named after the report id and runs that script. buildCountReport copies the
 * stored defaults into the selection fields of the cached count configuration and renders the
 * settings area from it.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.CountCache;
import com.lf.lfbase.common.CountConfig;
import com.lf.lfbase.common.CountReportBuilder;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 统计默认值设置相关的业务入口。
 */
public final class CountSettingsManager
{
    /**
     * 保存默认表头分组 / 左侧分组 / 统计指标，作为脚本保存并执行。
     */
    public static void saveCountDefaults(HttpServletRequest request) throws Exception
    {
        String id = request.getParameter("id");
        String left = request.getParameter("selectheadgroup");
        String[] targetsParam = request.getParameterValues("selecttarget");
        String[] selectedParam = request.getParameterValues("selectleftgroup");

        // A missing head group is stored as empty, while targets and left groups are required and
        // throw when absent or empty.
        if (WebUtil.isBlank(left))
        {
            left = "";
        }
        if ((targetsParam == null) || (targetsParam.length < 1))
        {
            throw new Exception("统计指标不可以为空!");
        }
        if ((selectedParam == null) || (selectedParam.length < 1))
        {
            throw new Exception("左侧的统计项目不可以为空!");
        }

        String targetValues = WebUtil.joinWithPrefix(targetsParam,",");
        String selectedValues = WebUtil.joinWithPrefix(selectedParam,",");

        String sql = "select count_title from xt_count where id = '"+WebUtil.escapeSqlQuote(id)+"'";
        String[] rds = SqlQuery.queryRows(sql);
        String mark = "";
        // The script title is count_title plus a suffix only when exactly one row matches;
        // otherwise it stays empty.
        if (rds.length == 1)
        {
            mark = rds[0]+ "[系统默认值设置]";
        }
        sql = "update xt_count set "
               + "default_target_ids='"+WebUtil.escapeSqlQuote(targetValues)+"',"
               + "default_head_group='"+WebUtil.escapeSqlQuote(left)+"',"
               + "default_left_groups='"+WebUtil.escapeSqlQuote(selectedValues)+"'  "
               + "where id = '"+WebUtil.escapeSqlQuote(id)+"'";

        // One script per report: the old '<id>_default_set' is deleted, then the new one, with an
        // empty delete part, is saved and run.
        String scriptName = id + "_default_set";
        SpecialDbScripts.deleteScriptByName(scriptName);
        SpecialDbScripts.saveScript(scriptName, mark,"", sql);
        SpecialDbScripts.runScriptsByName(scriptName);
    }

    /**
     * 以统计配置的默认值作为当前选择，生成统计默认值设置页面的 HTML。
     */
    public static String buildCountReport(HttpServletRequest request) throws Exception
    {
        String id = request.getParameter("id");
        CountConfig config = CountCache.get(id,request);
        // Overwrites the selection fields of the object returned by CountCache.get, so the page
        // shows the stored defaults as selected.
        config.selectedHead = config.defaultHeadGroup;
        config.selectedLeft = config.defaultLeftGroups;
        config.selectedTargetIds = config.defaultTargetIds;
        String html = CountReportBuilder.buildDefaultSettingArea(config);
        return html;
    }
}
