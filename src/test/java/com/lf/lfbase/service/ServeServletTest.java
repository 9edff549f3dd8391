/*
 * Drives `ServeServlet` the way a browser would. The path picks a page class and a method, request
 * parameters fill that method's arguments by their Java names, and the return value is written as
 * HTML, JSON or plain text. The private `call` helper builds the request with the given
 * parameters, sets the path and returns the filled response. The tests cover string, array, object
 * and boolean results, a response argument given as "null", and the status codes for an unknown
 * class or method and for a method that throws.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;

/** The start: /api/<Class>/<method> calls the page method with the request's parameters and writes its result. */
public class ServeServletTest extends JobSupport {

    /**
     * Parameters are name and value pairs, passed to `request(...)`.
     */
    private MockHttpServletResponse call(String path, String... params) throws Exception {
        MockHttpServletRequest request = request(params);
        // Only the path info is set; the servlet reads the class and method from it.
        request.setPathInfo(path);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ServeServlet().service(request, response);
        return response;
    }

    @Test
    public void resultsAsHtmlJsonAndText() throws Exception {
        String html = call("/Serve/getNdYfResult", "nd", "2027", "yf", "03").getContentAsString();
        // A string result is written unchanged as HTML.
        assertTrue(html, html.contains("<option value='2027'selected >"));
        // String parameters by their Java names; an array as JSON
        String json = call("/Serve/getUserInfo", "DlGh", "admin", "DlId", "127.0.0.1").getContentAsString();
        // A `String[]` is written as a JSON array, in index order.
        assertTrue(json, json.startsWith("[\"admin\",\"admin\",") && json.contains("\"127.0.0.1\""));
        // a page class outside Serve, and an object as JSON of its public fields
        call("/NotebookDao/addNote", "user_id", "admin", "content", "a \"quoted\" note", "reg_ip", "", "group_id", "01", "title", "t");
        String pager = call("/NotebookDao/pageNotes", "group_id", "01", "count", "10").getContentAsString();
        // The pager object becomes JSON of its public fields, with the quotes of the stored note
        // escaped.
        assertTrue(pager, pager.contains("\"totalCount\":1") && pager.contains("a \\\"quoted\\\" note"));
        // A boolean comes back as the text "true".
        assertEquals("true", call("/Serve/checkErrorString", "errormsg", "error101").getContentAsString());
    }

    @Test
    public void responseAskedAsNull() throws Exception {
        ModuleSupport.defineTable("serve_goods", "商品", new String[][] {{"mc", "名称", "1"}});
        // The `true` flag makes `createModule` also produce the count module read here.
        String count = ModuleSupport.createModule(session, "serve_goods", true).get("count");
        // getCountResult with a null response: the count page's toolbar and table, not the Excel export
        MockHttpServletResponse table = call("/Serve/getCountResult", "modul_id", count, "response", "null");
        assertEquals("application/json;charset=UTF-8", table.getContentType());
        assertTrue(table.getContentAsString(), table.getContentAsString().contains("合计"));
    }

    @Test
    public void unknownMethodAndFailures() throws Exception {
        // An unknown method or page class answers 404.
        assertEquals(404, call("/Serve/noSuchMethod").getStatus());
        assertEquals(404, call("/Nowhere/getNdYfResult").getStatus());
        MockHttpServletResponse failed = call("/Serve/getQxzNameById", "groupid", "nobody");
        // A method that throws answers 500, with the error text, which names the id, in the body.
        assertEquals(500, failed.getStatus());
        assertTrue(failed.getContentAsString(), failed.getContentAsString().contains("nobody"));
    }
}
