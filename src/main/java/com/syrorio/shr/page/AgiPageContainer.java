/*
 * Declares a container that collects AgpBlock objects and writes begin and end HTML around itself
 * and around each block under a master namespace. nextBlock hands stored blocks back one at a
 * time.
 */
package com.syrorio.shr.page;

import java.io.IOException;
import java.io.Writer;

public interface AgiPageContainer {
    public void addBlock(AgpBlock block);
    public void generateBlockBeginHTML(AgpBlock block, String master_namespace, 
            Writer out) throws IOException;
    public void generateBlockEndHTML(AgpBlock block, String master_namespace, 
            Writer out) throws IOException;
    public void generateContainerBeginHTML(String master_namespace, Writer out) 
            throws IOException;
    public void generateContainerEndHTML(String master_namespace, Writer out) 
            throws IOException;
    public AgpBlock nextBlock();
}
