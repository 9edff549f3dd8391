/*
 * Renders and saves a role's department assignments. buildDeptTreeHtml reads the departments in
 * xt_bm and the role's rows in xt_bm_qx, then writes one checkbox per department, named "bm_" plus
 * the department id. saveDeptPermissions reads those same parameter names back from the submitted
 * request and rewrites the role's xt_bm_qx rows. The "bm_" prefix links the two methods, so a
 * change to it in one must be made in the other.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.util.WebUtil;

public final class DeptPermissions {
    public String roleId;
    public String roleName;
    public String level;
    public String note;

    boolean enabled;
    public String defaultState;

    /**
     * Defaults are disabled, level "4", an empty note and defaultState "1"; the two static methods
     * read none of these fields.
     */
    public DeptPermissions() {
        enabled = false;
        level = "4";
        note = "";
        defaultState = "1";
    }


    public  static String buildDeptTreeHtml(String roleId) throws Exception {

        String deptCode = "";
        // Keeps only ids that are a prefix of exactly one id (their own), so a department is left
        // out when another id extends its code: with ids 100, 100101 and 100102, only 100101 and
        // 100102 are offered.
        String sql = "select id,name from xt_bm where id in (  select b.id from xt_bm a,xt_bm b where a.id like b.id +'%'  group by b.id having count(*) = 1 ) order by id ";
        // queryRows returns every row flattened into one array, so data holds id,name pairs and
        // row ie sits at data[ie*2] and data[ie*2+1].
        String[] data = com.lf.lfbase.sql.SqlQuery.queryRows(sql);

        // Stays empty for a blank roleId, so every box renders unchecked.
        String[] data2 = new String[0];
        if (!WebUtil.isBlank(roleId)) {
            sql = "select bm_id from xt_bm_qx where  qxz_id = '" + roleId.replace("'", "''") + "'";
            data2 = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
        }

        deptCode += "<table class=\"bm_ch_table\">" + "\r\n";
        deptCode += "<tr>";

        deptCode += "<td align = left> ";
        deptCode += " 所属部门： ";
        deptCode += "</td>";
        deptCode += "<td cospan = 3> &nbsp;";
        boolean ischecked = false;
        for (int ie = 0; ie < data.length / 2; ie++) {
            ischecked = false;
            // Linear, case-insensitive scan of the role's assigned ids; the first hit is enough.
            for (int je = 0; je < data2.length; je++) {
                if (data2[je].equalsIgnoreCase(data[ie * 2])) {
                    ischecked = true;
                    break;
                }
            }

            if (ischecked) {
                deptCode += "<input type='checkbox' name='bm_" + data[ie * 2] +
                        "' checked>" +
                        data[ie * 2 + 1];
            } else {
                deptCode += "<input type='checkbox' name='bm_" + data[ie * 2] + "' >" +
                        data[ie * 2 + 1];
            }
            // ie mod 3 == 2 breaks after the 3rd, 6th, 9th box, giving three boxes per line.
            if (ie - ie / 3 * 3 == 2) {
                deptCode += " <br> ";
            }
        }
        deptCode += " </td></tr>" + "\r\n";
        deptCode += "</table>";

        return deptCode;
    }

    public static void saveDeptPermissions
            (String roleId, HttpServletRequest request) throws Exception {
        ArrayList vSql = new ArrayList();
        String roleIdText = String.valueOf(roleId).replace("'", "''");

        // The delete is queued before the insert, so the role's new set replaces the old one
        // instead of adding to it.
        String sql = " delete xt_bm_qx where   qxz_id = '" + roleIdText + "' ";
        vSql.add(sql);

        //get all checked dept from html parameter
        String vBm = "'100'";
        String parameter;
        String str;
        // vBm starts with '100', so that id always reaches the IN list whatever was checked.
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            parameter = (String) enumeration.nextElement();
            // Only names starting with bm_ count; a browser submits only checked checkboxes, so
            // presence means checked.
            if (parameter.indexOf("bm_") == 0) {
                str = parameter.substring(3);
                vBm += ",'" + str.replace("'", "''") + "'";
                // Adds each parent code by dropping three characters at a time: bm_100101102 adds
                // '100101102', '100101' and '100'. A code of three or fewer characters adds only
                // itself, and repeats in the IN list change nothing.
                while (str.length() > 3) {
                    str = str.substring(0, str.length() - 3);
                    vBm += ",'" + str.replace("'", "''") + "'";
                }
            }
        }
        // When the preference is "0", every xt_bm id is added, so the checked boxes no longer
        // narrow the result.
        if(SystemPreference.getPreference("sf_cydjqxms").equalsIgnoreCase("0")){
            //代表能查看全部单位
            sql = "select id from xt_bm";
            String allBranch[] = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
            for(int i=0;i<allBranch.length;i++){
                vBm += ",'"+allBranch[i]+"'";
            }
        }

        // Inserts one row per listed id that exists in xt_bm; the row id joins the role and
        // department ids, so role r1 with department 100101 gives r1100101.
        sql = " insert xt_bm_qx (id,bm_id,qxz_id )  " +
              "select '" + roleIdText + "'+id id,id bm_id,'" + roleIdText +
              "' qxz_id from xt_bm where id in (" + vBm + ") ";

        vSql.add(sql);

        // executeScript receives the statements in queue order: delete, then insert.
        String[] m = new String[vSql.size()];
        for (int i = 0; i < m.length; i++) {
            m[i] = (String) vSql.get(i);
        }
        com.lf.lfbase.sql.SqlUpdater.executeScript(m);
    }

}
