/*
 * Container whose HTML hooks write nothing. The block-begin hook returns the master namespace
 * unchanged, the end and container hooks are empty, and nextBlock yields null. Only addBlock,
 * which defers to AgpContainer, changes state.
 */
package com.syrorio.shr.page;

import java.io.IOException;
import java.io.Writer;

public class AgpAnimationPanel extends AgpContainer {
    static final long serialVersionUID = 1985213468590735892L;

    public AgpAnimationPanel() {
    }

    public void addBlock(AgpBlock block) {
        super.addBlock(block);
    }

    public String generateBlockBeginHTML(AgpBlock block, 
            String master_namespace, String block_namespace, Writer out)
            throws IOException {
        // The block namespace and writer are ignored; the master namespace passes through as the
        // result.
        return master_namespace;
    }

    public void generateBlockEndHTML(AgpBlock block, String block_namespace, 
            Writer out)
            throws IOException {
    }

    public void generateContainerBeginHTML(String master_namespace, Writer out)
            throws IOException {
    }

    public void generateContainerEndHTML(String master_namespace, Writer out)
            throws IOException {
    }

    public AgpBlock nextBlock() {
        // No block is ever returned here, even after addBlock has stored some in the superclass.
        return null;
    }
}
