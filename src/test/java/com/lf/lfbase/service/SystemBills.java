package com.lf.lfbase.service;

import java.util.Map;

import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.ModuleSupport;

/**
 * The forms of the system tables (departments, users, roles, code tables), generated as the README's first run does:
 * Serve.autoCreatBill on the declarations that schema.sql seeds (it only adds missing columns to an existing table).
 * Made once per JVM; returns the module ids as ModuleSupport does.
 */
final class SystemBills {
    private SystemBills() {
    }

    static synchronized Map<String, String> depts(MockHttpSession session) throws Exception {
        return make(session, "xt_bm");
    }

    static synchronized Map<String, String> users(MockHttpSession session) throws Exception {
        return make(session, "xt_yh");
    }

    static synchronized Map<String, String> roles(MockHttpSession session) throws Exception {
        return make(session, "xt_qxz");
    }

    static synchronized Map<String, String> codeGroups(MockHttpSession session) throws Exception {
        return make(session, "xt_option_group");
    }

    static synchronized Map<String, String> codes(MockHttpSession session) throws Exception {
        return make(session, "xt_option_code");
    }

    private static Map<String, String> make(MockHttpSession session, String table) throws Exception {
        Map<String, String> m = ModuleSupport.modules(table);
        return m.containsKey("add") ? m : ModuleSupport.createModule(session, table, false);
    }
}
