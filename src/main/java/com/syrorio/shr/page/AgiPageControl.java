package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
 * Contract between a page and its controls. notifyPageLoaded returns a flag set that tells the
 * page which of the later notifications the control wants to receive.
 */
public interface AgiPageControl {

    /**
     * Each flag uses its own bit so that several can be or'd together. For example,
     * NOTIFY_REQUEST_BEGIN|NOTIFY_REQUEST_END gives 0x03, and a caller tests one flag with a
     * bitwise and.
     */
    public static final int NOTIFY_REQUEST_BEGIN = 0x01;
    public static final int NOTIFY_REQUEST_END = 0x02;
    public static final int NOTIFY_POST_VALUE_ALWAYS = 0x04;
    /**
     * A new flag must take an unused bit, the next being 0x10. Reusing a bit would make two flags
     * indistinguishable to callers.
     */
    public static final int GENERATE_HTML = 0x08;

    /**
     * Generates HTML content for this control.
     * @param namespace namespace for this object
     * @param out destination stream of generated HTML content
     * @throws IOException if there is an error while encoding the output
     */
    public void generateHTML(String namespace, PrintWriter out)
            throws IOException, ServletException;
    /**
     * Returns the prefix to which the control child index is appended to get the
     * control's default name
     * @return String this control's prefix
     */
    public String getPrefix();
    /**
     * Applies custom processing logic when <code>pageLoaded</code> is received.
     * @param owner the page to which the control was added
     * @param req current request object
     * @param resp current response object
     * @return one or more of the NOTIFY_ and GENERATE_ flags, or'd together
     */
    public int notifyPageLoaded(AgpPage owner, AgiHttpServletRequest req,
            AgiHttpServletResponse resp) throws IOException, ServletException;
    /**
     * Notifies this control that a request is beginning
     * @param req current request object
     * @param resp current response object
     * @throws IOException if there is an input/output error
     */
    public void notifyPageRequestBegin(AgiHttpServletRequest req,
            AgiHttpServletResponse resp)
            throws IOException, ServletException;
    /**
     * Notifies this control that a request is ending
     * @param req current request object
     * @param resp current response object
     * @throws IOException if there is an input/output error
     */
    public void notifyPageRequestEnd(AgiHttpServletRequest req,
            AgiHttpServletResponse resp)
            throws IOException, ServletException;
    /**
     * Callback notification used to send the object the post value it originally generated.
     * @param name name the original name generated for the object.  This name may
     * be different from the current object name.  If it differs, then it usually means that the
     * control is a sub-control.
     * @param value value the value supplied by the browser.
     * @return AgiPageSubmitProcessor the object that processed the event.
     */
    public AgiPageSubmitProcessor notifyPostValue(String name, String value)
            throws IOException, ServletException;
    /**
     * Callback notification used to send the object the post values it originally generated.
     * @param name name the original name generated for the object.  This name may
     * be different from the current object name.  If it differs, then it usually means that the
     * control is a sub-control.
     * @param values values an array of values supplied by the browser.
     * @return AgiPageSubmitProcessor the object that processed the event.
     */
    public AgiPageSubmitProcessor notifyPostValues(String name, String[] values)
            throws IOException, ServletException;

}
