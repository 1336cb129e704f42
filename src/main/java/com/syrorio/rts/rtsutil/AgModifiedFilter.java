package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.IOException;

/**
 * Emits the root, nodes that carry a State, and stateless nodes whose nearest ancestor with a
 * State has State 4. All properties except AccessRights pass.
 */
public class AgModifiedFilter implements AgiMetaStreamFilter
{
    private MetaData m_root;

    /**
       Creates the filter for the given root node, which is always emitted.
    */
    public AgModifiedFilter(MetaData root)
    {
        super();

        setRoot(root);
    }

    public void setRoot(MetaData root)
    {
        m_root = root;
    }

    /**
       @see AgiMetaStreamFilter#getHints()
    */
    public int getHints()
    {
        return 5;
    }

    /**
       @see AgiMetaStreamFilter#okToEmitNode(MetaData)
    */
    public boolean okToEmitNode(MetaData node)
    {
        // default to false
        boolean rc = false;

        // The root is compared by reference, so an equal but distinct node is not treated as the
        // root.
        if (node == m_root)
        {
            // Root nodes are always returned
            rc = true;
        }
        else
        {
            // Any node with a state of its own is emitted
            if (-1 != node.getIntValue("State", -1))
            {
                rc = true;
            }
            else
            {
                // otherwise emit it only if the nearest ancestor with a
                // state has state 4
                MetaData parent = node;

                while ((parent = parent.getParentMetaData()) != null)
                {
                    // A stored State of -1 cannot be told apart from no State, so the walk passes
                    // over it. The walk may continue above the root, and if no ancestor has a
                    // State the node is dropped.
                    int pstate = parent.getIntValue("State", -1);

                    if (pstate == 4)
                    {
                        rc = true;
                        break;
                    }
                    else if (pstate != -1)
                    {
                        break;
                    }
                }
            }
        }
        return(rc);
    }

    /**
       @see AgiMetaStreamFilter#emitProperties(MetaDataStreamer, MetaData)
    */
    public void emitProperties(MetaDataStreamer streamer, MetaData node)
	throws IOException
	 {
    }

    /**
       @see AgiMetaStreamFilter#okToEmitProperty(MetaData, String)
    */
    public boolean okToEmitProperty(MetaData node, String propertyName)
    {
        // The match is case-insensitive. A null property name throws.
        return(!propertyName.equalsIgnoreCase("AccessRights"));
    }
}
