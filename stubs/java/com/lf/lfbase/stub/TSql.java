package com.lf.lfbase.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for SQL Server (test/dev only, never in the war): rewrites the T-SQL habits of the
 * code that H2 (MODE=MSSQLServer) lacks, so the SQL in src/ stays as written.
 * <ul>
 * <li>several statements in one string with no ';' between them (split, joined with ';');</li>
 * <li>{@code insert t (...)} without INTO; {@code alter view} -> {@code create or replace view};</li>
 * <li>{@code {call p 'a','b'}} and {@code {call p}} without parentheses;</li>
 * <li>{@code convert(varchar(n), x, style)}: the style is dropped (a varchar(10) cast gives yyyy-MM-dd);</li>
 * <li>{@code alter table t add a ..., b ...} -> {@code add (a ..., b ...)}; a comma before ')' is dropped;</li>
 * <li>{@code delete t from x where c} -> {@code delete from t where exists (select 1 from x where c)};</li>
 * <li>{@code update t set c=e,... from x where w} -> {@code update t set (c,...) = (select top 1 e,... from x where w)
 * where exists (select 1 from x where w)};</li>
 * <li>{@code select ... into #t from ...} -> local temporary table {@code temp_t}; {@code identity(int,1,1)} ->
 * {@code row_number() over ()}; {@code dbo.} dropped; {@code replace(} matches in any case (ci_replace, as the CI collation); {@code backup database d to disk='f'} -> {@code backup to 'f'}.</li>
 * <li>a {@code like} pattern's bracket classes {@code [_]}, {@code [%]}, {@code [[]} -> H2's {@code \_}, {@code \%}, {@code [}.</li>
 * </ul>
 */
public final class TSql {

    private static final Set<String> STARTS = new HashSet<>(Arrays.asList(
            "insert", "update", "delete", "exec", "execute", "create", "alter", "drop", "truncate", "select", "backup"));
    private static final Set<String> NO_SELECT_AFTER = new HashSet<>(Arrays.asList(
            "union", "all", "except", "intersect", "as", "exists", "in"));

    private TSql() {
    }

    /** The rewritten SQL: the statements joined with ";\n". */
    public static String translate(String sql) {
        if (sql == null) {
            return null;
        }
        List<String> parts = statements(sql);
        return parts.size() == 1 ? parts.get(0) : String.join(";\n", parts);
    }

    /** The rewritten statements of a batch, one per element. */
    public static List<String> statements(String sql) {
        List<String> out = new ArrayList<>();
        for (List<String> st : split(lex(sql))) {
            String s = rewrite(st);
            if (!s.trim().isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- lexing
    static List<String> lex(String s) {
        List<String> t = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) j++;
            } else if (c == '-' && j < n && s.charAt(j) == '-') {
                while (j < n && s.charAt(j) != '\n') j++;
            } else if (c == '/' && j < n && s.charAt(j) == '*') {
                int e = s.indexOf("*/", j + 1);
                j = e < 0 ? n : e + 2;
            } else if (c == '\'' || c == '"' || c == '[') {
                char close = c == '[' ? ']' : c;
                while (j < n) {
                    if (s.charAt(j) == close) {
                        if (close != ']' && j + 1 < n && s.charAt(j + 1) == close) { j += 2; continue; }
                        j++;
                        break;
                    }
                    j++;
                }
            } else if (isWord(c)) {
                while (j < n && isWord(s.charAt(j))) j++;
            }
            t.add(s.substring(i, j));
            i = j;
        }
        return t;
    }

    private static boolean isWord(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    private static boolean sig(String tok) {
        char c = tok.charAt(0);
        return !(Character.isWhitespace(c) || tok.startsWith("--") || tok.startsWith("/*"));
    }

    private static String low(String tok) {
        return tok.trim().toLowerCase();
    }

    // ---------------------------------------------------------------- splitting
    static List<List<String>> split(List<String> toks) {
        List<List<String>> res = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        String first = null, prev = null;
        int depth = 0;
        for (int i = 0; i < toks.size(); i++) {
            String tok = toks.get(i);
            String w = low(tok);
            if (depth == 0 && w.equals(";")) {
                res.add(cur);
                cur = new ArrayList<>();
                first = prev = null;
                continue;
            }
            if (depth == 0 && first != null && STARTS.contains(w) && !"on".equals(prev) && !".".equals(prev)
                    && !(w.equals("select") && (NO_SELECT_AFTER.contains(prev)
                            || first.equals("insert") || first.equals("create") || first.equals("alter")))
                    && !((w.equals("drop") || w.equals("alter")) && CLAUSE.contains(nextWord(toks, i)))) {
                res.add(cur);
                cur = new ArrayList<>();
                first = null;
            }
            if (w.equals("(")) depth++;
            if (w.equals(")")) depth--;
            cur.add(tok);
            if (sig(tok)) {
                if (first == null) first = w;
                prev = w;
            }
        }
        res.add(cur);
        return res;
    }

    /** alter table t drop column c / alter column c: a clause, not a new statement. */
    private static final Set<String> CLAUSE = new HashSet<>(Arrays.asList("column", "constraint"));

    private static String nextWord(List<String> toks, int i) {
        for (int j = i + 1; j < toks.size(); j++) {
            if (sig(toks.get(j))) return low(toks.get(j));
        }
        return "";
    }

    // ---------------------------------------------------------------- rewriting one statement
    static String rewrite(List<String> all) {
        List<String> t = new ArrayList<>(); // each token carries the blanks after it; comments become a blank
        for (String tok : all) {
            if (sig(tok)) t.add(tok);
            else if (!t.isEmpty()) t.set(t.size() - 1, t.get(t.size() - 1) + (tok.trim().isEmpty() ? tok : " "));
        }
        if (t.isEmpty()) return "";
        tokenRewrites(t);
        String a = low(t.get(0)), b = t.size() > 1 ? low(t.get(1)) : "";
        if (a.equals("insert") && !b.equals("into")) {
            t.add(1, " into ");
        } else if (a.equals("alter") && b.equals("view")) {
            t.set(0, "create or replace ");
        } else if (a.equals("alter") && b.equals("table") && t.size() > 4 && low(t.get(3)).equals("add")
                && topLevel(t, ",", 4) > 0 && !low(t.get(4)).equals("(")) {
            t.add(4, " ( ");
            t.add(" ) ");
        } else if (a.equals("delete") && !b.equals("from") && topLevel(t, "from", 2) == 2) {
            int w = topLevel(t, "where", 3);
            List<String> from = t.subList(3, w < 0 ? t.size() : w);
            List<String> cond = w < 0 ? new ArrayList<>() : t.subList(w, t.size());
            List<String> n = new ArrayList<>(words("delete from"));
            n.add(t.get(1));
            n.addAll(words(" where exists ( select 1 from "));
            n.addAll(from);
            n.addAll(cond);
            n.add(" ) ");
            t = n;
        } else if (a.equals("update")) {
            t = updateFrom(t);
        } else if (a.equals("select")) {
            int into = topLevel(t, "into", 1);
            if (into > 0 && into + 1 < t.size() && low(t.get(into + 1)).startsWith("temp_")) {
                String name = " " + t.get(into + 1).trim() + " ";
                List<String> n = new ArrayList<>(words("drop table if exists " + name + "; create local temporary table " + name + " as "));
                n.addAll(t.subList(0, into));
                n.addAll(t.subList(into + 2, t.size()));
                t = n;
            }
        } else if (a.equals("backup") && b.equals("database") && topLevel(t, "disk", 2) > 0) {
            t = words("backup to " + t.get(t.size() - 1));
        }
        return String.join("", t).trim();
    }

    private static List<String> words(String s) {
        List<String> l = new ArrayList<>();
        l.add(" " + s + " ");
        return l;
    }

    /** Rewrites that apply anywhere in a statement. */
    private static void tokenRewrites(List<String> t) {
        for (int i = 0; i < t.size(); i++) {
            String w = low(t.get(i));
            String nx = i + 1 < t.size() ? low(t.get(i + 1)) : "";
            if (w.startsWith("#") && w.length() > 1) {
                t.set(i, "temp_" + t.get(i).substring(1));
            } else if (w.equals("dbo") && nx.equals(".")) {
                t.remove(i + 1);
                t.remove(i);
                i--;
            } else if (w.equals(",") && nx.equals(")")) {
                t.remove(i);
                i--;
            } else if (w.equals("like") && nx.startsWith("'")) {
                t.set(i + 1, likePattern(t.get(i + 1)));
            } else if (w.equals("replace") && nx.equals("(")) {
                t.set(i, "ci_replace");
            } else if (w.equals("identity") && nx.equals("(")) {
                int close = close(t, i + 1);
                if (close > 0) {
                    t.subList(i, close + 1).clear();
                    t.add(i, " row_number() over () ");
                }
            } else if (w.equals("convert") && nx.equals("(")) {
                int close = close(t, i + 1);
                int c1 = topLevel(t, ",", i + 2);
                int c2 = c1 < 0 ? -1 : topLevel(t, ",", c1 + 1);
                if (close > 0 && c2 > 0 && c2 < close) {
                    t.subList(c2, close).clear();
                }
            } else if (w.equals("{") && nx.equals("call") && i + 3 < t.size() && !low(t.get(i + 3)).equals("(")) {
                int end = -1;
                for (int j = t.size() - 1; j > i; j--) if (low(t.get(j)).equals("}")) { end = j; break; }
                if (end > i + 2) {
                    t.add(end, " ) ");
                    t.add(i + 3, " ( ");
                }
            }
        }
    }

    /** A T-SQL like literal in H2's terms: a one-character class [c] is c itself, escaped with '\\'. */
    private static String likePattern(String lit) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lit.length(); i++) {
            char c = lit.charAt(i);
            if (c == '[' && i + 2 < lit.length() && lit.charAt(i + 2) == ']') {
                char x = lit.charAt(i + 1);
                b.append(x == '_' || x == '%' ? "\\" + x : String.valueOf(x));
                i += 2;
            } else {
                b.append(c == '\\' ? "\\\\" : String.valueOf(c));
            }
        }
        return b.toString();
    }

    /** update t set c = e, ... from x where w -> update t set (c, ...) = (select top 1 e, ... from x where w) where exists (...) */
    private static List<String> updateFrom(List<String> t) {
        int set = topLevel(t, "set", 1);
        int from = set < 0 ? -1 : topLevel(t, "from", set);
        if (from < 0) return t;
        List<String> cols = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        int start = set + 1;
        while (start < from) {
            int comma = topLevel(t, ",", start);
            int end = comma < 0 || comma > from ? from : comma;
            int eq = topLevel(t, "=", start);
            if (eq <= start || eq >= end) return t; // not "col = expr": leave it to H2
            String col = t.get(eq - 1).trim(); // t.col lexes as t . col: the name is enough
            cols.add(cols.isEmpty() ? " " + col : ", " + col);
            if (!exprs.isEmpty()) exprs.add(", ");
            exprs.addAll(t.subList(eq + 1, end));
            start = end + 1;
        }
        List<String> rest = new ArrayList<>(t.subList(from + 1, t.size())); // x where w
        List<String> n = new ArrayList<>(t.subList(0, set + 1));
        n.addAll(words("("));
        n.addAll(cols);
        n.addAll(words(") = ( select top 1"));
        n.addAll(exprs);
        n.addAll(words("from"));
        n.addAll(rest);
        n.addAll(words(") where exists ( select 1 from"));
        n.addAll(rest);
        n.addAll(words(")"));
        return n;
    }

    /** Index of the first token equal (ignoring case) to w at depth 0 from 'from' on, or -1. */
    private static int topLevel(List<String> t, String w, int from) {
        int depth = 0;
        for (int i = from; i < t.size(); i++) {
            String x = low(t.get(i));
            if (depth == 0 && x.equals(w)) return i;
            if (x.equals("(")) depth++;
            if (x.equals(")") && --depth < 0) return -1;
        }
        return -1;
    }

    /** Index of the ')' closing the '(' at open, or -1. */
    private static int close(List<String> t, int open) {
        int depth = 0;
        for (int i = open; i < t.size(); i++) {
            String x = low(t.get(i));
            if (x.equals("(")) depth++;
            if (x.equals(")") && --depth == 0) return i;
        }
        return -1;
    }
}
