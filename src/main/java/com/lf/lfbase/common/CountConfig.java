/*
 * Holds one statistics definition (its grouping dimensions, metrics and ratio targets) together
 * with a user's choices, and turns them into SQL fragments, HTML option lists and saved settings.
 * A typical path is loadFromRow for the header, filterByPermission to drop items the request may
 * not see, and loadUserConfig to restore saved choices. Then loadConfig (with a horizontal group)
 * or loadDimensions (left groups only) fills activeDimensions, activeMetrics, headDimension and
 * each dimension's filterValue and segmentLength. The query-part builders and label setters read
 * those active fields and return null or do nothing until one of the two loaders has filled them.
 * All of this state lives in public fields that each method changes in place, so the order of
 * calls decides each result.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.category.DefaultCategoryDataset;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * <p>
 * 计数定义类
 * </p>
 */
public final class CountConfig { // 动态计数定义类;
	/** 计数ID */
	public String countId;// 计数ID
	/** 计数名称 */
	public String countName;// 计数名称
	/** 计数标题 */
	public String countTitle;
	/** 要统计列表类型 */
	public String listId;
	/** 网上保存设置列 */
	public String[] qxBmCols;
	/** 网上保存设置标志位 */
	public String[] headGroups;
	/** 网上保存设置列 */
	public String[] qxRyCols;
	/** 网上保存设置标志位 */
	public String[] leftGroups;
	/** 网上保存设置 默认统计项目组 */
	public String[] defaultTargetIds;
	/** 网上保存设置 默认横行分组列 */
	public String defaultHeadGroup;
	/** 网上保存设置 默认左边分组列 允许多个 */
	public String[] defaultLeftGroups;
	/** 网上保存 自定义条件sql */
	public String ifDefine;
	/** 网上保存 统计图设置：统计项目&前后&个数 */
	public String limitTarget;
	/** 网上保存 表格排序设置：选中列&横向&纵向 */
	public String compareTarget;
	/** 计数包含的所有分组 */
	public CountGroupItem[] dimensions;
	/** 计数包含的所有统计项目 */
	public CountMetric[] metrics;
	/** 计数包含的所有比率目标 */
	public CountTarget[] joins;
	/** 有效的比率目标个数 */
	public int validJoinCount = 0;
	//	****以下属性用于单个分组的参数设置和列表选择*******************
	/** 选择的统计项目组 用户配置属性 */
	public String[] selectedTargetIds;
	/** 选择的横向分组列 用户配置属性 */
	public String selectedHead;
	/** 选择的纵向分组列 用户配置属性 */
	public String[] selectedLeft;
	//  ***********************************************************
	/** 实际统计项目组 */
	public CountMetric[] activeMetrics;
	/** 实际横向分组列 */
	public CountGroupItem headDimension;
	/** 实际纵向分组列 */
	public CountGroupItem[] activeDimensions;
	/** 实际钻取列 */
	public CountGroupItem drillDimension;
	/** 钻取列的位置，没钻取设为99 */
	public int drillCol = 99;
	/** 网上保存 自定义分组截取值 */
	public String userCutValue;
	/** 网上保存 自定义分组截取长度 */
	public String userCutLen;
	/** 说明 */
	public String remark = "";
	/** 分组联合标题 */
	public String dimensionLabel = "";
	/** 分组副标题 */
	public String dimensionSubLabel = "";
	//***********************************************************
	// 以下属性用于单个分组的报表生成
	// ***********************************************************
	/** 跳过的参数列序号，没有为99 */
	public int skipIndex = 99;

	/** 统计图数据集 */
	DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	/** 统计图 统计项目id */
	public String chartGroup = "";
	/** 统计图 0前，1后 */
	public String sortOrder = "0";
	/** 统计图 top 开始个数 */
	public int topCount = 10;
	/** 表格 选中列id */
	public String sortTarget = "";
	/** 表格对比列 增量 0否，1是 */
	public String sortSecondary = "1";
	/** 表格对比列 增长率 0否，1是 */
	public String sortTertiary = "1";
	//表格 自动聚合 0否，1是
	public String autoAggregate = "0";
	// ***********************************************************
	/** 固定设定参数 定义  */
	public ListModel countDefinition;

	/**
	 * 构造一个SQL来保存本定义类信息
	 * 
	 * @return String
	 */
	public final String buildSql() {
		// Builds a CRLF-separated script: it deletes the xt_count row with this id, inserts the
		// header row, then appends the save SQL that each dimension, metric and join produces.
		// Every value goes through WebUtil.escapeSqlQuote and is wrapped in single quotes. Array
		// fields are first joined with commas, the same separator loadFromRow splits on.
		final String cjNull = "'";
		String Sql = "";
		String Eol = "\r\n";
		String delSql = "delete xt_count where id = " + cjNull + WebUtil.escapeSqlQuote(this.countId) + cjNull;
		Sql = Sql + delSql + Eol;
		String initSql = "insert into xt_count ";
		initSql += "(id,                    count_name,            count_title,           ";
		initSql += "list_id,               qx_bm_cols,            qx_ry_cols,            ";
		initSql += "default_target_ids,    default_head_group,    default_left_groups,   ";
		initSql += "ifdefine,              limit_target,          compare_target         ";
		initSql += ")";
		initSql += "values(" + cjNull + WebUtil.escapeSqlQuote(this.countId) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(this.countName) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(this.countTitle) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(this.listId) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(WebUtil.join(this.qxBmCols, ",")) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(WebUtil.join(this.qxRyCols, ",")) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(WebUtil.join(this.defaultTargetIds, ",")) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(this.defaultHeadGroup) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(WebUtil.join(this.defaultLeftGroups, ",")) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(this.ifDefine) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(this.limitTarget) + cjNull + ",";
		initSql += cjNull + WebUtil.escapeSqlQuote(this.compareTarget) + cjNull;
		initSql += ")";
		Sql = Sql + initSql + Eol;
		// The null test sits in the loop condition, so a null dimensions, metrics or joins array
		// adds nothing to the script.
		for (int i = 0; this.dimensions != null && i < this.dimensions.length; i++) {
			Sql += this.dimensions[i].buildSaveSql();
		}
		for (int i = 0; this.metrics != null && i < this.metrics.length; i++) {
			Sql += this.metrics[i].buildSaveSql();
		}
		for (int i = 0; this.joins != null && i < this.joins.length; i++) {
			Sql += this.joins[i].toSql();
		}
		return Sql;
	}

	/**
	 * 复制一个对象，将属性传给新的对象
	 * 
	 * @return CountConfig
	 */
	public final CountConfig copy() throws Exception {
		// The plain fields and the qxBmCols, headGroups, qxRyCols and leftGroups arrays are
		// assigned by reference, so the copy shares those arrays with this object.
		// defaultTargetIds and defaultLeftGroups get new arrays filled element by element, so
		// later edits to those slots do not reach the source.
		CountConfig newDef = new CountConfig();
		newDef.countId = this.countId;
		newDef.countName = this.countName;
		newDef.countTitle = this.countTitle;
		newDef.listId = this.listId;
		newDef.qxBmCols = this.qxBmCols;
		newDef.headGroups = this.headGroups;
		newDef.qxRyCols = this.qxRyCols;
		newDef.leftGroups = this.leftGroups;
		newDef.defaultTargetIds = this.defaultTargetIds == null ? null : new String[this.defaultTargetIds.length];
		for (int i = 0; this.defaultTargetIds != null && i < this.defaultTargetIds.length; i++) {
			newDef.defaultTargetIds[i] = this.defaultTargetIds[i];
		}
		newDef.defaultHeadGroup = this.defaultHeadGroup;
		newDef.defaultLeftGroups = this.defaultLeftGroups == null ? null : new String[this.defaultLeftGroups.length];
		for (int i = 0; this.defaultLeftGroups != null && i < this.defaultLeftGroups.length; i++) {
			newDef.defaultLeftGroups[i] = this.defaultLeftGroups[i];
		}
		newDef.ifDefine = this.ifDefine;
		newDef.limitTarget = this.limitTarget;
		newDef.compareTarget = this.compareTarget;
		// limitTarget has the form chart&order&count and is used only when it splits into exactly
		// three parts. For example "m1&1&20" sets chartGroup to m1, sortOrder to 1 and topCount to
		// 20. A non-integer count keeps the default of 10, and any other number of parts leaves
		// all three defaults.
		String[] limits;
		if (!WebUtil.isBlank(newDef.limitTarget)) {
			limits = WebUtil.splitTrimmed(newDef.limitTarget, "&");
			if (limits.length == 3) {
				newDef.chartGroup = limits[0];
				newDef.sortOrder = limits[1];
				if (WebUtil.isIntegerString(limits[2])) {
					newDef.topCount = WebUtil.parseIntSafe(limits[2]);
				}
			}
		}
		// compareTarget has the form sortTarget&sortSecondary&sortTertiary and, like limitTarget,
		// is applied only when it has exactly three parts.
		String[] compares;
		if (!WebUtil.isBlank(newDef.compareTarget)) {
			compares = WebUtil.splitTrimmed(newDef.compareTarget, "&");
			if (compares.length == 3) {
				newDef.sortTarget = compares[0];
				newDef.sortSecondary = compares[1];
				newDef.sortTertiary = compares[2];
			}
		}
		// Each dimension and metric is duplicated through its own copy(). joins stays null when
		// the source has none.
		newDef.dimensions = new CountGroupItem[this.dimensions.length];
		for (int i = 0; this.dimensions != null && i < this.dimensions.length; i++) {
			newDef.dimensions[i] = this.dimensions[i].copy();
		}
		newDef.metrics = new CountMetric[this.metrics.length];
		for (int i = 0; this.metrics != null && i < this.metrics.length; i++) {
			newDef.metrics[i] = this.metrics[i].copy();
		}
		newDef.joins = this.joins == null ? null : new CountTarget[this.joins.length];
		for (int i = 0; this.joins != null && i < this.joins.length; i++) {
			newDef.joins[i] = this.joins[i].copy();
		}
		return newDef;
	}

	/**
	 * 按数据权限过滤分组和统计项目
	 * 
	 * @param request
	 * @throws Exception
	 */
	public final void filterByPermission(HttpServletRequest request) throws Exception {
		// Both dimensions and metrics must exist. Otherwise the definition is rejected with an
		// exception that carries countName.
		if (this.dimensions == null || this.metrics == null) {
			throw new Exception(this.countName + "统计的定义错误，缺少分组和统计项目，请找系统管理员！");
		}

		// 数据权限判断
		ArrayList remove = new ArrayList(); // 无权限的项
		for (int i = 0; i < this.dimensions.length; i++) {
			if (!PermissionCheck.checkBillAreaAccess(request, this.dimensions[i].tableName, this.dimensions[i].tableColName)) {
				remove.add(this.dimensions[i].id);
			}
		}
		if (remove.size() > 0) // 有权限的项
		{
			CountGroupItem[] temp = new CountGroupItem[this.dimensions.length - remove.size()];
			// Removing every dimension is an error, not an empty report.
			if (temp.length < 1) {
				throw new Exception("您没有 " + this.countName + "的数据权限，请找系统管理员进行数据授权！");
			}
			int k = 0;
			for (int i = 0; i < this.dimensions.length; i++) {
				if (!remove.contains(this.dimensions[i].id)) {
					temp[k] = this.dimensions[i];
					k = k + 1;
				}
			}
			this.dimensions = temp;
			// ***************************************缺省列没有权限 移动
			if (remove.contains(this.defaultHeadGroup)) {
				this.defaultHeadGroup = "";
			}

			// When defaultLeftGroups is null, every remaining dimension except the head default
			// becomes a left default. Otherwise only the configured entries that are still
			// permitted and differ from the head are kept. Entries are gathered as a
			// comma-prefixed string before splitting. For example, remaining dimensions a and c
			// with head a give ",c".
			String temp2 = "";
			if (this.defaultLeftGroups == null) // 缺省左边分组 没有缺省 排除行列后
			{
				for (int i = 0; i < this.dimensions.length; i++) {
					if (!this.dimensions[i].id.equalsIgnoreCase(this.defaultHeadGroup)) {
						temp2 += "," + this.dimensions[i].id;						
					}
				}
			} else // 非缺省左边分组  排除无权限
			{
				for (int i = 0; i < this.defaultLeftGroups.length; i++) {	
					if (!remove.contains(this.defaultLeftGroups[i])
							&& !this.defaultLeftGroups[i].equalsIgnoreCase(this.defaultHeadGroup)) {
						temp2 += "," + this.defaultLeftGroups[i];
					}
				}
			}
			this.defaultLeftGroups = WebUtil.splitTrimmed(temp2, ",");
		}

		// 统计指标有权限判断
		remove = new ArrayList(); // 无权限的项
		for (int i=0; i < this.metrics.length; i++) {			
			if (!CountCache.checkPermission(this.metrics[i],request)) {				
				remove.add(this.metrics[i].id);
			}
		}
		if (remove.size() > 0) // 有权限的项
		{
			CountMetric[] temp = new CountMetric[this.metrics.length - remove.size()];
			if (temp.length < 1) {
				throw new Exception("您没有 " + this.countName + "的数据权限，请找系统管理员进行数据授权！");
			}
			int k = 0;
			for (int i = 0; i < this.metrics.length; i++) {
				if (!remove.contains(this.metrics[i].id)) {
					temp[k] = this.metrics[i];
					k = k + 1;
				}
			}
			this.metrics = temp;
			// ***********************缺省时把没有被禁止的列做为缺省，并移动
			String temp2 = "";
			// With no configured default targets, all remaining metric ids become the defaults.
			if (this.defaultTargetIds == null) // 缺省 
			{
				for (int i = 0; i < this.metrics.length; i++) {					
					
						temp2 += "," + this.metrics[i].id;						
				
				}
			} else // 非缺省
			{
				for (int i = 0; i < this.defaultTargetIds.length; i++) {	
					if (!remove.contains(this.defaultTargetIds[i]) ) {
						temp2 += "," + this.defaultTargetIds[i];
					}
				}
			}
			this.defaultTargetIds = WebUtil.splitTrimmed(temp2, ",");
		}
	}

	/**
	 * 根据定义中的因子id，为可选计算因子赋好指针
	 */
	public final void resolveJoins() {
		// Links each ratio target to positions in activeMetrics: index is the slot of
		// firstTargetId and position is the slot of secondTargetId. flag is true and counted only
		// when both ids are found, compared case-insensitively. For example, activeMetrics
		// [m1,m2,m3] with first m3 and second m1 gives index 2, position 0 and validJoinCount 1.
		if (this.joins == null || this.joins.length == 0 || this.activeMetrics == null) {
			this.validJoinCount = 0;
			return;
		}
		// Flags are reset first, so a join resolved against an earlier activeMetrics set does not
		// stay marked valid.
		for (int i = 0; i < this.joins.length; i++) {
			this.joins[i].flag = false;
		}
		int c = 0;
		for (int i = 0; i < this.joins.length; i++) {
			for (int j = 0; j < this.activeMetrics.length; j++) {
				if (this.joins[i].firstTargetId.equalsIgnoreCase(this.activeMetrics[j].id))
				{
					this.joins[i].index = j;
					for (int m = 0; m < this.activeMetrics.length; m++) {
						if (this.joins[i].secondTargetId.equalsIgnoreCase(this.activeMetrics[m].id))
						{
							this.joins[i].position = m;
							this.joins[i].flag = true;
							c = c + 1;
							break;
						}
					}
					// The search stops at the first metric matching firstTargetId even if the
					// second id was not found. In that case index is set but flag stays false.
					break;
				}
			}
		}
		this.validJoinCount = c;
	}

	/**
	 * 设置标题（无横向分组）
	 */
	public final void updateDimensionLabels() throws Exception {
		// Nothing changes unless metrics and at least one active dimension are set. In both the
		// single-metric and the comparison branch, the outcome depends only on drilling: with a
		// drill column, the label becomes that dimension's title; without one, both labels are
		// cleared.
		if (this.activeMetrics == null || this.activeDimensions == null || this.activeDimensions.length < 1) {
			return;
		}
		// 设置标题
		String leftName = currentLabel();

		if (this.activeMetrics.length == 1) // 单一统计 只显示左标题
		{
			if (this.drillCol != 99) {
				this.dimensionLabel = leftName;
				this.dimensionSubLabel = "";
			} else // 单一统计,没有钻取
			{
				this.dimensionLabel = "";
				this.dimensionSubLabel = "";
			}

		} else {
			if (this.drillCol != 99) // 左钻取传递列
			{
				this.dimensionLabel = leftName;
				this.dimensionSubLabel = "";
			} else // 对比统计，并且左分组没有钻取列
			{
				this.dimensionLabel = "";
				this.dimensionSubLabel = "";
			}
		}

	}

	/**
	 * 设置标题（有横向分组）
	 */
	public final void updateHeadLabels() throws Exception {
		// Example with a drill dimension titled Region and a head titled Year. With one metric and
		// drilling, the label is Region and the sub-label is Year. With several metrics and
		// drilling, the label is "Region[Year]". Without drilling, the label is Year in both
		// cases.
		if (this.activeMetrics == null || this.headDimension == null || this.activeDimensions == null || this.activeDimensions.length < 1) {
			return;
		}

		// 设置标题
		String leftName = currentLabel();

		// 单一统计
		if (this.activeMetrics.length == 1) {
			if (this.drillCol != 99) // 有钻取传递列
			{
				this.dimensionLabel = leftName;
				this.dimensionSubLabel = this.headDimension.groupTitle;
			} else // 左分组没有钻取列
			{
				this.dimensionLabel = this.headDimension.groupTitle;
				this.dimensionSubLabel = "";
			}

		} else
		// 比较统计
		{
			if (this.drillCol != 99) // 左钻取传递列
			{
				this.dimensionLabel = leftName + "[" + this.headDimension.groupTitle + "]";
				this.dimensionSubLabel = "";
			} else // 对比统计，并且左分组没有钻取列
			{
				this.dimensionLabel = this.headDimension.groupTitle;
				this.dimensionSubLabel = "";
			}
		}

	}

	/**
	 * Returns the title of the active dimension at drillCol. The sentinel 99, or any index past
	 * the array, gives "".
	 */
	private String currentLabel() {
		String leftName = "";
		for (int i = 0; i < this.activeDimensions.length; i++) {
			if (i == this.drillCol) {
				leftName = this.activeDimensions[i].groupTitle;
				break;
			}
		}
		return leftName;
	}

	/**
	 * 构造Sql语句的字符串数组：钻取列、条件、空、统计项目
	 * 
	 * @return String[]
	 */
	public final String[] buildQueryParts() throws Exception
	{
		// Returns four fragments: [0] the drill dimension's substring expression, [1] the where
		// clause, [2] empty, and [3] the comma-separated aggregate list. Each fragment has its
		// trailing comma trimmed. The method returns null when metrics or active dimensions are
		// missing.
		if (this.activeMetrics == null || this.activeDimensions == null || this.activeDimensions.length < 1) {
			return null;
		}
		// Starting from "where 1=1" lets every dimension condition be appended the same way, as "
		// and ...".
		String whereA1 = " where 1=1";
		String whereA2 = "";
		String[] parts = new String[4];
		parts[0] = "";
		parts[1] = whereA1;
		parts[2] = whereA2;
		parts[3] = "";
		for (int i = 0; i < this.activeDimensions.length; i++) {
			String p = "";
			p = this.activeDimensions[i].getSubstringExpr() + ",";

			if (i == this.drillCol) {
				parts[0] = p;
			}
			// The dimension at skipIndex contributes no condition. loadConfig and loadDimensions
			// point skipIndex at the drill column when it carries a real value. Only the drill
			// dimension's condition is built with buildWhere(true).
			if (i != this.skipIndex) {
				if (i == this.drillCol) {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(true);
				} else {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(false);
				}
			}

		}

		// A metric with a filter is wrapped in "case when filter then countType end", so rows
		// outside the filter give SQL null, which aggregates ignore. For example sum, amt and x>0
		// give "sum (case when x>0 then amt  end )". The function name distinct_count becomes
		// count(distinct(...)).
		for (int i = 0; i < this.activeMetrics.length; i++) {
			String temp;
			if (WebUtil.isBlank(this.activeMetrics[i].filter)) {
				temp = this.activeMetrics[i].countType;
			} else {
				temp = "case when " + this.activeMetrics[i].filter + " then " + this.activeMetrics[i].countType + "  end ";
			}
			if (this.activeMetrics[i].countFunction.equalsIgnoreCase("distinct_count")) {
				parts[3] = parts[3] + " count( distinct (" + temp + ")),";
			} else {
				parts[3] = parts[3] + this.activeMetrics[i].countFunction + " (" + temp + "),";
			}
		}
		// Removes the one trailing comma left by each append loop. Blank parts are left as they
		// are.
		if (!WebUtil.isBlank(parts[0])) {
			parts[0] = parts[0].substring(0, parts[0].length() - 1);
		}
		if (!WebUtil.isBlank(parts[2])) {
			parts[2] = parts[2].substring(0, parts[2].length() - 1);
		}
		if (!WebUtil.isBlank(parts[3])) {
			parts[3] = parts[3].substring(0, parts[3].length() - 1);
		}

		return parts;
	}

	/**
	 * Same layout as buildQueryParts, except that [2] carries the horizontal group's substring
	 * expression and [1] also gets that group's condition. headDimension must be set.
	 */
	public final String[] buildQueryPartsWithHead() throws Exception
	{
		if (this.activeMetrics == null || this.headDimension == null || this.activeDimensions == null
				|| this.activeDimensions.length < 1) {
			return null;
		}
		String whereA1 = " where 1=1";
		String whereA2 = "";
		String[] parts = new String[4];
		parts[0] = "";
		parts[1] = whereA1;
		parts[2] = whereA2;
		parts[3] = "";
		for (int i = 0; i < this.activeDimensions.length; i++) {
			String p = "";
			p = this.activeDimensions[i].getSubstringExpr() + ",";

			if (i == this.drillCol) {
				parts[0] = p;
			}
			if (i != this.skipIndex) {
				if (i == this.drillCol) {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(true);
				} else {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(false);
				}
			}

		}

		// 横向分组按值的长度截取
		this.headDimension.segmentLength = this.headDimension.filterValue.length();
		this.headDimension.adjustSegment();
		String p = "";
		p = this.headDimension.getSubstringExpr() + ",";
		parts[2] += p;
		// whereA1 + 加入条件
		parts[1] += " and " + this.headDimension.buildWhere(true);

		for (int i = 0; i < this.activeMetrics.length; i++) {
			String temp;
			if (WebUtil.isBlank(this.activeMetrics[i].filter)) {
				temp = this.activeMetrics[i].countType;
			} else {
				temp = "case when " + this.activeMetrics[i].filter + " then " + this.activeMetrics[i].countType + "  end ";
			}
			if (this.activeMetrics[i].countFunction.equalsIgnoreCase("distinct_count")) {
				parts[3] = parts[3] + " count( distinct (" + temp + ")),";
			} else {
				parts[3] = parts[3] + this.activeMetrics[i].countFunction + " (" + temp + "),";
			}
		}
		if (!WebUtil.isBlank(parts[0])) {
			parts[0] = parts[0].substring(0, parts[0].length() - 1);
		}
		if (!WebUtil.isBlank(parts[2])) {
			parts[2] = parts[2].substring(0, parts[2].length() - 1);
		}
		if (!WebUtil.isBlank(parts[3])) {
			parts[3] = parts[3].substring(0, parts[3].length() - 1);
		}

		return parts;
	}

	/**
	 * 构造带 top、group by 和 order by 的Sql语句的字符串数组，包含横向分组
	 * 
	 * @return String[]
	 */
	public final String[] buildTopQueryParts() throws Exception
	{
		// Builds a complete grouped query in four parts: [0] "select top N" with every dimension
		// expression, the head expression and the aggregates; [1] the where clause; [2] the group
		// by list; [3] the order by list.
		if (this.activeMetrics == null || this.headDimension == null || this.activeDimensions == null
				|| this.activeDimensions.length < 1) {
			return null;
		}
		// The row cap comes from the max_count_num preference. A parsed result of 0 falls back to
		// 500.
		int max = WebUtil.parseIntSafe(SystemPreference.getPreference("max_count_num"));
		if (max == 0) {
			max = 500;
		}
		String whereA1 = " where 1=1";
		String whereA2 = " group by";
		String whereA3 = " order by";
		String[] parts = new String[4];
		parts[0] = "select top " + String.valueOf(max);
		parts[1] = whereA1;
		parts[2] = whereA2;
		parts[3] = whereA3;
		for (int i = 0; i < this.activeDimensions.length; i++) {
			String p = "";
			p = this.activeDimensions[i].getSubstringExpr() + ",";

			parts[0] += p;
			parts[2] += p;
			// The indexOf check keeps duplicate expressions out of order by. The group by list and
			// the select list receive every expression.
			if (parts[3].indexOf(p) < 0) {
				parts[3] += p;
			}
			if (i != this.skipIndex) {
				if (i == this.drillCol) {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(true);
				} else {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(false);
				}
			}

		}

		// 横向分组按值的长度截取
		this.headDimension.segmentLength = this.headDimension.filterValue.length();
		this.headDimension.adjustSegment();
		String p = "";
		p = this.headDimension.getSubstringExpr() + ",";
		// The horizontal group is appended to the select, group by and order by lists, after the
		// left dimensions.
		parts[0] += p;
		parts[2] += p;
		parts[3] += p;
		// whereA1 + 加入条件
		parts[1] += " and " + this.headDimension.buildWhere(true);

		for (int i = 0; i < this.activeMetrics.length; i++) {
			String temp;
			if (WebUtil.isBlank(this.activeMetrics[i].filter)) {
				temp = this.activeMetrics[i].countType;
			} else {
				temp = "case when " + this.activeMetrics[i].filter + " then " + this.activeMetrics[i].countType + "  end ";
			}
			if (this.activeMetrics[i].countFunction.equalsIgnoreCase("distinct_count")) {
				parts[0] = parts[0] + " count( distinct (" + temp + ")),";
			} else {
				parts[0] = parts[0] + this.activeMetrics[i].countFunction + " (" + temp + "),";
			}
		}
		parts[0] = parts[0].substring(0, parts[0].length() - 1);
		parts[2] = parts[2].substring(0, parts[2].length() - 1);
		// " order by" alone is 9 characters. A result shorter than 11 means no expression with its
		// comma was added, so the clause is dropped entirely.
		if (parts[3].length() < 11) {
			parts[3] = "";
		} else {
			parts[3] = parts[3].substring(0, parts[3].length() - 1);
		}

		return parts;
	}

	/**
	 * 构造带 top、group by 和 order by 的Sql语句的字符串数组，不含横向分组
	 * 
	 * @return String[]
	 */
	public final String[] buildTopQueryPartsChecked() throws Exception {
		// The same top query without a horizontal group. It returns null when there are no active
		// dimensions or metrics, and an empty array when PermissionCheck.cacheEnabled is false.
		if (this.activeDimensions == null || this.activeDimensions.length < 1 ||
				activeMetrics == null || this.activeMetrics.length < 1) {
			return null;
		}
		 if (!PermissionCheck.cacheEnabled) {
			return new String[0];
		}
		// The row cap follows the same rule as in buildTopQueryParts: the max_count_num
		// preference, or 500 when it parses to 0.
		int max = WebUtil.parseIntSafe(SystemPreference.getPreference("max_count_num"));
		if (max == 0) {
			max = 500;
		}
		String whereA1 = " where 1=1";
		String whereA2 = " group by";
		String whereA3 = " order by";
		String[] parts = new String[4];
		parts[0] = "select top " + String.valueOf(max);
		parts[1] = whereA1;
		parts[2] = whereA2;
		parts[3] = whereA3;
		for (int i = 0; i < this.activeDimensions.length; i++) {
			String p = "";
			p = this.activeDimensions[i].getSubstringExpr() + ",";

			parts[0] += p;
			parts[2] += p;
			if (parts[3].indexOf(p) < 0) {
				parts[3] += p;
			}
			if (i != this.skipIndex) {
				if (i == this.drillCol) {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(true);
				} else {
					parts[1] += " and " + this.activeDimensions[i].buildWhere(false);
				}
			}

		}

		for (int i = 0; i < this.activeMetrics.length; i++) {
			String temp;
			if (WebUtil.isBlank(this.activeMetrics[i].filter)) {
				temp = this.activeMetrics[i].countType;
			} else {
				temp = "case when " + this.activeMetrics[i].filter + " then " + this.activeMetrics[i].countType + "  end ";
			}
			if (this.activeMetrics[i].countFunction.equalsIgnoreCase("distinct_count")) {
				parts[0] = parts[0] + " count( distinct (" + temp + ")),";
			} else {
				parts[0] = parts[0] + this.activeMetrics[i].countFunction + " (" + temp + "),";
			}
		}
		parts[0] = parts[0].substring(0, parts[0].length() - 1);
		parts[2] = parts[2].substring(0, parts[2].length() - 1);
		if (parts[3].length() < 11) {
			parts[3] = "";
		} else {
			parts[3] = parts[3].substring(0, parts[3].length() - 1);
		}

		return parts;
	}

	/**
	 * 功能: 连接除钻取外的所有参数的值
	 * 
	 * @return String
	 */
	public final String concatDimensionValues() throws Exception {
		// Concatenates, with no separator, the display names of the filter values of every active
		// dimension except the drill one. Blank filter values and names equal to 未录入 (ignoring
		// case) are skipped, and ┕ characters are stripped. For example, names A and B give "AB".
		// activeDimensions must be non-null.
		String s = "";
		int i;
		String t;
		for (i = 0; i < this.activeDimensions.length; i++) {
			if (i == this.drillCol) {
				continue;
			}
			if (WebUtil.isBlank(this.activeDimensions[i].filterValue)) {
				continue;
			}
			t = this.activeDimensions[i].lookupName(this.activeDimensions[i].filterValue);
			if (t.equalsIgnoreCase("未录入")) {
				continue;
			}
			t = t.replaceAll("┕", "");

			s += t;
		}
		return s;
	}

	/**
	 * 功能: 连接横向分组和除钻取外的所有参数的值
	 * 
	 * @return String
	 */
	public final String concatHeadValues() throws Exception {
		// Puts the horizontal group's name first, then the left dimensions' names under the same
		// skipping rules. When PermissionCheck.cacheEnabled is false, it returns "" without
		// reading the left dimensions.
		String s = "";
		int i;
		String t;
		// 横向分组也连起来
		if (this.headDimension != null && !WebUtil.isBlank(this.headDimension.filterValue)) {

			t = this.headDimension.lookupName(this.headDimension.filterValue);
			t = t.replaceAll("┕", "");
			if (!t.equalsIgnoreCase("未录入")) {
				s += t;
			}
		}
		if (!PermissionCheck.cacheEnabled) {
			return "";
		}
		for (i = 0; i < this.activeDimensions.length; i++) {
			if (i == this.drillCol) {
				continue;
			}
			if (WebUtil.isBlank(this.activeDimensions[i].filterValue)) {
				continue;
			}
			t = this.activeDimensions[i].lookupName(this.activeDimensions[i].filterValue);
			t = t.replaceAll("┕", "");
			if (t.equalsIgnoreCase("未录入")) {
				continue;
			}

			s += t;
		}
		return s;
	}

	/**
	 * 根据选择的横向和纵向分组设置实际分组、统计项目和钻取参数
	 */
	public final void loadConfig() throws Exception {
		// Needs both a horizontal and a left selection. It resolves headDimension by id
		// (case-insensitive) and removes the head id from the left list. If no left id remains,
		// selectedLeft becomes null and no active fields are set.
		if (this.selectedHead == null || this.selectedLeft == null) {
			return;
		}
		//  移动横向分组 到横向属性，同时删除左边此项
		for (int i = 0; i < this.dimensions.length; i++) {
			if (this.dimensions[i].id.equalsIgnoreCase(this.selectedHead)) {
				this.headDimension = this.dimensions[i];
				break;
			}
		}
		String temp = "";
		for (int i = 0; i < this.selectedLeft.length; i++) {
			if (this.selectedLeft[i].equalsIgnoreCase(this.selectedHead)) {
				continue;
			}
			temp += "," + this.selectedLeft[i];
		}
		if (WebUtil.isBlank(temp)) {
			this.selectedLeft = null;
			return;
		}

		this.selectedLeft = WebUtil.splitTrimmed(temp, ",");
		// 在临时数组中匹配参数
		CountGroupItem[] temps = new CountGroupItem[this.selectedLeft.length];
		int k = 0;
		for (int i = 0; i < this.selectedLeft.length; i++) {
			for (int j = 0; j < this.dimensions.length; j++) {
				if (this.dimensions[j].id.equalsIgnoreCase(this.selectedLeft[i])) {
					temps[k] = this.dimensions[j];
					k++;
					break;
				}
			}
		}

		this.activeDimensions = new CountGroupItem[k];
		for (int i = 0; i < k; i++) {
			this.activeDimensions[i] = temps[i];
		}
		// userCutLen and userCutValue hold one entry per active dimension plus one for the
		// horizontal group, separated by BillSettings.dollarMarker. When blank, an array of nulls
		// sized active+1 is used, and every blank length becomes "0".
		String[] aRealLen;
		if (WebUtil.isBlank(this.userCutLen)) {
			aRealLen = new String[this.activeDimensions.length + 1];
		} else {
			aRealLen = WebUtil.splitTrimmed(this.userCutLen, BillSettings.dollarMarker);
		}

		for (int i = 0; i < aRealLen.length; i++) {
			if (WebUtil.isBlank(aRealLen[i])) {
				aRealLen[i] = "0";
			}
		}
		// drillDimension is set only when drillCol indexes an active dimension. Otherwise it keeps
		// its earlier value.
		if (this.drillCol != 99) {
			for (int i = 0; i < this.activeDimensions.length; i++) {
				if (i == this.drillCol) {
					this.drillDimension = this.activeDimensions[i];
					break;
				}
			}
		}

		// 取得各分组的截取值，截取长度为0时清空
		String[] aRealValue;
		if (WebUtil.isBlank(this.userCutValue)) {			
			aRealValue = new String[this.activeDimensions.length + 1];		
		} else {
			aRealValue = WebUtil.splitTrimmed(this.userCutValue, BillSettings.dollarMarker);
		}

		for (int i = 0; i < aRealValue.length; i++) {
			// A value whose cut length is "0" is cleared. For example, with two active dimensions,
			// lengths "2$0$4" and values "11$x$ab12" keep "11", clear "x" and leave "ab12" for the
			// head. aRealLen needs at least as many entries as aRealValue.
			if (WebUtil.isBlank(aRealValue[i])|| aRealLen[i].equalsIgnoreCase("0")) {
				aRealValue[i] = "";
			}
		}

		// Each active dimension gets its value and length, then updateSegmented. The drill
		// dimension also runs adjustSegment unless autoAggregate is "1".
		for (int i = 0; i < this.activeDimensions.length; i++) {
			int nRealLen = WebUtil.parseIntSafe(aRealLen[i]);
			if (i == this.drillCol) {
				this.activeDimensions[i].filterValue = aRealValue[i];
				this.activeDimensions[i].segmentLength = nRealLen;
				// 报表生成主动聚合 单列 数字选项不按位截取
				if (!autoAggregate.equalsIgnoreCase("1"))
					this.activeDimensions[i].adjustSegment();
				this.activeDimensions[i].updateSegmented();
			} else {
				this.activeDimensions[i].filterValue = aRealValue[i];
				this.activeDimensions[i].segmentLength = nRealLen;
				this.activeDimensions[i].updateSegmented();
			}
		}

		// 多出的一个截取值属于横向分组
		int xlen = this.activeDimensions.length;
		if (aRealValue.length > xlen) {
			this.headDimension.filterValue = aRealValue[xlen];
		}

		// 设置实际统计项目
		if (this.selectedTargetIds == null) {
			this.selectedTargetIds = this.defaultTargetIds;
		}
		mergeSortTarget();

		// activeMetrics follows selectedTargetIds order. An id with no matching metric leaves that
		// slot null.
		this.activeMetrics = new CountMetric[this.selectedTargetIds.length];
		for (int i = 0; i < this.selectedTargetIds.length; i++) {
			for (int j = 0; j < this.metrics.length; j++) {
				if (this.metrics[j].id.equalsIgnoreCase(this.selectedTargetIds[i])) {
					this.activeMetrics[i] = this.metrics[j];
					break;
				}
			}
		}
		// 产生横向分组的 segments datas
		this.headDimension.buildSegments();
		// 产生活动分组的 segments datas 
		for (int i = 0; i < this.activeDimensions.length; i++) {
			this.activeDimensions[i].buildSegments();
		}

		// skipIndex points at the drill column only when its value is non-blank, not "0", and the
		// column's option type is not BillSettings.dateOptionName. The query builders then leave
		// out that column's condition. Otherwise skipIndex keeps its earlier value.
		if (this.drillCol != 99) {
			if (!(WebUtil.isBlank(aRealValue[this.drillCol])|| aRealValue[this.drillCol].equalsIgnoreCase("0"))
					&&!this.activeDimensions[this.drillCol].optionType.equalsIgnoreCase(BillSettings.dateOptionName))
				this.skipIndex = this.drillCol;
		}

	}

	/**
	 * Puts sortTarget in front of selectedTargetIds when it is not already there
	 * (case-insensitive). For example, sortTarget c with selection [a,b] gives "c&a&b", which
	 * splits to [c,a,b]. If any selected id matches, the method returns and the selection is
	 * unchanged.
	 */
	private void mergeSortTarget() {
		if (WebUtil.isBlank(sortTarget))
			return;
		String newJoin = "";
		newJoin = sortTarget;
		for (int i = 0; i < this.selectedTargetIds.length; i++) {
			newJoin +=  "&"+ selectedTargetIds[i];
			if (selectedTargetIds[i].equalsIgnoreCase(sortTarget)) {
				return;
			}
		}
		selectedTargetIds = WebUtil.splitTrimmed(newJoin, "&");

	}

	/**
	 * Works like mergeSortTarget but puts chartGroup in front. loadDimensions uses it so the
	 * charted metric is always computed.
	 */
	private void mergeChartGroup() {
		if (WebUtil.isBlank(chartGroup))
			return;
		String newJoin = "";
		newJoin = chartGroup;
		for (int i = 0; i < this.selectedTargetIds.length; i++) {
			newJoin += "&" + selectedTargetIds[i];
			if (selectedTargetIds[i].equalsIgnoreCase(chartGroup)) {
				return;
			}
		}
		selectedTargetIds = WebUtil.splitTrimmed(newJoin, "&");

	}

	/**
	 * 根据选择的纵向分组设置实际分组、统计项目和钻取参数
	 */
	public final void loadDimensions() throws Exception {
		// Like loadConfig but with no horizontal group. The length and value arrays are sized to
		// the active count with no extra slot.
		if (this.selectedLeft == null) {
			return;
		}

		CountGroupItem[] temps = new CountGroupItem[this.selectedLeft.length];
		int k = 0;
		for (int i = 0; i < this.selectedLeft.length; i++) {
			for (int j = 0; j < this.dimensions.length; j++) {
				if (this.dimensions[j].id.equalsIgnoreCase(this.selectedLeft[i])) {
					temps[k] = this.dimensions[j];
					k++;
					break;
				}
			}
		}

		this.activeDimensions = new CountGroupItem[k];
		for (int i = 0; i < k; i++) {
			this.activeDimensions[i] = temps[i];
		}

		// 1.参数特别传递如果没有就用默认的
		String[] aRealLen;
		if (WebUtil.isBlank(this.userCutLen)) {
			aRealLen = new String[this.activeDimensions.length];
		} else {
			aRealLen = WebUtil.splitTrimmed(this.userCutLen, BillSettings.dollarMarker);
		}

		for (int i = 0; i < aRealLen.length; i++) {
			if (WebUtil.isBlank(aRealLen[i])) {
				aRealLen[i] = "0";
			}
		}

		if (this.drillCol != 99) {
			for (int i = 0; i < this.activeDimensions.length; i++) {
				if (i == this.drillCol) {
					this.drillDimension = this.activeDimensions[i];
					break;
				}
			}
		}

		// 取得各分组的截取值
		String[] aRealValue;
		if (WebUtil.isBlank(this.userCutValue)) {
			aRealValue = new String[this.activeDimensions.length];
		} else {
			aRealValue = WebUtil.splitTrimmed(this.userCutValue, BillSettings.dollarMarker);
		}

		// Unlike loadConfig, this check runs before zero-length values are cleared, so it tests
		// the drill column's raw value.
		if (this.drillCol != 99) {
			if (!(WebUtil.isBlank(aRealValue[this.drillCol]) || aRealValue[this.drillCol].equalsIgnoreCase("0"))
					&&!this.activeDimensions[this.drillCol].optionType.equalsIgnoreCase(BillSettings.dateOptionName)) {
				this.skipIndex = this.drillCol;
			}
		}

		// xlen is the smaller of the value count and the active count. Extra values are ignored,
		// and dimensions past xlen keep their earlier filterValue and segmentLength.
		int xlen = aRealValue.length;
		if (aRealValue.length > this.activeDimensions.length) {
			xlen = this.activeDimensions.length;
		}

		for (int i = 0; i < aRealValue.length; i++) {
			if (WebUtil.isBlank(aRealValue[i])|| aRealLen[i].equalsIgnoreCase("0")) {
				aRealValue[i] = "";
			}
		}
		// 把分组截取值和截取长度填入
		for (int i = 0; i < xlen; i++) {
			int nRealLen = WebUtil.parseIntSafe(aRealLen[i]);
			if (i == this.drillCol) {
				this.activeDimensions[i].filterValue = aRealValue[i];

				OptionSource re;
				re = OptionService.getOptionSource(this.activeDimensions[i].optionType);

				// For the drill column, a first template entry of "0" in the OptionSource returned
				// for its option type is replaced in place with "100".
				if (re.template.length >= 1) {
					// 第一个选项为0时改为100
					if (re.template[0].equalsIgnoreCase("0"))
						re.template[0] = "100";
				}

				this.activeDimensions[i].segmentLength = nRealLen;
				// Here the drill dimension always runs adjustSegment. autoAggregate is not
				// consulted on this path.
				this.activeDimensions[i].adjustSegment();
				this.activeDimensions[i].updateSegmented();
			} else {
				this.activeDimensions[i].filterValue = aRealValue[i];
				this.activeDimensions[i].segmentLength = nRealLen;
				this.activeDimensions[i].updateSegmented();
			}
		}

		// 设置实际统计项目
		if (this.selectedTargetIds == null) {
			this.selectedTargetIds = this.defaultTargetIds;
		}
		// This path merges chartGroup into the selection instead of sortTarget.
		mergeChartGroup();

		this.activeMetrics = new CountMetric[this.selectedTargetIds.length];
		for (int i = 0; i < this.selectedTargetIds.length; i++) {
			for (int j = 0; j < this.metrics.length; j++) {
				if (this.metrics[j].id.equalsIgnoreCase(this.selectedTargetIds[i])) {
					this.activeMetrics[i] = this.metrics[j];
					break;
				}
			}
		}

		// 产生活动分组的 segments datas 
		for (int i = 0; i < this.activeDimensions.length; i++) {
			this.activeDimensions[i].buildSegments();
		}

	}

	/**
	 * 生成统计项目的选项，[0]为未选项，[1]为已选项
	 * 
	 * @return String[]
	 */
	public final String[] buildMetricOptions() throws Exception {
		// Returns HTML options in two parts: [0] the metrics not selected and [1] the selected
		// ones, both in definition order. An empty selection falls back to the default targets and
		// writes them into selectedTargetIds. Matching uses ArrayList.contains, so ids must match
		// exactly, case included. The result is an empty array when PermissionCheck.cacheEnabled
		// is false.
		String Eol = "\r\n";
		String[] fields = new String[2];
		 if (!PermissionCheck.cacheEnabled) {
			return new String[0];
		}
		fields[0] = "";
		fields[1] = "";
		String[] tempb;
		tempb = this.selectedTargetIds;
		ArrayList aXtCount_Toollist = new ArrayList();
		if (tempb == null || tempb.length < 1) {
			this.selectedTargetIds = this.defaultTargetIds;
			tempb = this.defaultTargetIds;
		}

		for (int m = 0; m < tempb.length; m++) {
			aXtCount_Toollist.add(m, tempb[m]);
		}
		for (int m = 0; m < this.metrics.length; m++) {
			if (aXtCount_Toollist.contains(this.metrics[m].id)) {
				fields[1] += '\t' + "<option value=\"" + this.metrics[m].id + "\" >" + this.metrics[m].title + "</option>";
				fields[1] += Eol;
			} else {
				fields[0] += '\t' + "<option value=\"" + this.metrics[m].id + "\" >" + this.metrics[m].title + "</option>";
				fields[0] += Eol;
			}
		}

		return fields;
	}

	/**
	 * 根据外部sql取得的字符串设置计数对象
	 * 
	 * @throws Exception
	 */
	public final void loadFromRow(String[] row) throws Exception {
		// A row needs at least 12 columns, in the order that buildSql inserts them. A shorter row
		// leaves the object unchanged.
		if (row.length < 12) {
			return;
		}
		this.countId = row[0];
		this.countName = row[1];
		this.countTitle = row[2];
		this.listId = row[3];
		this.qxBmCols = WebUtil.splitTrimmed(row[4], ",");
		this.qxRyCols = WebUtil.splitTrimmed(row[5], ",");
		this.defaultTargetIds = WebUtil.splitTrimmed(row[6], ",");
		this.defaultHeadGroup = row[7];
		this.defaultLeftGroups = WebUtil.splitTrimmed(row[8], ",");
		this.ifDefine = row[9];
		this.limitTarget = row[10];
		this.compareTarget = row[11];
		// 从列表定义取得权限列
		ListModel def = ConfigCache.getCached(this.listId);
		this.qxBmCols = def.qxBmCols;
		this.headGroups = def.qxBmCodeFlags;
		this.qxRyCols = def.qxRyCols;
		this.leftGroups = def.qxRyCodeFlags;
	}

	/**
	 * 生成横向分组的选项
	 */
	public final String buildDimensionOptions() throws Exception {
		String Eol = "\r\n";
		// A blank selectedHead is normalised to "". The list starts with an empty "please choose"
		// option and marks the dimension whose id matches case-insensitively.
		String Q = this.selectedHead;
		if (WebUtil.isBlank(Q)) {
			this.selectedHead = "";
			Q = "";
		}
		String eachfield = "";
		eachfield = eachfield + "      <option value=\"\"";

		eachfield = eachfield + ">  请选择: </option>" + Eol;
		for (int i = 0; i < this.dimensions.length; i++) {
			eachfield = eachfield + "      <option value=\"" + this.dimensions[i].id + "\"";
			if (this.dimensions[i].id.equalsIgnoreCase(Q)) {
				eachfield = eachfield + " selected";
			}
			eachfield = eachfield + "> " + this.dimensions[i].groupTitle + "</option>" + Eol;
		}
		return eachfield;
	}

	/**
	 * 排序下拉表
	 */
	public final String buildSortOptions() throws Exception {
		String Eol = "\r\n";
		String eachfield = "";
		 if (!PermissionCheck.cacheEnabled) {
			return "";
		}
		// Any sortOrder other than "0" selects the second option (value 1). The method returns ""
		// when PermissionCheck.cacheEnabled is false.
		if (this.sortOrder.equalsIgnoreCase("0")) {
			eachfield = eachfield + "      <option value=\"0\"";
			eachfield = eachfield + " selected";
			eachfield = eachfield + ">  " + "前" + " </option>" + Eol;
			eachfield = eachfield + "      <option value=\"1\"";
			eachfield = eachfield + " ";
			eachfield = eachfield + ">  " + "后" + " </option>" + Eol;
		} else {

			eachfield = eachfield + "      <option value=\"0\"";
			eachfield = eachfield + " ";
			eachfield = eachfield + ">  " + "前" + " </option>" + Eol;
			eachfield = eachfield + "      <option value=\"1\"";
			eachfield = eachfield + " selected";
			eachfield = eachfield + ">  " + "后" + " </option>" + Eol;
		}

		return eachfield;
	}

	/**
	 * 生成统计图统计项目的选项
	 */
	public final String buildChartGroupOptions() throws Exception {
		String Eol = "\r\n";
		String eachfield = "";
		 if (!PermissionCheck.cacheEnabled) {
			return "";
		}
		// Lists every metric after an empty choice and marks the one equal to chartGroup. It
		// returns "" when the cache flag is off.
		eachfield = eachfield + "      <option value=\"\"";

		eachfield = eachfield + ">  请选择: </option>" + Eol;
		for (int i = 0; i < this.metrics.length; i++) {
			eachfield = eachfield + "      <option value=\"" + this.metrics[i].id + "\"";
			if (this.metrics[i].id.equalsIgnoreCase(this.chartGroup)) {
				eachfield = eachfield + " selected";
			}
			eachfield = eachfield + "> " + this.metrics[i].title + "</option>" + Eol;
		}
		return eachfield;
	}

	/**
	 * 生成表格排序列的选项
	 */
	public final String buildSortTargetOptions() throws Exception {
		String Eol = "\r\n";
		String eachfield = "";
		 if (!PermissionCheck.cacheEnabled) {
			return "";
		}
		// Same layout as the chart options, but the selected mark follows sortTarget.
		eachfield = eachfield + "      <option value=\"\"";
		eachfield = eachfield + ">  请选择: </option>" + Eol;
		for (int i = 0; i < this.metrics.length; i++) {
			eachfield = eachfield + "      <option value=\"" + this.metrics[i].id + "\"";
			if (this.metrics[i].id.equalsIgnoreCase(this.sortTarget)) {
				eachfield = eachfield + " selected";
			}
			eachfield = eachfield + "> " + this.metrics[i].title + "</option>" + Eol;
		}
		return eachfield;
	}

	/**
	 * 生成纵向分组的选项，[0]为未选项，[1]为已选项
	 */
	public final String[] buildLeftGroupOptions() throws Exception {
		// [1] lists the selected left groups in selection order, matched case-insensitively. [0]
		// lists the dimensions not selected, in definition order, using an exact-match check. An
		// empty selection falls back to defaultLeftGroups and stores them in selectedLeft.
		String Eol = "\r\n";
		String[] fields = new String[2];
		 if (!PermissionCheck.cacheEnabled) {
			return new String[0];
		}
		fields[0] = "";
		fields[1] = "";
		String[] tempb;
		tempb = this.selectedLeft;
		ArrayList aXtCount_Toollist = new ArrayList();
		if (tempb == null || tempb.length < 1) {
			this.selectedLeft = this.defaultLeftGroups;
			tempb = this.defaultLeftGroups;
		}

		for (int i = 0; i < tempb.length; i++) {
			for (int j = 0; j < this.dimensions.length; j++) {
				if (this.dimensions[j].id.equalsIgnoreCase(tempb[i])) {
					fields[1] += '\t' + "<option value=\"" + this.dimensions[j].id + "\" >" + this.dimensions[j].groupTitle
							+ "</option>";
					fields[1] += Eol;
					break;
				}
			}
		}
		for (int m = 0; m < tempb.length; m++) {
			aXtCount_Toollist.add(m, tempb[m]);
		}
		for (int i = 0; i < this.dimensions.length; i++) {
			if (!aXtCount_Toollist.contains(this.dimensions[i].id)) {
				fields[0] += '\t' + "<option value=\"" + this.dimensions[i].id + "\" >" + this.dimensions[i].groupTitle + "</option>";
				fields[0] += Eol;
			}
		}

		return fields;
	}

	/**
	 * 保存用户的统计设置
	 * 
	 * @throws Exception
	 */
	public final void saveUserConfig(String userId) throws Exception {
		// 把参数 保存下来
		String group1 = "";
		// Replaces this user's saved row for this count: it deletes any existing row, then inserts
		// a new one. Nothing is written unless both a target selection and a left selection exist.
		String groupH = "";
		String groupL = "";
		if (this.selectedTargetIds == null || this.selectedLeft == null) {
			return;
		}

		String Sql = "delete xt_count_user where count_id = '" + WebUtil.escapeSqlQuote(this.countId) + "' and yh_id ='"
				+ WebUtil.escapeSqlQuote(userId) + "'";
		SqlUpdater.executeUpdate(Sql);

		for (int i = 0; i < this.selectedTargetIds.length; i++) {
			group1 = group1 + "," + this.selectedTargetIds[i];
		}
		// Drops the leading comma added by the join loop. An empty target list stays "".
		group1 = group1.length() > 0 ? group1.substring(1) : group1;

		if (!WebUtil.isBlank(this.selectedHead)) {
			groupH = this.selectedHead;
		}

		for (int i = 0; i < this.selectedLeft.length; i++) {
			groupL = groupL + "," + this.selectedLeft[i];
		}

		// selectedLeft is expected to hold at least one id here, since the leading comma is
		// removed unconditionally.
		groupL = groupL.substring(1);

		// Collects the scaleDefine of every gmopt dimension in definition order, each prefixed
		// with "&". loadUserConfig splits them back in the same order.
		String temLable = "";
		for (int i = 0; i < this.dimensions.length; i++) {
			if (this.dimensions[i].optionType.equalsIgnoreCase("gmopt")) {
				temLable += "&" + this.dimensions[i].scaleDefine;
			}
		}

		// 图形和表格排序设置
		String compareTarget = "";
		String limitTarget = "";
		// The chart and table settings are saved in the same three-part &-separated forms that
		// copy and the load methods parse back. An unset chartGroup or sortTarget saves "".
		if (!WebUtil.isBlank(this.chartGroup)) {
			limitTarget = limitTarget + this.chartGroup;
			limitTarget = limitTarget + "&" + this.sortOrder;
			limitTarget = limitTarget + "&" + Integer.toString(this.topCount);
		}

		if (!WebUtil.isBlank(this.sortTarget)) {
			compareTarget = compareTarget + this.sortTarget;
			compareTarget = compareTarget + "&" + this.sortSecondary;
			compareTarget = compareTarget + "&" + this.sortTertiary;
		}
		// The drillCol column stores the drill index and autoAggregate together, for example
		// "99&0" when nothing is drilled.
		String id = WebUtil.generateSerialId();
		Sql = "insert xt_count_user (id,count_id,yh_id,target_ids,head_group,left_groups,scale_defines,limit_target,compare_target,";
		Sql += "userCutValue,userCutLen,drillCol)";
		Sql += "values ('" + WebUtil.escapeSqlQuote(id) + "','" + WebUtil.escapeSqlQuote(this.countId) + "','"
				+ WebUtil.escapeSqlQuote(userId) + "','" + WebUtil.escapeSqlQuote(group1) + "','" + WebUtil.escapeSqlQuote(groupH) + "','"
				+ WebUtil.escapeSqlQuote(groupL) + "','" + WebUtil.escapeSqlQuote(temLable) + "','" + WebUtil.escapeSqlQuote(limitTarget)
				+ "','" + WebUtil.escapeSqlQuote(compareTarget) + "','" + WebUtil.escapeSqlQuote(this.userCutValue) + "','"
				+ WebUtil.escapeSqlQuote(this.userCutLen) + "','"
				+ WebUtil.escapeSqlQuote(Integer.toString(this.drillCol) + "&" + this.autoAggregate) + "')";

		SqlUpdater.executeUpdate(Sql);
		return;
	}

	/**
	 * 读取用户保存的统计设置
	 * 
	 * @throws Exception
	 */
	public final void loadUserConfig(String userId) throws Exception {
		// A blank user id loads nothing. Otherwise the saved row is read by column position:
		// target ids, horizontal group, left groups, scale defines, chart settings, table sort
		// settings.
		if (WebUtil.isBlank(userId)) {
			return;
		}

		// 从数据库取得参数数据
		String[] Sql = new String[1];
		Sql[0] = "select target_ids,head_group,left_groups,scale_defines,limit_target,compare_target,userCutValue,userCutLen,drillCol from xt_count_user where yh_id = '"
				+ WebUtil.escapeSqlQuote(userId) + "' and count_id ='" + WebUtil.escapeSqlQuote(this.countId) + "'";
		String[] sqlResult = SqlQuery.queryRows(Sql[0]);

		if (sqlResult == null || sqlResult.length < 1)
		{
			return;
		}

		// The saved selections replace the current ones. A blank horizontal group becomes ""
		// rather than null, so loadConfig's null check still passes.
		this.selectedTargetIds = WebUtil.splitTrimmed(sqlResult[0], ",");
		if (!WebUtil.isBlank(sqlResult[1])) {
			this.selectedHead = sqlResult[1];
		} else {
			this.selectedHead = "";
		}
		this.selectedLeft = WebUtil.splitTrimmed(sqlResult[2], ",");

		String[] temp;
		// Saved scale defines are handed out in order to the gmopt dimensions. Assignment stops
		// once every saved value is used, so extra gmopt dimensions keep their current value.
		if (!WebUtil.isBlank(sqlResult[3])) {
			temp = WebUtil.splitTrimmed(sqlResult[3], "&");
			int k = 0;
			for (int i = 0; i < this.dimensions.length; i++) {
				if (this.dimensions[i].optionType.equalsIgnoreCase("gmopt")) {
					this.dimensions[i].scaleDefine = temp[k];
					k++;
					if (k == temp.length) {
						break;
					}
				}
			}
		}

		// Chart settings are applied only in the exact three-part form. A non-integer count leaves
		// topCount unchanged.
		if (!WebUtil.isBlank(sqlResult[4])) {
			temp = WebUtil.splitTrimmed(sqlResult[4], "&");
			if (temp.length == 3) {

				this.chartGroup = temp[0];
				this.sortOrder = temp[1];
				if (WebUtil.isIntegerString(temp[2])) {
					this.topCount = WebUtil.parseIntSafe(temp[2]);
				}
			}
		}

		// Table sort settings also require exactly three parts. Otherwise the current sortTarget
		// and flags stay.
		if (!WebUtil.isBlank(sqlResult[5])) {
			temp = WebUtil.splitTrimmed(sqlResult[5], "&");
			if (temp.length == 3) {
				this.sortTarget = temp[0];
				this.sortSecondary = temp[1];
				this.sortTertiary = temp[2];
			}
		}
		return;
	}

	/**
	 * 读取用户保存的分组选项、统计图和表格排序设置
	 * 
	 * @throws Exception
	 */
	public final void loadUserScaleConfig(String userId) throws Exception {
		// Restores only the scale defines and the chart and table sort settings, leaving the
		// grouping and target selections untouched. The parsing rules are the same as in
		// loadUserConfig.
		if (WebUtil.isBlank(userId)) {
			return;
		}

		// 从数据库取得参数数据
		String[] Sql = new String[1];
		Sql[0] = "select scale_defines,limit_target,compare_target from xt_count_user where yh_id = '"
				+ WebUtil.escapeSqlQuote(userId) + "' and count_id ='" + WebUtil.escapeSqlQuote(this.countId) + "'";
		String[] sqlResult = SqlQuery.queryRows(Sql[0]);
		if (sqlResult == null || sqlResult.length < 1)
		{
			return;
		}

		String[] temp;
		if (!WebUtil.isBlank(sqlResult[0])) {
			temp = WebUtil.splitTrimmed(sqlResult[0], "&");
			int k = 0;
			for (int i = 0; i < this.dimensions.length; i++) {
				if (this.dimensions[i].optionType.equalsIgnoreCase("gmopt")) {
					this.dimensions[i].scaleDefine = temp[k];
					k++;
					if (k == temp.length) {
						break;
					}
				}
			}
		}

		if (!WebUtil.isBlank(sqlResult[1])) {
			temp = WebUtil.splitTrimmed(sqlResult[1], "&");
			if (temp.length == 3) {
				this.chartGroup = temp[0];
				this.sortOrder = temp[1];
				if (WebUtil.isIntegerString(temp[2])) {
					this.topCount = WebUtil.parseIntSafe(temp[2]);
				}
			}
		}

		if (!WebUtil.isBlank(sqlResult[2])) {
			temp = WebUtil.splitTrimmed(sqlResult[2], "&");
			if (temp.length == 3) {
				this.sortTarget = temp[0];
				this.sortSecondary = temp[1];
				this.sortTertiary = temp[2];
			}
		}
		return;
	}
}
