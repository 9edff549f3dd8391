/*
 * Emits JavaScript for a one-level code-type tree. Every top-level option code (three-character id
 * other than "000") whose group name belongs to an option source with xtbz='0' becomes a child of
 * the root. init must run first, or the title, link page and parameters are concatenated as null.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

/**
 * 描述：   代码类型树；最多2级<p>
 */
public final class OptionTreeBuilder {
    private String listPage;
    private String rootTitle;
    private String parentParam;
    private String modulId;

    public void init() {
        // 参数设置
        this.listPage = "list.jsp";
        this.rootTitle = "代码类型";
        this.parentParam = "father_id";
        this.modulId = "Bill_List_XT_M146";
    }

    /**
     * 生成结构树JS代码
     */
    public String buildTree() throws Exception {
        String target = "work";
        String sqlStmt = "select id,group_name from xt_option_code where len(id)=3 and id<>'000' and group_name in (select option_name from xt_option_source where xtbz='0')";
        String[] rows = SqlQuery.queryRows(sqlStmt);

        String treeScript = "   foldersTree=gFld(\"" + this.rootTitle + "\", \"\"); \r\n";
        treeScript += "   foldersTree.xID=\"root\"; \r\n";
        // The query returns two values per row: the code id and the group name.
        for (int i = 0; i < rows.length / 2; i++) {
            String codeId = rows[i * 2];
            String groupName = rows[i * 2 + 1];
            String link = this.listPage + "?" + this.parentParam + "=" + codeId + "&modul_id=" + this.modulId;
            String treeNode = treeScript;
            treeNode += "   fld" + codeId + "=gFld(\"" + groupName + "\", \"" + link + "\",\"" + target + "\");\r\n";
            treeNode += "   fld" + codeId + ".xID = \"" + codeId + "\";\r\n";
            // Every node attaches directly to the root, so the tree never nests below one level.
            String fatherNode = "foldersTree";
            treeNode += "node" + codeId + "=insFld(" + fatherNode + ", fld" + codeId + ");\r\n";

            treeScript = treeNode;
        }
        return treeScript;
    }
}
