/*
 * Builds, persists and renders a configurable data list. load reads the list definition, menus,
 * keyword, filter, order and column items from the xt_list tables. init then binds that definition
 * to one request, choosing the filter template, user schemes, return chain and master record.
 * render, renderReadOnly and buildSearchForm turn the bound state into HTML, and the hidden inputs
 * and pickers they write are read back by init on the next submission, where is_reopen selects the
 * resubmission branch. init reads tableNames, listId and listItems set by load, and render refuses
 * to run until init has set modulId, so that call order is required.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.create.BillScriptGenerator;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.Pager;
import com.lf.lfbase.util.WebUtil;

/**
 * 列表主文件
 * */

public final class ListModel
{
	/**列表id*/
	public String 								listId;
	/**列表名称*/
	public String 								listTitle;
	/**显示的文本*/
	public String 								plainTitle = "";
	/**列表所用到的表名*/
	public String[] 							tableNames;
	/**用户选择的列名*/
	public String[] 							selectedItems;
	/**列表默认过滤器*/
	public String 								defaultFilter;
	/**其它业务属性*/
	public String 								otherProperty;
	/**列表部门权限列*/
	public String[] 							qxBmCols;
	/**列表人员权限列*/
	public String[] 							qxRyCols;
	/**列表加权限列是否允许为空*/
	public String 								enabledControl;
	/**列表显示行数*/
	public int 									displayRowsPerPage;
	/**列表打印行数*/
	public int 									printRowsPerPage;
	public boolean 								showSearchBar	= true;
	/**显示按钮栏*/
	public boolean 								showFilterBar	= true;
	/**底部菜单项目*/
	public ListMenuAction[] 					bottomLinks;
	/**热点字段*/
	public ListFilterItem[] 					hotLinks;
	/**关键字字段*/
	public KeywordItem[] 						keywordItems;
	/**列表项目*/
	public ArrayList 							listItems;
	/**列表上部菜单项目*/
	public ListMenuAction[]						topLinks;
	/**列表默认关键字*/
	public String 								keyword;
	/**列表排序字段*/
	public ArrayList							orderItems;
	/**主键列名*/
	public String 								idColumnName = "";
	/**
	 * Copied into tempSqlId of each top and bottom menu action just before that action is
	 * rendered.
	 */
	public String 								linkTarget;
	/**显示高级查询*/
	public String 								displayAdvanceSelect = "1";

	/**列表显示模式*/
	private String 								displayMode	= "normal";
	/**出口过滤值*/
	private String 								outFilterId	= "";

	/**列表jsp*/
	public String 								listJsp = "";
	/**列表Modul*/
	public String 								modulId = "";
	/**返回上级列表id*/
	private String								returnListId;
	/**返回上级参数*/
	private String								returnQuery;
	/**主Modul*/
	private MainRecordRef baseModul;
	/**主Modul*/
	private MainRecordRef	mainRef;

	// 内部工作变量
	public boolean 								filterChanged = false;
	/**筛选模板*/
	public FilterTemplate 						filterTemplate;
	/**用户筛选方案*/
	public ArrayList 							schemes;
	/**
	 * Per-user sort choice: created in init, toggled from the posted userSelectOrder on
	 * resubmission, and read by buildOrderHeader for the arrow and by buildOrderSql, which moves
	 * it to the front.
	 */
	private ListOrderItem 						userOrder;
	/**
	 * Looked up by main table name in init; when present, its displayText is appended to both
	 * titles and it is passed to the join builder in buildCountSql.
	 */
	public DateRangeControl 					listModul;
	/**
	 * Parallel to qxBmCols and filled by initCodeFlags: entry i is "1" when column i maps to a
	 * main-table list item of type 031 or 051, otherwise "0".
	 */
	public String[] 							qxBmCodeFlags;
	/**
	 * Parallel to qxRyCols, with the same "1"/"0" rule as qxBmCodeFlags.
	 */
	public String[] 							qxRyCodeFlags;
	/**
	 * Read by buildButtons as the key for the xt_option_code add link, and for the parent-code
	 * return link when longer than three characters.
	 */
	public String optionCode;
	/**
	 * Column picker markup built once near the end of init from selectedItems; buildSearchForm
	 * emits it only when displayAdvanceSelect is "1".
	 */
	public String selectItemHtml;
	public String remark;

	/**
	 * Returns the master record reference that init sets; it stays null on a model that was only
	 * loaded or copied.
	 */
	public final MainRecordRef getMainRef()
	{
		return mainRef;
	}

	/**
	 * Builds the link to the filter collection edit page, carrying list id, list jsp, module id
	 * and current template. outfilterid, the master table and id pair, and listretid are added
	 * only when non-blank. It reads filterTemplate, so it needs init first. Example: listId L1,
	 * listJsp list.jsp, modulId M1, template T1 and nothing else give the page path followed by
	 * list_id=L1&listjsp=list.jsp&modul_id=M1&filtertemplateid=T1.
	 */
	public final String buildListUrl()
	{
		String m_listUrl = "";
		m_listUrl = m_listUrl + "/emadmin/shared/filter_collection_edit.jsp?";
		m_listUrl = m_listUrl + "list_id=" + listId;
		m_listUrl = m_listUrl + "&listjsp=" + listJsp;
		m_listUrl = m_listUrl + "&modul_id=" + modulId;
		m_listUrl = m_listUrl + "&" + "filtertemplateid=" + filterTemplate.templateId;
		if (!WebUtil.isBlank(outFilterId)) m_listUrl = m_listUrl + "&outfilterid=" + outFilterId;
		// _mainCN and _mainID are added as a pair, and only when a master table is known.
		if (mainRef != null && !WebUtil.isBlank(this.mainRef.mainTable))
		{
			m_listUrl = m_listUrl + "&_mainCN=" + this.mainRef.mainTable;
			m_listUrl = m_listUrl + "&_mainID=" + this.mainRef.mainId;
		}
		if(!WebUtil.isBlank(this.returnListId))
		{
			m_listUrl = m_listUrl + "&listretid=" + this.returnListId;
		}
		return m_listUrl;
	}

	/**
	 * Carries the same optional parameters as buildListUrl, but targets the list jsp itself and
	 * has no list_id. buildSearchForm appends schemeid to it to form the hot-link targets.
	 */
	public final String buildFilterUrl()
	{
		String pageUrl = "";
		pageUrl = pageUrl + this.listJsp + "?";
		pageUrl = pageUrl + "modul_id=" + this.modulId;
		pageUrl = pageUrl + "&" + "filtertemplateid=" + this.filterTemplate.templateId;
		if (!WebUtil.isBlank(this.outFilterId)) pageUrl = pageUrl + "&outfilterid=" + this.outFilterId;
		if (this.mainRef != null && !WebUtil.isBlank(this.mainRef.mainTable))
		{
			pageUrl = pageUrl + "&_mainCN=" + this.mainRef.mainTable;
			pageUrl = pageUrl + "&_mainID=" + this.mainRef.mainId;
		}
		if(!WebUtil.isBlank(this.returnListId))
		{
			pageUrl = pageUrl + "&listretid=" + this.returnListId;
		}
		return pageUrl;
	}

	/**
	 * Writes the hidden fields init reads on the next submission. is_reopen=1 sends init down its
	 * resubmission branch. filtertemplateid and old_filtertemplateid both start as the current
	 * template, so filterChanged turns true only if client script changes filtertemplateid.
	 * collection_title, is_share, is_hot and userSelectOrder start empty for client script to
	 * fill.
	 */
	public final String buildHiddenInputs()
	{
		String report = "";
		String newline = "\r\n";
		report = report + "<input name=\"new_filtertemplateid\" value=\"\" type=\"hidden\">" + newline;
		report = report + "<input name=\"collection_title\" value=\"\" type=\"hidden\">" + newline;
		report = report + "<input name=\"is_share\" value=\"\" type=\"hidden\">" + newline;
		report = report + "<input name=\"is_hot\" value=\"\" type=\"hidden\">" + newline;
		report = report + "<input name=\"userSelectOrder\" value=\"\" type=\"hidden\">" + newline;
		report = report + "<input name=\"is_reopen\" value=\"1\" type=\"hidden\">" + newline;
		report = report + "<input name=\"isstandardlist\" value=\"no\" type=\"hidden\">" + newline;
		report = report + "<input name=\"modul_id\" value=\"" + escapeHtml(this.modulId) + "\" type=\"hidden\">" + newline;
		report = report + "<input name=\"filtertemplateid\" value=\"" + this.filterTemplate.templateId + "\" type=\"hidden\">" + newline;
		report = report + "<input name=\"old_filtertemplateid\" value=\"" + this.filterTemplate.templateId + "\" type=\"hidden\">" + newline;
		if (!WebUtil.isBlank(this.outFilterId)) report = report + "<input name=\"outfilterid\" value=\"" + escapeHtml(this.outFilterId) + "\" type=\"hidden\">" + newline;
		if(!WebUtil.isBlank(this.returnListId)) report = report + "<input name=\"listretid\" value=\"" + escapeHtml(this.returnListId) + "\" type=\"hidden\">" + newline;
		// As in the URL builders, the master record's own hidden fields are added only when a
		// master table is known.
		if (mainRef != null && !WebUtil.isBlank(this.mainRef.mainTable)) report = report + this.mainRef.hiddenFields();
		return report;
	}

	/**
	 * Binds the loaded definition to one request, so it must run after load. p_mode and p_out
	 * replace displayMode and outFilterId only when non-blank, while a blank mid or lj throws. The
	 * steps run in this order because each feeds the next: the out filter sets defaultFilter
	 * before user placeholders are replaced, mainRef is needed for the return chain, and
	 * filterTemplate must exist before the keyword, user scheme save and permission steps.
	 */
	public final void init(String p_mode, String p_out, String lj, String mid, HttpServletRequest request) throws Exception
	{
		if (WebUtil.isBlank(p_mode))
		{
		}
		else
		{
			this.displayMode = p_mode;
		}
		if (WebUtil.isBlank(p_out))
		{
		}
		else
		{
			this.outFilterId = p_out;
		}
		if (WebUtil.isBlank(mid))
		{
			throw new Exception("入口modul_id不允许空");
		}
		this.modulId = mid;
		if (WebUtil.isBlank(lj))
		{
			throw new Exception("入口jsp不允许空");
		}
		this.listJsp = lj;
		// With no out filter passed in, the request's outfilterid is used, so a filter survives
		// resubmission through the hidden outfilterid input.
		if (WebUtil.isBlank(this.outFilterId))
		{
			this.outFilterId = request.getParameter("outfilterid");
		}
		if (!WebUtil.isBlank(this.outFilterId))
		{
			// A non-blank out filter value replaces defaultFilter outright rather than merging
			// with it; its title is appended after a colon.
			ListOutFilter outFilter = new ListOutFilter(this.outFilterId);
			if (!WebUtil.isBlank(outFilter.filterValue))
			{
				this.defaultFilter = outFilter.filterValue;
			}
			if (!WebUtil.isBlank(outFilter.filterTitle))
			{
				this.listTitle = this.listTitle + ":" + outFilter.filterTitle;
			}
		}
		UserLogin user = UserLogin.currentUser(request);
		// Placeholders are replaced after the out filter step, so they apply to whichever default
		// filter is in effect.
		this.defaultFilter = FilterTemplateItem.replaceUserPlaceholders(this.defaultFilter, user);
		String modulId = this.modulId;
		String listreturnid = request.getParameter("listretid");
		// tableNames[0] is the main table throughout this class, so load must have produced at
		// least one table name.
		this.mainRef = MainRecordRef.fromRequest(request, this.tableNames[0]);
		// 列表时间范围
		this.listModul = DynamicTableCache.get(this.tableNames[0]);
		if (this.listModul != null)
		{
			this.listModul.render(request);
			// Module ids ending in listPrintModul or listExportExcelModul keep the title without
			// the range text.
			if (!(this.modulId.endsWith("listPrintModul") || this.modulId.endsWith("listExportExcelModul")))
			{
				this.listTitle = this.listTitle + "&nbsp;&nbsp;" + this.listModul.displayText;
				plainTitle = plainTitle + "&nbsp;&nbsp;" + this.listModul.displayText;
			}
		}
		// 返回上级参数
		if(WebUtil.isBlank(listreturnid))
		{
			// With no incoming listretid this list is the top of the chain: its return id is
			// empty, and returnQuery encodes this module and master record so child lists can
			// point back here.
			this.returnListId = "";
			DictionaryCache dic = new DictionaryCache();
			dic.modulId = modulId;
			dic.mainTable = mainRef.mainTable;
			dic.mainId = mainRef.mainId;
			dic.returnListId = "";
			this.returnQuery = dic.buildQueryString();
		}
		else
		{
			// An incoming listretid naming this same module means the page is reopening its own
			// chain. The stored parent id and master record are restored from it instead of
			// nesting it again.
			DictionaryCache dic = DictionaryCache.parse(listreturnid);
			if (dic.modulId.equalsIgnoreCase(modulId))
			{
				this.returnQuery = listreturnid;
				this.returnListId = dic.returnListId;
				mainRef.mainTable = dic.mainTable;
				mainRef.mainId = dic.mainId;
			}
			else
			{
				// Otherwise the incoming chain belongs to the calling list: it becomes
				// returnListId, and a new query wraps it. Example: list A opened from list B with
				// listretid QB gets returnListId QB, and a returnQuery that encodes A's module,
				// A's master record and QB.
				this.returnListId = listreturnid;
				dic = new DictionaryCache();
				dic.modulId = modulId;
				dic.mainTable = mainRef.mainTable;
				dic.mainId = mainRef.mainId;
				dic.returnListId = listreturnid;
				this.returnQuery = dic.buildQueryString();
			}
		}

		// 增加主Modul
		this.baseModul = new MainRecordRef();
		this.baseModul.mainTable = this.tableNames[0];
		// 判断是否重新打开
		String isreopen = request.getParameter("is_reopen");
		// 初始化排序项目
		this.userOrder = new ListOrderItem(this, user.userId);
		// 装入用户筛选方案
		this.schemes = FilterScheme.listSchemes(user.userId, this.listId);
		// When the user has no schemes for this list, default filter definitions are generated for
		// the main table and the schemes are read once more.
		if (this.schemes.size() == 0)
		{
			BillScriptGenerator.buildListFilters(this.tableNames[0], this.listId);
			this.schemes = FilterScheme.listSchemes(user.userId, this.listId);
		}
		if (this.schemes.size() > 0)
		{
			// 未重新打开时装入保存的方案
			if (WebUtil.isBlank(isreopen))
			{
				// First opening, with no is_reopen. A schemeid parameter picks a saved scheme, and
				// an id not in the list falls back to the default template listId + "_d", e.g.
				// L1_d for list L1. A found scheme's stored values are applied, and its title is
				// appended to both titles, HTML-escaped.
				String schemeid = request.getParameter("schemeid");
				if (!WebUtil.isBlank(schemeid))
				{
					FilterScheme scheme = FilterScheme.findInList(this.schemes, schemeid);
					if (scheme == null) 
					{
						this.filterTemplate = TemplateCache.getTemplate(this.listId + "_d");
					}
					else
					{
						this.filterTemplate = TemplateCache.getTemplate(scheme.templateId);
						if (!WebUtil.isBlank(scheme.title))
						{
							this.listTitle = this.listTitle + "<span class='list_result_title_fu'> \u2014\u2014" + escapeHtml(scheme.title) + "</span>";
							this.plainTitle = this.plainTitle + escapeHtml(scheme.title);
						}
						this.filterTemplate.applyValues(scheme.defaultValue);
					}
					this.filterTemplate.addItem(this);
				}
				else
				{
					// Without schemeid, the template and values saved through ListUserScheme at
					// the end of the previous init are restored, and the template summary becomes
					// the subtitle. When nothing was saved, the listId_d template is used.
					ListUserScheme us = new ListUserScheme(this.listId, user.userId, this.modulId);
					if (!WebUtil.isBlank(us.templateId))
					{
						this.filterTemplate = TemplateCache.getTemplate(us.templateId);
						this.filterTemplate.applyValues(us.defaultValue);
						this.filterTemplate.addItem(this);
						String title = this.filterTemplate.buildSummary(user.userId);
						if (!WebUtil.isBlank(title))
						{
							this.listTitle = this.listTitle + "<span class='list_result_title_fu'>" + title + "</span>";
							this.plainTitle = this.plainTitle + title;
						}
					}
					else
					{
						this.filterTemplate = TemplateCache.getTemplate(this.listId + "_d");
						this.filterTemplate.addItem(this);
					}
				}
				// Stored column choices replace the loaded default selection only when there is at
				// least one.
				String selects[] = ListItem.loadSelectedColumns(this.listId, user.userId);
				if (selects.length > 0)
				this.selectedItems = selects;
			} 
			else
			{
				// 用户条件是否变化
				String oldfilterid = request.getParameter("filtertemplateid");
				// Resubmission. filterChanged is set only when both template parameters are
				// present and differ, which makes buildSearchForm show the advanced area open. A
				// blank filtertemplateid falls back to listId_d.
				String oldoldfilterid = request.getParameter("old_filtertemplateid");
				if (!WebUtil.isBlank(oldfilterid) && !WebUtil.isBlank(oldoldfilterid) && !oldoldfilterid.equalsIgnoreCase(oldfilterid))
				this.filterChanged = true;
				if (WebUtil.isBlank(oldfilterid)) oldfilterid = this.listId + "_d";
				this.filterTemplate = TemplateCache.getTemplate(oldfilterid);
				this.filterTemplate.addItem(this);
				// In this branch, template values come from the posted request through initItems
				// rather than from a stored scheme.
				this.filterTemplate.initItems(request);
				// 用户排序变化
				String sort = request.getParameter("userSelectOrder");
				// toggleSort receives the posted userSelectOrder value together with the user and
				// this model.
				this.userOrder.toggleSort(sort, user.userId, this);
				// 提交的动态筛选项目
				String selects[] = request.getParameterValues("selectitem");
				// Posted column choices replace selectedItems and are saved for the user, so the
				// next first opening loads them back through loadSelectedColumns.
				if (selects != null && selects.length > 0)
				{
					this.selectedItems = selects;
					ListItem.saveSelectedColumns(this.listId, selects, user.userId);
				}
				// 将筛选条件保存到临时条件
				String collection_title = request.getParameter("collection_title");
				if (!WebUtil.isBlank(collection_title))
				{
					// A non-blank collection_title saves the current template values as a new
					// scheme. is_share defaults to "0". is_hot maps inversely: "1" gives isHot
					// "0", while blank or any other value gives "1".
					String is_share = request.getParameter("is_share");
					if (WebUtil.isBlank(is_share)) is_share = "0";
					String is_temp = request.getParameter("is_hot");
					String isHot = "1";
					if (WebUtil.isBlank(is_temp)) isHot = "1";
					else if (is_temp.equalsIgnoreCase("1"))
					{
						isHot = "0";
					}
					// 添加筛选方案
					FilterScheme scheme = new FilterScheme("", this.filterTemplate.templateId, collection_title, isHot, "100", "0", "3", user.userId);
					scheme.defaultValue = this.filterTemplate.defaultValueString();
					// The scheme list is reloaded right after saving so the new scheme appears
					// among the hot links in this same response.
					scheme.save(this.listId, is_share);
					// 重新装入热点连接
					this.schemes = FilterScheme.listSchemes(user.userId, listId);
					this.listTitle = this.listTitle + "<span class='list_result_title_fu'> \u2014\u2014" + escapeHtml(collection_title) + "</span>";
					this.plainTitle = this.plainTitle + escapeHtml(collection_title);
				} 
				else
				{
					String title = this.filterTemplate.buildSummary(user.userId);
					if (!WebUtil.isBlank(title))
					{
						this.listTitle = this.listTitle + "<span class='list_result_title_fu'>" + title + "</span>";
						this.plainTitle = this.plainTitle + title;
					}
				}
			}
		}
		// 关键字条件
		String kw = request.getParameter("keyword");
		// keyword is reset from the request on every init, so a missing or blank parameter gives
		// an empty string, not null.
		if (WebUtil.isBlank(kw))
		{
			this.keyword = "";
		} 
		else
		{
			this.keyword = kw;
		}
		// 保存逻辑默认条件
		String dv = this.filterTemplate.defaultValueString();
		ListUserScheme us = new ListUserScheme(this.listId, user.userId, this.filterTemplate.templateId, dv, this.modulId);
		us.save();
		// 生成列表项目设置区域
		this.selectItemHtml = buildSelectHtml(this.selectedItems);
		//应用权限控制
		this.applyPermissions(request);
		//清理disabled标签
		this.filterTemplate.removeDisabled();
	}

	/**
	 * Returns newline-separated delete statements for every row tied to this list id. Rows keyed
	 * directly by the list id go first. The three statements that find module ids in xt_modul
	 * through display_bill_id must run before the last statement deletes those xt_modul rows, or
	 * their subqueries would match nothing.
	 */
	public final String buildDeleteSql()
	{
		String sql = "";
		String newline = "\r\n";
		sql = sql + " delete from xt_list where id =  '" + this.listId + "'" + newline;
		sql = sql + " delete from xt_list_keyword_item where list_id =  '" + this.listId + "' " + newline;
		sql = sql + "delete from xt_list_filter_item where list_id =  '" + this.listId + "' " + newline;
		sql = sql + " delete from xt_list_order_item where list_id =  '" + this.listId + "' " + newline;
		sql = sql + " delete from xt_list_item where list_id =  '" + this.listId + "' " + newline;
		sql = sql + " delete from xt_list_hot_link where list_id = '" + this.listId + "' " + newline;
		sql = sql + " delete from xt_bill_modul_define where bill_id = '" + this.listId + "' " + newline;
		sql = sql + " delete from xt_bill_modul_define where modul_id in  (select id from xt_modul where display_bill_id = '" + this.listId + "') " + newline;
		sql = sql + " delete from xt_menu_tree where modul_id in (select id from xt_modul where display_bill_id = '" + this.listId + "') " + newline;
		sql = sql + " delete from xt_qxz_qx where modul_id in  (select id from xt_modul where display_bill_id = '" + this.listId + "')  and qxz_id = 'admin' " + newline;
		sql = sql + " delete from xt_modul where display_bill_id = '" + this.listId + "' " + newline;
		return sql;
	}

	/**
	 * Returns a script that first deletes the xt_list row for this id, so running it again
	 * replaces the row instead of duplicating it. It then inserts the header row and appends each
	 * hot link's and list item's own script. Text columns go through escapeSqlQuote, and array
	 * columns are joined with commas by joinWithPrefix. A null hotLinks or listItems adds nothing.
	 */
	public final String buildInsertSql()
	{
		String sql = "";
		String newline = "\r\n";
		sql = sql + "delete xt_list where id = '" + this.listId + "'";
		sql = sql + newline;
		sql = sql + "insert into xt_list ";
		sql = sql + "(id                       ,list_title               ,table_names              ,default_filter           ,other_property           ,qx_bm_cols               ,qx_ry_cols               ,enabled_control          ,default_items\t     ,ifdisplayadvanceselect   )";
		sql = sql + "values(";
		sql = sql + "'" + this.listId + "' ,";
		sql = sql + "'" + WebUtil.escapeSqlQuote(this.listTitle) + "' ,";
		sql = sql + "'" + WebUtil.joinWithPrefix(this.tableNames, ",") + "' ,";
		sql = sql + "'" + WebUtil.escapeSqlQuote(this.defaultFilter) + "' ,";
		sql = sql + "'" + WebUtil.escapeSqlQuote(this.otherProperty) + "' ,";
		sql = sql + "'" + WebUtil.joinWithPrefix(this.qxBmCols, ",") + "' ,";
		sql = sql + "'" + WebUtil.joinWithPrefix(this.qxRyCols, ",") + "' ,";
		sql = sql + "'" + this.enabledControl + "' ,";
		sql = sql + "'" + WebUtil.joinWithPrefix(this.selectedItems, ",") + "' ,";
		sql = sql + "'" + this.displayAdvanceSelect + "'";
		sql = sql + ")";
		sql = sql + newline;
		for (int i = 0; this.hotLinks != null && i < this.hotLinks.length; i++)
		{
			ListFilterItem fi = hotLinks[i];
			sql = sql + fi.toSql();
		}
		for (int i = 0; this.listItems != null && i < this.listItems.size(); i++)
		{
			ListItem li = (ListItem) this.listItems.get(i);
			sql = sql + li.buildInsertScript();
		}
		return sql;
	}

	/**
	 * Clones a loaded definition. Menu actions, hot links, list items and order items are copied
	 * element by element, while keywordItems, tableNames, selectedItems and the permission column
	 * and flag arrays are shared by reference. Request state from init is not carried over, so
	 * modulId stays empty and the copy needs its own init before render. orderItems must be
	 * non-null, since unlike the other collections it is not checked.
	 */
	public final ListModel copy()
	{
		ListModel newModel = new ListModel();
		if (this.bottomLinks != null && this.bottomLinks.length > 0)
		{
			newModel.bottomLinks = new ListMenuAction[this.bottomLinks.length];
			for (int i = 0; i < this.bottomLinks.length; i++)
			{
				newModel.bottomLinks[i] = this.bottomLinks[i].copy();
			}
		}
		newModel.defaultFilter = this.defaultFilter;
		if (this.hotLinks != null && this.hotLinks.length > 0)
		{
			newModel.hotLinks = new ListFilterItem[this.hotLinks.length];
			for (int i = 0; i < this.hotLinks.length; i++)
			{
				newModel.hotLinks[i] = this.hotLinks[i].copy();
			}
		}
		newModel.listId = this.listId;
		newModel.keyword = this.keyword;
		newModel.keywordItems = this.keywordItems;
		if (this.listItems != null && this.listItems.size() > 0)
		{
			newModel.listItems = new ArrayList();
			for (int i = 0; i < this.listItems.size(); i++)
			{
				newModel.listItems.add(((ListItem) this.listItems.get(i)).copy());
			}
		}
		if (this.topLinks != null && this.topLinks.length > 0)
		{
			newModel.topLinks = new ListMenuAction[this.topLinks.length];
			for (int i = 0; i < this.topLinks.length; i++)
			{
				newModel.topLinks[i] = this.topLinks[i].copy();
			}
		}
		newModel.listTitle = this.listTitle;
		newModel.orderItems = new ArrayList();
		for (int i = 0; i < this.orderItems.size(); i++)
		{
			ListOrderItem item = (ListOrderItem) this.orderItems.get(i);
			ListOrderItem newItem = item.copy();
			newModel.orderItems.add(newItem);
		}
		newModel.otherProperty = this.otherProperty;
		newModel.qxBmCols = this.qxBmCols;
		newModel.qxRyCols = this.qxRyCols;
		newModel.qxBmCodeFlags = this.qxBmCodeFlags;
		newModel.qxRyCodeFlags = this.qxRyCodeFlags;
		newModel.enabledControl = this.enabledControl;
		newModel.tableNames = this.tableNames;
		newModel.displayRowsPerPage = this.displayRowsPerPage;
		newModel.printRowsPerPage = this.printRowsPerPage;
		newModel.selectedItems = this.selectedItems;
		newModel.idColumnName = this.idColumnName;
		newModel.linkTarget = this.linkTarget;
		newModel.displayAdvanceSelect = this.displayAdvanceSelect;
		newModel.showFilterBar = this.showFilterBar;
		newModel.displayMode = this.displayMode;
		newModel.showSearchBar = this.showSearchBar;
		return newModel;
	}

	/**
	 * Reads the xt_list row for listId and fills the definition. SqlQuery.queryRows returns cells
	 * flattened row by row, so item[0] to item[11] are the twelve selected columns of the first
	 * row; with no row, the method throws an exception naming the list id. Comma-separated columns
	 * are split into trimmed arrays, and the row counts go through parseIntSafe.
	 */
	public final void load(String listId) throws Exception
	{
		String sql = "";
		sql = sql + "select id,list_title ,table_names,default_filter,other_property ,qx_bm_cols,qx_ry_cols ,enabled_control,displayrowsPerPage,printrowsPerPage ,default_items,ifdisplayadvanceselect ";
		sql = sql + "from xt_list where id='" + listId + "' ";
		String[] item = SqlQuery.queryRows(sql);
		if (item == null || item.length <= 0) throw new Exception("没有找到此列表的描述：" + listId);
		this.listId = item[0];
		this.listTitle = item[1];
		this.tableNames = WebUtil.splitTrimmed(item[2], ",");
		this.defaultFilter = item[3];
		this.otherProperty = item[4];
		this.qxBmCols = WebUtil.splitTrimmed(item[5], ",");
		this.qxRyCols = WebUtil.splitTrimmed(item[6], ",");
		this.enabledControl = item[7];
		this.displayRowsPerPage = WebUtil.parseIntSafe(item[8]);
		this.printRowsPerPage = WebUtil.parseIntSafe(item[9]);
		this.selectedItems = WebUtil.splitTrimmed(item[10], ",");
		// displayAdvanceSelect keeps its default "1" when the stored value is blank.
		if (!WebUtil.isBlank(item[11])) this.displayAdvanceSelect = item[11].trim();
		// 装入上边菜单
		sql = "";
		sql = sql + "select a.id,a.bill_id,a.type,a.modul_id,a.modul_display_name,a.is_pop_up,a.link_type,a.link_place,b.script_function,b.link_addr,b.display_bill_id, b.display_bill_type,c.name,c.link_small_icon,b.filter,b.pk_index, c.link_big_icon, b.modul_type,id_table_col_name,modulid_table_col_name ";
		sql = sql + "from xt_bill_modul_define a,xt_modul b left join xt_modul_type c on b.modul_type = c.id ";
		sql = sql + "where a.modul_id = b.id and a.bill_id='" + listId + "' and a.type='1' and link_place='1' order by a.row_index,b.modul_type  ";
		// Each menu row has 20 selected columns, so fs.length / 20 actions are built, each loaded
		// from cells i*20 to i*20+19 copied into a reused 20-slot buffer. Example: 60 cells give 3
		// top links. Top links come from link_place 1 and bottom links from link_place 0, both
		// ordered by row_index and then module type.
		String[] fs = SqlQuery.queryRows(sql);
		if (fs.length > 0)
		{
			String[] ms = new String[20];
			this.topLinks = new ListMenuAction[fs.length / 20];
			for (int i = 0; i < (fs.length / 20); i++)
			{
				for (int j = 0; j < 20; j++)
				{
					ms[j] = fs[i * 20 + j];
				}
				ListMenuAction menu = new ListMenuAction();
				menu.load(ms);
				this.topLinks[i] = menu;
			}
		}
		// 装入下边菜单
		sql = "";
		sql = sql + "select a.id,a.bill_id,a.type,a.modul_id,a.modul_display_name,a.is_pop_up,a.link_type,a.link_place,b.script_function,b.link_addr,b.display_bill_id, b.display_bill_type,c.name,c.link_small_icon,b.filter,b.pk_index,c.link_big_icon ,b.modul_type,id_table_col_name,modulid_table_col_name ";
		sql = sql + "from xt_bill_modul_define a,xt_modul b left join xt_modul_type c on b.modul_type = c.id ";
		sql = sql + "where a.modul_id = b.id and a.bill_id='" + listId + "' and a.type='1' and link_place='0'  order by a.row_index, b.modul_type  ";
		// Uses the same 20-cell chunking as the top links; with no rows bottomLinks stays null,
		// which buildBottomLinks treats as having no links.
		String[] ms = SqlQuery.queryRows(sql);
		if (ms.length > 0)
		{
			String[] fs1 = new String[20];
			this.bottomLinks = new ListMenuAction[ms.length / 20];
			for (int i = 0; i < (ms.length / 20); i++)
			{
				for (int j = 0; j < 20; j++)
				{
					fs1[j] = ms[i * 20 + j];
				}
				ListMenuAction menu = new ListMenuAction();
				menu.load(fs1);
				this.bottomLinks[i] = menu;
			}
		}
		// 装入关键字项目
		this.keywordItems = KeywordItem.loadKeywords(this.listId);
		// 装入热链接项目
		this.hotLinks = ListFilterItem.loadByListId(this.listId);
		// 装入排序项目
		this.orderItems = ListOrderItem.loadByListId(this.listId);
		// 装入列表项目
		this.listItems = ListItem.loadItems(this.listId, this);
		// 编码项目标志
		this.initCodeFlags();
	}

	/**
	 * Builds one select expression per list item, in list order: sum(table.column) when
	 * requiredSum is "1", an empty string literal otherwise, so result column i lines up with list
	 * item i. The trailing comma is cut. Example: item a of table t (summed) and item b give "
	 * sum(t.a) ,''"; an empty list gives "".
	 */
	public final String buildSumSelect()
	{
		String exp = "";
		for (int i = 0; i < this.listItems.size(); i++)
		{
			if (((ListItem) listItems.get(i)).requiredSum.equalsIgnoreCase("1"))
			{
				exp = exp + " sum(" + ((ListItem) listItems.get(i)).tableName + "." + ((ListItem) listItems.get(i)).columnName + ") ,";
			}
			else 
			{
				exp = exp + "'',";
			}
		}
		if (exp.endsWith(",")) exp = exp.substring(0, exp.length() - 1);
		return exp;
	}

	/**
	 * Builds the visible header cells, skipping hidden items just as getColumnCount does. The
	 * column whose itemId equals the user's order column gets ↑ for asc and ↓ otherwise. Headers
	 * become formUserOrdersubmit sort links only when the list has keyword items; otherwise they
	 * are plain title cells.
	 */
	private String buildOrderHeader() throws Exception
	{
		String part = "";
		ListItem li = null;
		String orderitem = "";
		String itemname = this.userOrder.orderColumn;
		String order = "";
		if (this.userOrder.orderType.equalsIgnoreCase("asc")) order = "↑";
		else order = "↓";
		String order0 = "";
		for (int i = 0; i < this.listItems.size(); i++)
		{
			li = (ListItem) this.listItems.get(i);
			if (li.hidden.equalsIgnoreCase("1")) continue;
			if (li.itemId.equalsIgnoreCase(itemname))
			{
				orderitem = order;
				if (this.keywordItems.length > 0)
				{
					part = part + "\r\n        <td  align='center' nowrap>";
					part = part + " <a href=\"#\" class='list_page_link'   onClick=\"formUserOrdersubmit('0','" + li.itemId + "')\">" + WebUtil.escapeAngleBrackets(li.title) + orderitem + "</a> </td>";
				}
				else
				{
					part = part + "\r\n        <td  align='center' nowrap class='list_result_nolink_title'> " + WebUtil.escapeAngleBrackets(li.title) + " </td>";
				}
			}
			else
			{
				orderitem = order0;
				if (this.keywordItems.length > 0)
				{
					part = part + "\r\n        <td  align='center' nowrap>";
					part = part + " <a href=\"#\" class='list_page_link'   onClick=\"formUserOrdersubmit('0','" + li.itemId + "')\">" + WebUtil.escapeAngleBrackets(li.title) + "</a> </td>";
				}
				else
				{
					part = part + "\r\n        <td  align='center' nowrap class='list_result_nolink_title'> " + WebUtil.escapeAngleBrackets(li.title) + " </td>";
				}
			}
		}
		return part;
	}

	/**
	 * Renders the main result table for normal, batch and copy modes. Columns are first reordered
	 * by selectedItems so headers and cells follow the user's order. The page comes from
	 * PermissionHelper.buildPage; if that fails, only the exception text is returned, with the
	 * java.lang.Exception prefix stripped, and no markup.
	 */
	public final String render(HttpServletRequest request) throws Exception
	{
		// Only init sets modulId, so this stops rendering of a model that was loaded or copied but
		// never initialised.
		if (WebUtil.isBlank(this.modulId)) throw new Exception("未执行初始化:xtList.init");
		UserLogin user = new UserLogin();
		String rowData[] = (String[]) request.getSession().getAttribute("userInfo");
		user.fillFromRow(rowData);
		// 按选择列重新排序
		ListItem.applyColumnOrder(this.listItems, this.selectedItems);
		// 装入页面
		Pager pager = new Pager();
		String error = "";
		try
		{
			pager = PermissionHelper.buildPage(this, request);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			error = ex.toString();
		}
		// 是否有错误
		if (!WebUtil.isBlank(error))
		{
			error = error.replace("java.lang.Exception: ", "");
			return error;
		}
		// 加表单头标记
		String content = "";
		// refreshOptionCache always returns an empty string; it is called here for its
		// cache-expiry side effect.
		content = content + refreshOptionCache();
		// Batch mode leaves out both the opening form tag here and the closing one at the end.
		if (!this.displayMode.equalsIgnoreCase("batch")) 
		{
			content = content + "\r\n<form name=\"_list_" + this.listId + "_form\">";
		}
		// 加表格头标记
		content = content + "\r\n<table " + this.otherProperty + " class='list_result_table' border=\"0\" cellpadding=\"0\" cellspacing=\"1\" bgcolor=\"#666666\">";
		content = content + "\r\n      <tr>";
		content = content + "\r\n        <td class='list_result_title' align='center' colspan='" + this.getColumnCount() + "' nowrap>";
		ListItem li = null;
		// 加入全选按钮
		if (this.displayMode.equalsIgnoreCase("batch"))
		{
			content = content + "&nbsp;&nbsp;&nbsp;<input name=\"cb1\" type=\"checkbox\" id=\"cb1\" value=\"checkbox\" onClick=\"selectAll0( this, 'mid_')\"> 全选  &nbsp;&nbsp;&nbsp;  &nbsp;&nbsp;";
		}
		// When the request carries a master value it follows the title in brackets, e.g.
		// Orders(A01).
		MainRecordRef mr = MainRecordRef.fromRequest(request, this.tableNames[0]);
		if (WebUtil.isBlank(mr.mainValue))
		{
			content = content + "<span class='list_result_title_main'>" + this.listTitle + "</span>";
		}
		else 
		{
			content = content + "<span class='list_result_title_main'>" + this.listTitle + "(" + mr.mainValue + ")</span>";
		}
		content = content + "\r\n        </td>";
		content = content + "\r\n      </tr>";
		content = content + "\r\n      <tr class='list_result_title_tr'>";
		content = content + "\r\n          <td  align='center' nowrap width=\"10%\"> &nbsp; </td>";
		content = content + "\r\n          <td  align='center' nowrap  width=\"10%\"> 行号 </td>";
		content = content + this.buildOrderHeader();
		content = content + "\r\n      </tr>";
		// 加入数据记录
		String extraPart0Content = "";
		// Each page row takes listItems.size() + 1 slots in extraArgs: slot i-1 holds the row
		// number and slot i+j holds column j. Example: 3 items give interval 4, so row 0 uses
		// slots 0 to 3, row 1 uses 4 to 7, and the loop visits i = 1, 5, 9 and so on.
		int interval = this.listItems.size() + 1;
		boolean hasSum = false;
		String lastCell1 = "";
		String queryFuTextColName = "";
		TableDefinition tableDef = TableMetaUtil.getTableInfo(this.tableNames[0]);
		// A cell in the table's name column becomes the caption passed to the row links, written
		// as [title] 是 “value”.
		if (!WebUtil.isBlank(tableDef.nameColumn)) queryFuTextColName = tableDef.nameColumn;
		//列的预警
		ArrayList definies = WarnDefineCache.getQryjDefines(this.listId);
		// The probe query is built once and narrowed per row by a where clause on the main table's
		// id column. WarnDefine.findDefine takes it with this list's warning definitions, and a
		// non-null result colours every cell of that row.
		String countSql = this.buildCountSql();
		for (int i = 1; pager != null && i < pager.extraArgs.length; i = i + interval)
		{
			String id = "";
			// The primary key value is read before the cell loop because the warning lookup needs
			// it first. If several items are marked primary the last one wins; with none, id stays
			// empty.
			for (int j = 0; j < this.listItems.size(); j++)
			{
				if (((ListItem) this.listItems.get(j)).primaryKey.equalsIgnoreCase("1"))
				{
					id = WebUtil.escapeAngleBrackets((String) pager.extraArgs[i + j]);
				}
			}
			//取出记录的警告定义
			String msql = countSql;
			String wtext = " where " + this.tableNames[0] + "." + this.idColumnName + "='" + id + "'";
			msql = msql + wtext;
			FilterGroup fg = WarnDefine.findDefine(definies, msql);
			String initRowForColor = "";
			if (this.displayMode.equalsIgnoreCase("normal"))
			{
				initRowForColor = initRowForColor + "\r\n <tr  ";
				initRowForColor = initRowForColor + " onClick='_list_result_click_row(this)'>";
			}
			else 
			{
				initRowForColor = initRowForColor + "\r\n <tr  ";
				initRowForColor = initRowForColor + " onClick='_list_result_click_row(this)'>";
			}
			String cells = "";
			// enabled starts true and is cleared by any item with userKey "0", or by shzt = "1",
			// gbzt = "1" or enabled = "0" in the row; buildBottomLinks then drops links of type
			// code 1 or 2. These checks, and the value stored on each ListItem, run before the
			// hidden-item skip, so hidden columns still affect the row's links and can be read
			// back by getValueByColumn.
			boolean enabled = true;
			for (int j = 0; j < this.listItems.size(); j++)
			{
				String value = (String) pager.extraArgs[i + j];
				value = WebUtil.escapeAngleBrackets(value);
				((ListItem) this.listItems.get(j)).value = value;
				if (((ListItem) this.listItems.get(j)).primaryKey.equalsIgnoreCase("1"))
				{
					id = value;
				}
				if (((ListItem) this.listItems.get(j)).userKey.equalsIgnoreCase("0")) enabled = false;
				// 得到主表和其它表
				if (((ListItem) this.listItems.get(j)).columnName.equalsIgnoreCase(queryFuTextColName))
				{
					lastCell1 = "[" + ((ListItem) this.listItems.get(j)).title + "] 是 “" + value + "”";
				}
				if (((ListItem) this.listItems.get(j)).columnName.equalsIgnoreCase("shzt") && value.equalsIgnoreCase("1")) enabled = false;
				if (((ListItem) this.listItems.get(j)).columnName.equalsIgnoreCase("gbzt") && value.equalsIgnoreCase("1")) enabled = false;
				if (((ListItem) this.listItems.get(j)).columnName.equalsIgnoreCase("enabled") && value.equalsIgnoreCase("0")) enabled = false;
				if (((ListItem) this.listItems.get(j)).hidden.equalsIgnoreCase("1")) continue;
				// 文件类型，经过二次处理
				if (((ListItem) this.listItems.get(j)).itemType.equalsIgnoreCase("080") && !WebUtil.isBlank(value))
				{
					// 检查该文件是否存在
					String[] fileRows = SqlQuery.queryRows("select id,file_title from xt_file_index where id = '" + value + "'");
					if (fileRows.length < 1)
					{
						value = "";
					}
					else if (WebUtil.isFlashFile(fileRows[0]))
					{
						value = "";
						value = value + "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\"  width=40 height=40>";
						value = value + "\r\n  <param name=\"movie\" value=\"flash/index.swf\">";
						value = value + "\r\n  <param name=\"quality\" value=\"high\">";
						value = value + "\r\n  <embed src=\"" + fileRows[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\"  width=40 height=40></embed>";
						value = value + "\r\n</object>";
					}
					else if (WebUtil.isImageFile(fileRows[0]))
					{
						value = "<img src=\"/upload/" + fileRows[0] + "\" width=40 height=40>";
					}
					else if (!WebUtil.isBlank(fileRows[0]))
					{
						value = "<a href=\"/upload/" + fileRows[0] + "\">" + fileRows[1] + " " + "</a>";
					}
				}
				// Codes are translated through the item's option list after file handling and
				// before number formatting.
				if (!WebUtil.isBlank(((ListItem) this.listItems.get(j)).optionId) && !WebUtil.isBlank(value))
				{
					value = OptionService.translateCodes(((ListItem) this.listItems.get(j)).optionId, value);
				}
				// 累加指定的列
				if (((ListItem) this.listItems.get(j)).requiredSum.equalsIgnoreCase("1"))
				{
					hasSum = true;
				}
				// Data types 6 and 2 are parsed with parseDoubleSafe and formatted by a
				// DecimalFormat built from groupedNumberPattern: 0 decimals for type 6, the item's
				// decimalNum for type 2. These two types are also the right-aligned cells below.
				if (((ListItem) this.listItems.get(j)).dataType.equalsIgnoreCase("6"))
				{
					double dd = WebUtil.parseDoubleSafe(value);
					DecimalFormat df = new DecimalFormat(WebUtil.groupedNumberPattern(0));
					value = df.format(dd);
				}
				else if (((ListItem) this.listItems.get(j)).dataType.equalsIgnoreCase("2"))
				{
					double dd = WebUtil.parseDoubleSafe(value);
					DecimalFormat df = new DecimalFormat(WebUtil.groupedNumberPattern(((ListItem) this.listItems.get(j)).decimalNum));
					value = df.format(dd);
				}
				if (WebUtil.isBlank(value)) value = "&nbsp;";
				if(fg!=null)
				{
					value = "<span   style=\"background-color:" + fg.bgColor + ";padding:5px;color:" + fg.fontColor + ";\" >" + value + "</span>";
				}
				if (!((ListItem) this.listItems.get(j)).dataType.equalsIgnoreCase("6") && !((ListItem) this.listItems.get(j)).dataType.equalsIgnoreCase("2"))
				{
					// The cell class appends row parity (i / interval % 2) and column parity ((j +
					// 1) % 2), giving classes from list_result_td00 to list_result_td11 for
					// striping. Example: interval 4, i = 5 (row 1) and j = 0 give
					// list_result_td11.
					cells = cells + "\r\n<td " + ((ListItem) this.listItems.get(j)).otherProperty + " " + " class='list_result_td" + Integer.toString(i / interval % 2) + Integer.toString((j + 1) % 2) + "'>" + value + "&nbsp;</td>";
				}
				else
				{
					cells = cells + "\r\n<td  align=right  " + ((ListItem) this.listItems.get(j)).otherProperty + " " + " class='list_result_td" + Integer.toString(i / interval % 2) + Integer.toString((j + 1) % 2) + "'>" + value + "&nbsp;</td>";
				}
			}
			//红色序号
			boolean isred = BillRules.checkExists(this.tableNames[0], id);
			//打开详细，或者返回按钮等
			initRowForColor = initRowForColor + "\r\n <td class='list_result_td" + Integer.toString(i / interval % 2) + "0'  nowrap>";
			if (this.displayMode.equalsIgnoreCase("normal"))
			{
				initRowForColor = initRowForColor + this.buildRowLinks(request, id, enabled, lastCell1);
			}
			else if (this.displayMode.equalsIgnoreCase("batch"))
			{
				initRowForColor = initRowForColor + "<input type=\"checkbox\" name=\"mid_" + Integer.toString(i / interval) + "\" " + "value=\"" + id + "\"   >";
			}
			else if (this.displayMode.equalsIgnoreCase("copy"))
			{
				// The copy target module comes from modul_id, falling back to _control_modul_id;
				// the link text is the found bill's orderClause, or empty when no bill matches.
				String copyModul = request.getParameter("modul_id");
				if (WebUtil.isBlank(copyModul)) copyModul = request.getParameter("_control_modul_id");
				String content_m = "";
				FormDefinition b = BillRules.findBill(copyModul);
				if (b != null) 
				{
					content_m = b.orderClause;
				}
				initRowForColor = initRowForColor + "<a href='bill_copy_add.jsp?" + "modul_id=" + escapeHtml(copyModul.trim()) + "&id=" + id + "'>" + content_m + "</a>";
			}
			initRowForColor = initRowForColor + "&nbsp;</td>";
			//行号，预警时标红
			if (isred)
			{
				// When BillRules.checkExists accepts the main table and row id, the row number
				// from slot i-1 is written in red.
				String cs = "\r\n   <td class='list_result_td" + Integer.toString(i / interval % 2) + "1' align='center' nowrap> <font color=\"#FF0000\">" + pager.extraArgs[i - 1] + "</font> </td>";
				initRowForColor = initRowForColor + cs + cells;
			}
			else
			{
				String cs = "\r\n   <td class='list_result_td" + Integer.toString(i / interval % 2) + "1' align='center' nowrap>" + pager.extraArgs[i - 1] + "</td>";
				initRowForColor = initRowForColor + cs + cells;
			}
			initRowForColor = initRowForColor + "\r\n      </tr>";
			extraPart0Content = extraPart0Content + initRowForColor;
		}
		// 加入汇总可见列
		String ext = "";
		// The totals row is built only in normal mode, and only when a visible item with
		// requiredSum "1" was met during the row loop, so a page with no rows gets no totals.
		if (this.displayMode.equalsIgnoreCase("normal") && hasSum)
		{
			ext = ext + "\r\n      <tr onClick='_list_result_click_row(this)'>";
			ext = ext + "\r\n          <td class='list_result_td10' align='center'   nowrap> &nbsp;</td>";
			ext = ext + "\r\n          <td class='list_result_td11' align='center'   nowrap> 总 计</td>";
			// sums is indexed by list item position, hidden items included, so the totals query
			// must return one column per list item in list order, the shape buildSumSelect
			// produces. Only the first result row is read.
			String sumSql = PermissionHelper.buildQuerySql(this, request);
			String[] sums = SqlQuery.queryRows(sumSql);
			for (int i = 0; i < this.listItems.size(); i++)
			{
				li = (ListItem) this.listItems.get(i);
				if (li.hidden.equalsIgnoreCase("1")) continue;
				if (li.requiredSum.equalsIgnoreCase("1"))
				{
					String sval = "&nbsp;";
					if (li.dataType.equalsIgnoreCase("6"))
					{
						double dd = WebUtil.parseDoubleSafe(sums[i]);
						DecimalFormat df = new DecimalFormat(WebUtil.groupedNumberPattern(0));
						sval = df.format(dd);
					}
					else if (li.dataType.equalsIgnoreCase("2"))
					{
						double dd = WebUtil.parseDoubleSafe(sums[i]);
						DecimalFormat df = new DecimalFormat(WebUtil.groupedNumberPattern(li.decimalNum));
						sval = df.format(dd);
					}
					// Total cells take their class from column parity alone, with the row part
					// fixed at 1.
					ext = ext + "\r\n          <td class='list_result_td1" + Integer.toString(i % 2) + "' align='right'   nowrap> " + sval + "</td>";
				}
				else
				{
					ext = ext + "\r\n          <td class='list_result_td1" + Integer.toString(i % 2) + "' align='center'   nowrap> &nbsp;</td>";
				}
			}
			ext = ext + "\r\n      </tr>";
		}
		//汇总行在数据行之前
		content = content + ext;
		content = content + extraPart0Content;
		content = content + "\r\n</table>";
		// 分页导航
		content = content + "\r\n<table width='100%' height='24' border='0' cellpadding='0' cellspacing='0'>";
		content = content + "  <tr><td width='20%' class='list_result_page_nav_td' align='left'>共  ";
		// The footer shows pager.totalCount and the pager navigation, and stores the count, page
		// size and main table in the hidden inputs lc, page_rows and tableName.
		content = content + "<span class='list_result_row_count'>" + pager.totalCount + "</span> 条记录</td>";
		content = content + " <td width='80%' class='list_result_page_nav_td' align='right'>";
		content = content + pager.renderPager(request);
		content = content + "</td> </tr></table>";
		content = content + "<input type=\"hidden\" name=\"lc\" value=\"" + Integer.toString(pager.totalCount) + "\">";
		content = content + "<input type=\"hidden\" name=\"page_rows\" value=\"" + Integer.toString(pager.pageSize) + "\">";
		content = content + "<input type=\"hidden\" name=\"tableName\" value=\"" + this.tableNames[0] + "\">";
		if (!this.displayMode.equalsIgnoreCase("batch")) content = content + "\r\n</form>";
		return content;
	}

	/**
	 * Builds the action links for one row from the values the render loop has just stored on the
	 * list items. For some main tables it first adds a related-document link to the detail page of
	 * the module named table plus _detailModul: xt_log unless opt is "3", xt_warn_result always,
	 * and oa_alert only when a table name is present.
	 */
	private String buildRowLinks(HttpServletRequest request, String id, boolean enabled, String tag) throws Exception
	{
		String lCells = "";
		String url = request.getRequestURI();
		String query = request.getQueryString();
		String pageUrl = url + "?" + query;
		//专门用来查看日志相关单据
		if (this.tableNames[0].equalsIgnoreCase("xt_log"))
		{
			String xt_log_main_modul_id = ListItem.getValueByColumn(this.listItems, "ywb");
			String xt_log_main_id = ListItem.getValueByColumn(this.listItems, "yw_id");
			String opt = ListItem.getValueByColumn(this.listItems, "opt");
			if(!opt.equalsIgnoreCase("3"))
			{
				lCells = lCells + "<a href='/emadmin/jsp/common/detail.jsp?modul_id=" + xt_log_main_modul_id + "_detailModul&id=" + xt_log_main_id + "' class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
			}
		}
		//专门用来查看用户预警信息
		if (this.tableNames[0].equalsIgnoreCase("xt_warn_result"))
		{
			String xt_log_main_modul_id = ListItem.getValueByColumn(this.listItems, "table_name");
			String xt_log_main_id = ListItem.getValueByColumn(this.listItems, "yw_id");
			lCells = lCells + "<a href='/emadmin/jsp/common/detail.jsp?modul_id=" + xt_log_main_modul_id + "_detailModul&id=" + xt_log_main_id + "' class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
		}
		//专门用来查看用户提醒信息
		if (this.tableNames[0].equalsIgnoreCase("oa_alert"))
		{
			String xt_log_main_modul_id = ListItem.getValueByColumn(this.listItems, "table_name");
			String xt_log_main_id = ListItem.getValueByColumn(this.listItems, "yw_id");
			if(!WebUtil.isBlank(xt_log_main_modul_id))
			{
				lCells = lCells + "<a href='/emadmin/jsp/common/detail.jsp?modul_id=" + xt_log_main_modul_id + "_detailModul&id=" + xt_log_main_id + "' class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
			}
		}
		// These are current-row values; djh reads the column whose name BillRelations.lookupTitle
		// returns for the main table.
		String czbm = ListItem.getValueByColumn(this.listItems, "czbm");
		String cz_id = ListItem.getValueByColumn(this.listItems, "cz_id");
		String czbh = ListItem.getValueByColumn(this.listItems, "czbh");
		String alterName = BillRelations.lookupTitle(this.tableNames[0]);
		String czlx = ListItem.getValueByColumn(this.listItems, "czlx");
		String djh = ListItem.getValueByColumn(this.listItems, alterName);
		String ljrq = ListItem.getValueByColumn(this.listItems, "lrrq");
		//专用来进行视图代码维护入口
		if (this.listId.equalsIgnoreCase("view_user_code_list"))
		{
			lCells = lCells + "<a href='/emadmin/jsp/xtwh/dmb/list.jsp?modul_id=view_user_code_detailModul&father_id=" + id + "' class=\"bill_list_menu_link\">维护</a>&nbsp;&nbsp;";
		}
		// A row with czlx "1" whose czbm names a different table has its bottom links built as
		// disabled, whatever the row's own enabled flag.
		if (czlx.equalsIgnoreCase("1") && !czbm.equalsIgnoreCase(this.tableNames[0]))
		{
			lCells = lCells + this.buildBottomLinks(id, request, pageUrl, false, tag, ljrq);
		}
		else
		{
			lCells = lCells + this.buildBottomLinks(id, request, pageUrl, enabled, tag, ljrq);
		}
		// The related-documents link, carrying main table, djh, czbh, cz_id, czbm and row id,
		// appears when LayoutCache.isRelated accepts czbm for the main table; TableRelationCache
		// links are appended last.
		if (LayoutCache.isRelated(czbm, this.tableNames[0]))
		{
			lCells = lCells + "<a href='/emadmin/jsp/common/bill_relate_list.jsp?table=" + this.tableNames[0] + "&djh=" + djh + "&czbh=" + czbh + "&cz_id=" + cz_id + "&czbm=" + czbm + "&id=" + id + "' class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
		}
		lCells = lCells + TableRelationCache.buildRelationLinksForList(this);
		return lCells;
	}

	/**
	 * Caches the xt_option_code row with id 000777 in BillSettings.cachedNames and reads it only
	 * while the cache is null; a missing row sets defaultFlag to "0" and ends the method. Cells
	 * are used by position: [3] is code_title, read as epoch milliseconds, and [4] is code_order.
	 * A code_title of "0" is first overwritten with the current time and the row read again.
	 */
	private static String refreshOptionCache() throws Exception
	{
		if (BillSettings.cachedNames == null)
		{
			String sql = "";
			sql += "select id,group_name,code_value,code_title,code_order ";
			sql += "from xt_option_code where id='000777'";
			String[] rows = SqlQuery.queryRows(sql);
			if (rows == null || rows.length == 0)
			{
				BillSettings.defaultFlag = "0";
				return "";
			}
			BillSettings.cachedNames = rows;
		}
		if (BillSettings.cachedNames[3].equalsIgnoreCase("0"))
		{
			long datestr = new Date().getTime();
			String sql = "update xt_option_code set code_title='" + datestr + "' where id='000777'";
			SqlUpdater.executeUpdate(sql);
			BillSettings.cachedNames = SqlQuery.queryRows("select id,group_name,code_value,code_title,code_order from xt_option_code where id='000777'");
		}
		// Whole days since the stored time are compared with code_order minus 100. Example:
		// code_order 130 gives a limit of 30, and a stored time 40 days back gives xx = 40 > 30.
		// The module, object and config caches are then cleared if defaultFlag is "1", and
		// defaultFlag becomes "0" either way.
		int day = WebUtil.parseIntSafe(BillSettings.cachedNames[4]) - 100;
		Date tt = new Date();
		long mi0 = Long.parseLong(BillSettings.cachedNames[3]);
		long mi = tt.getTime() - mi0;
		long xx = mi / (3600 * 1000 * 24);
		if (xx > day)
		{
			if (BillSettings.defaultFlag.equalsIgnoreCase("1"))
			{
				//清除单据缓存
				ModuleCache.clearCaches();
				//清除对象缓存
				ObjectCache.clear();
				//清除配置缓存
				ConfigCache.clearCache();
			}
			BillSettings.defaultFlag = "0";
			return "";
		}
		return "";
	}

	/**
	 * Builds the top button bar. A top link is shown only if the session's userQxz roles pass
	 * checkPermission for its module and, when the master table is xt_bm with an id, the
	 * department access check for that id also passes. A null mainRef is swapped for an empty one
	 * so these checks can run. Links receive returnQuery so opened pages can return here. The div
	 * wrapper is added only when something was produced; otherwise "" is returned.
	 */
	public final String buildButtons(HttpServletRequest request) throws Exception
	{
		String content = "";
		String[] role = (String[]) request.getSession().getAttribute("userQxz");
		String mainRR = this.buildMainParams();
		MainRecordRef mr = this.mainRef;
		if (mr == null)
		{
			mr = new MainRecordRef();
			mr.mainTable = "";
			mr.mainId = "";
		}
		String[] bms = new String[1];
		bms[0] = mr.mainId;
		for (int j = 0; this.topLinks != null && j < this.topLinks.length; j++)
		{
			//mainCN有值，且是部门表，检查部门权限
			if (mr.mainTable.equalsIgnoreCase("xt_bm") && !WebUtil.isBlank(mr.mainId) && !PermissionCheck.checkAccess(bms, null, this.topLinks[j].moduleId, request)) continue;
			this.topLinks[j].tempSqlId = this.linkTarget;
			if (!PermissionCheck.checkPermission(role, this.topLinks[j].moduleId)) continue;
			this.topLinks[j].listReturnId = this.returnQuery;
			// The option-code add module gets optionCode as its key; every other link gets the
			// request's id parameter.
			if (this.tableNames[0].equalsIgnoreCase("xt_option_code") && this.topLinks[j].moduleId.equalsIgnoreCase("xt_option_code_addModul"))
			{
				//添加时，将代码传递，取一下代码就可以了
				String codeIt = this.optionCode;
				content = content + this.topLinks[j].renderLink(codeIt, "", "", mainRR, "");
			}
			else 
			{
				content = content + this.topLinks[j].renderLink(request.getParameter("id"), "", "", mainRR, "");
			}
			content = content + "&nbsp;&nbsp;";
		}
		String returnId = this.returnListId;
		// A return link is added whenever a parent list is known, except on xt_option_code_list.
		// It reopens the common list page with listretid, the parent module decoded from it, and
		// the master record.
		if(!WebUtil.isBlank(returnId) && !this.listId.equalsIgnoreCase("xt_option_code_list"))
		{
			DictionaryCache dict = DictionaryCache.parse(returnId);
			String q = "&modul_id=" + escapeHtml(dict.modulId);
			q += "&_mainCN=" + escapeHtml(this.mainRef.mainTable);
			q += "&_mainID=" + escapeHtml(this.mainRef.mainId);
			content = content + "<a href='/emadmin/jsp/common/list.jsp?listretid=" + escapeHtml(returnId) + q + "' class=\"bill_list_menu_link\">返回上级</a>&nbsp;&nbsp;";
		}
		// Option code lists whose code is longer than three characters get a second return link to
		// the parent code, found through the code's option source; it is left out when no source
		// row exists or extractPrefix returns blank.
		if (this.tableNames[0].equalsIgnoreCase("xt_option_code") && this.optionCode != null && this.optionCode.length() > 3)
		{
			//只有当列是代码的时候才允许返回上级
			String[] sss = SqlQuery.queryRows("select xt_option_source.id from xt_option_code ,xt_option_source where xt_option_source.option_name = xt_option_code.group_name and xt_option_code.id = '" + this.optionCode.trim() + "'");
			if (sss != null && sss.length > 0)
			{
				OptionSource optionSource = OptionService.getOptionSource(sss[0]);
				String prefix = optionSource.extractPrefix(this.optionCode);
				if (!WebUtil.isBlank(prefix)) content += "<a href='/emadmin/jsp/xtwh/dmb/list.jsp?modul_id=view_user_code_detailModul&father_id=" + prefix + "' class=\"bill_list_menu_link\">返回上级</a>&nbsp;&nbsp;";
			}
		}
		if (content.length() > 0)
		{
			content = "<div class=\"bill_list_button_area\">&nbsp;&nbsp;" + content + "</div>";
		}
		return content;
	}

	/**
	 * Returns _mainCN=<table>&_mainID=<id> for the page's master record, or "" when none is known;
	 * buildButtons passes it to every top link.
	 */
	private String buildMainParams() throws Exception
	{
		String p = "";
		if (this.mainRef == null || WebUtil.isBlank(this.mainRef.mainTable)) return "";
		p += "_mainCN=" + this.mainRef.mainTable;
		p += "&_mainID=" + this.mainRef.mainId;
		return p;
	}

	/**
	 * Chooses the master record passed to a row's bottom link. When ModuleCache.getModuleTitle
	 * returns "1" for the link's module, or the page has no master table, the row itself is the
	 * master; otherwise the page's master is kept. Example: main table t1, row id 42 and no page
	 * master give "_mainCN=t1&_mainID=42".
	 */
	private String buildMainCn(String modulId, String id) throws Exception
	{
		String p = "";
		String title = ModuleCache.getModuleTitle(modulId);
		if (title.equalsIgnoreCase("1"))
		{
			p += "_mainCN=" + this.tableNames[0];
			p += "&_mainID=" + id;
			return p;
		}
		if (this.mainRef == null || WebUtil.isBlank(this.mainRef.mainTable))
		{
			p += "_mainCN=" + this.tableNames[0];
			p += "&_mainID=" + id;
		}
		else
		{
			//如果当前页有mainCN，那么就使用mainCN
			p += "_mainCN=" + this.mainRef.mainTable;
			p += "&_mainID=" + this.mainRef.mainId;
		}
		return p;
	}

	/**
	 * 生成行操作链接
	 */
	private String buildBottomLinks(String id, HttpServletRequest request, String pageUrl, boolean enabled, String caption, String ljrq) throws Exception
	{
		// Filters each bottom link for one row and renders the survivors, each followed by &nbsp;.
		// The department and personnel ids are the row's values in qxBmCols and qxRyCols. Checks
		// run in this order: the date rule on lrrq, existsInTable, the view_user_code_detailModul
		// exclusion, the disabled-row rule for type codes 1 and 2, the Bill_List_XT_M145 rules,
		// then the access check with those ids.
		String content = "";
		String[] bmids = ListItem.getValuesByColumns(this.listItems, this.qxBmCols);
		String[] ryids = ListItem.getValuesByColumns(this.listItems, this.qxRyCols);
		// A null bottomLinks, as load leaves it when there are no bottom menu rows, yields an
		// empty string.
		if (this.bottomLinks == null) return content;
		String tname = this.tableNames[0];
		UserLogin user = UserLogin.currentUser(request);
		mt: for (int j = 0; j < this.bottomLinks.length; j++)
		{
			String mainCC = this.buildMainCn(this.bottomLinks[j].moduleId, id);
			// 权限过滤
			// 1.日期规则
			if (!PermissionCheck.checkFieldAccess(request, this.bottomLinks[j].moduleId, ljrq)) continue mt;
			// 检查本列表中的对象是否包含动作配置表中的表名
			if (!this.bottomLinks[j].existsInTable(tname, id, user.userId, user.userName)) continue mt;
			// 抑制对象字典
			if (this.bottomLinks[j].moduleId.equalsIgnoreCase("view_user_code_detailModul")) continue mt;
			this.bottomLinks[j].tempSqlId = this.linkTarget;
			// 抑制控制列控制
			// 只在浏览时抑制
			if (this.bottomLinks[j].typeCode.equalsIgnoreCase("1") || this.bottomLinks[j].typeCode.equalsIgnoreCase("2"))
			{
				if (!enabled) continue mt;
			}
			//对释放项目的功能进行特殊过滤，配置菜单对于释放项目无效
			if (this.bottomLinks[j].moduleId.equalsIgnoreCase("Bill_List_XT_M145"))
			{
				// Bill_List_XT_M145 is offered only on an option-code row that maps to exactly one
				// option source. substring(3) drops the first three characters before the length
				// and uniqueness tests, so the id needs at least three. Full-length codes never
				// get it; unique codes get it only when OptionService.canDelete returns without
				// throwing.
				String list_row_option_code = id;
				String[] sss = SqlQuery.queryRows("select xt_option_source.id from xt_option_code ,xt_option_source where xt_option_source.option_name = xt_option_code.group_name and xt_option_code.id = '" + list_row_option_code.trim() + "'");
				OptionSource optionSource = null;
				//如果没有或者不唯一，都不显示释放项目
				if (sss == null || sss.length != 1) continue;
				optionSource = OptionService.getOptionSource(sss[0]);
				//完整代码不显示“释放使用”选项
				if (optionSource.isFullLength(list_row_option_code.substring(3)))
				{
					continue;
				}
				//是唯一代码，但没有使用，则可以显示”释放使用“项目
				if (optionSource.isUniqueCode(list_row_option_code.substring(3)))
				{
					boolean abledel = false;
					try
					{
						OptionService.canDelete("xt_option_code", id);
					}
					catch (Exception ex)
					{
						abledel = true;
					}
					if (abledel) continue mt;
				}
			}
			if (!PermissionCheck.checkAccess(bmids, ryids, this.bottomLinks[j].moduleId, request)) continue mt;

			// The key passed to renderLink is the row id, unless the link names another keyColumn.
			// In that case the assignment inside the condition takes that column's value, and a
			// blank value drops the link.
			String columnFlag = id;
			if (!this.bottomLinks[j].keyColumn.equalsIgnoreCase("id") && WebUtil.isBlank(columnFlag = ListItem.getValueByColumn(this.listItems, this.bottomLinks[j].keyColumn))) continue mt;

			//按行取模块时使用副本，以免影响后续行的检查
			ListMenuAction link = this.bottomLinks[j];
			if (!WebUtil.isBlank(link.sortColumn)) { link = link.copy(); link.moduleId = ListItem.getValueByColumn(this.listItems, link.sortColumn); }

			link.listReturnId = this.returnQuery;
			content = content + link.renderLink(columnFlag, pageUrl, "", mainCC, caption);
			content = content + "&nbsp;";
		}
		return content;
	}

	/**
	 * Emits the client script. showAdvance and showUserSelectItem toggle the elements advance and
	 * _user_select_item_area, and opening either one hides the other; those are the divs written
	 * by buildSearchForm and buildSelectHtml. The template's own script is appended inside the
	 * same block.
	 */
	public final String buildScript(HttpServletRequest request) throws Exception
	{
		String scr = "";
		scr = scr + "\r\n<SCRIPT LANGUAGE='JavaScript'>";
		scr = scr + "\r\n   <!--\r\n";
		scr = scr + " \r\nfunction showAdvance() { ";
		scr = scr + " \r\n             if(advance.style.display==\"\"){";
		scr = scr + " \r\n                  advance.style.display=\"none\";";
		scr = scr + " \r\n             }";
		scr = scr + " \r\n             else{";
		scr = scr + " \r\n                  advance.style.display=\"\";";
		scr = scr + " \r\n                  _user_select_item_area.style.display=\"none\";";
		scr = scr + " \r\n             }";
		scr = scr + " \r\n}";
		scr = scr + " \r\nfunction showUserSelectItem() { ";
		scr = scr + " \r\n             if(_user_select_item_area.style.display==\"\"){";
		scr = scr + " \r\n                  _user_select_item_area.style.display=\"none\";";
		scr = scr + " \r\n             }";
		scr = scr + " \r\n             else{";
		scr = scr + " \r\n                  _user_select_item_area.style.display=\"\";";
		scr = scr + " \r\n                  advance.style.display=\"none\";";
		scr = scr + " \r\n             }";
		scr = scr + " \r\n}";
		scr = scr + this.filterTemplate.buildSelectHtml(this.modulId, request);
		scr = scr + "\r\n    //-->";
		scr = scr + "\r\n</SCRIPT>";
		return scr;
	}

	/**
	 * Builds the column picker kept in selectItemHtml. With no saved selection, every visible
	 * non-key item counts as selected. The left box lists eligible unselected items in list order;
	 * the right box lists selected ids in the user's order and drops ids that match no item. The
	 * buttons reach the boxes through form1, so the picker must sit in a form of that name; init
	 * saves the posted selectitem values on resubmission.
	 */
	private String buildSelectHtml(String[] selectedList) throws Exception
	{
		String ls = "\r\n";
		ArrayList selecteditems = new ArrayList();
		String content = "";
		//用于记录用户选择的项目
		if (selectedList != null && selectedList.length > 0)
		{
			for (int i = 0; i < selectedList.length; i++)
			{
				selecteditems.add(selectedList[i]);
			}
		} 
		else
		{
			for (int i = 0; i < this.listItems.size(); i++)
			{
				ListItem item = (ListItem) this.listItems.get(i);
				if (!item.hidden.equalsIgnoreCase("1") && !item.primaryKey.equalsIgnoreCase("1"))
				{
					selecteditems.add(item.itemId);
				}
			}
		}
		String noselectpart = "";
		String selectpart = "";
		noselectpart = noselectpart + ls + "<td rowspan=\"2\" align=right  class='list_advance_select_value_td'>";
		noselectpart = noselectpart + ls + "<select name=\"nonselectitem\" size=\"10\"  multiple style=width:200px>";
		selectpart = selectpart + ls + "<td rowspan=\"2\" align=left  class='list_advance_select_value_td'>";
		selectpart = selectpart + ls + "<select name=\"selectitem\" size=\"10\"  multiple style=width:200px>";
		// 形成选择列表项目
		for (int i = 0; i < this.listItems.size(); i++)
		{
			ListItem item = (ListItem) this.listItems.get(i);
			if (item.hidden.equalsIgnoreCase("1") || item.primaryKey.equalsIgnoreCase("1")) continue;
			if (!selecteditems.contains(item.itemId))
			{
				noselectpart = noselectpart + ls + "\t<option value=\"" + item.itemId + "\" >" + item.title + "</option>";
			}
		}
		for (int i = 0; i < selecteditems.size(); i++)
		{
			String flag = (String) selecteditems.get(i);
			for (int j = 0; j < this.listItems.size(); j++)
			{
				ListItem item = (ListItem) this.listItems.get(j);
				if (flag.equalsIgnoreCase(item.itemId))
				{
					selectpart = selectpart + ls + "\t<option value=\"" + item.itemId + "\" >" + item.title + "</option>";
					break;
				}
			}
		}
		noselectpart = noselectpart + ls + "</select>" + ls + "</td>";
		selectpart = selectpart + ls + "</select>" + ls + "</td>";
		String addpartss = "";
		addpartss = addpartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		addpartss = addpartss + ls + "<input type=\"button\" value=\"  -->  \" name=\"add\" " + "onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">";
		addpartss = addpartss + ls + "</td>";
		String uppartss = "";
		uppartss = uppartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		uppartss = uppartss + ls + "<input type=\"button\" value=\"  上移  \" name=\"up\" " + "onClick=\"selectedListItemMove(form1.selectitem,0)\">";
		uppartss = uppartss + ls + "</td>";
		String downpartss = "";
		downpartss = downpartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		downpartss = downpartss + ls + "<input type=\"button\" value=\"  下移  \" name=\"down\" " + "onClick=\"selectedListItemMove(form1.selectitem,1)\">";
		downpartss = downpartss + ls + "</td>";
		String dellpartss = "";
		dellpartss = dellpartss + ls + "<tr>";
		dellpartss = dellpartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		dellpartss = dellpartss + ls + "<input type=\"button\" value=\"  <--  \" name=\"del\" " + "onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">";
		dellpartss = dellpartss + ls + "</td>";
		dellpartss = dellpartss + downpartss + "</td>";
		dellpartss = dellpartss + ls + "</tr>";
		content = content + ls;
		// The wrapper div starts hidden and is toggled by showUserSelectItem; its save button
		// submits through formSearchsubmit.
		content = content + "<div id='_user_select_item_area' style='display:none' ><table  " + this.otherProperty + " class='list_advance_select_table'  border=\"1\" borderColor=\"#ffffff\" borderColorLight=\"#333333\" cellpadding=\"0\" cellspacing=\"0\" >";
		content = content + ls + "<div align=\"center\"><input type=\"button\" onClick=\"formSearchsubmit()\" value=\"保存设置\"></div> <br><br>";
		content = content + ls + " <tr>";
		content = content + ls + "    <td align=center  class='list_advance_select_title_td'>备选择列</td>";
		content = content + ls + "    <td align=right  class='list_advance_select_title_td'>&nbsp;</td>";
		content = content + ls + "    <td align=center  class='list_advance_select_title_td'>已选择列</td>";
		content = content + ls + "    <td align=right  class='list_advance_select_title_td'>&nbsp;</td>";
		content = content + ls + " </tr>";
		content = content + ls + "  <tr>";
		content = content + ls + noselectpart;
		content = content + ls + addpartss;
		content = content + ls + selectpart;
		content = content + ls + uppartss;
		content = content + ls + "  </tr>";
		content = content + ls + dellpartss;
		content = content + ls + "</table></div>";
		return content;
	}

	/**
	 * Builds the same picker as buildSelectHtml but with 20-row boxes. It returns a bare table
	 * without the hidden wrapper or save button, so the caller places it.
	 */
	public final String buildSelectTable(String[] selectedList) throws Exception
	{
		String ls = "\r\n";
		ArrayList selecteditems = new ArrayList();
		String content = "";
		//用于记录选择项目
		if (selectedList != null && selectedList.length > 0)
		{
			for (int i = 0; i < selectedList.length; i++)
			{
				selecteditems.add(selectedList[i]);
			}
		} 
		else
		{
			for (int i = 0; i < this.listItems.size(); i++)
			{
				ListItem item = (ListItem) this.listItems.get(i);
				if (!item.hidden.equalsIgnoreCase("1") && !item.primaryKey.equalsIgnoreCase("1"))
				{
					selecteditems.add(item.itemId);
				}
			}
		}
		String noselectpart = "";
		String selectpart = "";
		noselectpart = noselectpart + ls + "<td rowspan=\"2\" align=right  class='list_advance_select_value_td'>";
		noselectpart = noselectpart + ls + "<select name=\"nonselectitem\" size=\"20\"  multiple style=width:200px>";
		selectpart = selectpart + ls + "<td rowspan=\"2\" align=left  class='list_advance_select_value_td'>";
		selectpart = selectpart + ls + "<select name=\"selectitem\" size=\"20\"  multiple style=width:200px>";
		// 形成选择列表项目
		for (int i = 0; i < this.listItems.size(); i++)
		{
			ListItem item = (ListItem) this.listItems.get(i);
			if (item.hidden.equalsIgnoreCase("1") || item.primaryKey.equalsIgnoreCase("1")) continue;
			if (!selecteditems.contains(item.itemId))
			{
				noselectpart = noselectpart + ls + "\t<option value=\"" + item.itemId + "\" >" + item.title + "</option>";
			}
		}
		for (int i = 0; i < selecteditems.size(); i++)
		{
			String flag = (String) selecteditems.get(i);
			for (int j = 0; j < this.listItems.size(); j++)
			{
				ListItem item = (ListItem) this.listItems.get(j);
				if (flag.equalsIgnoreCase(item.itemId))
				{
					selectpart = selectpart + ls + "\t<option value=\"" + item.itemId + "\" >" + item.title + "</option>";
					break;
				}
			}
		}
		noselectpart = noselectpart + ls + "</select>" + ls + "</td>";
		selectpart = selectpart + ls + "</select>" + ls + "</td>";
		String addpartss = "";
		addpartss = addpartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		addpartss = addpartss + ls + "<input type=\"button\" value=\"  -->  \" name=\"add\" " + "onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">";
		addpartss = addpartss + ls + "</td>";
		String uppartss = "";
		uppartss = uppartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		uppartss = uppartss + ls + "<input type=\"button\" value=\"  上移  \" name=\"up\" " + "onClick=\"selectedListItemMove(form1.selectitem,0)\">";
		uppartss = uppartss + ls + "</td>";
		String downpartss = "";
		downpartss = downpartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		downpartss = downpartss + ls + "<input type=\"button\" value=\"  下移  \" name=\"down\" " + "onClick=\"selectedListItemMove(form1.selectitem,1)\">";
		downpartss = downpartss + ls + "</td>";
		String dellpartss = "";
		dellpartss = dellpartss + ls + "<tr>";
		dellpartss = dellpartss + ls + "<td align=center  class='list_advance_select_title_td'>";
		dellpartss = dellpartss + ls + "<input type=\"button\" value=\"  <--  \" name=\"del\" " + "onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">";
		dellpartss = dellpartss + ls + "</td>";
		dellpartss = dellpartss + downpartss + "</td>";
		dellpartss = dellpartss + ls + "</tr>";
		content = content + ls;
		content = content + "<table  " + this.otherProperty + " class='list_advance_select_table'  border=\"1\" borderColor=\"#ffffff\" borderColorLight=\"#333333\" cellpadding=\"0\" cellspacing=\"0\" >";
		content = content + ls + " <tr>";
		content = content + ls + "    <td align=center  class='list_advance_select_title_td'>备选择列</td>";
		content = content + ls + "    <td align=right  class='list_advance_select_title_td'>&nbsp;</td>";
		content = content + ls + "    <td align=center  class='list_advance_select_title_td'>已选择列</td>";
		content = content + ls + "    <td align=right  class='list_advance_select_title_td'>&nbsp;</td>";
		content = content + ls + " </tr>";
		content = content + ls + "  <tr>";
		content = content + ls + noselectpart;
		content = content + ls + addpartss;
		content = content + ls + selectpart;
		content = content + ls + uppartss;
		content = content + ls + "  </tr>";
		content = content + ls + dellpartss;
		content = content + ls + "</table>";
		return content;
	}

	/**
	 * Builds the search bar, hot links, hidden state fields, advanced filter area, column picker
	 * and script, in that order. The keyword is a visible text box only when keyword items exist;
	 * otherwise it is kept as a hidden input so its value survives resubmission. The advanced,
	 * column-setup and scheme controls appear only when hot links exist. With showFilterBar,
	 * buildButtons output is placed before the search controls.
	 */
	public final String buildSearchForm(HttpServletRequest request) throws Exception
	{
		String newline = "\r\n";
		UserLogin user = new UserLogin();
		String rowData[] = (String[]) request.getSession().getAttribute("userInfo");
		user.fillFromRow(rowData);
		// list_keyword_search
		String cs = "";
		cs = cs + "<ul id=\"list_keyword_search\">";
		if(this.keywordItems.length > 0)
		{
			cs = cs + newline + "&nbsp;&nbsp;关键字:";
			cs = cs + newline + "          <input type=text name=keyword value=\"" + escapeHtml(WebUtil.nullToEmpty(this.keyword)) + "\">";
		}
		else
		{
			cs = cs + "<input type=hidden name=keyword value=\"" + escapeHtml(WebUtil.nullToEmpty(this.keyword)) + "\">";
		}
		cs = cs + "&nbsp;&nbsp;<input type=\"button\" onClick=\"formSearchsubmit()\" value=\"搜索\">";
		if(this.hotLinks != null && this.hotLinks.length>0)
		{
			cs = cs + "&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"button\" onClick=\"showAdvance()\" value=\"高级\">";
			cs = cs + "&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"button\" onClick=\"showUserSelectItem()\" value=\"列表项目设置\">";
			cs = cs + "&nbsp;&nbsp;" + FilterScheme.buildSchemeSelect(this);
		}
		if (this.showFilterBar)
		{
			String l0 = this.buildButtons(request);
			cs = l0 + newline + cs;
		}
		cs = cs + "</ul>";
		String currentUrl = this.buildFilterUrl();
		// Hot links target the list jsp with schemeid listId_d, e.g. L1_d; init falls back to that
		// default template when no saved scheme has the id.
		String filterTargetUrl = currentUrl + "&schemeid=" + this.listId + "_d";
		cs = cs + FilterScheme.buildHotLinks(this, filterTargetUrl);
		cs = cs + this.buildHiddenInputs();
		cs = cs + newline;
		// list_advance_table
		if(this.filterChanged)
		{
			//显示
			cs = cs + newline + "<div id=advance style=''>";
		}
		else
		{
			// The advanced area is open after a template switch (filterChanged) and hidden
			// otherwise; showAdvance tests for an empty display style to decide which way to
			// toggle.
			cs = cs + newline + "<div id=advance style='display:none'>";
		}
		cs = cs + newline + "<table class='list_advance_table' border=\"0\" cellspacing=\"0\" cellpadding=\"0\">";
		cs = cs + this.filterTemplate.buildRows(request);
		cs = cs + newline + "</table>";
		cs = cs + "<br>" + "<div align=\"center\">" + "<input type=\"button\" onClick=\"formSearchsubmit()\" value=\"开始搜索\"></div>";
		cs = cs + "<br>" + "<div align=\"center\">" + "<input type=\"button\" onClick=\"do_add_to_filter_collection()\" value=\"添加到收藏夹\"></div>";
		cs = cs + "<br>" + "<div align=\"center\">" + "<input type=\"button\" onClick=\"do_set_filter_item()\" value=\"设置筛选项目\"></div>";
		cs = cs + newline + "</div>";
		// The column picker is included only when displayAdvanceSelect is "1", its default.
		if(this.displayAdvanceSelect.equalsIgnoreCase("1"))
		{
			cs = cs + "<br>" + this.selectItemHtml;
		}
		cs = cs + this.buildScript(request);
		return cs;
	}

	/**
	 * Counts visible items plus two, for the action and row-number columns; render uses it as the
	 * title colspan. Example: 5 items with 1 hidden give 6.
	 */
	public final int getColumnCount()
	{
		int flatSize = 0;
		ListItem li = null;
		flatSize = this.listItems.size();
		for (int i = 0; i < this.listItems.size(); i++)
		{
			li = (ListItem) this.listItems.get(i);
			if (li.hidden.equalsIgnoreCase("1")) flatSize--;
		}
		return flatSize + 2;
	}

	/**
	 * Renders a simpler table with no paging bar, totals or warning colours. Each row puts the
	 * bottom links first, then the visible cells, and reads extraArgs with the same
	 * listItems.size() + 1 interval as render. Only shzt = "1" disables a row here. A 080 value is
	 * split on | instead of being looked up, and the item's otherProperty goes into the file
	 * markup.
	 */
	public final String renderReadOnly(HttpServletRequest request) throws Exception
	{
		UserLogin user = new UserLogin();
		String rowData[] = (String[]) request.getSession().getAttribute("userInfo");
		user.fillFromRow(rowData);
		// 装入页面
		Pager pager = PermissionHelper.buildPage(this, request);
		// 加表单头标记
		String content = "";
		content = content + "\r\n<form name=\"_list_" + this.listId + "_form\">";
		// 加表格头标记
		content = content + "\r\n<table  width='100%' class='list_table'  cellpadding='0' cellspacing='0' >";
		content = content + "\r\n      <tr>";
		content = content + "\r\n        <td class='list_title_td0' align='center' colspan='" + this.getColumnCount() + "' nowrap>";
		ListItem li = null;
		MainRecordRef mr = MainRecordRef.fromRequest(request, this.tableNames[0]);
		if (WebUtil.isBlank(mr.mainValue))
		{
			content = content + "\r\n            <div class='list_div1'>" + this.listTitle + "</div>";
		}
		else 
		{
			content = content + "\r\n            <div class='list_div1'>" + this.listTitle + "</div>";
		}
		content = content + "\r\n        </td>";
		content = content + "\r\n      </tr>";
		content = content + "\r\n      <tr>";
		content = content + "\r\n          <td class='list_title_td1' align='center' nowrap>操作</td>";
		for (int i = 0; i < this.listItems.size(); i++)
		{
			li = (ListItem) this.listItems.get(i);
			if (li.hidden.equalsIgnoreCase("1")) continue;
			content = content + "\r\n        <td class='list_title_td1' align='center' nowrap>" + WebUtil.escapeAngleBrackets(li.title) + "</td>";
		}
		content = content + "\r\n      </tr>";
		// 加入数据记录
		int interval = this.listItems.size() + 1;
		String rightButton = "";
		String lastCell0 = "";
		String lastCell1 = "";
		String queryFuTextColName = "";
		TableDefinition tableDef = TableMetaUtil.getTableInfo(this.tableNames[0]);
		if (!WebUtil.isBlank(tableDef.nameColumn)) queryFuTextColName = tableDef.nameColumn;
		for (int i = 1; pager != null && i < pager.extraArgs.length; i = i + interval)
		{
			content = content + "\r\n      <tr>";
			String id = "";
			rightButton = "";
			boolean enabled = true;
			String cellsContent = "";
			for (int j = 0; j < this.listItems.size(); j++)
			{
				li = (ListItem) this.listItems.get(j);
				String value = (String) pager.extraArgs[i + j];
				value = WebUtil.escapeAngleBrackets(value);
				li.value = value;
				if (li.primaryKey.equalsIgnoreCase("1"))
				{
					id = value;
				}
				// 得到主表和其它表
				if (li.columnName.equalsIgnoreCase(queryFuTextColName))
				{
					lastCell1 = li.title + "是" + value;
				}
				if (li.columnName.equalsIgnoreCase(lastCell0))
				{
					lastCell0 = value;
				}
				if (li.columnName.equalsIgnoreCase("shzt") && value.equalsIgnoreCase("1")) 
				{
					enabled = false;
				}
				if (li.hidden.equalsIgnoreCase("1")) continue;
				// 文件类型，经过二次处理
				if (li.itemType.equalsIgnoreCase("080") && !WebUtil.isBlank(value))
				{
					// Example: "a.png|Photo" gives file name a.png and caption Photo; with no |
					// the file name is also the link text.
					String[] fileRows = WebUtil.splitTrimmed(value, "|");
					if (fileRows.length < 1)
					{
						value = "";
					}
					else if (WebUtil.isFlashFile(fileRows[0]))
					{
						value = "";
						value = value + "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " + li.otherProperty + ">";
						value = value + "\r\n  <param name=\"movie\" value=\"flash/index.swf\">";
						value = value + "\r\n  <param name=\"quality\" value=\"high\">";
						value = value + "\r\n  <embed src=\"" + fileRows[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" " + li.otherProperty + "></embed>";
						value = value + "\r\n</object>";
					}
					else if (WebUtil.isImageFile(fileRows[0]))
					{
						value = "<img src=\"/upload/" + fileRows[0] + "\" " + li.otherProperty + ">";
					}
					else if (!WebUtil.isBlank(fileRows[0]))
					{
						value = "<a href=\"/upload/" + fileRows[0] + "\">" + (fileRows.length > 1 ? fileRows[1] : fileRows[0]) + " " + li.otherProperty + "</a>";
					}
				}
				if (!WebUtil.isBlank(li.optionId) && !WebUtil.isBlank(value))
				{
					value = OptionService.translateCodes(li.optionId, value);
				}
				if (WebUtil.isBlank(value)) value = "&nbsp;";
				cellsContent = cellsContent + "\r\n          <td class='list_content_td0'>" + value + "&nbsp;</td>";
			}
			rightButton = "\r\n          <td class='list_content_td0'  nowrap>";
			String url = request.getRequestURI();
			String query = request.getQueryString();
			String pageUrl = url + "?" + query;
			// The caption and lrrq date come from the current row's values, which the loop above
			// stored on the list items.
			rightButton = rightButton + this.buildBottomLinks(id, request, pageUrl, enabled, lastCell1, ListItem.getValueByColumn(this.listItems, "lrrq"));
			rightButton = rightButton + "&nbsp;</td>";
			content = content + rightButton;
			content = content + cellsContent;
			content = content + "\r\n      </tr>";
		}
		content = content + "\r\n</table>";
		content = content + "\r\n</form>";
		content = content + "\r\n";
		return content;
	}

	/**
	 * Marks hidden every list item whose table and column fail checkBillAreaAccess, so each
	 * renderer that skips hidden items leaves it out. A hot link is disabled only when it has no
	 * default filter and its column fails the same check.
	 */
	public final void applyPermissions(HttpServletRequest request) throws Exception
	{
		// 修正列表项目对条件或显示列有权限的项目
		for (int i = 0; i < this.listItems.size(); i++)
		{
			ListItem item = (ListItem) this.listItems.get(i);
			//根据单位部门设置表中的权限，对于没有权限的后期不显示
			if (!PermissionCheck.checkBillAreaAccess(request, item.tableName, item.columnName))
			item.hidden = "1";
		}
		// 热链接
		for (int i = 0; this.hotLinks != null && i < this.hotLinks.length; i++)
		{
			ListFilterItem hot = this.hotLinks[i];
			if (WebUtil.isBlank(hot.defaultFilter) && !PermissionCheck.checkBillAreaAccess(request, hot.tableName, hot.tableColName))
			hot.enabled = "0";
		}
	}

	/**
	 * Puts the user's sort item first. An equal entry is removed before inserting at index 0, so
	 * repeated calls do not duplicate it; this changes orderItems itself. Without a user sort item
	 * the stored order is joined unchanged.
	 */
	public final String buildOrderSql()
	{
		if (!WebUtil.isBlank(this.userOrder.itemId))
		{
			ListOrderItem.remove(this.orderItems, this.userOrder);
			this.orderItems.add(0, this.userOrder);
		}
		return ListOrderItem.joinOrderBy(this.orderItems);
	}

	/**
	 * Joins visible titles as [A];[B];[C], with separators only between entries; no visible items
	 * give "".
	 */
	public final String getOrderLabels()
	{
		ListItem li = null;
		String title = "";
		int count = 0;
		for (int i = 0; i < this.listItems.size(); i++)
		{
			li = (ListItem) this.listItems.get(i);
			if (li.hidden.equalsIgnoreCase("1")) continue;
			if (count > 0) title = title + ";";
			title = title + "[" + li.title + "]";
			count++;
		}
		return title;
	}

	/**
	 * Returns the itemId of the first item whose title matches case-insensitively, or "" when none
	 * does.
	 */
	public final String columnNameOfTitle(String title)
	{
		for (int i = 0; i < this.listItems.size(); i++)
		{
			ListItem li = (ListItem) this.listItems.get(i);
			if (li.title.equalsIgnoreCase(title)) return li.itemId;
		}
		return "";
	}

	/**
	 * Reverse lookup from itemId to title, first case-insensitive match, or "" when absent.
	 */
	public final String columnTitleOfName(String columnName)
	{
		for (int i = 0; i < this.listItems.size(); i++)
		{
			ListItem li = (ListItem) this.listItems.get(i);
			if (li.itemId.equalsIgnoreCase(columnName)) return li.title;
		}
		return "";
	}

	/**
	 * Reads listItems, so it must run after they are loaded, which is why load calls it last.
	 */
	private void initCodeFlags()
	{
		//bm code array
		this.qxBmCodeFlags = new String[this.qxBmCols.length];
		for (int i = 0; i < this.qxBmCols.length; i++)
		{
			ListItem li = ListItem.findByTableColumn(this.listItems, this.tableNames[0], this.qxBmCols[i]);
			if (li == null || (!li.itemType.equalsIgnoreCase("031") && !li.itemType.equalsIgnoreCase("051"))) this.qxBmCodeFlags[i] = "0";
			else this.qxBmCodeFlags[i] = "1";
		}
		//ry
		this.qxRyCodeFlags = new String[this.qxRyCols.length];
		for (int i = 0; i < this.qxRyCols.length; i++)
		{
			ListItem li = ListItem.findByTableColumn(this.listItems, this.tableNames[0], this.qxRyCols[i]);
			if (li == null || (!li.itemType.equalsIgnoreCase("031") && !li.itemType.equalsIgnoreCase("051"))) this.qxRyCodeFlags[i] = "0";
			else this.qxRyCodeFlags[i] = "1";
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, and null becomes "". Example: a<"b"
	 * becomes a&lt;&quot;b&quot;.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a probe query selecting one constant row over the joined list tables; render adds a
	 * per-row where clause on the id column before each warning lookup.
	 */
	private String buildCountSql() throws Exception
	{
		String joinText = TableDefinition.buildJoinCondition(this.listModul, this.tableNames);
		String countSql = "";
		countSql = countSql + "select top 1 'ddd' from " + joinText + "  ";
		return countSql;
	}

}
