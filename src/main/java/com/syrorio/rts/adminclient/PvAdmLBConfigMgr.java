/*
 * Holds a load-balancing configuration as two MetaData trees and sends pending edits to the server
 * over URLs built from the admin server's base URL. The constructor either fetches the tree from
 * the server (a null meta puts the manager "in config") or copies a given tree, then copies the
 * result into the working tree. The handle methods find nodes in the working tree by container
 * name and type or by element host and port, set State marks on them and mark their ancestors as
 * modified. The check methods validate the working tree before saving. Saving posts only the nodes
 * whose State passes a filter, then re-reads both trees from the server.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.rtsutil.AgMetaIncludeNodeByPropertyFilter;
import com.syrorio.shr.http.UrlStrings;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Keeps two copies of the load-balancing configuration MetaData tree: the
// original one as read from the server and a current one that collects the
// pending changes. Changed nodes carry a "State" property (new, modified or
// deleted), and only those are posted back to the server on save.

class PvAdmLBConfigMgr
{
    /**
     * Retrieval options for getLocationForRetrieval; they only matter for the "ClusterEnv" type,
     * where the default asks for the whole tree ("getAll") and the other asks only for the
     * environment ("getClusterEnv").
     */
    private static final int LOCATION_DFLT = 1;
    private static final int LOCATION_CLUSTER_ENV_ONLY = 2;

    /**
     * Tree as last read from the server or copied from the caller; replaced after each save and
     * read by cancel and by dumps of the original.
     */
    private MetaData m_meta;
    /**
     * Working tree that every edit handler changes; rebuilt as a fresh copy of m_meta after each
     * save.
     */
    private MetaData m_metaCurr;


    /**
     * Resource manager passed to every exception this class throws.
     */
    private AgoRsrcMgr m_IC;
    /**
     * Shared two-slot array of name and type for findChildByProps; each use overwrites it.
     */
    private Object[] m_values;
    private AgiAdmServer m_server;
    /**
     * True when the tree was fetched from the server. It turns on the check methods and the errors
     * for empty containers, makes handleGetChildrenRequest read the working tree, and makes saves
     * re-read the whole environment.
     */
    private boolean m_inConfig;


    /**
     * componentName is used as the node type to fetch when meta is null; "ClusterEnv" with
     * LOCATION_DFLT requests the whole tree. A null componentName is rejected before anything is
     * fetched, and errors from the fetch reach the caller.
     */
    PvAdmLBConfigMgr(MetaData meta, String componentName, AgiAdmServer server)
                     throws Exception
    {
        m_IC = PvrAdmResources.getIC();

        // Check set: type, name and server-to-use

        if (componentName == null)
        {
            // The stack trace is printed before the unrecoverable error so the calling path is
            // visible.
            Thread.dumpStack();
            throw new AgoUnrecoverableSystemException(null, m_IC, 330);
        }

        m_server = server;


        // No meta given -- retrieve it from the server

        if (meta == null)
        {
            URL url = getLocationForRetrieval(null, componentName, LOCATION_DFLT);
            // Fetched mode: the server's tree becomes the original, and later edits are posted
            // back.
            m_meta = PvAdmElement.getFromURL(url);
            m_inConfig = true;
        }
        else    // Meta given -- work on a copy of it
        {
            // A given tree is copied so that edits never reach the caller's tree.
            m_meta = new MetaData();
            meta.copyInto(m_meta);
            m_inConfig = false;
        }


        // Mark the root node as new if it has no state yet.

        if (m_inConfig)
        {
            // Only a root without a State is marked new; markAncestorsAsModified later leaves any
            // existing state alone, so this mark stays on the root.
            Integer state = (Integer)m_meta.getProperty("State");
            if (state == null)
                m_meta.setValue("State", MetaData.g_New);
        }


        // Turn the base property cont into a copy.

        m_metaCurr = new MetaData();
        // Copying after the root is marked means both trees carry the same root State.
        m_meta.copyInto(m_metaCurr);


        // Finally, allocate the object array for findChildByProps().

        m_values = new Object[2];   // ... for names and types
    }


    // Check to see if the active component names exist.

    void checkActiveComponents() 
    {
        // Outside config mode there is no active-component data to validate, so the check passes
        // silently.
        if (m_inConfig == false)
            return;

        MetaData node = null;
        Object[] values = new Object[2];
        Integer id = null;

        // The root names the active cluster, cache manager group and optional load manager and
        // dispatcher groups, each with an id property; every name must match an existing child
        // whose Id equals that id.
        String activeCluster =
            (String)m_metaCurr.getProperty("ActiveCluster");
        if (activeCluster == null)
            throw new AgoApplicationException(null, m_IC, 136);

        Integer activeClusterID =
           (Integer)m_metaCurr.getProperty("ClusterID");
        if (activeClusterID == null)
            throw new AgoApplicationException(null, m_IC, 137); 


        // Check cluster id

        values[0] = activeCluster;
        values[1] = "Cluster";
        // Finds the child whose name and type match values; the cluster must exist and its Id must
        // equal ClusterID, otherwise the final else throws 145 with the name and id.
        node = PvAdmHelper.findChildByProps(m_metaCurr, true, values);
        if (   node != null
            && activeClusterID.equals((Integer)node.getProperty("Id")))
        {
            // Ok

            String activeCacheMgrGroup =
                (String)m_metaCurr.getProperty("CacheMgrGroup");
            if (activeCacheMgrGroup == null)
                throw new AgoApplicationException(null, m_IC, 138);

            Integer activeCacheMgrGroupID =
                (Integer)m_metaCurr.getProperty("CacheMgrGroupID");
            if (activeCacheMgrGroupID == null)
                throw new AgoApplicationException(null, m_IC, 139);


            // Check for cache manager group id

            values[0] = activeCacheMgrGroup;
            values[1] = "CacheMgrGroup";
            node = PvAdmHelper.findChildByProps(m_metaCurr, true, values);
            // The cache manager group is checked the same way, and a failure throws 147 at the
            // matching else.
            if (node != null)
                id = (Integer)node.getProperty("Id");
            if (   node != null
                && activeCacheMgrGroupID.equals((Integer)node.getProperty("Id")))
            {
                // Ok

                String activeLoadMgrGroup =
                    (String)m_metaCurr.getProperty("LoadMgrGroup");
                Integer activeLoadMgrGroupID =
                    (Integer)m_metaCurr.getProperty("LoadMgrGroupID");
                // Name and id must both be present or both absent; for example a LoadMgrGroup name
                // with no LoadMgrGroupID throws 141, and an id with no name throws 140.
                boolean lmg_no_name = (activeLoadMgrGroup == null);
                boolean lmg_no_id   = (activeLoadMgrGroupID == null);

                if ( lmg_no_name && !lmg_no_id)
                    throw new AgoApplicationException(null, m_IC, 140);
                if (!lmg_no_name &&  lmg_no_id)
                    throw new AgoApplicationException(null, m_IC, 141);


                // The dispatcher group follows the same pairing rule, and after that the load
                // manager and dispatcher groups must be set together or not at all.
                String activeDispGroup =
                    (String)m_metaCurr.getProperty("DispatcherGroup");
                Integer activeDispGroupID =
                    (Integer)m_metaCurr.getProperty("DispatcherGroupID");
                boolean dg_no_name = (activeDispGroup == null);
                boolean dg_no_id   = (activeDispGroupID == null);

                if ( dg_no_name && !dg_no_id)
                    throw new AgoApplicationException(null, m_IC, 142);
                if (!dg_no_name &&  dg_no_id)
                    throw new AgoApplicationException(null, m_IC, 143);


                // Load manager group and dispatcher group must be set together, or neither

                if (   (!lmg_no_name && !lmg_no_id && (dg_no_name || dg_no_id))
                    || ((lmg_no_name || lmg_no_id) && !dg_no_name && !dg_no_id))
                    throw new AgoApplicationException(null, m_IC, 144);
 

                // Check for load manager group and dispatcher group ids

                if (!lmg_no_name && !lmg_no_id)
                {
                    // Runs only when both groups are fully set, because every mixed case was
                    // rejected above; with neither set the validation ends here.
                    values[0] = activeLoadMgrGroup;
                    values[1] = "LoadMgrGroup";
                    node = PvAdmHelper.findChildByProps(m_metaCurr, true, values);
                    if (   node == null
                        || !activeLoadMgrGroupID.equals((Integer)node.getProperty("Id")))
                    {
                        throw new AgoApplicationException(null, m_IC, 148,
                                                          activeLoadMgrGroup,
                                                          activeLoadMgrGroupID.toString());
                    }
                    else    // Here if the load manager group id is ok, so check dispatcher group
                    {
                        values[0] = activeDispGroup;
                        values[1] = "DispatcherGroup";
                        // The dispatcher group is checked only after the load manager group
                        // passes, so a tree wrong in both reports 148 first.
                        node = PvAdmHelper.findChildByProps(m_metaCurr, true, values);

                        if (   node == null
                            || !activeDispGroupID.equals((Integer)node.getProperty("Id")))
                            throw new AgoApplicationException(null, m_IC, 149,
                                                              activeDispGroup,
                                                              activeDispGroupID.toString());
                    }
                }
            }

            else
            {
                throw new AgoApplicationException(null, m_IC, 147,
                                                  activeCacheMgrGroup,
                                                  activeCacheMgrGroupID.toString());
            }
        }

        else
        {
             throw new AgoApplicationException(null, m_IC, 145,
                                               activeCluster,
                                               activeClusterID.toString());
        }
    }


    // Check the contents of the cluster environment.

    void checkClusterEnvContents() 
    {
        if (m_inConfig == false)
            return;

        // Each group is looked up by type alone; the cluster and cache manager group are required.
        MetaData metaCluster = m_metaCurr.findChild("Cluster", null, null);

        if (metaCluster == null)
            throw new AgoApplicationException(null, m_IC, 118);

        MetaData metaCacheMgrGroup = m_metaCurr.findChild("CacheMgrGroup", null, null);

        if (metaCacheMgrGroup == null)
            throw new AgoApplicationException(null, m_IC, 119);

        MetaData metaLoadMgrGroup = m_metaCurr.findChild("LoadMgrGroup", null, null);
       
        MetaData metaDispatcherGroup = m_metaCurr.findChild("DispatcherGroup", null, null);

        // Load manager and dispatcher groups must be both present or both absent; exactly one
        // present throws 120.
        boolean lmg_dg_set     = ( metaLoadMgrGroup != null && metaDispatcherGroup != null);
        boolean lmg_dg_not_set = ( metaLoadMgrGroup == null && metaDispatcherGroup == null);

        if (!lmg_dg_set && !lmg_dg_not_set)
            throw new AgoApplicationException(null, m_IC, 120);


        // If any of the above are empty containers, that's an error

        if (isContainerEmpty(metaCluster))
            throw new AgoApplicationException(null, m_IC, 115);

        if (isContainerEmpty(metaCacheMgrGroup))
            throw new AgoApplicationException(null, m_IC, 114);

        // Empty containers are rejected before ids are checked, so an empty cluster throws 115
        // rather than 121.
        if (checkIDs("Cluster", metaCluster) == false)
            throw new AgoApplicationException(null, m_IC, 121);

        if (checkIDs("CacheMgrGroup", metaCacheMgrGroup) == false)
            throw new AgoApplicationException(null, m_IC, 122);


        // The optional groups get the same empty and id checks only when both exist.
        if (lmg_dg_set)
        {
            if (isContainerEmpty(metaLoadMgrGroup))
                throw new AgoApplicationException(null, m_IC, 116);

            if (isContainerEmpty(metaDispatcherGroup))
                throw new AgoApplicationException(null, m_IC, 117);

            if (checkIDs("LoadMgrGroup", metaLoadMgrGroup) == false)
                throw new AgoApplicationException(null, m_IC, 123);

            if (checkIDs("DispatcherGroup", metaDispatcherGroup) == false)
                throw new AgoApplicationException(null, m_IC, 124);
        }
    }


    // True if the container and all its children carry an id.

    private boolean checkIDs(String contType, MetaData meta)
    {
        // Fails for a null container or one without Id. A LoadMgrGroup also needs
        // DispatcherGroupID. Every direct child needs an Id, but deeper levels are not inspected.
        // Example: a Cluster with Id and two servers, one without Id, returns false at the break.
        boolean idsOK = true;
        MetaData child;
        Integer id;

        if (meta != null)
        {
            id = (Integer)meta.getProperty("Id");

            if (id != null)
            {
                // A load manager group is tied to a dispatcher group, so it must carry that
                // group's id as well as its own.
                if ("LoadMgrGroup".equals(contType))
                {
                    id = (Integer)meta.getProperty("DispatcherGroupID");

                    if (id == null)
                        idsOK = false;
                }

                if (idsOK == true)
                {
                    for (child = meta.getFirstChild();
                             child != null; child = child.getNextMetaData())
                    {
                        id = (Integer)child.getProperty("Id");

                        if (id == null)
                        {
                             idsOK = false;
                             break;
                        }
                    }
                }
           }

           else
           {
                idsOK = false;
           }
        }

        else
        {
            idsOK = false;
        }

        return idsOK;
    }


    // Dump the property container

    void debugDump(boolean original)
    {
        // Prints the original tree or the working tree, or a notice when the chosen tree is null.
        if (original)
        {
            if (m_meta == null)
                System.out.println("*** Config mgr: no original meta");
            else
                m_meta.DEBUGDump();
        }

        else
        {
            if (m_metaCurr == null)
                System.out.println("*** Config mgr: no current meta");
            else
                m_metaCurr.DEBUGDump();
        }
    }


    /**
     * "ClusterEnv" always yields the root. Otherwise the root is returned when its Name and type
     * match, or else the last direct child that matches; nodes deeper than that are not searched
     * and null means not found. name must be non-null for any type other than "ClusterEnv".
     */
    private MetaData findContainerNode(boolean original, String name, String type)
                                       throws Exception
    {
        // original selects m_meta, used by cancel and dumps; edits always pass false for
        // m_metaCurr.
        MetaData meta = (original ? m_meta : m_metaCurr);
        MetaData containerMeta = null;
        String childName = (String)meta.getProperty("Name");
        String childType = meta.getType();


        // The container may be the root itself, or lower in the tree.

        if ("ClusterEnv".equals(type) || (name.equals(childName) && type.equals(childType)))
            containerMeta = meta;
        else
        {
            for (MetaData child = meta.getFirstChild();
                              child != null; child = child.getNextMetaData())
            {
                 childName = (String)child.getProperty("Name");
                 childType = child.getType();
                 if (name.equals(childName) && type.equals(childType))
                     containerMeta = child;
            }
        }

        return containerMeta;
    }


    /**
     * The container is taken from mdParent when given, or else looked up by the parent's type
     * under the root; the element is then the last direct child whose Host and Port equal host and
     * port, or null.
     */
    private MetaData findElementNode(boolean original, PvAdmLBContainer parent, MetaData mdParent,
                                     String host, String type, Integer port)
                                     throws Exception
    {
        MetaData meta = (original ? m_meta : m_metaCurr);
        MetaData parentMeta = (mdParent == null ? meta.findChild(parent.getType(), null, null)
                                                 : mdParent);
        MetaData elementMeta = null;
        String childHost;
        Integer childPort;

        if (parentMeta != null)
        {
            for (MetaData child = parentMeta.getFirstChild();
                              child != null; child = child.getNextMetaData())
            {
                childHost = (String)child.getProperty("Host");
                // A child without Port reads as -1, so it matches only a requested port of -1.
                childPort = new Integer(child.getIntValue("Port", -1));

                if (host.equals(childHost) && port.equals(childPort))
                    elementMeta = child;
            }
        }

        return elementMeta;
    }


    /**
     * Maps the node type to a fetch action and, when name is given, adds it as the "name" request
     * parameter. Example: type "Cluster" with name "c1" gives action "getCluster" with name=c1,
     * resolved against the server URL. An unknown type throws 331.
     */
    private URL getLocationForRetrieval(String name, String type, int options)
                                        throws Exception
    {
        String location  = "SilverStream/ClusterAdmin";
        String action    = null;
        URL url;


        if (type == null)
            throw new AgoUnrecoverableSystemException(null, m_IC, 330);


        if (type.equals("Cluster"))
            action = "getCluster";

        else if (type.equals("CacheMgrGroup"))
            action = "getCmGroup";

        else if (type.equals("LoadMgrGroup"))
            action = "getLmGroup";

        else if (type.equals("DispatcherGroup"))
            action = "getDpGroup";

        else if (type.equals("ClusterEnv"))
            action = (options == LOCATION_CLUSTER_ENV_ONLY ? "getClusterEnv" : "getAll");
        else
            throw new AgoUnrecoverableSystemException(null, m_IC, 331, type, null);

        String requestString = null;
        if (name == null)
        {
            requestString = UrlStrings.buildActionRequest(location, action);
        }
        else
        {
            requestString = UrlStrings.buildActionRequest(location, action, "name", name);
        }
        url = AgoURLHelper.buildUrlWithRelative(m_server.getURL(), requestString);
        return url;
    }


    /**
     * Save actions take no name, since the posted tree carries the node's own properties; the type
     * mapping mirrors getLocationForRetrieval.
     */
    private URL getLocationForSave(String type)
            throws Exception
    {
        String location  = "SilverStream/ClusterAdmin";
        String action    = null;
        URL url;

        if (type == null)
        {
            Thread.dumpStack();
            throw new AgoUnrecoverableSystemException(null, m_IC, 330);
        }


        if (type.equals("Cluster"))
            action = "setCluster";

        else if (type.equals("CacheMgrGroup"))
            action = "setCmGroup";

        else if (type.equals("LoadMgrGroup"))
            action = "setLmGroup";

        else if (type.equals("DispatcherGroup"))
            action = "setDpGroup";

        else if (type.equals("ClusterEnv"))
            action = "setClusterEnv";

        else
        {
            Thread.dumpStack();
            throw new AgoUnrecoverableSystemException(null, m_IC, 331, type, null);
        }

        String requestString = UrlStrings.buildActionRequest(location, action);
        url = AgoURLHelper.buildUrlWithRelative(m_server.getURL(), requestString);
        return url;
    }


    /**
     * A name and type pair already in the working tree throws 126 with the user-facing type text.
     * Otherwise a new child is added under the root, marked new, and the root is marked modified
     * unless it already has a state.
     */
    void handleAddContainerNodeRequest(PvAdmClusterEnv env,
               String name, String type, Hashtable props)
    {
        MetaData cont;


        // Check: container not there ?

        m_values[0] = name;
        m_values[1] = type;
        cont = PvAdmHelper.findChildByProps(m_metaCurr, true, m_values);

        if (cont != null)
        {
            // The type is translated only for the error message.
            type = mapToUFType(type);
            throw new AgoApplicationException(null, m_IC, 126, name, type);
        }

     
        // Now add.

        MetaData child = new MetaData();

        if ("LoadMgrGroup".equals(type))
        {
            // For a load manager group props must be non-null and supply DispatcherGroupID, which
            // checkIDs later requires; without it 150 is thrown.
            Integer dispGroupID = (Integer)props.get("DispatcherGroupID");

            if (dispGroupID == null)
                throw new AgoApplicationException(null, m_IC, 150);

            child.setValue("DispatcherGroupID", dispGroupID);
        }
        
        child.setType(type);
        child.setValue("Name", name);
        child.setValue("State",  MetaData.g_New);
        // New containers always go directly under the root, where findContainerNode searches.
        m_metaCurr.addChild(child);

        markAncestorsAsModified(child);
    }


    /**
     * Nothing happens when the parent container is not in the working tree. A duplicate host and
     * port throws 125, a container marked deleted throws 112, and an element type that does not
     * fit the container is rejected.
     */
    void handleAddLeafNodeRequest(String name, String type, String host,
                                   Integer port, Hashtable props,
                                   PvAdmLBContainer parent)
                                   throws Exception
    {
        MetaData parentMeta = findContainerNode(false, parent.getName(), parent.getType());

        if (parentMeta != null)
        {
            m_values[0] = host;
            m_values[1] = port;
            // Duplicates are found by host and port only, within the one container.
            MetaData leaf = findElementNode(false, parent, parentMeta, host, type, port);

            if (leaf != null)   // Element already exists in the parent/container, don't add again
            {
                type = mapToUFType(type);
                throw new AgoApplicationException(null, m_IC, 125, host, port.toString());
            }
            else
            {
                Integer state = (Integer)parentMeta.getProperty("State");

                // No element may be added under a container that is pending deletion.
                if (state != null && state.equals(MetaData.g_Delete))
                {
                    throw new AgoApplicationException(null, m_IC, 112);
                }
                else
                {
                    // Here if the container is not marked for deletion,
                    // and add the new node, marked as new.

                    if (isValidElementType(parent.getType(), type) == false)
                    {
                        // Each container type accepts exactly one element type, as
                        // isValidElementType lists.
                        throw new AgoApplicationException(null, m_IC,   0, type, null);
                    }

                    // The new element starts as new with the given host and port; the other props
                    // are copied next.
                    MetaData child = parentMeta.addChild();

                    child.setType(type);
                    child.setValue("State", MetaData.g_New);
                    child.setValue("Host", host);
                    child.setValue("Port", port);

                    if (props != null && props.isEmpty() == false)
                    {
                        Enumeration keys = props.keys();

                        while (keys.hasMoreElements())
                        {
                            String propName = (String)keys.nextElement();
                            // Host and Port in props are skipped so they cannot override the
                            // arguments that identify the element.
                            if  ("Host".equals(propName) == false
                              && "Port".equals(propName) == false)
                            {
                                Object propVal = props.get(propName);
                                child.setValue(propName, propVal);
                            }
                        }
                    }
                    // Marks the container and root modified where they have no state, so
                    // hasNodeChanged sees the change at save.
                    markAncestorsAsModified(child);
                }
            }
        }
    }


    /**
     * Copies the original container node over the working one, dropping pending edits for it;
     * nothing happens if either tree lacks the node. For "ClusterEnv" both lookups return the
     * roots, so the whole working tree is reset.
     */
    void handleCancelNodeChangesRequest(PvAdmLBContainer node) throws Exception
    {
        String name = node.getName();
        String type = node.getType();


        MetaData origMeta = findContainerNode(true, name, type);
        MetaData currMeta = findContainerNode(false, name, type);

        if (origMeta != null && currMeta != null)
            origMeta.copyInto(currMeta);
    }


    /**
     * Containers are found by name and type, elements by parent, host and port; nothing is printed
     * when no node matches.
     */
    void handleDebugDumpRequest(PvAdmLBElement el, boolean original) throws Exception
    {
        MetaData node;


        node = ((el instanceof PvAdmLBContainer)
                    ? findContainerNode(original, el.getName(), el.getType())
                    : findElementNode(original, el.getParent(), null,
                                      el.getHost(), el.getType(), el.getPort()));

        if (node != null)
            node.DEBUGDump();
    }


    /**
     * Deleting recursively marks the node and its subtree; any node still marked new is removed
     * rather than marked. The environment root is marked alone and has no ancestors to update.
     */
    void handleDeleteNodeRequest(PvAdmLBElement element) throws Exception
    {
        String type = element.getType();
        MetaData node;


        node = ((element instanceof PvAdmLBContainer)
                    ? findContainerNode(false, element.getName(), type)
                    : findElementNode(false, element.getParent(), null,
                                      element.getHost(), type, element.getPort()));

        if (node != null)
        {
            boolean isClusterEnv = type.equals("ClusterEnv");

            markNode(node, MetaData.g_Delete, isClusterEnv, !isClusterEnv);

            if (isClusterEnv == false)
                markAncestorsAsModified(node);
        }
    }


    /**
     * Outside config mode the parent's subtree is fetched from the server on each call; in config
     * mode it is read from the working tree, where the parent must exist. Children pending
     * deletion are left out, so deleted nodes vanish from the view before the save.
     */
    Enumeration handleGetChildrenRequest(PvAdmLBContainer parent) throws Exception
    {
        Enumeration v;
        Vector vv = new Vector();  
        String parentType = parent.getType();
        MetaData child, parentMeta = null;

        if (m_inConfig == false)
        {
            URL url = getLocationForRetrieval(parent.getName(), parent.getType(), LOCATION_DFLT);
            parentMeta = PvAdmElement.getFromURL(url);
        }
        else
        {
            parentMeta = findContainerNode(false, parent.getName(), parent.getType());
        }

        for (child = parentMeta.getFirstChild();
                 child != null; child = child.getNextMetaData())
        {
            Integer state = (Integer)child.getProperty("State");

            if (state == null || state.equals(MetaData.g_Delete) == false)
            {
                String name = (String)child.getProperty("Name");
                String type = child.getType();
                Integer id = (Integer)child.getProperty("Id");
                Hashtable props = null;

                // Children of the environment are containers, and a Cluster gets its own class;
                // children of any other container are elements identified by host and port.
                if (parentType.equals("ClusterEnv"))
                {
                    if ("Cluster".equals(type))
                    {
                        vv.addElement(new PvAdmCluster(name, type, id, m_server, this));
                    }
                    else
                    {
                        if ("LoadMgrGroup".equals(type))
                        {
                            Integer dispGroupID = (Integer) child.getProperty("DispatcherGroupID");
                            props = new Hashtable();
                            props.put("DispatcherGroupID", dispGroupID);
                        }
                        vv.addElement(new PvAdmLBContainer(name, type, id, m_server, this));
                    }
                }
                else
                {
                    // PvAdmLBElement unboxes both ids, so a plain element needs an Id on the child
                    // and on the parent.
                    Integer parentID = (Integer)parent.getProperty("Id");
                    props = new Hashtable();
                    String host = (String)child.getProperty("Host");
                    Integer port = (Integer)child.getProperty("Port");

                    if (host != null)
                        props.put("Host", host);

                    if (port != null)
                        props.put("Port", port);

                    if ("ClusterServer".equals(type))
                    {
                        vv.addElement(new PvAdmClusterServer(
                                name, type, id, parentID, parent, props, this, m_server));
                    }
                    else
                    {
                        vv.addElement(new PvAdmLBElement(
                                name, type, id.intValue(), parentID.intValue(), parent, props, this));
                            }
                }
            }
        }

        v = vv.elements();
        return v;
    }


    /**
     * Reads from the working tree, so pending edits are visible; returns null when the node or the
     * property is missing.
     */
    Object handleGetNodePropertyRequest(PvAdmLBElement node, String propName) throws Exception
    {
        MetaData nodeMeta;
        Object propVal;


        nodeMeta = ((node instanceof PvAdmLBContainer)
                        ? findContainerNode(false, node.getName(), node.getType())
                        : findElementNode(false, node.getParent(), null,
                                          node.getHost(), node.getType(), node.getPort()));


        propVal = (nodeMeta != null ? nodeMeta.getProperty(propName) : null);

        return propVal;
    }


    /**
     * An empty container is an error in config mode and a silent no-op otherwise. An unchanged
     * container also returns without posting. Otherwise the changed nodes are posted and both
     * trees are replaced from the server, which also drops any unsaved edits elsewhere in the
     * working tree.
     */
    void handleSaveNodeChangesRequest(PvAdmLBContainer cont) throws Exception
    {
                
        MetaData nodeMeta = findContainerNode(false, cont.getName(), cont.getType());
        String type = cont.getType();

        if (isContainerEmpty(nodeMeta))
        {
            // Here if a new (unapplied) container is empty

            if (m_inConfig)
            {
                int msgID = 0;

                // These ids match those used for empty containers in checkClusterEnvContents; a
                // type not listed here keeps 0.
                if ("CacheMgrGroup".equals(type))
                    msgID = 114;
                else if ("Cluster".equals(type))
                    msgID = 115;
                else if ("LoadMgrGroup".equals(type))
                    msgID = 116;
                else if ("DispatcherGroup".equals(type))
                    msgID = 117;

                throw new AgoApplicationException(null, m_IC, msgID);
            }
            else
                return;

        }
        else if (hasNodeChanged(nodeMeta) == false)
        {
            // Here if no node below our root was changed
            return;
        }

        // Here if the node has changed, or a child under it has changed:
        // build a filter on the state property so that only the nodes
        // marked as modified, new or deleted are sent.

        Object[] values = new Object[3];

        // The filter passes only nodes whose State equals one of these three values, so unmarked
        // nodes are not sent.
        values[0] = new Integer(1);
        values[1] = new Integer(3);
        values[2] = new Integer(2);

        AgMetaIncludeNodeByPropertyFilter filter =
            new AgMetaIncludeNodeByPropertyFilter("State", values);


        // Now post the changes from ourselves and our children to the server.

        URL saveURL = getLocationForSave(type);
        PvAdmElement.postToURL(nodeMeta, saveURL, filter, 0, null, true);



        // Finally, re-read the tree from the server so both copies reflect
        // the saved state.

        String nameToUse = null;
        String typeToUse = null;

        // In config mode the whole environment is re-read (null name, "ClusterEnv" maps to
        // "getAll"); otherwise only the saved container is re-read.
        if (m_inConfig)
        {
            nameToUse = null;
            typeToUse = "ClusterEnv";
        }
        else
        {
            nameToUse = cont.getName();
            typeToUse = type;
        }


        URL retrieveURL = getLocationForRetrieval(nameToUse, typeToUse, LOCATION_DFLT);
        // The fresh tree has no root State mark, unlike the one built by the constructor.
        m_meta = PvAdmElement.getFromURL(retrieveURL);

        m_metaCurr = new MetaData();
        m_meta.copyInto(m_metaCurr);
    }


    // If the property already has a value on a node that is not new, the node
    // is not changed in place: a copy with the new value is added, marked as
    // new, and the existing node is marked for deletion. Its ancestors are
    // then marked as modified.

    void handleSetNodePropertyRequest(PvAdmLBElement element, String propName, Object value)
                                      throws Exception
    {
        boolean isContainer = (element instanceof PvAdmLBContainer);
        MetaData node;
        String type = element.getType();


        // The value is set in place when the property was absent, the node is new, the property is
        // State, or the node is the environment root.
        node = ((element instanceof PvAdmLBContainer)
                    ? findContainerNode(false, element.getName(), type)
                    : findElementNode(false, element.getParent(), null,
                                      element.getHost(), element.getType(), element.getPort()));

        if (node != null)
        {
            Object propVal = node.getProperty(propName);
            Integer state = (Integer)node.getProperty("State");

            if  (  propVal != null
                && (state == null || state.equals(MetaData.g_New) == false)
                && ("State".equals(propName)      == false)
                && ("ClusterEnv".equals(type)     == false) )
            {
                // Here if the property is not new and not the state
                MetaData parent, copy;

                parent = node.getParentMetaData();
                copy = new MetaData();
                node.copyInto(copy);
                // The copy and its subtree get the new mark only where they have no state, so a
                // copy of a modified node keeps its modified mark.
                markNode(copy, MetaData.g_New, false, true);
                copy.setProperty(propName, value);
                parent.addChild(copy);
                // Example: changing Host on a node just read from the server adds a new copy with
                // the new Host and marks the old node deleted; any new child under the old node is
                // removed.
                markNode(node, MetaData.g_Delete, false, true);

                // Now mark all ancestors as modified

                markAncestorsAsModified(node);
            }
            else
            {
                node.setProperty(propName, value);
            }
        }
    }


    /**
     * Posts an empty tree to the shutdown action; the request carries no configuration.
     */
    void handleShutdownActiveClusterRequest() throws Exception
    {
        URL url;
        MetaData meta = new MetaData();
        

        String requestString = UrlStrings.buildActionRequest("SilverStream/ClusterAdmin", "shutdown");
        url = AgoURLHelper.buildUrlWithRelative(m_server.getURL(), requestString);
        PvAdmElement.postToURL(meta, url, null, 2, null, true);
    }


    // True if the node or one of its direct children carries a state.

    boolean hasNodeChanged(MetaData nodeMeta)
    {
        // Only the node and its direct children are inspected. That is enough because every edit
        // handler marks all ancestors, so a change deeper down also marks the direct child above
        // it.
        MetaData child;
        Integer state;
        boolean changed = false;

        state = (Integer)nodeMeta.getProperty("State");
        if (state != null)
            changed = true;
        else
        {
            for (child = nodeMeta.getFirstChild();
                      child != null; child = child.getNextMetaData())
            {
                state = (Integer)child.getProperty("State");
                if (state != null)
                {
                    changed = true;
                    break;
                }
            }
        }

        return changed;
    }


    /**
     * A null container counts as empty, so a container missing from the tree fails the same way as
     * one with no children.
     */
    private boolean isContainerEmpty(MetaData metaCont)
    {
        MetaData child = null;

        if (metaCont != null)
            child = metaCont.getFirstChild();

        return  (child == null);
    }


    // True if the server has no active cluster configured.

    boolean isEmpty() throws Exception
    {
        URL url;
        MetaData meta;

        url = getLocationForRetrieval(null, "ClusterEnv", LOCATION_CLUSTER_ENV_ONLY);
        meta = PvAdmElement.getFromURL(url);

        if (meta == null)
            return true;

        String activeCluster = (String)meta.getProperty("ActiveCluster");
        return StringMisc.isEmpty(activeCluster);
    }


    /**
     * Valid pairs are CacheMgrGroup with CacheMgr, LoadMgrGroup with LoadMgr, DispatcherGroup with
     * DispatcherMgr and Cluster with ClusterServer; any other pair, including any under
     * "ClusterEnv", is false.
     */
    private boolean isValidElementType(String contType, String elType)
    {
        boolean ret = false;

        // Each container type accepts one element type

        boolean cm = ("CacheMgrGroup".equals(contType) && "CacheMgr".equals(elType));
        boolean lm = ("LoadMgrGroup".equals(contType) && "LoadMgr".equals(elType));
        boolean dp = ("DispatcherGroup".equals(contType) && "DispatcherMgr".equals(elType));
        boolean cl = ("Cluster".equals(contType) && "ClusterServer".equals(elType));

        if (cm || lm || dp || cl)
            ret = true;

        return ret;
    }


    // Map an internal type name to its user-facing text.

    private String mapToUFType(String type)
    {
        String ufType = null;

        if ("ClusterEnv".equals(type))
            ufType = PvrAdmResources.getString(127);

        else if ("CacheMgrGroup".equals(type))
            ufType = PvrAdmResources.getString(128);

        else if ("Cluster".equals(type))
            ufType = PvrAdmResources.getString(129);

        else if ("LoadMgrGroup".equals(type))
            ufType = PvrAdmResources.getString(130);

        else if ("DispatcherGroup".equals(type))
            ufType = PvrAdmResources.getString(131);

        else if ("CacheMgr".equals(type))
            ufType = PvrAdmResources.getString(132);

        else if ("ClusterServer".equals(type))
            ufType = PvrAdmResources.getString(133);

        else if ("LoadMgr".equals(type))
            ufType = PvrAdmResources.getString(134);

        else if ("DispatcherMgr".equals(type))
            ufType = PvrAdmResources.getString(135);

        return ufType;
    }


    /**
     * Walks every ancestor up to the root and sets modified only where no State exists, so a new
     * or deleted ancestor keeps its mark. Example: a leaf added under a new group leaves the group
     * new and marks the root modified if it has no state.
     */
    private void markAncestorsAsModified(MetaData child)
    {
        MetaData parent;
        Integer state;


        parent = child.getParentMetaData();

        while (parent != null)
        {
            state = (Integer)parent.getProperty("State");
            if (state == null)
            {
                parent.setValue("State", MetaData.g_Modified);
            }

            parent = parent.getParentMetaData();
        }
    }


    // Deleting a node that is still new removes it outright; otherwise the
    // state is set where none is present, or where a modified node (or the
    // cluster environment) is being deleted.

    private void markNode(MetaData meta, Integer state, boolean isClusterEnv, boolean recursive)
    {
        MetaData child;
        Integer currState;


        currState = (Integer)meta.getProperty("State");

        if (currState != null
           && currState.equals(MetaData.g_New)
           && state.equals(MetaData.g_Delete)
           && isClusterEnv == false)
        {
            // A node that never reached the server has nothing to delete there, so it is dropped
            // from the tree.
            meta.remove();
        }
        else
        {
            if (recursive)
            {
                for (child = meta.getFirstChild();
                     child != null; child = child.getNextMetaData())
                {
                    markNode(child, state, false, recursive);
                }
            }

            // The environment root may carry the new mark from the constructor, so deleting it
            // must still set the delete mark.
            if (   currState == null
                || ((currState.equals(MetaData.g_Modified) || isClusterEnv)
                    && state.equals(MetaData.g_Delete)))
            {
                meta.setValue("State", state);
            }
        }
    }
}
