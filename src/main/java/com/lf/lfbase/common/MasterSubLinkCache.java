/*
 * Holds the rows of xt_table_relation as MasterSubLink objects and answers lookups over them: the
 * relation for a table and label, its mainKey, subTable, subLabel or subKey, or a left join clause
 * built from it. Each lookup first reloads the whole table when BillSettings.enabledFlag is not
 * "1", and otherwise only when relationCount is below 1, which is how resetCache forces the next
 * reload. Access to the shared state goes through synchronized static methods; buildJoinClause is
 * not synchronized but reads only through findRelation.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 表格关系缓存
 */
public final class MasterSubLinkCache {

	/**
	 * Only the first relationCount entries are used; the array is null when the table returned
	 * fewer than ten values.
	 */
	private static MasterSubLink[] relations ;
	private static int relationCount = 0;

    /**
     * 数据重新加载
     */
    public static synchronized void resetCache(){
        // The array is kept; the zero count alone makes the next lookup reload when enabledFlag is
        // "1".
        relationCount = 0;
    }

	/**
	 * 根据主表字段名称查找对应关联子表信息记录
	 *
	 * @param mainTable
	 * @return ArrayList
	 */
	public static synchronized ArrayList findByTargetTable(String mainTable) throws Exception {
		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadRelations();
		}else{
			if (relationCount < 1) {
				loadRelations();
			}
		}

		ArrayList retValue = new ArrayList();
		if( WebUtil.isBlank(mainTable)){
			return retValue;
		}

		// The mainTable argument is compared against each relation's mainLabel field, not its
		// mainTable field.
		for (int i = 0; i < relationCount; i ++) {
			if (relations[i].mainLabel.equalsIgnoreCase(mainTable)) {
				retValue.add(relations[i]);
			}
		}
		return retValue;
	}

	private static synchronized void loadRelations() throws Exception {
		String sql = "select * from xt_table_relation ";

		String[] v = new String[10];
		String[] rows = SqlQuery.queryRows(sql);
		// select * is read as ten values per record, so with 25 values relationCount is 2 and the
		// last 5 are dropped.
		if (rows.length < 10) {
			relationCount = 0;
			relations = null;
			return;
		}
		relationCount = rows.length / 10;
		relations = new MasterSubLink[relationCount];

		for (int i = 0; i < relationCount; i ++) {
			for (int j = 0; j < 10; j ++) {
				// v is reused for every record, so parse must take what it needs before the next
				// record overwrites v.
				v[j] = rows[i * 10 + j];
			}

			MasterSubLink aLink = new MasterSubLink();
			aLink.parse(v);
			relations[i] = aLink;
		}
	}


	/**
	 * 查找对应的关联字段， 主表和查询条件所属的表格
	 * @param mainTable  主表名称
	 * @param mainLabel  检索所属的名称
	 * @return String
	 */
	public static synchronized String findValue(String mainTable, String mainLabel) throws Exception {
		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadRelations();
		}else{
			if (relationCount < 1) {
				loadRelations();
			}
		}

		String r = "";

		// With a blank label the first relation whose mainTable matches decides; with a label both
		// names must match. No match, including a null mainTable, gives an empty string.
		if( WebUtil.isBlank(mainLabel)){
			for (int i = 0; i < relationCount; i ++) {
				if(relations[i].mainTable.equalsIgnoreCase(mainTable)){
					r = relations[i].mainKey;
					return r;
				}
			}
			return r;
		}

		for (int i = 0; i < relationCount; i ++) {
			if(relations[i].mainTable.equalsIgnoreCase(mainTable) &&
				relations[i].mainLabel.equalsIgnoreCase(mainLabel)) {
				r = relations[i].mainKey;
				break;
			}
		}
		return r;
	}

	/**
	 * 查找关联信息
	 * @param mainTable String
	 * @param mainLabel String
	 * @return MasterSubLink
	 */
	public static synchronized MasterSubLink findRelation(String mainTable, String mainLabel) throws Exception {
		if( WebUtil.isBlank(mainTable) || WebUtil.isBlank(mainLabel)){
			return null;
		}

		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadRelations();
		}else{
			if (relationCount < 1) {
				loadRelations();
			}
		}

		// Only this lookup trims its arguments; the other find methods compare the values as
		// passed.
		String mt = mainTable.trim();
		String ml = mainLabel.trim();

		for (int i = 0; i < relationCount; i ++) {
			String t = relations[i].mainTable;
			String l = relations[i].mainLabel;
			if (t.equalsIgnoreCase(mt) && l.equalsIgnoreCase(ml)) {
				return relations[i];
			}
		}
		return null;
	}

	/**
	 * 创建左连接语句
	 * @param mainTable String
	 * @param mainLabel String
	 * @return String
	 */
	public static String buildJoinClause(String mainTable, String mainLabel) throws Exception {
		MasterSubLink rel = findRelation(mainTable, mainLabel);
		if (rel == null) return "";
		 //获取子表的关键字
		String sql = "  left join " + mainLabel + " on  ";
		// For mainTable a, mainLabel b, subTable x and subLabel y this yields "  left join b on
		// a.x=b.y"; the joined name is written untrimmed in the first part.
		sql = sql + mainTable.trim() + "." + rel.subTable + "=" + mainLabel.trim() + "." + rel.subLabel;

		return sql;
	}

	/**
	 * 查找字表的外部字关键值字段
	 * @param mainTable String
	 * @param mainLabel String
	 * @return String
	 */
	public static synchronized String findOwnerField(String mainTable, String mainLabel) throws Exception {
		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadRelations();
		}else{
			if (relationCount < 1) {
				loadRelations();
			}
		}

		String r = "";

		// Same selection as findValue, but returns subTable.
		if( WebUtil.isBlank(mainLabel)){
			for (int i = 0; i < relationCount; i ++) {
				if(relations[i].mainTable.equalsIgnoreCase(mainTable)){
					r = relations[i].subTable;
					return r;
				}
			}
			return r;
		}

		for (int i = 0; i < relationCount; i ++) {
			if(relations[i].mainTable.equalsIgnoreCase(mainTable) &&
				relations[i].mainLabel.equalsIgnoreCase(mainLabel)) {
				r = relations[i].subTable;
				break;
			}
		}
		return r;
	}

	/**
	 * 获取关系
	 * @return MasterSubLink[]
	 */
	public static synchronized MasterSubLink[] getRelations()throws Exception {
		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadRelations();
		}else{
			if (relationCount < 1) {
				loadRelations();
			}
		}

		// This is the cached array itself, possibly null, not a copy.
		return relations;
	}

	/**
	 * 根据主表字段来查询所对应的条件子表中数据表字段名称
	 * @param mainTable 主表名称
	 * @param mainLabel 检索所属的名称
	 * @return String
	 */
	public static synchronized String findForeignKey(String mainTable, String mainLabel) throws Exception {
		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadRelations();
		}else{
			if (relationCount < 1) {
				loadRelations();
			}
		}

		String r = "";
		// The first relation matching both names wins; later duplicates are never reached.
		for (int i = 0; i < relationCount; i ++) {
			if(relations[i].mainTable.equalsIgnoreCase(mainTable) &&
				relations[i].mainLabel.equalsIgnoreCase(mainLabel)) {
				r = relations[i].subLabel;
				break;
			}
		}
		return r;
	}

	/**
	 * 查找目标关键字段
	 * @param mainTable  String
	 * @param mainLabel  主表的数据名称
	 * @return String
	 */
	public static synchronized String findTargetKey(String mainTable, String mainLabel) throws Exception {
		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadRelations();
		}else{
			if (relationCount < 1) {
				loadRelations();
			}
		}

		String r = "";
		for (int i = 0; i < relationCount; i ++) {
			// Returns the subKey of the first match, or an empty string.
			if(relations[i].mainTable.equalsIgnoreCase(mainTable) &&
				relations[i].mainLabel.equalsIgnoreCase(mainLabel)) {
				r = relations[i].subKey;
				break;
			}
		}
		return r;
	}




}
