/*
 * Wraps an HTTP response so that text written through getWriter goes to a given JspWriter, while
 * getOutputStream always refuses with IllegalStateException.
 */
package com.syrorio.srv.jsp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

public class ServletResponseWrapperInclude extends HttpServletResponseWrapper {

    PrintWriter printWriter;

    /**
     * The cast makes a non-HTTP response fail here with ClassCastException; the one PrintWriter
     * built here is returned by every getWriter call.
     */
    public ServletResponseWrapperInclude(ServletResponse resp, JspWriter out) {
        super((HttpServletResponse)resp);
        printWriter = new PrintWriter(out);
    }

    public ServletOutputStream getOutputStream() throws IOException {
        throw new IllegalStateException();
    }

    public PrintWriter getWriter() throws IOException {
        return printWriter;
    }

}
