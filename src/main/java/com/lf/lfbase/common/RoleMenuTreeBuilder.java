/*
 * Builds the JavaScript that draws the menu tree of a role (xt_qxz). It uses the script's gFld and
 * insFld calls, one folder per row of view_menu_tree_qxfp. initDefaults must run first to set the
 * link page, root title, id parameter and module id; otherwise "null" is concatenated into the
 * script. Menu ids are hierarchical in 3-character steps, and each node links to the permission
 * page with the menu id and the role id from the request's "id".
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

public final class RoleMenuTreeBuilder {
   private String menuPage;
   private String menuTitle;
   private String menuIdParam;
   private String modulId;

   public final void initDefaults() {
      this.menuPage = "fp_qxz_qx_1.jsp";
      this.menuTitle = "主菜单";
      this.menuIdParam = "menu_id";
      this.modulId = "Bill_List_XT_M146";
   }

   public final String buildMenuTree(HttpServletRequest request) throws Exception {
      String linkTarget = "work";
      String nodeDef = null;
      String parentNode = "";
      String strSql = "select id,name,modul_id from  view_menu_tree_qxfp order by id";
      String[] dbValues = SqlQuery.queryRows(strSql);
      String script = "";
      script = "   foldersTree=gFld(\"" + this.menuTitle + "\", \"\"); \r\n";
      script = script + "   foldersTree.xID=\"root\"; \r\n";
      String qxZwId = request.getParameter("id");
      // doubles single quotes so the request value cannot leave the SQL literal
      String escapedId = qxZwId == null ? null : qxZwId.replace("'", "''");
      String[] dbTmpValues = SqlQuery.queryRows("select name from xt_qxz where id='" + escapedId + "'");
      // An unknown role aborts with an exception before any tree script is built.
      if (dbTmpValues.length == 0) {
         throw new LFException("找不到对应的岗位信息！");
      } else {
         String treeLink = "";
         // The role id is URL-encoded once and reused in every node link.
         String linkQxZwId = qxZwId == null ? null : URLEncoder.encode(qxZwId, "UTF-8");

         // Rows come back flattened, three values per menu row (id, name, modul_id).
         for(int i = 0; i < dbValues.length / 3; ++i) {
            String folderId = dbValues[i * 3];
            String folderName = dbValues[i * 3 + 1];
            String folderModulId = dbValues[i * 3 + 2];
            // A top-level entry (id of 3 characters or fewer) with no module is a plain folder and
            // gets no link.
            if (WebUtil.isBlank(folderModulId) && folderId.length() <= 3) {
               treeLink = "";
            } else {
               treeLink = this.menuPage + "?" + this.menuIdParam + "=" + folderId + "&qxz_id=" + linkQxZwId + "&modul_id=" + this.modulId;
            }

            nodeDef = "   " + "fld" + folderId + "=gFld(\"" + folderName + "\", \"" + treeLink + "\",\"" + linkTarget + "\");\r\n";
            nodeDef = nodeDef + "   " + "fld" + folderId + ".xID = \"" + folderId + "\";\r\n";
            // The parent is the id with its last three characters removed. For example, "001002"
            // attaches to node001, and "001" attaches to the root foldersTree. Ordering by id
            // creates each parent before its children.
            if (folderId.length() > 3) {
               parentNode = "node" + folderId.substring(0, folderId.length() - 3);
            } else {
               parentNode = "foldersTree";
            }

            nodeDef = nodeDef + "node" + folderId + "=insFld(" + parentNode + ", fld" + folderId + ");\r\n";
            script = script + nodeDef;
         }

         return script;
      }
   }
}
