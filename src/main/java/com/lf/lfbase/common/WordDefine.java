/*
 * Manages a user-defined form: it loads its definition row from xt_uword_define, reads the [label]
 * segments in its HTML template as columns, and renders an HTML grid for editing each column's
 * settings. On save it reads that grid back from the request and allocates option groups. It then
 * writes table metadata in one SQL batch, creates or scripts the table and menu entry, and
 * rewrites the four bill templates with input boxes. The instance fields filled by load and the
 * column list from UserColumn.loadColumns are shared by both paths. The field names emitted by
 * buildColumnTableHtml are the parameter names save reads. Deletion removes the columns, option
 * data, metadata and bill tables first, and the definition row last.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.create.BillScriptGenerator;
import com.lf.lfbase.create.BillTableDropper;
import com.lf.lfbase.create.SpecialDbScripts;
import com.lf.lfbase.create.TableBuilder;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

/**
 * Holds one row of xt_uword_define; instances come from load and are filled field by field, so a
 * missing row leaves every field null.
 */
public final class WordDefine
{
    /**
     * Key of the xt_uword_define row; also the key used to load and save this definition's
     * columns.
     */
    public String wordId;
    public String wordName;
    /**
     * Raw HTML template whose [label] segments name the columns; buildColumnTableHtml and save
     * both reject it when blank.
     */
    public String template;
    /**
     * Loaded from shbz; save overwrites it with "1" or "0" depending on whether an shr or shrq
     * column exists, then writes it to xt_tables.shbz.
     */
    public String auditFlag;
    /**
     * Loaded from hzbz; save recomputes it from the presence of an hzr or hzrq column and writes
     * it to xt_tables.hzbz.
     */
    public String approveFlag;
    /**
     * Physical table name. When blank, save derives a new one and buildColumnTableHtml starts from
     * an empty column list.
     */
    public String tableName;

    /**
     * 按id读取WORD业务定义
     */
    public static WordDefine load(String wordId) throws Exception
    {
        WordDefine def = new WordDefine();
        // The select lists eleven columns, but only positions 0, 1, 3, 8, 9 and 10 are copied
        // below; the id is passed through escapeSqlQuote before being inlined.
        String sql = "select id,name,father_table_name,word_template,cxgw,sjwhgw,reg_db_script_id,jlbz,shbz,table_name,hzbz from xt_uword_define where id = '" + WebUtil.escapeSqlQuote(wordId) + "'";
        String[] row;
        // When no row comes back, the fields stay null and an empty definition is returned instead
        // of an exception.
        if ((row = SqlQuery.queryRows(sql)) != null && row.length > 0)
        {
            def.wordId = row[0];
            def.wordName = row[1];
            def.template = row[3];
            def.auditFlag = row[8];
            def.tableName = row[9];
            // approveFlag comes from position 10 (hzbz), while auditFlag above comes from position
            // 8 (shbz), following the order of the select list.
            def.approveFlag = row[10];
        }
        return def;
    }

    /**
     * 将模板中[...]内的列显示名称替换为输入框, 生成单据模板
     */
    private static String injectColumnInputs(ArrayList tmpColumnList, String word_template)
    {
        String tmpStr;
        String tmp_prefix;
        String tmp_suffix;
        int j = 0;
        int k = 0;
        // Each pass takes the first [ and the first ] in the current text and drops both brackets,
        // so the next pass finds the following pair; the loop ends once no bracket pair remains.
        while (true)
        {
            j = word_template.indexOf("[");
            k = word_template.indexOf("]");
            if (j >= 0 && k >= 0)
            {
                tmp_prefix = word_template.substring(0, j);
                tmp_suffix = word_template.substring(k + 1);
                tmpStr = word_template.substring(j + 1, k);
                // Only the first column with a matchFlag other than 1 whose displayName occurs in
                // the bracket text is replaced, and only at its first occurrence. The caller's
                // sort order of tmpColumnList decides which column wins when labels overlap.
                for (int m = 0; m < tmpColumnList.size(); m++)
                {
                    if (((UserColumn) tmpColumnList.get(m)).matchFlag != 1)
                    {
                        int h = tmpStr.indexOf(((UserColumn) tmpColumnList.get(m)).displayName);
                        if (h >= 0)
                        {
                            // Example: for the text [Name] and a column with displayName Name and
                            // columnName name, the segment becomes <input type="text"
                            // name="control_id_name"  value="Name">, so the label becomes the
                            // default value.
                            String tmp_mx_input = "<input type=\"text\" name=\"control_id_" + ((UserColumn) tmpColumnList.get(m)).columnName + "\"  value=\""
                                    + ((UserColumn) tmpColumnList.get(m)).displayName + "\">";
                            tmpStr = tmpStr.substring(0, h) + tmp_mx_input + tmpStr.substring(h + ((UserColumn) tmpColumnList.get(m)).displayName.length(), tmpStr.length());
                            break;
                        }
                    }
                }
                // Bracket text that matches no column stays as plain text, only without its
                // brackets.
                word_template = tmp_prefix + tmpStr + tmp_suffix;
            }
            else
            {
                break;
            }
        }
        // The finished body is wrapped in a bordered table with id bill_main_table; save stores
        // this string as the template of all four bills.
        String newWordTemplate = "<table id=\"bill_main_table\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>" + word_template + " </table> ";
        return newWordTemplate;
    }

    /**
     * 生成用户列的HTML表格
     * 从模板中解析[列名]标记, 查询或创建用户列, 生成列定义表格
     */
    public final String buildColumnTableHtml() throws Exception
    {
        ArrayList tmpColumnList = new ArrayList();
        // Existing columns are loaded only once a table name exists; before that, every label in
        // the template becomes a new column.
        if (!WebUtil.isBlank(tableName))
        {
            tmpColumnList = UserColumn.loadColumns(wordId);
            // Loaded columns start flagged 1, and only columns whose matchFlag ends up other than
            // 1 get a row in the grid below.
            for (int f = 0; f < tmpColumnList.size(); f++)
            {
                ((UserColumn) tmpColumnList.get(f)).matchFlag = 1;
            }
        }
        String tmpStr;
        String tmpStr1;
        String tmpStr2;
        int j = 0;
        int k = 0;
        int w = 0;
        LowerCaseMap colHash = new LowerCaseMap();
        // Records every label found in this scan, through getIgnoreCase and putIgnoreCase, to
        // catch repeats and to count the labels.
        LowerCaseMap colIndexMap = new LowerCaseMap();
        for (int f = 0; f < tmpColumnList.size(); f++)
        {
            colHash.putIgnoreCase(((UserColumn) tmpColumnList.get(f)).displayName, ((UserColumn) tmpColumnList.get(f)).displayName);
        }

        tmpStr = template;
        if (WebUtil.isBlank(tmpStr))
        {
            throw new Exception(" WORD模板不允许为空,请修改业务定义！");
        }
        // Same scan as in save: take the text between the first [ and the first ], strip the HTML
        // tags, then continue after the ].
        while (true)
        {
            j = tmpStr.indexOf("[");
            k = tmpStr.indexOf("]");
            if (j >= 0 && k >= 0)
            {
                tmpStr1 = tmpStr.substring(j + 1, k);
                // Tags inside the brackets are removed before comparing, so [<b>Name</b>] yields
                // the label Name.
                tmpStr2 = WebUtil.stripHtmlTags(tmpStr1);
                if (!WebUtil.isBlank(tmpStr2))
                {
                    String tmpCol = (String) colIndexMap.getIgnoreCase(tmpStr2);
                    // A label seen twice in the template, as looked up through getIgnoreCase,
                    // aborts the call before anything is saved.
                    if (!WebUtil.isBlank(tmpCol))
                    {
                        throw new Exception("你定义的列名称[" + tmpStr2 + "]重复了！");
                    }
                    else
                    {
                        colIndexMap.putIgnoreCase(tmpStr2, tmpStr2);
                        // A label without an existing column gets a new UserColumn, positioned at
                        // the current list size plus one; with two loaded columns, the first new
                        // one gets 3.
                        if (!UserColumn.hasDisplayName(tmpStr2, tmpColumnList))
                        {
                            UserColumn tmpColumn = new UserColumn();
                            tmpColumn.initColumn(tmpStr2, wordId, tmpColumnList.size() + 1);
                            tmpColumnList.add(tmpColumn);
                        }
                    }

                }
                tmpStr = tmpStr.substring(k + 1);
            }
            else
            {
                break;
            }
        }
        // An empty map means the template held no non-blank bracketed label.
        if (colIndexMap.size() == 0)
        {
            throw new Exception(" 没有查找出你定义的业务列名称,请检查你列名称是否用西文\"[]\"进行的定义,例如\"姓名\"的定义方式为:[姓名]！");
        }

        // markCreatedColumns and saveColumns run only after every template check above has passed,
        // so a thrown template error leaves nothing saved.
        UserColumn.markCreatedColumns(tmpColumnList, tableName);
        UserColumn.saveColumns(tmpColumnList);

        String tmpValue = "";
        String coulmeType = "0";
        int k2 = 0;
        String bdxm = "";
        // tmpStr is reused from here on as the line break appended after each generated tag.
        tmpStr = "\r\n";
        StringBuffer outHTML = new StringBuffer();
        outHTML.append("<table class=\"list_result_table\"  border=\"0\" >" + tmpStr);

        for (w = 0; w < tmpColumnList.size(); w++)
        {
            // k2 counts the rendered rows, so a header row precedes the 1st, 11th, 21st row and so
            // on; 23 unmatched columns give three header rows.
            if (k2 % 10 == 0 && ((UserColumn) tmpColumnList.get(w)).matchFlag != 1)
            {
                outHTML.append("<tr class='list_result_title_tr'>" + tmpStr);
                outHTML.append("          <td  align='center' nowrap  width='8%'> 列名称  </td> " + tmpStr);

                outHTML.append("          <td  align='center' nowrap  width='8%'> 数据类型  </td> " + tmpStr);

                outHTML.append("          <td  align='center' nowrap  width='8%'> 小数位数  </td> " + tmpStr);

                outHTML.append("          <td  align='center' nowrap  width='8%'> 项目类型  </td> " + tmpStr);

                outHTML.append("          <td  align='center' nowrap  width='8%'> 必录项  </td> " + tmpStr);
                outHTML.append("          <td  align='center' nowrap  width='8%'> 唯一项  </td> " + tmpStr);
                outHTML.append("          <td  align='center' nowrap  width='8%'> 合计项  </td> " + tmpStr);

                // This second column-name heading labels the repeated display-name cell written
                // after the three checkboxes.
                outHTML.append("          <td  align='center' nowrap  width='8%'> 列名称  </td> " + tmpStr);
                outHTML.append("          <td  align='center' nowrap  width='15%'> 选项内容（用西文的“,”分隔）   </td> " + tmpStr);
                outHTML.append("          <td  align='center' nowrap  width='9%'> 系统默认定义  </td> " + tmpStr);
                outHTML.append("          <td  align='center' nowrap  width='9%'> 常量默认定义  </td> " + tmpStr);
                outHTML.append("          <td  align='center' nowrap  width='9%'> 长度  </td> " + tmpStr);

                outHTML.append("\t\t</tr>" + tmpStr);
            }
            // Every input name below is a prefix plus the column id, and save reads the same
            // prefixes back, so renaming one here needs the same change there.
            if (((UserColumn) tmpColumnList.get(w)).matchFlag != 1)
            {
                k2 = k2 + 1;
                outHTML.append("\t\t\t<tr >" + tmpStr);

                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + ((UserColumn) tmpColumnList.get(w)).displayName + "&nbsp;" + "</td>" + tmpStr);

                // A column whose isCreate is "1" shows its type as translated text only, which is
                // why save reads colume_type_ only for columns not created.
                if (((UserColumn) tmpColumnList.get(w)).isCreate.equalsIgnoreCase("1"))
                { // 已经建好的列
                    coulmeType = OptionService.translateCodes("011", ((UserColumn) tmpColumnList.get(w)).columnType);
                }
                else
                {
                    coulmeType = "<select name=\"colume_type_" + ((UserColumn) tmpColumnList.get(w)).id + "\">"
                            + OptionService.buildSelectHtml("", "011", null, ((UserColumn) tmpColumnList.get(w)).columnType, "0", "0") + "</select>";
                }

                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + coulmeType + "&nbsp;" + "</td>" + tmpStr);

                tmpValue = "";
                // The decimals box is prefilled only for column types "2" and "6"; for other types
                // it starts empty.
                if (((UserColumn) tmpColumnList.get(w)).columnType.equalsIgnoreCase("2") || ((UserColumn) tmpColumnList.get(w)).columnType.equalsIgnoreCase("6"))
                {
                    tmpValue = ((UserColumn) tmpColumnList.get(w)).decimalNum;
                }
                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + "<input onFocus=\"this.select()\"  name=\"decimal_num_" + ((UserColumn) tmpColumnList.get(w)).id + "\" value=\"" + tmpValue + "\""
                        + " regName =\"小数位数\"" + "  reg = \"_int_\"" + "\"  type=\"text\" size=8" + " >" + "&nbsp;</td>" + tmpStr);

                // Item type follows the same rule as column type: text for created columns, a
                // select for the rest.
                if (((UserColumn) tmpColumnList.get(w)).isCreate.equalsIgnoreCase("1"))
                { // 已经建好的列
                    bdxm = OptionService.translateCodes("uwdxmlx", ((UserColumn) tmpColumnList.get(w)).itemType);
                }
                else
                {
                    bdxm = "<select name=\"item_type_" + ((UserColumn) tmpColumnList.get(w)).id + "\">"
                            + OptionService.buildSelectHtml("", "uwdxmlx", null, ((UserColumn) tmpColumnList.get(w)).itemType, "0", "0") + "</select>";

                }
                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + bdxm + "&nbsp;</td>" + tmpStr);

                tmpStr1 = " ";
                // Each checkbox posts value 1 only when ticked; save treats any non-blank
                // parameter as "1" and a missing one as "0".
                if (((UserColumn) tmpColumnList.get(w)).isRequired.equalsIgnoreCase("1"))
                {
                    tmpStr1 = " checked ";
                } // end if

                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + "<input name=\"is_required_" + ((UserColumn) tmpColumnList.get(w)).id + "\" type=\"checkbox\" " + "id=\"ccc\" value=\"1\" " + tmpStr1 + " > " + "&nbsp;</td>" + tmpStr);

                tmpStr1 = " ";
                if (((UserColumn) tmpColumnList.get(w)).isUnique.equalsIgnoreCase("1"))
                {
                    tmpStr1 = " checked ";
                } // end if

                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + "<input name=\"is_unique_" + ((UserColumn) tmpColumnList.get(w)).id + "\" type=\"checkbox\" " + "id=\"ccc\" value=\"1\" " + tmpStr1 + " > " + "&nbsp;</td>" + tmpStr);

                tmpStr1 = " ";
                if (((UserColumn) tmpColumnList.get(w)).isRequiredSum.equalsIgnoreCase("1"))
                {
                    tmpStr1 = " checked ";
                } // end if

                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + "<input name=\"is_required_sum_" + ((UserColumn) tmpColumnList.get(w)).id + "\" type=\"checkbox\" " + "id=\"ccc\" value=\"1\" " + tmpStr1 + " > " + "&nbsp;</td>" + tmpStr);

                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + ((UserColumn) tmpColumnList.get(w)).displayName + "&nbsp;" + "</td>" + tmpStr);
                // Option contents of created columns are shown as read-only escaped text; save
                // reads option_value_ only for columns not yet created.
                if (((UserColumn) tmpColumnList.get(w)).isCreate.equalsIgnoreCase("1"))
                {
                    tmpStr2 = escapeHtml(((UserColumn) tmpColumnList.get(w)).optionValue);
                }
                else
                {
                    tmpStr2 = " <input onFocus=\"this.select()\" name=\"option_value_" + ((UserColumn) tmpColumnList.get(w)).id + "\"  type=\"text\" " + " regName =\"选项内容\"   " + " value=\"" + escapeHtml(((UserColumn) tmpColumnList.get(w)).optionValue) + "\" size=30 >";
                }
                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + tmpStr2 + "&nbsp;" + "</td>" + tmpStr);

                // The system default select is editable for every column, created or not, and save
                // reads it for all of them.
                outHTML.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + "<select name=\"xtdefaultdefine_" + ((UserColumn) tmpColumnList.get(w)).id + "\">" + OptionService.buildSelectHtml("", "014", null, ((UserColumn) tmpColumnList.get(w)).xtDefaultDefine, "0", "0") + "</select>" + "&nbsp;" + "</td>" + tmpStr);

                outHTML.append("<td  class=" + "'list_result_td00'" + "  align=left> " + " <input onFocus=\"this.select()\" name=\"finaldefine_" + ((UserColumn) tmpColumnList.get(w)).id + "\"  type=\"text\" " + " regName =\"常量默认定义\"   " + " value=\"" + escapeHtml(((UserColumn) tmpColumnList.get(w)).finalDefine) + "\" size=10>" + "\t</td>  \t" + tmpStr);

                // The cell under the length heading edits sortOrder; save parses col_line_<id>
                // back into sortOrder and writes it to col_line in xt_tables_define.
                outHTML.append("<td  class=" + "'list_result_td01'" + "  align=left> " + " <input onFocus=\"this.select()\" name=\"col_line_" + ((UserColumn) tmpColumnList.get(w)).id + "\"  type=\"text\" " + " regName =\"列的长度\"   " + " value=\"" + ((UserColumn) tmpColumnList.get(w)).sortOrder + "\" size=10>" + "\t</td>  \t" + tmpStr);
            }
        }
        outHTML.append("</table>");
        return outHTML.toString();
    }

    /**
     * Escapes the five HTML-special characters and passes null through as null. & is replaced
     * first so the entities added by the later replacements are not escaped again: <a&"b> becomes
     * &lt;a&amp;&quot;b&gt;.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
        {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * WORD业务保存入口: 从HTTP请求中读取参数, 分配表名, 解析模板,
     * 创建数据库表, 生成单据模板
     */
    public static void loadAndSave(HttpServletRequest request) throws Exception
    {
        // Only the id is read here; save reads the per-column settings from the same request.
        String id = request.getParameter("id");

        // load must run first, because save relies on the template, wordName, wordId and tableName
        // it fills.
        WordDefine def = WordDefine.load(id);

        def.save(request);

    } // end function

    /**
     * Settles the table name, reads the column settings from the request and checks the item
     * types. It then allocates option groups and runs one metadata batch, creates or scripts the
     * table and menu entry, and finally rewrites the bill templates.
     */
    private void save(HttpServletRequest request) throws Exception
    {
        PinyinInitials objPy = new PinyinInitials();
        String i_menu_id = "";
        String tmpStr;
        String tmpStr1;
        String tmpStr2;

        if (WebUtil.isBlank(tableName))
        {
            // The name is wordu_ plus the lowercased initials of wordName, cut to 14 characters
            // when over 15: initials abcdefghij give wordu_abcdefghij (16 characters), which
            // becomes wordu_abcdefgh.
            String tmpTableName = "wordu_" + objPy.convertToInitials(wordName).toLowerCase();
            if (tmpTableName.length() > 15)
            {
                tmpTableName = tmpTableName.substring(0, 14);
            }
            // tableName is assigned before the columns are marked, so markCreatedColumns and every
            // SQL string below use the generated name.
            tableName = TableDefinition.uniqueTableName(tmpTableName); // 自动生成表名
            
        } // end if

        boolean haveShCol = false;
        boolean haveHzrCol = false;
        ArrayList tmpColumnList = new ArrayList();
        tmpColumnList = UserColumn.loadColumns(wordId);
        // Every loaded column starts with matchFlag 1, the same starting state as in
        // buildColumnTableHtml.
        for (int f = 0; f < tmpColumnList.size(); f++)
        {
            ((UserColumn) tmpColumnList.get(f)).matchFlag = 1;
        }
        tmpStr = template;
        if (WebUtil.isBlank(tmpStr))
        {
            throw new Exception(" WORD模板不允许为空,请修改业务定义！");
        }

        int j = 0;
        int k = 0;
        // Same bracket scan as buildColumnTableHtml, but without the repeat check or column
        // creation, so a label added to the template after the grid was built gets no column here.
        while (true)
        {
            j = tmpStr.indexOf("[");
            k = tmpStr.indexOf("]");
            if (j >= 0 && k >= 0)
            {
                tmpStr1 = tmpStr.substring(j + 1, k);

                tmpStr2 = WebUtil.stripHtmlTags(tmpStr1);
                if (!WebUtil.isBlank(tmpStr2))
                {
                    // The boolean result is discarded here, unlike in buildColumnTableHtml, where
                    // false adds a new column.
                    UserColumn.hasDisplayName(tmpStr2, tmpColumnList);
                }
                tmpStr = tmpStr.substring(k + 1);
            }
            else
            {
                break;
            }
        }
        UserColumn.markCreatedColumns(tmpColumnList, tableName);

        // Type, item type and option contents are read from the request only for columns not yet
        // created; the remaining settings are overwritten from the request for every column.
        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            // 从请求中读取列定义
            boolean createdCol = "1".equalsIgnoreCase(((UserColumn) tmpColumnList.get(w)).isCreate);
            if (!createdCol)
            {
                ((UserColumn) tmpColumnList.get(w)).columnType = request.getParameter("colume_type_" + ((UserColumn) tmpColumnList.get(w)).id);
            }
            // A missing or blank type becomes "1".
            if (WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).columnType))
            {
                ((UserColumn) tmpColumnList.get(w)).columnType = "1";
            }
            ((UserColumn) tmpColumnList.get(w)).decimalNum = request.getParameter("decimal_num_" + ((UserColumn) tmpColumnList.get(w)).id);
            ((UserColumn) tmpColumnList.get(w)).decimalNum = String.valueOf(WebUtil.parseIntSafe(((UserColumn) tmpColumnList.get(w)).decimalNum));
            if (!createdCol)
            {
                ((UserColumn) tmpColumnList.get(w)).itemType = request.getParameter("item_type_" + ((UserColumn) tmpColumnList.get(w)).id);
            }
            // A blank item type is set to an empty string, so itemType is never null from here on.
            if (WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemType))
            {
                ((UserColumn) tmpColumnList.get(w)).itemType = "";
            }

            // Unticked checkboxes are not posted, so a null or blank parameter means "0".
            tmpStr = request.getParameter("is_required_" + ((UserColumn) tmpColumnList.get(w)).id);
            if (WebUtil.isBlank(tmpStr))
            {
                ((UserColumn) tmpColumnList.get(w)).isRequired = "0";
            }
            else
            {
                ((UserColumn) tmpColumnList.get(w)).isRequired = "1";
            }
            tmpStr = request.getParameter("is_unique_" + ((UserColumn) tmpColumnList.get(w)).id);
            if (WebUtil.isBlank(tmpStr))
            {
                ((UserColumn) tmpColumnList.get(w)).isUnique = "0";
            }
            else
            {
                ((UserColumn) tmpColumnList.get(w)).isUnique = "1";
            }

            tmpStr = request.getParameter("is_required_sum_" + ((UserColumn) tmpColumnList.get(w)).id);
            if (WebUtil.isBlank(tmpStr))
            {
                ((UserColumn) tmpColumnList.get(w)).isRequiredSum = "0";
            }
            else
            {
                ((UserColumn) tmpColumnList.get(w)).isRequiredSum = "1";
            }
            if (!createdCol)
            {
                ((UserColumn) tmpColumnList.get(w)).optionValue = request.getParameter("option_value_" + ((UserColumn) tmpColumnList.get(w)).id);
            }

            ((UserColumn) tmpColumnList.get(w)).xtDefaultDefine = request.getParameter("xtdefaultdefine_" + ((UserColumn) tmpColumnList.get(w)).id);
            ((UserColumn) tmpColumnList.get(w)).finalDefine = request.getParameter("finaldefine_" + ((UserColumn) tmpColumnList.get(w)).id);
            ((UserColumn) tmpColumnList.get(w)).sortOrder = WebUtil.parseIntSafe(request.getParameter("col_line_" + ((UserColumn) tmpColumnList.get(w)).id));
        } // end for

        // A column with an item type takes that item type as its column name, so an item type lrrq
        // gives the column lrrq whatever its label is.
        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            // 对于那些系统自动定义的列,强制让列名 = 项目类型
            if (!WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemType))
            {
                ((UserColumn) tmpColumnList.get(w)).columnName = ((UserColumn) tmpColumnList.get(w)).itemType;
                // shr or shrq sets haveShCol, and hzr or hzrq sets haveHzrCol, both compared
                // without regard to case.
                if (((UserColumn) tmpColumnList.get(w)).itemType.equalsIgnoreCase("shr") || ((UserColumn) tmpColumnList.get(w)).itemType.equalsIgnoreCase("shrq"))
                {
                    haveShCol = true;
                }
                if (((UserColumn) tmpColumnList.get(w)).itemType.equalsIgnoreCase("hzr") || ((UserColumn) tmpColumnList.get(w)).itemType.equalsIgnoreCase("hzrq"))
                {
                    haveHzrCol = true;
                }
                if (((UserColumn) tmpColumnList.get(w)).itemType.equalsIgnoreCase("lrbm") || ((UserColumn) tmpColumnList.get(w)).itemType.equalsIgnoreCase("lrr") || ((UserColumn) tmpColumnList.get(w)).itemType.equalsIgnoreCase("lrrq"))
                {

                }
            } // end if

        } // end for

        // An hzr or hzrq column without any shr or shrq column is rejected before any SQL runs.
        if (haveHzrCol && !haveShCol)
        {
            throw new Exception("有核准时,必须现有审核信息!");
        }
        // Both flags are recomputed from the columns, replacing the values load read from hzbz and
        // shbz.
        if (haveHzrCol)
        {
            this.approveFlag = "1";
        }
        else
        {
            this.approveFlag = "0";
        }
        if (haveShCol)
        {
            this.auditFlag = "1";
        }
        else
        {
            this.auditFlag = "0";
        }

        // Row numbers in this error are 1-based list positions, so a repeat at index 4 is reported
        // as row 5.
        LowerCaseMap tmpItemTypeColSet = new LowerCaseMap();
        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            tmpStr1 = ((UserColumn) tmpColumnList.get(w)).itemType;
            if (!WebUtil.isBlank(tmpStr1)) // 表示是固定项目类型
            { // 检查项目类型有没有重复的
                String tmpItemName = (String) tmpItemTypeColSet.getIgnoreCase(tmpStr1);
                if (!WebUtil.isBlank(tmpItemName))
                {
                    throw new Exception("第" + String.valueOf(w + 1) + "行的项目类型重复了");
                }
                tmpItemTypeColSet.putIgnoreCase(tmpStr1, tmpStr1);
            }
        } // end for

        // Repeated names get the first free numeric suffix, checked through getIgnoreCase: a, a, a
        // become a, a0, a1. Names set from item types above take part in this check.
        LowerCaseMap tmpColSet = new LowerCaseMap();
        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            tmpStr1 = ((UserColumn) tmpColumnList.get(w)).columnName;
            if (!WebUtil.isBlank((String) tmpColSet.getIgnoreCase(tmpStr1)))
            { // 如果列名称已经存在,就将列名称处理成带序号的

                int h = 0;
                while (true)
                {
                    if (WebUtil.isBlank((String) tmpColSet.getIgnoreCase(tmpStr1 + String.valueOf(h))))
                    { // 如果名称不存在了,就跳出循环
                        break;
                    }
                    h = h + 1;
                }
                tmpStr1 = tmpStr1 + String.valueOf(h);
                ((UserColumn) tmpColumnList.get(w)).columnName = tmpStr1;
            }
            tmpColSet.putIgnoreCase(((UserColumn) tmpColumnList.get(w)).columnName, ((UserColumn) tmpColumnList.get(w)).columnName);
        }

        // combSql follows every statement, so the batches below can be joined and run in one
        // executeUpdate call.
        String combSql = " \r\n ";
        String delCombSql = "";
        String addCombSql = "";
        // Option group ids are searched from 3000 up to 4999.
        int tmpCombSourceId = 3000;
        LowerCaseMap combSourceUsedMap = new LowerCaseMap();
        String combSourceId = "";
        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            // Only columns with option contents, no item type and not yet created get a new option
            // group.
            if (!WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).optionValue) && WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemType) && !"1".equalsIgnoreCase(((UserColumn) tmpColumnList.get(w)).isCreate))
            {
                combSourceId = (String) combSourceUsedMap.getIgnoreCase(((UserColumn) tmpColumnList.get(w)).optionValue);
                if (WebUtil.isBlank(combSourceId)) // 表示选项内容还没有对应的代码组
                {
                    // 搜索一个可用的代码组id
                    combSourceId = "";
                    // The search resumes after the id chosen for the previous column. The inserts
                    // for that id are only appended to addCombSql and run at the end, so until
                    // then the database still reports it as free.
                    for (int ids = tmpCombSourceId; ids < 5000; ids++)
                    {
                        String[] tmpValNo;
                        if ((tmpValNo = SqlQuery.queryRows("select id from xt_option_code where id = '" + String.valueOf(ids) + "'")) == null || tmpValNo.length == 0)
                        {
                            combSourceId = String.valueOf(ids);
                            tmpCombSourceId = ids + 1;
                            break;
                        }
                    }
                    // When no id in the range is free, the column's options are cleared and the
                    // break leaves the column loop, so later columns are not handled here either.
                    if (WebUtil.isBlank(combSourceId))
                    {
                        ((UserColumn) tmpColumnList.get(w)).optionValue = "";
                        break;
                    }
                    // The group name is derived from wordName and the column label, and the new
                    // option source id is stored on the column for the metadata rows below.
                    String tmpGroupName = BillTemplateUtil.generateUniqueGroupName(wordName + "-" + ((UserColumn) tmpColumnList.get(w)).displayName);
                    String tmpOptionSourceId = WebUtil.generateSerialId();
                    ((UserColumn) tmpColumnList.get(w)).itemOptionSourceId = tmpOptionSourceId;
                    // Each insert has a matching delete in delCombSql. At execution the deletes
                    // run first, so any leftover row with the same id is cleared before the
                    // insert.
                    delCombSql = delCombSql + "  delete xt_option_group where id = '" + combSourceId + "' " + combSql;
                    addCombSql = addCombSql + "  insert xt_option_group (id,group_name,template,sdzd)  values ('" + combSourceId + "','" + WebUtil.escapeSqlQuote(tmpGroupName) + "','4','1') " + combSql;

                    delCombSql = delCombSql + " delete xt_option_source where id = '" + tmpOptionSourceId + "' " + combSql;
                    // The source reads code_value, code_title and code_order from xt_option_code
                    // rows of this group name with enabled = '1' and ischild = '1'; quotes inside
                    // the filter literal are doubled.
                    addCombSql = addCombSql + " insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)" + "values ('" + tmpOptionSourceId + "','" + WebUtil.escapeSqlQuote(tmpGroupName) + "','xt_option_code','code_value','code_title','code_order'" + ",'enabled = ''1'' and group_name=''" + WebUtil.escapeSqlQuote(tmpGroupName) + "'' and ischild =''1'''" + ",'1','0','4','1','0','" + WebUtil.escapeSqlQuote(tmpGroupName) + "','0') " + combSql;

                    // The like pattern removes the group's header id and every child id, for
                    // example 3000 and 30000001.
                    delCombSql = delCombSql + " delete xt_option_code where id like '" + combSourceId + "%' " + combSql;
                    // Header row of the group, with ischild 0, so the source filter above leaves
                    // it out.
                    addCombSql = addCombSql + " insert xt_option_code (id,group_name,ischild)" + "values('" + combSourceId + "','" + WebUtil.escapeSqlQuote(tmpGroupName) + "','0') " + combSql;

                    String[] tmpValue = WebUtil.splitTrimmed(((UserColumn) tmpColumnList.get(w)).optionValue, ",");

                    // Splitting on a separator the text does not contain, such as a;b, yields one
                    // element and is rejected.
                    if (tmpValue.length == 1)
                    {
                        throw new Exception("第" + String.valueOf(w + 1) + "行的选项内容只有一个，你可能用的分隔符号不正确，请用(用西文的‘,’分隔)!");
                    }

                    for (int k2 = 0; k2 < tmpValue.length; k2++)
                    { // 选项
                        tmpStr1 = String.valueOf(k2 + 1);
                        j = tmpStr1.length(); // 还要补的位数
                        // Child ids are the group id plus a four-digit counter: the 1st option
                        // gets 0001 and id 30000001, and the 12th gets 0012.
                        tmpStr2 = WebUtil.repeatChar('0', 4 - j) + tmpStr1;
                        addCombSql = addCombSql + " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) values ('" + combSourceId + tmpStr2 + "','" + WebUtil.escapeSqlQuote(tmpGroupName) + "','" + tmpStr2 + "','" + WebUtil.escapeSqlQuote(tmpValue[k2]) + "','" + tmpStr2 + "','1') " + combSql;
                    } // end for
                }
                else
                {
                    ((UserColumn) tmpColumnList.get(w)).itemOptionSourceId = ((UserColumn) tmpColumnList.get(WebUtil.parseIntSafe(combSourceId))).itemOptionSourceId;
                }
            }
        }

        // The option statements come first, followed by setting table_name in xt_uword_define to
        // the possibly new table name.
        String addTableDefineSql = addCombSql + "update xt_uword_define set table_name = '" + tableName + "' where id = '" + wordId + "'" + combSql;

        // name_col takes the first required column, falling back to the first column in the list.
        String tempRequiredColName = ((UserColumn) tmpColumnList.get(0)).columnName;
        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            if (((UserColumn) tmpColumnList.get(w)).isRequired.equalsIgnoreCase("1"))
            {
                tempRequiredColName = ((UserColumn) tmpColumnList.get(w)).columnName;
                break;
            }
        }

        // The xt_tables row is replaced by a delete followed by an insert in the same batch.
        String updateTablesSql = addTableDefineSql + " delete xt_tables where table_name = '" + tableName + "' " + combSql;

        // The row carries auditFlag and approveFlag as computed above and names lrrq as the date
        // column.
        updateTablesSql = updateTablesSql + " insert into xt_tables (id,table_name ,display_name ,enabled_control,shbz ,jzbz ,jlbz ,zdbz ,autokeyword,jiezbz ,qykz ,name_col ,date_col ,log_cols ,ywybz,ywbm_col_title ,ywy_col_title,czbz ,cpfzhs ,hzbz ,gbbz ,hongzibz ,zycols ,type ,description)" + "values('" + tableName + "','" + tableName + "','" + WebUtil.escapeSqlQuote(wordName) + "','0','" + auditFlag + "','0'," + "'1','0','1','0','','" + WebUtil.escapeSqlQuote(tempRequiredColName) + "','lrrq','','0','','','0','','" + approveFlag + "','0','0','','246','') " + combSql;
        // All xt_tables_define rows of the table are cleared before the rows below are inserted.
        String addTableDefineDetailSql = updateTablesSql + " delete xt_tables_define where table_name = '" + tableName + "' " + combSql;
        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            // Only columns with no item type and a matchFlag other than 1 get a row here.
            // row_index is the list position w, and matchFlag is also written as is_hidden.
            if (WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemType) && ((UserColumn) tmpColumnList.get(w)).matchFlag != 1)
            { // 如果不是固定项目(项目类型为空),且还不存在
                // 则将此列的定义保存到表定义
                String columnTypeNo = "020";
                if (!WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemOptionSourceId))
                {
                    columnTypeNo = "030";
                }
                if (((UserColumn) tmpColumnList.get(w)).columnType.equalsIgnoreCase("3"))
                { // 长文本
                    columnTypeNo = "130";
                }
                // autokeyword is "1" exactly when the column has an option source.
                String autoKeyWord = "0";
                if (!WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemOptionSourceId))
                {
                    autoKeyWord = "1";
                }

                // The row id is the table name followed by the column name, so wordu_abc and col1
                // give wordu_abccol1.
                addTableDefineDetailSql = addTableDefineDetailSql + "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj,col_line,is_hidden)values('" + WebUtil.escapeSqlQuote(tableName + ((UserColumn) tmpColumnList.get(w)).columnName) + "','" + tableName + "','" + String.valueOf(w) + "','" + WebUtil.escapeSqlQuote(((UserColumn) tmpColumnList.get(w)).columnName) + "','" + WebUtil.escapeSqlQuote(((UserColumn) tmpColumnList.get(w)).displayName) + "','" + WebUtil.escapeSqlQuote(((UserColumn) tmpColumnList.get(w)).columnType) + "','','" + ((UserColumn) tmpColumnList.get(w)).isRequired + "','" + ((UserColumn) tmpColumnList.get(w)).isUnique + "','0','0','0','','" + ((UserColumn) tmpColumnList.get(w)).itemOptionSourceId + "','0','0','1','1','1','1','1','" + autoKeyWord + "','0','','1','" + WebUtil.escapeSqlQuote(WebUtil.nullToEmpty(((UserColumn) tmpColumnList.get(w)).xtDefaultDefine)) + "','" + WebUtil.escapeSqlQuote(WebUtil.nullToEmpty(((UserColumn) tmpColumnList.get(w)).finalDefine)) + "','',"
                        + "'" + columnTypeNo + "','','',"
                        + "'" + ((UserColumn) tmpColumnList.get(w)).isRequiredSum + "','','',"
                        + "'','" + ((UserColumn) tmpColumnList.get(w)).decimalNum + "','','0','" + ((UserColumn) tmpColumnList.get(w)).sortOrder + "','" + ((UserColumn) tmpColumnList.get(w)).matchFlag + "')" + combSql;
            }
        } // end for
        // One call applies all metadata changes, deletes first: delCombSql, then the option
        // inserts, the xt_uword_define update, the xt_tables rows and the xt_tables_define rows.
        SqlUpdater.executeUpdate(delCombSql + addTableDefineDetailSql);

        String[] haveSqlArray;
        // A table not listed in view_yw_table_type gets a menu id and generated scripts; a listed
        // one goes to TableBuilder.createTable instead.
        if ((haveSqlArray = SqlQuery.queryRows("select * from view_yw_table_type where table_name='" + tableName + "'")) == null || haveSqlArray.length <= 0)
        {
            // The stored procedure runs before the highest menu id is read.
            SqlUpdater.executeUpdate("exec adjust_menu_tree_of_one_branch  '246100'");

            String[] maxMenuId;
            // Menu ids are six characters starting with 246. The query returns the maximum plus
            // one, or 0 once that would pass 246999; a maximum of 246123 gives 246124.
            if ((maxMenuId = SqlQuery.queryRows("select case when  convert (int, max(id))+1 >246999 then 0 else  convert (int, max(id))+1 end  from xt_menu_tree where id like '246%' and len(id) = 6"))[0].equalsIgnoreCase("0"))
            {
                throw new Exception("你超过了可以定义的最多自定义业务数量，请删除一部分无用的自定义业务，再添加!");
            }
            else
            {
                i_menu_id = maxMenuId[0];
            } // end if

            // True when any column has an option source; passed to the script generator.
            boolean optionRequred = false;
            for (int w = 0; w < tmpColumnList.size(); w++)
            { // 是否有列使用了通用选项
                if (!WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemOptionSourceId))
                {
                    optionRequred = true;
                    break;
                }
            }
            (new BillScriptGenerator()).generate(tableName, i_menu_id, true, optionRequred, false);
        }
        else
        {
            TableBuilder.createTable(tableName);
        }

        // ///////////////保存列信息
        UserColumn.saveColumns(tmpColumnList);

        // ///////////////处理此表单的录入模板
        String menuScript = "";
        // The four bill ids share the table-name prefix and are updated together below.
        String tmpIdSet = "'" + tableName + "_addBill','" + tableName + "_detailBill','" + tableName + "_printBill','" + tableName + "_updateBill'";

        // Sorting uses UserColumn's natural order, which decides the column injectColumnInputs
        // matches first inside each bracket.
        Collections.sort(tmpColumnList);
        String new_word_template = injectColumnInputs(tmpColumnList, template);
        // All four bills receive the same generated template.
        menuScript = menuScript + "update xt_bills set bill_template = '" + WebUtil.escapeSqlQuote(new_word_template) + "' where id in (" + tmpIdSet + ")" + combSql;

        // xt_bills_after_adjust is refreshed in the same batch by deleting the four ids and
        // copying bill_template from xt_bills, after the update above, so it gets the new
        // template.
        menuScript = menuScript + " delete xt_bills_after_adjust where id  in ('" + tableName + "_addBill','" + tableName + "_detailBill','" + tableName + "_printBill','" + tableName + "_updateBill') " + combSql;
        menuScript = menuScript + " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id in ('" + tableName + "_addBill','" + tableName + "_detailBill','" + tableName + "_printBill','" + tableName + "_updateBill') " + combSql;

        // Runs before menuScript executes; if it throws, the template updates are not applied.
        UserColumn.buildGrantScripts(tableName, wordId);
        SqlUpdater.executeUpdate(menuScript);

    } // end sub

    /**
     * 删除WORD业务定义: 先删除其列、选项和相关表, 再删除定义本身
     */
    public static void delete(HttpServletRequest request) throws Exception
    {
        // Columns and options are removed before the definition row, because
        // deleteColumnsAndOptions reads table_name from that row.
        String id = request.getParameter("id");
        deleteColumnsAndOptions(request);

        SqlUpdater.executeUpdate("delete xt_uword_define where id = '" + WebUtil.escapeSqlQuote(id) + "'");
    } // end function

    /**
     * 删除WORD定义的列和选项数据
     */
    public static void deleteColumnsAndOptions(HttpServletRequest request) throws Exception
    {
        // Empty value written to table_name on the definition row.
        String tmp_table_name = "";
        String combSql = " \r\n ";
        String id = request.getParameter("id");

        ArrayList tmpColumnList = new ArrayList();
        // Columns are loaded before any delete runs, because their option source ids are needed
        // below.
        tmpColumnList = UserColumn.loadColumns(id);

        String deleteDefineSql = "delete xt_uword_define_colume where fid = '" + WebUtil.escapeSqlQuote(id) + "'" + combSql;

        // This update is only appended to the batch, so the select below still reads the current
        // table name.
        deleteDefineSql = deleteDefineSql + "update xt_uword_define set table_name = '" + tmp_table_name + "' where id = '" + WebUtil.escapeSqlQuote(id) + "'" + combSql;

        // The stored table name drives the module SQL, the special script name and the table drop
        // below.
        String tableName = SqlQuery.queryRows("select table_name from xt_uword_define where id = '" + WebUtil.escapeSqlQuote(id) + "'")[0];

        for (int w = 0; w < tmpColumnList.size(); w++)
        {
            if (!WebUtil.isBlank(((UserColumn) tmpColumnList.get(w)).itemOptionSourceId)) // 表示已经分配了下拉框了
            { // 删除对应的通用选项
                String optionGroupName = "";
                String[] deleteOptionId;
                // The option source row gives the group name; when none is found, the group and
                // code deletes below use an empty group name.
                if ((deleteOptionId = SqlQuery.queryRows("select top 1 option_name from xt_option_source  where id = '" + ((UserColumn) tmpColumnList.get(w)).itemOptionSourceId + "'")) != null && deleteOptionId.length > 0)
                {
                    optionGroupName = deleteOptionId[0];
                }
                // 将此列的所有通用选项进行清除
                deleteDefineSql = deleteDefineSql + "  delete xt_option_group where group_name = '" + WebUtil.escapeSqlQuote(optionGroupName) + "' " + combSql;
                deleteDefineSql = deleteDefineSql + " delete xt_option_source where id = '" + ((UserColumn) tmpColumnList.get(w)).itemOptionSourceId + "' " + combSql;
                deleteDefineSql = deleteDefineSql + " delete xt_option_code where group_name = '" + WebUtil.escapeSqlQuote(optionGroupName) + "' " + combSql;
            } // end if

        } // end for
        // Only the first element of the returned array is appended to the batch.
        String[] tmp_sql_modul = ExcelColumnDefine.buildModulSql(tableName, id);
        // Column, definition, option and module deletes run in one call, before the script and
        // table clean-up below.
        SqlUpdater.executeUpdate(deleteDefineSql + tmp_sql_modul[0]);
        // 清除特殊挂接表信息
        SpecialDbScripts.deleteScriptByName("[" + tableName + "]特殊挂接");

        String[] deleteSqlArray;
        // Bill tables are dropped only when view_yw_table_type lists the table.
        if ((deleteSqlArray = SqlQuery.queryRows("select * from view_yw_table_type where table_name='" + tableName + "'")) != null && deleteSqlArray.length > 0) // 表示已经成功创建了表定义
        {
            BillTableDropper.dropBillTables(tableName, true, true, true, false);
        } // end if

    } // end function

}
