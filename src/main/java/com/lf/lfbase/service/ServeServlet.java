/*
 * Runs a public static method, found by reflection from a two-segment request path, and writes its
 * return value as the response. service splits the path and findMethod looks the class up package
 * by package. arguments then turns request parameters into arguments by each declared parameter
 * type, and the result is written as HTML text or, for other types, serialised by the recursive
 * toJson. An exception thrown inside the method becomes a 500 plain-text response with its
 * message, unless the method has already committed output of its own.
 */
package com.lf.lfbase.service;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 程序入口：/api/&lt;类名&gt;/&lt;方法名&gt; 调用 service、oa、product 包中该类的同名公共静态方法。
 * 参数按 Java 参数名取自请求参数；返回值写为响应体。
 */
public class ServeServlet extends HttpServlet {
    /**
     * Searched in this order: the first package in which the class exists is the only one searched
     * for the method.
     */
    private static final String[] PACKAGES = { "com.lf.lfbase.service", "com.lf.lfbase.oa", "com.lf.lfbase.product" };

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Must come before the first getParameter call; once parameters are read the servlet
        // container has already decoded them and this setting no longer applies.
        request.setCharacterEncoding("UTF-8");
        // "/Bill/list" gives {"Bill","list"}, and "/Bill/list/" gives the same because split drops
        // trailing empty parts; "/a/b/c" gives three parts and a missing path gives none, so both
        // fall through to the 404 below.
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
        Method method = path.length == 2 ? findMethod(path[0], path[1]) : null;
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such method: " + request.getPathInfo());
            return;
        }
        Object result;
        try {
            // The target is null because only static methods are returned by findMethod.
            result = method.invoke(null, arguments(method, request, response));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            cause.printStackTrace();
            // reset discards any headers and buffered body the failed method left, so the 500
            // carries only the error text; once output is committed nothing more can be sent.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/plain;charset=UTF-8");
                // A cause with no message writes the text "null" through String.valueOf.
                response.getWriter().write(String.valueOf(cause.getMessage()));
            }
            return;
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        // A void method, a null result or a committed response means the method handled the output
        // itself, so nothing is added.
        if (method.getReturnType() == void.class || result == null || response.isCommitted()) {
            return;
        }
        if (result instanceof String) {
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write((String) result);
        } else {
            response.setContentType("application/json;charset=UTF-8");
            StringBuilder json = new StringBuilder();
            toJson(result, json);
            response.getWriter().write(json.toString());
        }
    }

    /**
     * A method matches by name and staticness only, so among overloads whichever getMethods lists
     * first is used, and inherited public static methods match too. If the class loads in an
     * earlier package but lacks the method, null is returned without trying the later packages.
     */
    private static Method findMethod(String className, String methodName) {
        for (String pkg : PACKAGES) {
            try {
                for (Method m : Class.forName(pkg + "." + className).getMethods()) {
                    if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())) {
                        return m;
                    }
                }
                return null;
            } catch (ClassNotFoundException e) {
                // 继续在下一个包中查找
            }
        }
        return null;
    }

    /**
     * Each parameter is matched to the request parameter of the same name; servlet types are
     * injected instead, and any other type gets the raw string or null when absent.
     */
    private static Object[] arguments(Method method, HttpServletRequest request, HttpServletResponse response) {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Class<?> type = params[i].getType();
            String value = request.getParameter(params[i].getName());
            if (type == HttpServletRequest.class) {
                args[i] = request;
            } else if (type == HttpServletResponse.class) {
                // Sending the parameter value "null" gives the method a null response in place of
                // the real one.
                args[i] = "null".equals(value) ? null : response;
            } else if (type == HttpSession.class) {
                args[i] = request.getSession();
            } else if (type == int.class) {
                // Missing or empty gives 0 and " 12 " gives 12; a non-numeric value throws
                // NumberFormatException out of service.
                args[i] = value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
            } else if (type == boolean.class) {
                // "true" in any case or "1" give true; anything else, including absence, gives
                // false.
                args[i] = Boolean.parseBoolean(value) || "1".equals(value);
            } else {
                args[i] = value;
            }
        }
        return args;
    }

    /**
     * Appends the JSON form of value to out, recursing into array elements and public fields.
     */
    private static void toJson(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof CharSequence || value instanceof Character) {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else if (value.getClass().isArray()) {
            out.append('[');
            // Array.get boxes primitive elements, so int[] and other primitive arrays serialise
            // like object arrays.
            for (int i = 0; i < Array.getLength(value); i++) {
                out.append(i > 0 ? "," : "");
                toJson(Array.get(value, i), out);
            }
            out.append(']');
        } else {
            out.append('{');
            boolean first = true;
            // Only public instance fields, inherited ones included, are written, in the order
            // getFields returns them; a class without public fields serialises as {}.
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                out.append(first ? "" : ",");
                first = false;
                toJson(f.getName(), out);
                out.append(':');
                try {
                    toJson(f.get(value), out);
                } catch (IllegalAccessException e) {
                    out.append("null");
                }
            }
            out.append('}');
        }
    }
}
