/*
 * Declares the contract for objects that write JavaScript to a Writer under a master namespace:
 * function bodies, repaint scripts and initializers. It also maps method names to script function
 * names and reports whether HTML or script repaints are pending.
 */
package com.syrorio.shr.page;

import java.io.IOException;
import java.io.Writer;

public interface AgiJavaScriptEnhanced {
    public void generateFunction(String function_name, Writer out) throws IOException;
    /**
     * object_ref is passed alongside the namespace for the object the repaint script targets.
     */
    public void generateRepaintScript(String master_namespace, Writer out, 
            String object_ref) throws IOException;
    public void generateScriptInitializers(String master_namespace, Writer out) 
            throws IOException;
    public boolean getEnableHTMLGeneration();
    public String getFunctionNameForMethod(String method_name);
    public String[] getFunctionNames();
    public String[] getMethodNames();
    public String getScriptObjectName(String master_namespace);
    public boolean isHTMLRepaintPending();
    public boolean isJavaScriptRepaintPending();
}
