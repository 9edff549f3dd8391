/*
 * Builds the JavaScript that draws a user's menu tree as a chain of gFld and insFld calls.
 * loadMenus turns every menu of xt_menu_tree into a script snippet and keeps it in a static cache
 * keyed by menu id. Menus whose parent id is missing are left out, together with all their
 * descendants. Menu ids are built from 3-character segments, and the parent of an id is the id
 * minus its last three characters. buildForUser finds the menu ids granted to the user's enabled
 * permission groups. It then appends their cached snippets, ancestors first and each only once, to
 * the instance's treeScript. The static helpers check menu codes and module links directly against
 * the table.
 */
package com.lf.lfbase.common;

import java.sql.SQLException;

public final class MenuTreeBuilder {

    /**
     * Shared by all instances and filled by loadMenus. With enabledFlag "1" it persists until
     * clearCache empties it, which forces a reload on the next build.
     */
    private static LowerCaseMap cache=new LowerCaseMap(); 
    /**
     * 清空缓冲
     */
    public static synchronized void clearCache(){
        cache.clear();
    }
    
    public MenuTreeBuilder() {
    }
    /**
     * rootName and excludedIds are static and are rewritten by each loadMenus. excludedIds is an
     * SQL IN-list, starting as the single value ''.
     */
    private static String rootName;
    private static String excludedIds = "''";
    /**
     * Per-build set of ids already emitted, so a shared ancestor appears only once in treeScript.
     */
    private LowerCaseMap visited = new LowerCaseMap();
    private String userId;
    private String treeScript;

    public MenuTreeBuilder(String yh_id) throws Exception {
        userId=yh_id;
    }

    public final String buildTree() throws Exception {
        // The class lock serialises builds, so concurrent builds cannot interleave loadMenus,
        // which rewrites the static cache, rootName and excludedIds.
        synchronized (MenuTreeBuilder.class) {
            buildForUser();
        }
        return treeScript;
    } 

    public static boolean hasModule(String modulJSPName) throws Exception {
        String sql = "select id from  xt_menu_tree where  modul_id = '" +
                  com.lf.lfbase.util.WebUtil.escapeSqlQuote(modulJSPName) + "'";
          String[] rs = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
          // Any row with exactly this modul_id counts as a match.
          if (rs != null && rs.length >= 1) {
              return true;
          } else {
              return false;
          }
      }

    public static void checkMenuCode(String menuId) throws Exception {
        if(com.lf.lfbase.util.WebUtil.isBlank(menuId))throw new Exception("菜单编号为空");
        int len=menuId.length();
       
        // Integer division rounds down, so a length of 7 gives 7/3*3 = 6 ≠ 7 and is rejected,
        // while 6 passes.
        if(len/3*3!=len)throw new Exception("菜单编号的长度应该是3的倍数");
        
        if(len>3){
            String sql="select * from xt_menu_tree where id='"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(menuId.substring(0,len-3))+"' and (modul_id = ''  or modul_id like '%.jsp%' )";
              String[] rs = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
              // select * returns every column flat; a result of fewer than two values is treated
              // as a missing parent, or as a parent that is not an intermediate node.
              if (rs == null || rs.length <2) {
                  throw new Exception("菜单编号父编号:"+menuId.substring(0,len-3)+" 必须存在，而且是中间接点！");
              }
          }
          
    }
     
    public static String getParentCode(String menuId) throws Exception{
        // LIKE 'x_%' needs at least one character after menuId, so an exact match is not found.
        // The id of the first returned row, minus its last three characters, is returned; example:
        // "001002" gives "001".
        String sql = "select id from xt_menu_tree where modul_id like '" +
            com.lf.lfbase.util.WebUtil.escapeSqlQuote(menuId) + "_%'";
        String[] code = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
                
         if (code != null ){
             if(code.length>0) return code[0].substring(0,code[0].length()-3);
            else return "";
         }else{
             return "";
         }        
    }

    
    private static void loadMenus() throws Exception {
        
        String linkTarget = "base";
        
        // menus whose parent menu does not exist are excluded from the tree
        String sql1=
            " select xt_menu_tree.id,xt_menu_tree.name"+
            " from xt_menu_tree ,"+
            " ( select id from xt_menu_tree where len(id)>3  and substring (id,1,len(id)-3) not in (select id from xt_menu_tree)  ) as no_father "+
            " where xt_menu_tree.id like no_father.id+'%' ";
        // Finds every menu whose own id lacks a parent row, together with all ids starting with
        // that id, so whole orphaned branches are excluded.
        String[] list1 = com.lf.lfbase.sql.SqlQuery.queryRows(sql1);
        excludedIds="''";
        if(list1==null) {}
        else if(list1.length>1){
            String nofathers="";
            for( int i=0;i<list1.length;i++){
              nofathers+=(","+list1[i]);
            }
            System.out.println( "以下菜单缺少父菜单 ：" +nofathers  );
            // Even indexes hold the ids; each is appended quoted, e.g. "''" becomes "'','001005'".
            for( int i=0;i<list1.length/2;i++){
                excludedIds += ",'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(list1[2*i]) + "'";
              }
        }

        String sql = "select code_value from xt_option_code where id = '000001'";

        String arr[] = com.lf.lfbase.sql.SqlQuery.queryRows(sql);

        // Without the '000001' option value the tree root is titled with the default name.
        if (arr.length == 0 || arr == null) {
            rootName = "菜单";
        } else {
            rootName = arr[0];
        }
        String sql2=
            "select id,name from xt_menu_tree where xt_menu_tree.id not in ("+excludedIds+") order by id";
        String[] list2 = com.lf.lfbase.sql.SqlQuery.queryRows(sql2);
        StringBuffer menuNode;
        StringBuffer moduleNode;
        // Two columns per row, so num is the number of menus; each gets a folder snippet with an
        // empty link.
        int num = list2.length / 2;
        String parent;
        for (int i = 0; i < num; i++) {
            String id = list2[i * 2];
            String aalink=id;
            String name = list2[i * 2 + 1];
            menuNode = new StringBuffer("   fld");
            menuNode.append(id);
            menuNode.append("=gFld(\"");
            menuNode.append(name);
            menuNode.append("\", \"");
            menuNode.append("\",\"");
            menuNode.append(linkTarget);
            menuNode.append("\");\r\n");
            menuNode.append("   fld");
            menuNode.append(id);
            menuNode.append(".xID = \"");
            menuNode.append(aalink);
            menuNode.append("\";\r\n");

            // The parent's variable name is derived from the id: "001002" is inserted under
            // node001, while three-character ids hang from foldersTree.
            if (id.length() > 3) {
                parent = "node" + id.substring(0, id.length() - 3);
            } else {
                parent = "foldersTree";
            }
            menuNode.append("node");
            menuNode.append(id);
            menuNode.append("=insFld(");
            menuNode.append(parent);
            menuNode.append(", fld");
            menuNode.append(id);
            menuNode.append(");\r\n");
            cache.putIgnoreCase(id, menuNode.toString());
        }
        sql1 = "select xt_menu_tree.id,xt_menu_tree.name,xt_modul.link_addr,xt_modul.id"+
            " from xt_menu_tree ,xt_modul where xt_menu_tree.id not in (" +excludedIds+ ") and "
            +" xt_menu_tree.modul_id = xt_modul.id order by xt_menu_tree.id";

        // Menus tied to an xt_modul row are stored under the same id key as their folder snippet
        // from the first loop, but now carry the module's link.
        list1 = com.lf.lfbase.sql.SqlQuery.queryRows(sql1);
        for (int i = 0; i < list1.length / 4; i++) {
            String id = list1[i * 4];
            String aalink=id;
            String name = list1[i * 4 + 1];
            String link = list1[i * 4 + 2];
            String modulId= list1[i * 4 + 3];
            moduleNode= new StringBuffer();
            if(com.lf.lfbase.util.WebUtil.isBlank(modulId)){
            moduleNode.append("   fld");
            moduleNode.append(id);
            moduleNode.append("=gFld(\"");
            moduleNode.append(name);
            moduleNode.append("\", \"");
            moduleNode.append(link);                 
            moduleNode.append("\",\"");
            moduleNode.append(linkTarget);
            moduleNode.append("\");\r\n");
            moduleNode.append("   fld");
            moduleNode.append(id);
            moduleNode.append(".xID = \"");
            moduleNode.append(aalink);
            moduleNode.append("\";\r\n");
            }else{
                // A link that already mentions modul_id is kept as is; otherwise "?modul_id=" plus
                // the module id is appended.
                if( link.indexOf("modul_id")>=0){
                  moduleNode.append("   fld");
                  moduleNode.append(id);
                  moduleNode.append("=gFld(\"");
                  moduleNode.append(name);
                  moduleNode.append("\", \"");
                  moduleNode.append(link);                 
                  moduleNode.append("\",\"");
                  moduleNode.append(linkTarget);
                  moduleNode.append("\");\r\n");
                  moduleNode.append("   fld");
                  moduleNode.append(id);
                  moduleNode.append(".xID = \"");
                  moduleNode.append(aalink);
                  moduleNode.append("\";\r\n");
                }else{
                moduleNode.append("   fld");
                moduleNode.append(id);
                moduleNode.append("=gFld(\"");
                moduleNode.append(name);
                moduleNode.append("\", \"");
                moduleNode.append(link);
                moduleNode.append("?modul_id=");
                moduleNode.append(modulId);
                moduleNode.append("\",\"");
                moduleNode.append(linkTarget);
                moduleNode.append("\");\r\n");
                moduleNode.append("   fld");
                moduleNode.append(id);
                moduleNode.append(".xID = \"");
                moduleNode.append(aalink);
                moduleNode.append("\";\r\n");
                }
            }

            if (id.length() > 3) {
                parent = "node" + id.substring(0, id.length() - 3);
            } else {
                parent = "foldersTree";
            }
            moduleNode.append("node");
            moduleNode.append(id);
            moduleNode.append("=insFld(");
            moduleNode.append(parent);
            moduleNode.append(", fld");
            moduleNode.append(id);
            moduleNode.append(");\r\n");
            cache.putIgnoreCase(id, moduleNode.toString());
        }
        
        // Menus whose modul_id holds a .jsp page use that text itself as the link. Their snippet
        // is stored under the same id key as well, and xID is the menu id.
        sql2=  "select id,name,modul_id from xt_menu_tree where xt_menu_tree.id not in ("+excludedIds+") and  modul_id like '%.jsp%'";
        String[] list3 = com.lf.lfbase.sql.SqlQuery.queryRows(sql2);
        StringBuffer pageNode;
        for (int i = 0; i < list3.length / 3; i++) {
            String id = list3[i * 3];
            String name = list3[i * 3 + 1];
            String link = list3[i * 3 + 2];
            pageNode= new StringBuffer();
            pageNode.append("   fld");
            pageNode.append(id);
            pageNode.append("=gFld(\"");
            pageNode.append(name);
            pageNode.append("\", \"");
            pageNode.append(link);
            pageNode.append("\",\"");
            pageNode.append(linkTarget);
            pageNode.append("\");\r\n");
            pageNode.append("   fld");
            pageNode.append(id);
            pageNode.append(".xID = \"");
            pageNode.append(id);
            pageNode.append("\";\r\n");

            if (id.length() > 3) {
                parent = "node" + id.substring(0, id.length() - 3);
            } else {
                parent = "foldersTree";
            }
            pageNode.append("node");
            pageNode.append(id);
            pageNode.append("=insFld(");
            pageNode.append(parent);
            pageNode.append(", fld");
            pageNode.append(id);
            pageNode.append(");\r\n");
            cache.putIgnoreCase(id, pageNode.toString());
        }
    }

    private void appendNode(String link) throws Exception, SQLException {
        // Recursing on the id minus three characters first means ancestors are emitted before
        // children, so each insFld finds its parent variable already defined. Example: "001002003"
        // appends 001, 001002, then 001002003.
        if (link.length() > 3) {
            appendNode(link.substring(0, link.length() - 3));
        }

        // Only the first visit emits a snippet, and ids with no cached snippet, such as excluded
        // ones, add nothing.
        if (!visited.containsKey(link)) {
            visited.putIgnoreCase(link, "abc");
            String sxt="";
            if(!com.lf.lfbase.util.WebUtil.isBlank((sxt=(String)cache.getIgnoreCase(link))))
            treeScript += sxt;
        }

    }

    private void buildForUser() throws Exception, SQLException {
        if (userId == "" || userId == null)
            return;
        
        // Only groups with enabled = '1' grant menus.
        String qxzSql = "select distinct qxz_id from xt_yh_qxz,xt_qxz where xt_yh_qxz.qxz_id=xt_qxz.id and xt_qxz.enabled ='1' and "+
                 " yh_id ='" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(userId) + "'";
        String[] qxzId = com.lf.lfbase.sql.SqlQuery.queryRows(qxzSql);
        if (qxzId.length == 0 || qxzId == null) {
            return;
        }
        String str = "";
        for (int i = 0; i < qxzId.length; i++) {
            if (i == 0) {
                str = str + "'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(qxzId[i]) + "'";
            } else {
                str = str + ",'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(qxzId[i]) + "'";
            }
        }
        
        String sql="";
        String sql1= "select distinct xt_menu_tree.id from xt_menu_tree,xt_qxz_qx "+
                    " where   xt_menu_tree.id not in ("+excludedIds+") and "+   
                    "xt_menu_tree.modul_id= xt_qxz_qx.modul_id ";
                    // The query runs before loadMenus in this method, so it filters with the
                    // excludedIds left by the most recent earlier load, or with the initial ''
                    // list.
                    sql=sql1+" and qxz_id in ("+str+") ";
        sql += " order by xt_menu_tree.id ";

        String[] list = com.lf.lfbase.sql.SqlQuery.queryRows(sql);

        // With no groups or no granted menus, treeScript is left unchanged, which is null on a
        // fresh instance.
        if (list.length == 0 || list == null) { //if no authority ,return
            return;
        }

        // Same cache policy as BillRelations: flag "1" loads only when the cache is empty, and any
        // other flag reloads on every build.
        if(!com.lf.lfbase.common.BillSettings.enabledFlag.equalsIgnoreCase("1"))loadMenus();
        else if (cache.isEmpty()) loadMenus();

        treeScript = "";
        // treeScript is reset to the root declaration on each build before any node is appended.
        treeScript =" foldersTree=gFld(\"" +rootName +"\", \"\"); \r\n" ;
        treeScript=treeScript+"   foldersTree.xID=\"root\"; \r\n" ; 
        visited.clear();        
        for (int i = 0; i < list.length; i++) {
            appendNode(list[i]);
        }
    }

}
