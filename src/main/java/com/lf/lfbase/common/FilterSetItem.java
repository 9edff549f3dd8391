/*
 * Builds and saves the page on which a user picks which hot-link fields a list filter offers and
 * in what order. renderFilterTable loads one item per enabled hot link, overlays the selections
 * and option flags stored in the template, sorts by order and renders a table row per item.
 * saveFilterValues reads that form back, turns each ticked row into FilterTemplateItem entries
 * with a type code and sort order, and stores them as a new type "3" template under a fresh id.
 * The input names written by the page and read by the save must stay in step.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Collections;

import com.lf.lfbase.util.WebUtil;

final public class FilterSetItem implements Comparable
{

	private String fieldName;// 字段英文名称

	private ListFilterItem column;// 对应的热点字段

	/**
	 * Sort key for compareTo: items saved in the template get their template position times ten,
	 * unsaved items 10000 plus ten times their hot-link position.
	 */
	private int order = 0;// 排序顺序

	private boolean selected = false;// 是否选中

	private boolean defaultOption = false;// 缺省选项

	private boolean optionB = false;// B选项

	private boolean optionC = false;// C选项

	/**
	 * Creates one item per hot link whose enabled flag is not "0", in the list's hot-link order,
	 * after applying the request's permissions to the list model; a null template gives an empty
	 * list.
	 */
	private static ArrayList loadItems(
			final FilterTemplate template,
			final javax.servlet.http.HttpServletRequest hsr) throws Exception
	{
		FilterSetItem item = null;
		final ArrayList items = new ArrayList();
		if (template == null)
			return items;
		// The list model comes from ConfigCache by the template's list id.
		final ListModel listDef = ConfigCache
				.getOrCreate(template.listId);
		listDef.applyPermissions(hsr);
		for (int i = 0; i < listDef.hotLinks.length; i++)
		{
			final ListFilterItem hl = listDef.hotLinks[i];
			// Only the value "0" disables a link; any other value, including blank, keeps it.
			if (hl.enabled.equalsIgnoreCase("0"))// 0表示不启用
				continue;
			item = new FilterSetItem();
			item.fieldName = hl.id;// HotLink字段id
			if (hl.itemDateFormat.equalsIgnoreCase("2")
					|| hl.itemDateFormat.equalsIgnoreCase("6"))
			{
				// ignore
			} else if (hl.itemDateFormat.equalsIgnoreCase("3"))// 3表示为日期区间
			{
				// ignore
			} else if (!WebUtil.isBlank(hl.itemPopupId))// 可弹出选择的
			{
				// do nothing
			} else if (!WebUtil.isBlank(hl.itemOptionId))// 可在下拉框中选择的
			{
				// do nothing
			} else
			{
				// do nothing
			}
			// Example: the third hot link (i = 2) gets 10020; saved items get i*10, which stays
			// below 10000 while the template has fewer than 1000 entries.
			item.order = 10000 + i * 10;// 未保存的项目排在已保存的项目之后
			item.column = hl;
			items.add(item);
		}

		return items;
	}

	/**
	 * Marks each item that appears in the template, moves it to the template's position and sets
	 * the option flag matching the saved type, then sorts; template entries with no enabled hot
	 * link are ignored.
	 */
	private static void applySavedValues(
			final ArrayList items,
			final FilterTemplate template)
	{
		// 应用保存的值
		for (int i = 0; i < template.items.size(); i++)
		{
			// A date-range field can appear several times (types 11, 12, 13); each occurrence adds
			// its flag and the last one decides the order.
			final FilterTemplateItem fi = (FilterTemplateItem) template.items.get(i);
			// Field names are matched ignoring case.
			final FilterSetItem item = findByFieldName(items, fi.itemId);
			if (item != null)
			{
				item.selected = true;
				// The template entry at index 3 gives order 30, which places it before every
				// unsaved item.
				item.order = i * 10;
				// 日期区间
				if (fi.type.equalsIgnoreCase("11"))
				{
					// Types 11, 21, 31, 41 and 51 set the default flag, 12, 32, 42 and 52 set
					// option B, 13 sets option C; any other type, such as 61, sets none.
					item.defaultOption = true;
				}
				// 历史日期
				else if (fi.type.equalsIgnoreCase("12"))
				{
					item.optionB = true;
				}
				// 将来日期
				else if (fi.type.equalsIgnoreCase("13"))
				{
					item.optionC = true;
				}
				// 年
				else if (fi.type.equalsIgnoreCase("21"))
				{
					item.defaultOption = true;
				}
				// 等于/包含
				else if (fi.type.equalsIgnoreCase("31"))
				{
					item.defaultOption = true;
				} else if (fi.type.equalsIgnoreCase("32"))
				{
					item.optionB = true;
				}
				// 选项选择：单选/多选
				else if (fi.type.equalsIgnoreCase("41"))
				{
					item.defaultOption = true;
				} else if (fi.type.equalsIgnoreCase("42"))
				{
					item.optionB = true;
				}
				// 弹出选择：单选/多选
				else if (fi.type.equalsIgnoreCase("51"))
				{
					item.defaultOption = true;
				} else if (fi.type.equalsIgnoreCase("52"))
				{
					item.optionB = true;
				}
			}
		}
		// 没有任何选项时使用缺省选项
		for (int i = 0; i < items.size(); i++)
		{
			// Afterwards every item has at least one flag set, so each rendered control has a
			// checked choice.
			if (!((FilterSetItem) items.get(i)).defaultOption
					&& !((FilterSetItem) items.get(i)).optionB
					&& !((FilterSetItem) items.get(i)).optionC)
			{
				((FilterSetItem) items.get(i)).defaultOption = true;
			}
		}
		// 排序
		Collections.sort(items);
	}

	/**
	 * 生成筛选类型控件。提交值的末位1表示缺省选项、2表示B选项、3表示C选项
	 */
	private String renderControl()
	{
		// The control's type is chosen in the same order as in saveFilterValues, so the submitted
		// names match what the save looks for.
		String result = null, strChecked = null;
		// 已有缺省过滤条件的字段不在这里显示
		if (!WebUtil.isBlank(column.defaultFilter))
		{
			// Fields with a default filter get no type choice; saveFilterValues stores them as
			// type "61".
			return "&nbsp;";
		}
		// Formats 2 and 6 offer no choice and are always saved as type "21".
		if (column.itemDateFormat.equalsIgnoreCase("2")
				|| column.itemDateFormat.equalsIgnoreCase("6"))
		{
			result = "&nbsp;";
		} else if (column.itemDateFormat.equalsIgnoreCase("3"))// 日期区间
		{
			strChecked = "";
			// 默认选择日期区间
			if (this.defaultOption)
				strChecked = " checked ";
			// The three date checkboxes are independent and each posts "1"; the save only checks
			// whether each one is present.
			result = "<input name=\"" + fieldName + "_11\" type=\"checkbox\" "
					+ " value=\"1\"  " + strChecked + "  > 日期区间";
			// 处理历史日期
			strChecked = "";
			if (this.optionB)
				strChecked = " checked ";
			result = result + "<input name=\"" + fieldName
					+ "_12\" type=\"checkbox\" " + " value=\"1\"  "
					+ strChecked + "  > 历史日期";
			// 处理将来日期
			strChecked = "";
			if (this.optionC)
				strChecked = " checked ";
			result = result + "<input name=\"" + fieldName
					+ "_13\" type=\"checkbox\" " + " value=\"1\"  "
					+ strChecked + "  > 将来日期";

		} else if (!WebUtil.isBlank(column.itemPopupId))// 选择弹出
		{// 51表示默认，52表示选项B
			// Popup fields post one radio group named field_51 whose value is 51 (single) or 52
			// (multiple); the default flag decides which starts checked.
			if (this.defaultOption)
				result = "<input name=\""
						+ fieldName
						+ "_51\" type=\"radio\" "
						+ " value=\"51\"    checked=\"checked\"   > 单选"
						+ "<input name=\"" + fieldName
						+ "_51\" type=\"radio\" "
						+ " value=\"52\"    > 多选";
			else
				result = "<input name=\""
						+ fieldName
						+ "_51\" type=\"radio\" "
						+ " value=\"51\" > 单选"
						+ "<input name=\""
						+ fieldName
						+ "_51\" type=\"radio\" "
						+ " value=\"52\"    checked=\"checked\"  > 多选";

		} else if (!WebUtil.isBlank(column.itemOptionId))// 选择项选择
		{// 41表示默认，42表示选项B
			// Option fields use the group field_41 with values 41 and 42.
			if (this.defaultOption)
				result = "<input name=\""
						+ fieldName
						+ "_41\" type=\"radio\" "
						+ " value=\"41\"    checked=\"checked\"   > 单选"
						+ "<input name=\"" + fieldName
						+ "_41\" type=\"radio\" "
						+ " value=\"42\"    > 多选";
			else
				result = "<input name=\""
						+ fieldName
						+ "_41\" type=\"radio\" "
						+ " value=\"41\" > 单选"
						+ "<input name=\""
						+ fieldName
						+ "_41\" type=\"radio\" "
						+ " value=\"42\"    checked=\"checked\"  > 多选";

		} else
		{// 31表示等于，32表示包含
			// Plain fields use the group field_31 with values 31 (equals) and 32 (contains).
			if (this.defaultOption)
				result = "<input name=\""
						+ fieldName
						+ "_31\" type=\"radio\" "
						+ " value=\"31\"    checked=\"checked\"   > 等于"
						+ "<input name=\"" + fieldName
						+ "_31\" type=\"radio\" "
						+ " value=\"32\"    > 包含";
			else
				result = "<input name=\""
						+ fieldName
						+ "_31\" type=\"radio\" "
						+ " value=\"31\" > 等于"
						+ "<input name=\""
						+ fieldName
						+ "_31\" type=\"radio\" "
						+ " value=\"32\"    checked=\"checked\"  > 包含";
		}
		return result;
	}

	/**
	 * 根据提交的筛选项生成并保存新的条件模板，返回新模板的id
	 */
	public static String saveFilterValues(
			final javax.servlet.http.HttpServletRequest hsr) throws Exception
	{

		// This hidden field is written by renderFilterTable and names the template being edited.
		final String filtertemplateid = hsr.getParameter("filtertemplateid");
		if (WebUtil.isBlank(filtertemplateid))
		{
			return "";
		}
		// Each save creates a new template id; the edited template itself is not changed.
		final String schemeId = WebUtil.generateSerialId();// 生成新的id

		// The items are rebuilt from the template's list so each posted field can be checked
		// against its hot-link definition.
		final FilterTemplate template = TemplateCache
				.getTemplate(filtertemplateid);// 得到过滤模板
		FilterSetItem item = null;

		final ArrayList items = loadItems(template, hsr);// FilterSetItem对象数组

		// 最后生成保存的模版
		FilterTemplateItem fi = null;
		final ArrayList list = new ArrayList();
		for (int i = 0; i < items.size(); i++)
		{
			item = (FilterSetItem) items.get(i);
			final ListFilterItem hl = item.column;
			// 如果没有填写，则跳过
			if (WebUtil.isBlank(hsr.getParameter(item.fieldName)))
				continue;
			// A default filter takes precedence over the field's format, and the field is saved as
			// type "61".
			if (!WebUtil.isBlank(hl.defaultFilter))// 已有缺省过滤条件
			{
				fi = new FilterTemplateItem(hl.id, "61");
				// The order comes from the row's order box, field_row_index.
				fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
						+ "_row_index"));// 保存的是字段排序信息
				list.add(fi);
			} else if (hl.itemDateFormat.equalsIgnoreCase("2")
					|| hl.itemDateFormat.equalsIgnoreCase("6"))
			{
				fi = new FilterTemplateItem(hl.id, "21");
				fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
						+ "_row_index"));// 保存的是字段排序信息
				list.add(fi);
			} else if (hl.itemDateFormat.equalsIgnoreCase("3"))// 3表示为日期区间
			{
				// A ticked date row yields one entry per ticked checkbox, all with the same order;
				// with none ticked it yields nothing.
				if (!WebUtil.isBlank(hsr.getParameter(item.fieldName + "_11")))// 日期区间
				{
					fi = new FilterTemplateItem(hl.id, "11");
					fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
							+ "_row_index"));// 保存的是字段排序信息
					list.add(fi);
				}
				if (!WebUtil.isBlank(hsr.getParameter(item.fieldName + "_12")))// 历史日期
				{
					fi = new FilterTemplateItem(hl.id, "12");
					fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
							+ "_row_index"));// 保存的是字段排序信息
					list.add(fi);
				}
				if (!WebUtil.isBlank(hsr.getParameter(item.fieldName + "_13")))// 将来日期
				{
					fi = new FilterTemplateItem(hl.id, "13");
					fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
							+ "_row_index"));// 保存的是字段排序信息
					list.add(fi);
				}
			} else if (!WebUtil.isBlank(hl.itemPopupId))// 可弹出选择的
			{
				final String astr = hsr.getParameter(item.fieldName + "_51");

				// Any value other than "51" is saved as "52".
				fi = new FilterTemplateItem(hl.id, (astr.equalsIgnoreCase("51")) ? "51"
						: "52");
				fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
						+ "_row_index"));// 保存的是字段排序信息
				list.add(fi);
			} else if (!WebUtil.isBlank(hl.itemOptionId))// 可在下拉框中选择的
			{
				final String astr = hsr.getParameter(item.fieldName + "_41");

				fi = new FilterTemplateItem(hl.id, (astr.equalsIgnoreCase("41")) ? "41"
						: "42");
				fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
						+ "_row_index"));// 保存的是字段排序信息
				list.add(fi);
			} else
			{
				final String astr = hsr.getParameter(item.fieldName + "_31");

				fi = new FilterTemplateItem(hl.id, (astr.equalsIgnoreCase("31")) ? "31"
						: "32");
				fi.sortOrder = WebUtil.parseIntSafe(hsr.getParameter(hl.id
						+ "_row_index"));// 保存的是字段排序信息
				list.add(fi);
			}
		} // end-of-for
		// 条件为空
		if (list.size() == 0)
			return "";

		// Sorted by sortOrder, ties broken by type code, so a date row's 11, 12 and 13 entries
		// keep that sequence.
		Collections.sort(list);// 按排序号排序

		// The copy keeps the template's other settings; its items, id and type are then replaced
		// before saving.
		final FilterTemplate tempSave = template.copy();// 复制一个模版，用来保存
		tempSave.templateId = schemeId;// 设定模板对象编号
		tempSave.items = list;
		tempSave.type = "3";
		tempSave.save();// 保存模板
		return schemeId;
	}

	/**
	 * Renders the settings table for a template, or a message text when the template id is
	 * unknown.
	 */
	static public String renderFilterTable(
			final String schemeId,
			final javax.servlet.http.HttpServletRequest hsr) throws Exception
	{

		final FilterTemplate template = TemplateCache
				.getTemplate(schemeId);
		if (template == null)
			return "没有找到默认的筛选项目！";

		final ArrayList items = loadItems(template, hsr);// FilterSetItem对象数组

		// The saved selections must be applied before rendering, because they set the checked
		// state, the order and the sort.
		applySavedValues(items, template);

		String s = null;
		final String newline = "\r\n";
		FilterSetItem item = null;

		s = "<table class=\"list_result_table\"  border=\"0\" >" + newline;

		// Carries the template id back to saveFilterValues.
		s += "<input  name=\"filtertemplateid\"  type=\"hidden\"  value=\""
				+ template.templateId + "\"  >";

		// 标题
		s += "<tr class='list_result_title_tr'>" + newline;
		s += "          <td  align='center' nowrap  width='10%'> &nbsp;  </td> "
				+ newline;
		s += "          <td  align='center' nowrap  width='20%'> 显示顺序号  </td> "
				+ newline;
		s += "          <td  align='center' nowrap  width='20%'> 筛选项名称  </td> "
				+ newline;
		s += "          <td  align='center' nowrap  width='40%'> 筛选类型  </td> "
				+ newline;
		s += "\t\t</tr>" + newline;
		for (int i = 0; i < items.size(); i++)
		{
			item = (FilterSetItem) items.get(i);
			s += "\t\t\t<tr >" + newline;
			String strChecked = " ";
			if (item.selected)
				strChecked = " checked ";

			// The row checkbox is named after the field and posts "1"; saveFilterValues skips rows
			// where it is missing.
			s += "\t\t\t\t<td  nowrap  class="
					+ ("'list_result_td00'")
					+ " >"
					+ ("<input name=\"" + item.fieldName
							+ "\" type=\"checkbox\" "
							+ "id=\"ccc\" value=\"1\" " + strChecked + " > ")
					+ "&nbsp;"
					+ "</td>" + newline;

			// The order box is prefilled with the item's order, for example 10020 for the third
			// unsaved hot link, and posts as field_row_index.
			s += "\t\t\t\t<td  nowrap  class="
					+ ("'list_result_td00'")
					+ " >"
					+ (" <input "
							+ "onFocus=\"this.select()\" name=\""
							+ item.fieldName
							+ "_row_index\"  type=\"text\" "
							+ " value=\""
							+ String.valueOf(item.order)
							+ "\" size=7 >")
					+ "&nbsp;"
					+ "</td>"
					+ newline;
			s += "\t\t\t\t<td  nowrap  class="
					+ ("'list_result_td01'")
					+ " >"
					+ item.column.itemTitle
					+ "&nbsp;"
					+ "</td>"
					+ newline;
			s += "\t\t\t\t<td  nowrap  class="
					+ ("'list_result_td00'")
					+ " >"
					+ item.renderControl()
					+ "&nbsp;"
					+ "</td>"
					+ newline;
			s += "\t\t\t</tr>" + newline;
		}
		s += "</table>";
		return s;

	}

	/**
	 * 按字段名查找项目
	 */
	private static FilterSetItem findByFieldName(
			final ArrayList items,
			final String fieldName)
	{
		// Linear search that returns the first item whose field name matches ignoring case, or
		// null.
		if (items == null || items.size() == 0)
			return null;
		for (int i = 0; i < items.size(); i++)
		{
			if (((FilterSetItem) items.get(i)).fieldName
					.equalsIgnoreCase(fieldName))
			{
				return ((FilterSetItem) items.get(i));
			}
		}
		return null;
	}

	/**
	 * Ascending by order.
	 */
	public int compareTo(final Object obj)
	{
		final FilterSetItem another = (FilterSetItem) obj;
		return this.order - another.order;
	}

}
