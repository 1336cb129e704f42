/*
 * Writes a small JSP page to a temporary directory, translates it to Java with the JSP compiler
 * and compiles that with the system Java compiler. It then loads the page class, runs it against
 * request, response and config objects built by fake, and checks the body the page wrote. The
 * second test only reads the translated source for a request-time attribute. The third calls
 * AgoJspHelper.setBeanProperty directly to turn two request strings into an int array. The default
 * JspFactory is installed before the page is initialised and served.
 */
package com.syrorio.srv.jsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.shr.jspcompiler.JSPCUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspFactory;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * A JSP page, translated by the JSP compiler and compiled, is served by the JSP runtime: the page
 * context comes from AgoJspFactory and AgoJspHelper fills the page's bean from the request.
 */
public class JspPageTest
{
    /** A servlet API object whose calls the answer function answers; Object's own methods work. */
    private static Object fake(Class type, java.util.function.BiFunction<String, Object[], Object> answer)
    {
        // Every call on the proxy comes here. The three Object methods are answered from the
        // proxy's identity, so printing or hashing a proxy never reaches the answer function. All
        // other calls get the method name and arguments. If answer returns null for a method with
        // a primitive return type, the proxy throws NullPointerException on unboxing, so answers
        // must cover such methods.
        return Proxy.newProxyInstance(JspPageTest.class.getClassLoader(), new Class[] { type }, (proxy, m, a) -> {
            switch (m.getName()) {
                case "hashCode": return Integer.valueOf(System.identityHashCode(proxy));
                // Two proxies are equal only when they are the same object.
                case "equals": return Boolean.valueOf(proxy == a[0]);
                case "toString": return type.getName();
                default: return answer.apply(m.getName(), a);
            }
        });
    }

    @Test
    public void pageSetsBeanPropertiesFromTheRequest() throws Exception
    {
        // Each run gets a new directory, which holds the page, the generated source and the class
        // file; the class loader below reads from it.
        File dir = Files.createTempDirectory("jsp").toFile();
        File jsp = new File(dir, "hello.jsp");
        try (FileWriter w = new FileWriter(jsp)) {
            // useBean makes a Date named d, and setProperty with * copies each request parameter
            // that matches a bean property. So time=1000 becomes setTime(1000), getProperty prints
            // 1000 and the expression prints 1001.
            w.write("<jsp:useBean id=\"d\" class=\"java.util.Date\"/>"
                    + "<jsp:setProperty name=\"d\" property=\"*\"/>"
                    + "time <jsp:getProperty name=\"d\" property=\"time\"/>, <%= d.getTime() + 1 %>");
        }
        File java = new File(dir, "hello_jsp.java");
        try (PrintWriter out = new PrintWriter(java)) {
            // The try block closes the writer, so the generated source is complete on disk before
            // javac reads it.
            JSPCUtil.createJSPCompiler(dir, getClass().getClassLoader(), null).compile(out, "hello_jsp", jsp);
        }
        // Under Maven Surefire the test class path is in its own property; otherwise the JVM's
        // class path is used, so the generated page can see the servlet and JSP classes.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // run returns 0 only when compilation succeeds; the null streams fall back to the standard
        // ones. -d puts hello_jsp.class under dir, where the loader below finds it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", cp,
                                                                 "-d", dir.getPath(), java.getPath()));

        Map params = new HashMap();
        params.put("time", "1000");
        // Only the three parameter calls are answered; everything else gets null.
        // getParameterValues wraps the single value in a one-element array.
        HttpServletRequest request = (HttpServletRequest) fake(HttpServletRequest.class, (name, a) -> {
            switch (name) {
                case "getParameterNames": return Collections.enumeration(params.keySet());
                case "getParameter": return params.get(a[0]);
                case "getParameterValues": return new String[] { (String) params.get(a[0]) };
                default: return null;
            }
        });
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        // The page's output reaches body through writer, and isCommitted reports false.
        HttpServletResponse response = (HttpServletResponse) fake(HttpServletResponse.class, (name, a) ->
            name.equals("getWriter") ? writer : name.equals("isCommitted") ? Boolean.FALSE : null);
        ServletConfig config = (ServletConfig) fake(ServletConfig.class, (name, a) -> null);

        JspFactory.setDefaultFactory(new AgoJspFactory());
        // The test's loader is the parent, so the page shares the servlet API and runtime classes
        // with the test.
        URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
        HttpJspPage page = (HttpJspPage) loader.loadClass("hello_jsp").getDeclaredConstructor().newInstance();
        // init comes before service, as the servlet life cycle requires.
        page.init(config);
        page.service(request, response);
        writer.flush();
        assertEquals("time 1000, 1001", body.toString());
    }

    @Test
    public void anActionAttributeMayHoldARequestTimeExpression() throws Exception
    {
        File dir = Files.createTempDirectory("jsp").toFile();
        File jsp = new File(dir, "expr.jsp");
        try (FileWriter w = new FileWriter(jsp)) {
            // The value attribute is a request-time expression, not literal text.
            w.write("<jsp:setProperty name=\"d\" property=\"time\" value=\"<%= 5 * 200 %>\"/>");
        }
        StringWriter java = new StringWriter();
        // Only translation runs here; the source goes to a StringWriter and is never compiled.
        JSPCUtil.createJSPCompiler(dir, getClass().getClassLoader(), null).compile(new PrintWriter(java), "expr_jsp", jsp);
        // The generated call must pass the expression as String.valueOf(5 * 200). The whole source
        // is the failure message.
        assertTrue(java.toString(), java.toString().contains("\"time\", String.valueOf(5 * 200));"));
    }

    /** A bean with a primitive array property. */
    public static class Numbers
    {
        /**
         * The field is package-private so the test can read it without the getter.
         */
        int[] m_values;
        public int[] getValues() { return m_values; }
        public void setValues(int[] values) { m_values = values; }
    }

    @Test
    public void requestValuesFillAPrimitiveArrayProperty() throws Exception
    {
        Numbers bean = new Numbers();
        // Only getParameterValues is answered, with "1" and "2"; other calls return null.
        ServletRequest request = (ServletRequest) fake(ServletRequest.class, (name, a) ->
            name.equals("getParameterValues") ? new String[] { "1", "2" } : null);
        // The property and the parameter are both named values. Each string becomes one int,
        // giving {1, 2}.
        AgoJspHelper.setBeanProperty(bean, "values", "values", request);
        assertArrayEquals(new int[] { 1, 2 }, bean.m_values);
    }
}
