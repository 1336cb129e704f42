/*
 * Reads a presentation description from a URL and exposes its size, derived from the "Bounds"
 * entry, together with the tag string that names the presentation. Both constructors settle the
 * tag and a URL, then call initHelper to parse the metadata.
 */
package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

public class PresentationHelper {
    private String   m_presentationTag;        // e.g. &Ag;presentation=FormLayout1&Ag;
    private Dimension      m_desiredSize;
    private Component m_component;

    
    
    public PresentationHelper(URL presentationURL) throws Exception {
        String[] pieces = AgoURLHelper.splitWebbaseURL(presentationURL);
        // The tag is built from element 2, the third piece of the split URL.
        m_presentationTag = "&Ag;presentation=" + pieces[2] + "&Ag;";
        initHelper(presentationURL);
    }
    
    public PresentationHelper(URL baseURL, String presentationTag) throws Exception {
        if (!presentationTag.startsWith("&Ag;presentation=")) {
            Assert.condition("Invalid presentation tag " + presentationTag);
        }
        m_presentationTag = presentationTag;
        // The text after the prefix is the presentation's location relative to baseURL.
        String relativeUrl = presentationTag.substring("&Ag;presentation=".length());

        URL presentationURL = new URL(baseURL, relativeUrl);
        initHelper(presentationURL);
    }

    public Component getComponent() {
        return m_component;
    }
    
    public Dimension getPreferredSize() {
        return m_desiredSize;
    }
    
    public String getPresentationTag() {
        return m_presentationTag;
    }
    
    public Dimension getSize() {
        return getPreferredSize();
    }
    
    private void initHelper(URL presentationURL) throws Exception {
        MetaData meta = MetaDataParser.fromURL(presentationURL);
        int[] bounds = meta.getIntArrayValue("Bounds");
        // Bounds is read as two corners, so {10, 20, 110, 70} gives a 100 by 50 size; at least
        // four entries are needed.
        m_desiredSize = new Dimension(bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }
}
