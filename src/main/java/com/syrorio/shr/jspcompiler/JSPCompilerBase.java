/*
 * Turns one JSP file into servlet source in two steps. translate scans the text for scripting tags
 * and jsp: actions, gathering directive settings and appending generated statements to a Page's
 * body and declarations buffers. compile then wraps those buffers in a class with a constructor
 * and _jspService. An include directive recurses into translate with the same Page, so the
 * included file's code and settings merge into the includer's. The instance holds only the base
 * directory, and compile makes a fresh Page on each call.
 */
package com.syrorio.shr.jspcompiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates a JSP page into the Java source of a servlet that extends the JSP runtime's
 * AgoHttpJspPage. Handles template text, comments, the page and include directives, scriptlets,
 * expressions, declarations, and the standard actions useBean, setProperty, getProperty,
 * include and forward. Every generated chunk is preceded by a "// jsp:N" line, N being the JSP
 * line it comes from, which JspLineNumberUtil reads back.
 */
public class JSPCompilerBase
{
    /**
     * Matches name="value" or name='value'. A name is made of word characters, ':', '.' or '-';
     * group 3 holds a double-quoted value and group 4 a single-quoted one. A value cannot contain
     * its own quote character, and unquoted values are not matched.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final File m_baseDir;

    /** @param baseDir the root of the web application's pages, where "/..." includes are found */
    public JSPCompilerBase(File baseDir)
    {
        m_baseDir = baseDir;
    }

    /** The page's settings from its page directives. */
    private static final class Page
    {
        /**
         * Gathered in order from every page directive, including those of included files;
         * duplicates are kept.
         */
        List    imports = new ArrayList();
        String  contentType = "text/html; charset=ISO-8859-1";
        String  errorPage;
        String  extendsClass = "com.syrorio.srv.jsp.AgoHttpJspPage";
        String  info;
        boolean session = true;
        boolean autoFlush = true;
        /**
         * In bytes; 0 means the page directive said buffer="none".
         */
        int     buffer = 8192;
        /**
         * The declarations go into the class body, and the body goes inside the try block of
         * _jspService.
         */
        StringBuffer declarations = new StringBuffer();
        StringBuffer body = new StringBuffer();
        Map     beans = new HashMap();
    }

    /**
     * Writes the Java source of the servlet class className (a '/'-separated name gives the
     * package) for the JSP file.
     */
    public void compile(PrintWriter out, String className, File jspFile) throws Exception
    {
        // The whole file is translated before anything is written, because a page directive placed
        // anywhere (even after template text) must set imports and class settings before the
        // header is printed.
        Page page = new Page();
        translate(page, read(jspFile), jspFile);
        String pkg = null;
        // Backslashes are normalised first, so "org\x\Index" and "org/x/Index" both give package
        // org.x and class Index. A name with no slash gives no package line.
        className = className.replace('\\', '/');
        int slash = className.lastIndexOf('/');
        if (slash >= 0) {
            pkg = className.substring(0, slash).replace('/', '.');
            className = className.substring(slash + 1);
        }
        if (pkg != null)
            out.println("package " + pkg + ";");
        out.println("// generated from " + jspFile.getPath());
        out.println("import javax.servlet.*;");
        out.println("import javax.servlet.http.*;");
        out.println("import javax.servlet.jsp.*;");
        for (Iterator it = page.imports.iterator(); it.hasNext();)
            out.println("import " + it.next() + ";");
        out.println("public class " + className + " extends " + page.extendsClass + " {");
        out.print(page.declarations);
        // The superclass receives the same error page, session, buffer and autoFlush settings as
        // the page context; quote turns a missing errorPage into the literal null.
        out.println("public " + className + "() { super(" + quote(page.errorPage) + ", " + page.session + ", "
                    + page.buffer + ", " + page.autoFlush + "); }");
        if (page.info != null)
            out.println("public String getServletInfo() { return " + quote(page.info) + "; }");
        out.println("public void _jspService(HttpServletRequest request, HttpServletResponse response)");
        out.println("    throws java.io.IOException, ServletException {");
        out.println("JspFactory _factory = JspFactory.getDefaultFactory();");
        out.println("PageContext pageContext = _factory.getPageContext(this, request, response, "
                    + quote(page.errorPage) + ", " + page.session + ", " + page.buffer + ", " + page.autoFlush + ");");
        out.println("ServletContext application = pageContext.getServletContext();");
        out.println("ServletConfig config = pageContext.getServletConfig();");
        // The session variable is declared only when session is true, so a scriptlet that uses
        // session in a page with session="false" finds no such variable.
        if (page.session)
            out.println("HttpSession session = pageContext.getSession();");
        out.println("JspWriter out = pageContext.getOut();");
        out.println("Object page = this;");
        out.println("try {");
        // The content type is set first, before any body output.
        out.println("response.setContentType(" + quote(page.contentType) + ");");
        out.print(page.body);
        out.println("} catch (Throwable _t) {");
        // Buffered output of the failed page is discarded before the exception is handed on, but
        // only when the writer has a buffer.
        out.println("if (out.getBufferSize() != 0) out.clearBuffer();");
        out.println("pageContext.handlePageException(_t);");
        out.println("} finally {");
        // The page context is released whether the body completes, returns after a forward, or
        // throws.
        out.println("_factory.releasePageContext(pageContext);");
        out.println("}");
        out.println("}");
        out.println("}");
        out.flush();
    }

    private String read(File file) throws IOException
    {
        // Read as ISO-8859-1 whatever the page's contentType says, so each byte becomes exactly
        // one char and decoding cannot fail.
        Reader in = new InputStreamReader(new FileInputStream(file), "ISO-8859-1");
        try {
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                sb.append(buf, 0, n);
            return sb.toString();
        } finally {
            in.close();
        }
    }

    private void translate(Page page, String jsp, File jspFile) throws Exception
    {
        int pos = 0;
        int length = jsp.length();
        while (pos < length) {
            // Everything from pos up to the next tag is template text; when no tag remains, the
            // rest of the file is text.
            int next = nextTag(jsp, pos);
            if (next < 0)
                next = length;
            if (next > pos)
                text(page, jsp.substring(pos, next), line(jsp, pos));
            if (next >= length)
                break;
            // Lines are counted within the file being translated, so the markers of an included
            // file carry that file's own line numbers.
            int line = line(jsp, next);
            // Order matters: "<%" is a prefix of every scripting form, so the longer openers must
            // be tested first. Anything that reaches the final else starts with "<jsp:", because
            // nextTag finds nothing else.
            if (jsp.startsWith("<%--", next)) {
                // A JSP comment produces no code at all.
                pos = end(jsp, next, "--%>", jspFile);
            } else if (jsp.startsWith("<%@", next)) {
                int close = end(jsp, next, "%>", jspFile);
                // The text between "<%@" and "%>" is trimmed, e.g. <%@ page import="x" %> gives:
                // page import="x".
                directive(page, jsp.substring(next + 3, close - 2).trim(), line, jspFile);
                pos = close;
            } else if (jsp.startsWith("<%=", next)) {
                int close = end(jsp, next, "%>", jspFile);
                // The expression is trimmed and wrapped in out.print(...); so it must not end in a
                // semicolon.
                mark(page.body, line).append("out.print(").append(jsp.substring(next + 3, close - 2).trim()).append(");\n");
                pos = close;
            } else if (jsp.startsWith("<%!", next)) {
                int close = end(jsp, next, "%>", jspFile);
                // A declaration is copied untrimmed into the class body.
                mark(page.declarations, line).append(jsp.substring(next + 3, close - 2)).append('\n');
                pos = close;
            } else if (jsp.startsWith("<%", next)) {
                int close = end(jsp, next, "%>", jspFile);
                // Scriptlet code goes verbatim into _jspService, in document order with the text
                // around it.
                mark(page.body, line).append(jsp.substring(next + 2, close - 2)).append('\n');
                pos = close;
            } else {
                // action returns the position just past the action, including its end tag when it
                // has one.
                pos = action(page, jsp, next, line, jspFile);
            }
        }
    }

    private static int nextTag(String jsp, int from)
    {
        // Returns the earlier of the two openers, or -1 when neither remains. E.g. in
        // "a<jsp:x/>b<%c%>" the result is 1.
        int scripting = jsp.indexOf("<%", from);
        int action = jsp.indexOf("<jsp:", from);
        if (scripting < 0)
            return action;
        if (action < 0)
            return scripting;
        return Math.min(scripting, action);
    }

    /** The position of the '>' closing the tag at from, skipping request-time expressions. */
    private static int tagEnd(String jsp, int from)
    {
        // Request-time expressions are skipped, so in value="<%= a > b %>" the '>' inside the
        // expression does not end the tag.
        for (int i = from; i < jsp.length(); i++) {
            if (jsp.startsWith("<%", i)) {
                i = jsp.indexOf("%>", i + 2);
                if (i < 0)
                    return -1;
                // i now points at the '>' of "%>", and the loop's i++ moves past it.
                i++;
            } else if (jsp.charAt(i) == '>') {
                return i;
            }
        }
        return -1;
    }

    private static int end(String jsp, int from, String close, File jspFile) throws Exception
    {
        // Returns the position just after the closing string; a missing closer is an error
        // reported at the tag's line.
        int at = jsp.indexOf(close, from);
        if (at < 0)
            throw new Exception(jspFile.getName() + "(" + line(jsp, from) + "): missing " + close);
        return at + close.length();
    }

    private static int line(String jsp, int pos)
    {
        int line = 1;
        for (int i = 0; i < pos; i++)
            if (jsp.charAt(i) == '\n')
                line++;
        return line;
    }

    private static StringBuffer mark(StringBuffer sb, int line)
    {
        // Returns the buffer so that callers can chain their appends after the marker.
        return sb.append("// jsp:").append(line).append('\n');
    }

    private static void text(Page page, String text, int line)
    {
        // Each run of template text becomes a single out.write of one quoted literal.
        mark(page.body, line).append("out.write(").append(quote(text)).append(");\n");
    }

    private static Map attributes(String s)
    {
        Map attrs = new HashMap();
        Matcher m = ATTR.matcher(s);
        while (m.find())
            attrs.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
        return attrs;
    }

    private void directive(Page page, String body, int line, File jspFile) throws Exception
    {
        Map attrs = attributes(body);
        // Only page and include directives are recognised; any other directive, taglib among them,
        // throws.
        if (body.startsWith("page")) {
            String imports = (String) attrs.get("import");
            if (imports != null) {
                // A comma-separated list such as "java.util.*, java.io.File" adds two imports.
                String[] list = imports.split(",");
                for (int i = 0; i < list.length; i++)
                    page.imports.add(list[i].trim());
            }
            if (attrs.get("contentType") != null)
                page.contentType = (String) attrs.get("contentType");
            if (attrs.get("errorPage") != null)
                page.errorPage = (String) attrs.get("errorPage");
            if (attrs.get("extends") != null)
                page.extendsClass = (String) attrs.get("extends");
            if (attrs.get("info") != null)
                page.info = (String) attrs.get("info");
            // Boolean.valueOf yields true only for "true" in any case; any other text gives false.
            if (attrs.get("session") != null)
                page.session = Boolean.valueOf((String) attrs.get("session")).booleanValue();
            if (attrs.get("autoFlush") != null)
                page.autoFlush = Boolean.valueOf((String) attrs.get("autoFlush")).booleanValue();
            String buffer = (String) attrs.get("buffer");
            if (buffer != null)
                page.buffer = buffer.equals("none") ? 0 : Integer.parseInt(buffer.replace("kb", "").trim()) * 1024;
        } else if (body.startsWith("include")) {
            String file = (String) attrs.get("file");
            // A leading '/' resolves against the base directory; any other path resolves against
            // the including file's directory.
            File included = file.startsWith("/") ? new File(m_baseDir, file) : new File(jspFile.getParentFile(), file);
            // The included text goes into the same Page, so its page directives change this page's
            // settings.
            translate(page, read(included), included);
        } else {
            throw new Exception(jspFile.getName() + "(" + line + "): unsupported directive <%@ " + body + " %>");
        }
    }

    private int action(Page page, String jsp, int start, int line, File jspFile) throws Exception
    {
        int close = tagEnd(jsp, start);
        if (close < 0)
            throw new Exception(jspFile.getName() + "(" + line + "): unterminated action");
        // The text from after '<' up to the '>', e.g. jsp:useBean id="b" class="C"/ for a
        // self-closing tag.
        String tag = jsp.substring(start + 1, close);
        boolean empty = tag.endsWith("/");
        // The action name is the text before the first whitespace or '/'.
        String name = tag.split("[\\s/]")[0];
        Map attrs = attributes(tag);
        int after = close + 1;
        if (!empty) {
            // For a tag that is not self-closing, everything up to the matching end tag is skipped
            // untranslated. Without an end tag, scanning resumes right after the opening tag.
            int endTag = jsp.indexOf("</" + name + ">", after);
            if (endTag >= 0)
                after = endTag + name.length() + 3;
        }
        StringBuffer b = mark(page.body, line);
        if (name.equals("jsp:useBean")) {
            String id = (String) attrs.get("id");
            String cls = (String) attrs.get("class");
            // The declared type defaults to the class.
            String type = attrs.get("type") != null ? (String) attrs.get("type") : cls;
            int scope = scope((String) attrs.get("scope"));
            page.beans.put(id, type);
            // The generated code looks the bean up in the chosen scope, creates it through
            // initBean only when it is absent, and then stores it back under the same id and
            // scope.
            b.append(type).append(' ').append(id).append(" = (").append(type).append(") pageContext.getAttribute(")
             .append(quote(id)).append(", ").append(scope).append(");\n");
            b.append("if (").append(id).append(" == null) {\n");
            b.append(id).append(" = (").append(type).append(") com.syrorio.srv.jsp.AgoJspHelper.initBean(")
             .append(quote(cls)).append(");\n");
            b.append("pageContext.setAttribute(").append(quote(id)).append(", ").append(id).append(", ").append(scope).append(");\n");
            b.append("}\n");
        } else if (name.equals("jsp:setProperty")) {
            String bean = (String) attrs.get("name");
            String property = (String) attrs.get("property");
            // Three forms: "*" copies request parameters into the bean; a value attribute sets a
            // constant or a request-time expression; otherwise the request parameter named by
            // param, defaulting to the property name, is used.
            if ("*".equals(property))
                b.append("com.syrorio.srv.jsp.AgoJspHelper.setBeanProperties(pageContext.findAttribute(")
                 .append(quote(bean)).append("), request);\n");
            else if (attrs.get("value") != null)
                b.append("com.syrorio.srv.jsp.AgoJspHelper.setBeanProperty(pageContext.findAttribute(")
                 .append(quote(bean)).append("), ").append(quote(property)).append(", ").append(value((String) attrs.get("value"))).append(");\n");
            else
                b.append("com.syrorio.srv.jsp.AgoJspHelper.setBeanProperty(pageContext.findAttribute(")
                 .append(quote(bean)).append("), ").append(quote(property)).append(", ")
                 .append(quote(attrs.get("param") != null ? (String) attrs.get("param") : property)).append(", request);\n");
        } else if (name.equals("jsp:getProperty")) {
            b.append("out.print(com.syrorio.srv.jsp.AgoJspHelper.toString(com.syrorio.srv.jsp.AgoJspHelper.getBeanProperty(pageContext.findAttribute(")
             .append(quote((String) attrs.get("name"))).append("), ").append(quote((String) attrs.get("property"))).append(")));\n");
        } else if (name.equals("jsp:include")) {
            // Flushing first makes the page's earlier output come before the included output.
            b.append("out.flush();\npageContext.include(").append(value((String) attrs.get("page"))).append(");\n");
        } else if (name.equals("jsp:forward")) {
            // The return stops the rest of this page from running after the forward; the generated
            // finally block still runs.
            b.append("pageContext.forward(").append(value((String) attrs.get("page"))).append(");\nreturn;\n");
        } else {
            throw new Exception(jspFile.getName() + "(" + line + "): unsupported action <" + name + ">");
        }
        return after;
    }

    private static int scope(String scope)
    {
        // These numbers follow PageContext's scope constants: page 1, request 2, session 3,
        // application 4. A missing or unknown scope gives page.
        if ("request".equals(scope))
            return 2;
        if ("session".equals(scope))
            return 3;
        if ("application".equals(scope))
            return 4;
        return 1;
    }

    /** An attribute value: a request-time expression <%= e %> or a string constant. */
    private static String value(String v)
    {
        // "<%= id %>" becomes String.valueOf(id), while "/a.jsp" becomes the literal "/a.jsp".
        if (v.startsWith("<%=") && v.endsWith("%>"))
            return "String.valueOf(" + v.substring(3, v.length() - 2).trim() + ")";
        return quote(v);
    }

    static String quote(String s)
    {
        // Produces a Java string literal; null gives the bare word null for the generated source.
        if (s == null)
            return "null";
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 32 || c > 126)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
