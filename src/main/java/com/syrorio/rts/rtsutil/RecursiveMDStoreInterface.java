package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.TreeNode;

import java.net.URL;

/**
 * This exists if someone wants to provide some assistance to RecursiveMDStore
 * to determine what URLs to retrieve.
 *
 */
public interface RecursiveMDStoreInterface
{
    /**
     * This method will return true if recursion should occur for the
     * specified cursor, and false otherwise.
     *
     * Returning false for container types means you'd never be allowed
     * to navigate down into them.  It is asked, for example, when
     * determining allowsChildren.
     *
     * @param cursor the cursor
     */
    public boolean canRecurse(DataCursor cursor);


    /**
     * This will be called to allow overriding the URL from which the
     * children of the specified cursor are retrieved.  Returning null
     * lets the store build the URL itself.
     *
     * @param parentURL the entry URL of the store
     * @param cursor the cursor for which the child URL is desired
     */
    public URL getChildURL(URL parentURL, DataCursor cursor);


    /**
     * This allows a helper to override the way properties are retrieved.
     * If it has no value for a property, it should return null, in which
     * case the main property will be fetched.  Note that if this function
     * messes with the URL, it should remember that it is a complete URL,
     * rather than one parented by the TreeRoot.
     *
     * @param cursor the cursor
     * @param property the property
     * @return the value of 'property' for 'cursor'
     */
    public Object getPropertyProxy(DataCursor cursor, String property);


    /**
     * This will be called to allow changes to the metadata tree.  The root
     * of the tree is passed in, allowing changes to the entire tree to be made.
     *
     * @param root the root
     */
    public void mungeMetaData(TreeNode root);
}
