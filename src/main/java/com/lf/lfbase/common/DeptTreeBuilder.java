/*
 * Department ids are hierarchical, and each level appends three characters to the parent's id.
 * generateNextId derives the next child id from xt_bm. buildFolderTree emits JavaScript that
 * builds a folder tree with gFld and insFld calls. configure must run before buildFolderTree,
 * because the tree reads baseUrl, rootName, paramName and modulId, and a null modulId fails at
 * equalsIgnoreCase.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 描述：   部门结构树<p>
 */
public final class DeptTreeBuilder {

    private String baseUrl;
    private String rootName;
    private String paramName;
    private String modulId;

    /**
     * 根据父部门编号生成下一个新部门的编号
     */
    public static String generateNextId(String fatherId) throws Exception {
        if (WebUtil.isBlank(fatherId)) return "";
        // A child id is three characters longer than its parent: parent "001" gives children of
        // length 6.
        int deptIdLen = fatherId.length() + 3;
        String sql = "select max(id) from xt_bm where  id like '" + WebUtil.escapeSqlQuote(fatherId) + "%'"
                + " and len(id) =  " + Integer.toString(deptIdLen);
        String[] values = SqlQuery.queryRows(sql);
        // When no child exists yet, the first one is the parent plus "001", so "001" gives
        // "001001".
        if (values.length == 0 || values == null || WebUtil.isBlank(values[0]))
            return fatherId + "001";

        // For ids of up to 6 characters, the whole max id is parsed as an integer and incremented.
        if (deptIdLen <= 6)
            return Integer.toString(WebUtil.parseIntSafe(values[0]) + 1);

        // Longer ids increment their last four characters, zero-padded: the max "001001005" keeps
        // "00100", turns 1005 into 1006, and returns "001001006".
        int digit = WebUtil.parseIntSafe(values[0].substring(deptIdLen - 4));
        return values[0].substring(0, deptIdLen - 4) + String.format("%04d", digit + 1);
    }

    /**
     * Keeps link as baseUrl along with rootName, paramName and modulId, which buildFolderTree
     * reads.
     */
    public void configure(String target, String toolsFrame, String userRole, String link, String rootName, String paramName, String modulId) {
        this.baseUrl = link;
        this.rootName = rootName;
        this.paramName = paramName;
        this.modulId = modulId;
    }

    /**
     * 生成结构树JS代码
     */
    public String buildFolderTree(HttpServletRequest req) throws Exception {
        String target = "work";
        UserLogin user = new UserLogin();
        user.fillFromRow((String[]) req.getSession().getAttribute("userInfo"));

        // The query returns three values per row. Ordering by id length first means every parent
        // row comes before its children, so its node variable already exists when a child refers
        // to it.
        String sqlStmt = "select xt_bm.id , xt_bm.name,xt_bm.enabled  from xt_bm "
                + ",xt_inneroption_code  where xt_bm.enabled = xt_inneroption_code.code_value "
                + " and xt_inneroption_code.group_name ='启用类型' "
                + " order by len(xt_bm.id),xt_bm.code_order,xt_bm.id ";
        String[] rows = SqlQuery.queryRows(sqlStmt);

        String treeScript = "   foldersTree=gFld(\"" + this.rootName + "\", \"\"); \r\n";
        treeScript += "   foldersTree.xID=\"root\"; \r\n";
        for (int i = 0; i < rows.length / 3; i++) {
            String deptId = rows[i * 3];
            String deptName = rows[i * 3 + 1];
            // Each node links to baseUrl with the department id under paramName, plus the module
            // id and the main-table parameters.
            String link = baseUrl + "?" + paramName + "=" + deptId + "&modul_id=" + this.modulId;
            link += "&_mainCN=xt_bm";
            link += "&_mainID=" + deptId;
            link += "&_mainMC=" + deptName;
            // In this one module, departments whose name contains "禁用" get an empty link.
            if (this.modulId.equalsIgnoreCase("Bill_List_XT_M106") && deptName.indexOf("禁用") >= 0) link = "";
            String treeNode = treeScript;

            treeNode += "   fld" + deptId + "=gFld(\"" + deptName + "\", \"" + link + "\",\"" + target + "\");\r\n";
            treeNode += "   fld" + deptId + ".xID = \"" + deptId + "\";\r\n";
            String fatherNode = "foldersTree";
            // The first row attaches to the root. Every other row attaches to the node named after
            // its parent id, which is its own id minus the last three characters: "001002" goes
            // under node001.
            if (i > 0) fatherNode = "node" + deptId.substring(0, deptId.length() - 3);
            treeNode += "node" + deptId + "=insFld(" + fatherNode + ", fld" + deptId + ");\r\n";
            // Departments whose enabled value is "0" get the lock folder icon, both open and
            // closed.
            if (rows[i * 3 + 2].equalsIgnoreCase("0")) {
                treeNode += "node" + deptId + ".iconSrc=ICONPATH+'ftv2folderlock.gif';";
                treeNode += "node" + deptId + ".iconSrcClosed=ICONPATH+'ftv2folderlock.gif';";
            }
            treeScript = treeNode;
        }
        return treeScript;
    }
}
