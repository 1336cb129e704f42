/*
 * Keeps a tree of MetaData nodes behind TreeDataStore and exposes each node's properties through
 * cursors. The reserved name _AgMetaData returns the node itself. The tree can be rooted at a
 * given MetaData or loaded from a URL, and its first root child can be written back to a URL. A
 * URL load clears the tree, parses into the root and promotes the first node to root when it is
 * flagged. It then runs the mungeMetaData hook and broadcasts DATA_RELOADED on every load after
 * the first.
 */
package com.syrorio.rt.util;

import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MetaDataStore extends TreeDataStore
{
    public static final String META_DATA_PROP = "_AgMetaData";
    public static final String META_ROOT = "IsRootNode";

    /**
     * Stays false until the first URL load finishes, and is used to tell a first load from a
     * reload.
     */
    private boolean m_loaded;

    public MetaDataStore(DataCursor cursor)
    {
        super(cursor);
    }

    public MetaDataStore(MetaData root, DataCursor cursor)
    {
        super(cursor);

        initStore(root);
    }

    public MetaDataStore(URL mdlURL, DataCursor cursor) throws Exception
    {
        super(cursor);

        initStore(mdlURL);
    }

    public void DEBUGDump(PrintStream ps)
    {
        ps.println("dumping datastore");

        DataCursor cursor = getCursor();
        // This moves the store's own cursor to the first node, so the cursor position changes as a
        // side effect of dumping.
        cursor.gotoFirstNT();

        MetaData meta = (MetaData) cursor.getProperty(META_DATA_PROP);
        try
        {
            MetaDataStreamer.toStream(meta, ps, null, (1 << 16));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected TreeNode createTreeNode()
    {
        // Nodes created by the base store are MetaData, which the casts in getProperty and
        // setProperty depend on.
        return new MetaData();
    }

    public Object getProperty(DataCursor cursor, String name)
    {
        // Returns null when validate yields no node for the cursor.
        MetaData metaData = (MetaData) validate(cursor);

        if (metaData == null)
            return null;

        if (name.equals(META_DATA_PROP))
            return metaData;
        else
            return metaData.getProperty(name);
    }

    public TreeNode getRoot()
    {
        return super.getRoot();
    }

    public void initStore(MetaData root)
    {
        // Here the hook runs before the new root is set, whereas the URL load runs it after.
        mungeMetaData();

        setRoot(root);
    }

    public void initStore(URL mdlURL) throws Exception
    {
        // clear out current nodes
        TreeNode node;
        TreeNode root = this.getRoot();
        // Removes the current head until the root has no children left.
        while ((node = root.getHead()) != null)
        {
            node.remove();
        }

        // load new metadata from URL
        MetaDataParser.fromURL(mdlURL, this.getRoot());

        // use the first node as root if it is flagged as the root node
        MetaData rootNode = (MetaData)this.getRoot().getHead();

        if (rootNode != null) {
            // A first node whose IsRootNode value is true replaces the root; when the value is
            // absent, the default false keeps the existing root.
            if (rootNode.getBooleanValue(META_ROOT, false))
                setRoot(rootNode);
        }

        mungeMetaData();

        // The first load only sets m_loaded; the DATA_RELOADED broadcast fires on later reloads.
        if (m_loaded)
            broadcast(DATA_RELOADED, null);

        m_loaded = true;
    }

    protected void mungeMetaData()
    {
        // do nothing
    }

    public boolean setProperty(DataCursor cursor, String name, Object value)
    {
        MetaData metaData = (MetaData) validate(cursor);

        if (metaData == null)
            return false;

        return metaData.setProperty(name, value);
    }

    public void toURL(URL mdlURL) throws AgoException, MalformedURLException
    {
        MetaData root = (MetaData) getRoot().getHead();
        // Writes the root's first child rather than the root itself, using streamer mode 0.
        MetaDataStreamer.toURL(root, mdlURL, null, 0);
    }

}
