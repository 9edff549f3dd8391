package com.lf.lfbase.service;

import java.util.Map;

import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.ModuleSupport;

/**
 * The forms of the system tables (departments, users, roles, code tables) made the way the program makes any form:
 * the table declared in xt_tables/xt_tables_define, then Serve.autoCreatBill (it only adds missing columns to an
 * existing table). Made once per JVM; returns the module ids as ModuleSupport does.
 */
final class SystemBills {
    private SystemBills() {
    }

    static synchronized Map<String, String> depts(MockHttpSession session) throws Exception {
        return make(session, "xt_bm", "部门", new String[][] {{"name", "名称", "1"}, {"short_name", "简称", "1"}, {"enabled", "启用", "1"}});
    }

    static synchronized Map<String, String> users(MockHttpSession session) throws Exception {
        return make(session, "xt_yh", "用户", new String[][] {{"name", "姓名", "1"}, {"zhanghao", "账号", "1"},
            {"bm_id", "部门", "1", "000"}, {"password", "密码", "1"}, {"enabled", "启用", "1"}});
    }

    static synchronized Map<String, String> roles(MockHttpSession session) throws Exception {
        return make(session, "xt_qxz", "岗位", new String[][] {{"name", "名称", "1"}, {"enabled", "启用", "1"}});
    }

    static synchronized Map<String, String> codeGroups(MockHttpSession session) throws Exception {
        return make(session, "xt_option_group", "代码类型", new String[][] {{"group_name", "名称", "1"}, {"template", "模板", "1"}, {"sdzd", "手动编码", "1"}});
    }

    static synchronized Map<String, String> codes(MockHttpSession session) throws Exception {
        return make(session, "xt_option_code", "代码", new String[][] {{"code_title", "名称", "1"}, {"code_value", "代码", "1"},
            {"code_order", "顺序", "1"}, {"enabled", "启用", "1"}, {"ischild", "下级", "1"}});
    }

    private static Map<String, String> make(MockHttpSession session, String table, String title, String[][] columns) throws Exception {
        Map<String, String> m = ModuleSupport.modules(table);
        if (m.containsKey("add")) {
            return m;
        }
        ModuleSupport.defineTable(table, title, columns);
        return ModuleSupport.createModule(session, table, false);
    }
}
