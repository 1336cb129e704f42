/*
 * Deployment failure exception that can carry an archive name and a component name besides the
 * message and cause, and toString assembles these into a multi-line report. Constructors that take
 * a Throwable hand it to the superclass first and the message second.
 */
package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.AgoException;

/**
    <P>
    This exception is used by the <I>Ago</I> App Universal Server deployment system.</P>

 */

public class AgoDeploymentException extends AgoException {

    /**
     * Archive and component are optional; each stays null unless a constructor sets it, and
     * toString prints only the ones that are set.
     */
    private String m_archive;
    private String m_component;

    public AgoDeploymentException() { }

    public AgoDeploymentException(String s) {
        super(s);
    }

    public AgoDeploymentException(String s, String archive) {
        super(s);
        m_archive = archive;
    }

    public AgoDeploymentException(String s, String archive,
                                  String component) {
        super(s);
        m_archive = archive;
        m_component = component;
    }

    public AgoDeploymentException(String s, Throwable thr) {
        super(thr, s);
    }

    public AgoDeploymentException(String s, Throwable thr,
                                  String archive) {
        super(thr, s);
        m_archive = archive;
    }

    public AgoDeploymentException(String s, Throwable thr,
                                  String archive,
                                  String component) {
        super(thr, s);
        m_archive = archive;
        m_component = component;
    }

    public AgoDeploymentException(Throwable thr) {
        super(thr, "");
    }

    public AgoDeploymentException(Throwable thr, String s) {
        super(thr, s);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("AgoDeploymentException: ");
        String msg = getMessage();
        // The fallback text is used only when getMessage returns null.
        if (msg != null) {
            buf.append(msg);
        }
        else {
            buf.append("A deployment error has occurred (no message)");
        }
        // Example: if getMessage returns "bad DD" and the archive is "app.jar" with no component,
        // the result is "AgoDeploymentException: bad DD\n  Archive: app.jar\n".
        if (m_archive != null) {
            buf.append("\n");
            buf.append("  Archive: ");
            buf.append(m_archive);
        }
        if (m_component != null) {
            buf.append("\n");
            buf.append("  Component: ");
            buf.append(m_component);
        }
        // The result always ends with a newline, even when neither archive nor component was set.
        buf.append("\n");
        return buf.toString();
    }
}
