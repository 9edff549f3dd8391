/*
 * Renders the HTML for the current module's bill view. render loads the BillList definition, then
 * appends a head section built from the bill's master template and a detail section with one
 * read-only list per detail item. renderHead fills the template with the bill's data, then writes
 * its buttons, its print body and a link to the bill's detail module. renderDetail lays out the
 * lists two per table row, each with a link to its full module.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;


public final class FilterPanelRenderer {
    private static String lineSeparator = "\r\n";

    public static String render(HttpServletRequest request) throws Exception {
        String htmlContent = "";
        String pageName = ModuleCache.getModuleName(request);
        BillList billDefinition = new BillList();

        billDefinition.load(pageName);
        // Without a bill id and name there is nothing to render, so an empty string is returned.
        if ((billDefinition.billId == null) || (billDefinition.billName == null)) return htmlContent;

        htmlContent = htmlContent + renderHead(billDefinition, request);
        htmlContent = htmlContent + renderDetail(billDefinition, request);

        return htmlContent;
    }

    private static String renderHead(BillList billDefinition, HttpServletRequest request) throws Exception {
        String html = "";
        String headTempl = ModuleCache.getModuleNameById(billDefinition.billName);
        BillTemplate billMaster;
        billMaster = ObjectCache.get(headTempl, request);
        // Returns "" when the template has no main area, before any data is queried.
        if (billMaster.mainArea == null) return html;
        // Data is copied into the template only when the query returned at least one non-empty
        // row; otherwise the buttons and print body are built from the template as loaded.
        String[][] baseRows = BillService.queryBillDataById(billMaster, request);
        if ((baseRows.length > 0) && (baseRows[0].length > 0)) {
            if (billMaster.mainArea == null) return html;
            billMaster.fillFromRows(baseRows);
        }
        html = html + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + lineSeparator;
        html = html + "  <tr>" + lineSeparator;
        html = html + "    <td align=\"right\">" + billMaster.renderButtons(
                request, billMaster.describeStatusField()) + "&nbsp;</td>" + lineSeparator;
        html = html + "  </tr>" + lineSeparator;
        html = html + "</table>" + lineSeparator;

        html = html + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\">" + lineSeparator;
        html = html + "  <tr>" + lineSeparator;
        html = html + "    <td align=\"right\">" + billMaster.buildPrintBody(request) + "</td>" + lineSeparator;
        html = html + "  </tr>" + lineSeparator;
        html = html + "</table>" + lineSeparator;

        // The detail module name is the bill's main table followed by "_detailModul"; no link is
        // rendered when the bill name already equals it.
        String sblMod = billMaster.mainArea.tableName + "_detailModul";

        if (!billDefinition.billName.equalsIgnoreCase(sblMod)) {
            // The link passes the template's current value as the id parameter of the detail page.
            String id = billMaster.getCurrentValue();

            html = html + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + lineSeparator;
            html = html + "  <tr>" + lineSeparator;

            html = html +  "          <div align=right><a href='/emadmin/jsp/common/detail.jsp?modul_id="
                    + sblMod + "&id=" + id + "' class=\"detail_more\">更多</a>...&nbsp;&nbsp;</div>" + lineSeparator;

            html = html + "  </tr>" + lineSeparator;
            html = html + "</table>" + lineSeparator;
        }

        return html;
    }

    private static String renderDetail(BillList billDefinition, HttpServletRequest request) throws Exception {
        String html = "";
        if ((billDefinition.items == null) || (billDefinition.items.length == 0)) return html;

        ListModel[] lists = new ListModel[billDefinition.items.length];
        String appendParams = MainRecordRef.queryStringFor(request, "");
        // rowCol counts only the cells actually rendered, so items without module access leave no
        // gaps in the two-column layout, while lists stays indexed by item position.
        int rowCol = 0;

        html = html + "<table width='100%'>";
        for (int i = 0; i < billDefinition.items.length; i++) {
            if (!PermissionCheck.hasModuleAccess(request, billDefinition.items[i].name)) continue;
            if (rowCol % 2 == 0) {
                if (rowCol != 0) html = html + "</tr>" + lineSeparator;
                html = html + "<tr>" + lineSeparator;
            }
            html = html + "<td valign=\"top\">" + lineSeparator;

            String listModul = ModuleCache.getModuleNameById(billDefinition.items[i].name);

            lists[i] = new ListModel();
            lists[i] = ConfigCache.getOrCreate(listModul);

            String searchModul = ModuleCache.getDisplayModulId(listModul);

            MenuItem module = ModuleCache.getModule(searchModul);

            String url = "";
            if (module != null) url = module.hrefUrl;

            lists[i].init("", "", url, searchModul, request);

            ListItem.findById(lists[i].listItems, billDefinition.items[i].columns[0]);

            // Each embedded list shows three rows, and the "more" link below it leads to the full
            // module.
            lists[i].displayRowsPerPage = 3;

            html = html + lists[i].renderReadOnly(request);

            MenuItem catalogModule = ModuleCache.getModule(billDefinition.items[i].name);

            catalogModule.appendParam(appendParams);
            html = html + "<div align=right style='padding:5px'>";
            html = html + catalogModule.render("更多", "0", "0");
            html = html + "...</div>";

            html = html + "</td>" + lineSeparator;
            rowCol++;
        }
        // Integer division makes rowCol / 2 differ from rowCol for any count of 1 or more (3 / 2 =
        // 1), so the open row is closed whenever a cell was rendered and left alone when none was.
        if (rowCol / 2 != rowCol) html = html + "</tr>" + lineSeparator;

        html = html + " </table>";
        return html;
    }
}
