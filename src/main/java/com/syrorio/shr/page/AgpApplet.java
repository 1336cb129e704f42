package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoEditBuffer;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
 * Chooses between plug-in markup and the base object markup, depending on the user agent and the
 * $USEPLUGIN flag.
 */
public class AgpApplet extends AgpObject {
    static final long serialVersionUID = -3669704329322781238L;

    private static final String[] objectAttrList = {
        "ALIGN", "HEIGHT", "HSPACE", "TITLE", "VSPACE", "WIDTH"
    };
    /**
     * Must equal the length of objectAttrList (6). A smaller count silently skips attributes, and
     * a larger one throws ArrayIndexOutOfBoundsException.
     */
    private static final int objectAttrCount = 6;
    private static final String[] objectParamList = {
        "ARCHIVE", "CODE", "CODEBASE", "OBJECT", "MAYSCRIPT"
    };
    /**
     * Must equal the length of objectParamList (5), for the same reason as objectAttrCount.
     */
    private static final int objectParamCount = 5;
    
    /**
     * Constructor
     */
    public AgpApplet() {
        super();
    }

    /**
     * Generates HTML contents representing this control.
     * @param master_namespace namespace for this object
     * @param out destination stream for generated HTML content
     * @throws IOException if there is an input/output error
     */
    public void generateHTML(String master_namespace, PrintWriter out) 
            throws IOException, ServletException {
        AgpPage pg = m_Page;
        String userAgent = pg.getUserAgent();
        boolean bUsePlugIn = getUsePlugIn();
        // MSIE is tested before Mozilla because Internet Explorer agent strings also contain
        // "Mozilla". Reversing the order would send the Mozilla markup to Internet Explorer.
        if(bUsePlugIn==true && userAgent.indexOf("MSIE")!=-1) {
            out.write(PageRsrc.getString(10));
            String val = null;
            for(int i=0; i<objectAttrCount; i++) {
                // An attribute is written only when it is set and its string form is non-null.
                if(getProperty(objectAttrList[i])!=null) {
                    val = getStringProperty(objectAttrList[i]);
                    if(val!=null) {
                        out.write(' ');
                        out.write(objectAttrList[i]);
                        out.write('=');
                        out.write(val);
                    }
                }
            }
            out.write('>');
            // One template and one buffer are reused for every param. The buffer is reset before
            // each translate so earlier output is not carried into the next param.
            String paramFormat = PageRsrc.getString(15);
            String paramFormatArgs[] = new String[2];
            AgoEditBuffer eb = new AgoEditBuffer();
            eb.reset(paramFormat);
            // The type param is always written first, ahead of the optional params.
            paramFormatArgs[0] = "type";
            paramFormatArgs[1] = PageRsrc.getString(11);
            eb.translateBuffer(paramFormatArgs);
            out.write(eb.toString());
            for(int i=0; i<objectParamCount; i++) {
                // Unlike the attribute loop above, the string form here is not checked for null
                // before it is passed in.
                if(getProperty(objectParamList[i])!=null) {
                    eb.reset(paramFormat);
                    paramFormatArgs[0] = objectParamList[i];
                    paramFormatArgs[1] = getStringProperty(objectParamList[i]);
                    eb.translateBuffer(paramFormatArgs);
                    out.write(eb.toString());
                }
            }
            // Params supplied by the control follow the fixed ones. The closing markup is written
            // last.
            emitParams(master_namespace,out);
            out.write(PageRsrc.getString(12));
        }
        else if(bUsePlugIn==true && userAgent.indexOf("Mozilla")!=-1) {
            out.write(PageRsrc.getString(14));
            emitProperties(out);
            out.write(PageRsrc.getString(13));
        	out.write('>');
        } else {
            // When plug-in use is off, or the agent matches neither test, the base object markup
            // is used.
            super.generateHTML(master_namespace,out);
        }
    }
    /**
     * Gets prefix for generated object name, which identifies object content type.
     * <p>Default name is concatenated onto the prefix to uniquely identify object within 
     * a command batch.</p>
     * @return object name prefix
     */
    public String getPrefix() {
            return "Applet";
    }
    /**
     * Gets flag specifying whether a plug-in tag (object in Internet Explorer,
     * embed in Mozilla) is output instead of the default tag
     * @return true if a plug-in tag should be generated
     */
    public boolean getUsePlugIn() {
        return getBoolProperty("$USEPLUGIN");
    }
    /**
     * Sets flag to indicate whether a plug-in tag (object in Internet Explorer,
     * embed in Mozilla) is output instead of the default tag
     * @param bUsePlugIn true if a plug-in tag should be generated
     */
    public void setUsePlugIn(boolean bUsePlugIn) {
        setBoolProperty("$USEPLUGIN",bUsePlugIn);
    }
}
