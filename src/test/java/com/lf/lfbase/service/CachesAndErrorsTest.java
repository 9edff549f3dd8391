/*
 * Checks which caches each Serve.reload key clears, how the shared Api.debug flag switches where
 * errors are shown, how error codes map to texts, and the year and month select HTML. rename
 * writes straight to xt_modul, so a new module name is only seen once the module cache is cleared.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/** Caches, the debug switch and error texts; the year and month selects. */
public class CachesAndErrorsTest extends JobSupport {

    @Test
    public void reloadClearsTheCachesItNames() throws Exception {
        ModuleSupport.defineTable("sys_cache_goods", "系统缓存商品", new String[][] {{"mc", "名称", "1"}});
        Map<String, String> m = ModuleSupport.createModule(session, "sys_cache_goods", false);
        assertEquals("系统缓存商品登记", Serve.getModulName(request("modul_id", m.get("add"))));
        rename(m.get("add"), "sys改名一");
        // rename updates the table directly, so the cached name is returned until a reload clears
        // the module cache.
        assertEquals("系统缓存商品登记", Serve.getModulName(request("modul_id", m.get("add")))); // still cached
        // The option cache key does not touch module names, so the old name is still returned.
        Serve.reload(request("XtOptionFactory", "1"));
        assertEquals("系统缓存商品登记", Serve.getModulName(request("modul_id", m.get("add"))));
        Serve.reload(request("XtModuleFactory", "1"));
        assertEquals("sys改名一", Serve.getModulName(request("modul_id", m.get("add"))));
        rename(m.get("add"), "sys改名二");
        Serve.reload(request("all", "1"));
        assertEquals("sys改名二", Serve.getModulName(request("modul_id", m.get("add"))));
        rename(m.get("add"), "sys改名三");
        Serve.reloadAll();
        assertEquals("sys改名三", Serve.getModulName(request("modul_id", m.get("add"))));
    }

    private static void rename(String modul, String name) throws Exception { // as the module designer pages write it
        SqlUpdater.executeUpdates(new String[] {"update xt_modul set modul_name = ? where id = ?"}, new Object[][] {{name, modul}});
    }

    @Test
    public void debugSwitchDecidesWhereErrorsShow() {
        // Api.debug is static and shared, so its prior value is saved here and restored in finally
        // even if an assertion fails.
        String before = Api.debug;
        try {
            Api.debug = "0";
            // With debug 0 errors are sent to the system page; swithDebug flips the flag between 0
            // and 1.
            assertTrue(Serve.getPageSendRedirectSystem());
            Serve.swithDebug();
            assertEquals("1", Api.debug);
            assertFalse(Serve.getPageSendRedirectSystem());
            Serve.swithDebug();
            assertEquals("0", Api.debug);
        } finally {
            Api.debug = before;
        }
    }

    @Test
    public void errorCodesAndTheirTexts() throws Exception {
        // A string counts as an error code when error is followed by a code number, with or
        // without text after it; bare error and plain digits do not count.
        assertTrue(Serve.checkErrorString("error103"));
        assertTrue(Serve.checkErrorString("error105代码长度不正确"));
        assertFalse(Serve.checkErrorString("17974886299260043"));
        assertFalse(Serve.checkErrorString("error"));
        assertEquals("代码模板只能在原模板后面追加级次，不允许修改！", Serve.getErrorString("error104"));
        // Text after the code is returned as given; with no text, the stored text for the code is
        // used, and a non-code string comes back unchanged.
        assertEquals("在下级编码中应该包含父编码", Serve.getErrorString("error107在下级编码中应该包含父编码"));
        assertEquals("保存成功", Serve.getErrorString("保存成功"));
        // getErrorMessage takes the bare number; an input it does not know is returned unchanged.
        assertEquals("统计模板或对应的列表不存在！", Serve.getErrorMessage("102"));
        assertEquals("error999", Serve.getErrorMessage("error999"));
    }

    @Test
    public void yearAndMonthSelects() throws Exception {
        String html = Serve.getNdYfResult(request("nd", "2027", "yf", "03"));
        // The year list starts at 2020, and each select begins with an empty please-choose option.
        assertTrue(html, html.startsWith("年：<select name='nd'    > <option value=''>请选择</option><option value='2020' >2020</option>"));
        assertTrue(html, html.contains("<option value='2027'selected >2027</option>"));
        assertTrue(html, html.contains("月：<select name='yf'    > <option value=''>请选择</option><option value='01' >01</option>"));
        assertTrue(html, html.contains("<option value='03'selected >03</option>"));
        assertTrue(html, html.endsWith("<option value='12' >12</option></select> "));
        // Without nd and yf in the request, the current year and month are preselected.
        html = Serve.getNdYfResult(request()); // no choice: this year and month
        assertTrue(html, html.contains("<option value='" + WebUtil.currentYear() + "'selected >"));
        assertTrue(html, html.contains("<option value='" + WebUtil.currentMonth() + "'selected >"));
    }
}
