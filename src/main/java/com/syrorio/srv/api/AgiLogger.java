/*
 * Declares three logging channels for errors, requests and traces; each has plain-message methods
 * and an enable switch that also takes a message, while initialize receives the owning server and
 * shutdown ends logging.
 */
package com.syrorio.srv.api;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

/**
 * This interface defines the methods which an AgiLogger object
 * must provide.
 */
public interface AgiLogger
{
    void initialize(AgiServer parent);
    void shutdown();

    void errlog(String msg);
    void errlog(AgiSession ags, String msg);
    void enableErrorLogging(boolean newMode, String msg);

    void log(String msg);
    /**
     * Records one served request with a size and a time, rather than a free-text message.
     */
    void log(AgiHttpServletRequest htreq, AgiHttpServletResponse resp, int size, long time);
    void enableLogging(boolean newMode, String msg);

    void trace(String msg);
    void trace(AgiSession ags, String msg);
    void enableTraceLogging(boolean newMode, String msg);
}
