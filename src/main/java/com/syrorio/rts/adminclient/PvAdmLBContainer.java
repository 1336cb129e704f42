package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmLBContainer;
import com.syrorio.rts.adminapi.AgiAdmServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a load-balancing container such as a cluster or a manager group
 */
class PvAdmLBContainer extends PvAdmLBElement implements AgiAdmLBContainer {

/* construction */
    PvAdmLBContainer() {
        // Leaves m_server null, so getUniqueName, equals, hashCode and toString fail until it is
        // set.
        super();
    }

    /**
     * An ID of -1 marks an ID not yet known; getID then asks the config manager for it on first
     * use. Only this class's own fields are set here; the same-named fields of PvAdmLBElement stay
     * unset.
     */
    PvAdmLBContainer(String name, String type, Integer ID, 
        AgiAdmServer server, PvAdmLBConfigMgr configMgr) throws Exception {
        m_name = name;
        m_type = type;
        m_ID = ID;
        m_server = server;
        m_configMgr = configMgr;
        m_props = new Hashtable();
    }

/* public methods */

// implements AgiAdmContainer
    public void addChild(String name, String type, Hashtable props) 
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            // Checks run in this order. An empty name is reported before a bad type, and a bad
            // type before a bad property name.
            if ( StringMisc.isEmpty(name) )
                throw new AgoApplicationException(null, m_IC, 1);
            else if ( !isValidChildType(type) )
                throw new AgoApplicationException(null, m_IC, 0, type, null);
            else {
                // Property names are checked with the three-argument isValidProperty inherited
                // from PvAdmLBElement. That checks them against the rules for the child's type,
                // not this container's own two-argument rules.
                Object invalid = checkChildProperties(type, props);
                if ( invalid != null )
                    throw new AgoApplicationException(null, m_IC, 0,
                        invalid.toString(), null);
                else if ( "ClusterServer".equals(type) ) {
                    // A cluster member is accepted only if it and this container's server both
                    // report a Silvermaster unique ID, and the two IDs are equal.
                    AgiAdmServer admServer = AgAdmin.getServer(name);
                    String smIdForServerBeingAdded = getSilvermasterUniqueId(admServer);
                    String smIdForExistingServer = getSilvermasterUniqueId(m_server);
                    if ( smIdForServerBeingAdded == null || smIdForExistingServer == null ) {
                        // One of the servers isn't configured as a silvermaster
                        String msg = m_IC.buildMessage(342, 
                            (smIdForServerBeingAdded == null) ? ((admServer != null) ? admServer.getName() : name) : m_server.getName(), null);
                        throw new AgoUnrecoverableSystemException(null, msg);
                    } else if ( !smIdForServerBeingAdded.equals(smIdForExistingServer) ) {
                        // Servers have different Silvermaster unique IDs, so 
                        // they're not part of the same cluster
                        String[] msgArgs = {admServer.getURL().toString(), getName(), 
                            m_server.getURL().toString()};
                        String msg = m_IC.buildMessage( 
                            343, msgArgs );
                        throw new AgoUnrecoverableSystemException(null, msg);
                    }
                }
                // The name is parsed as a server spec. A port of -1 means it carried no port, so a
                // "Port" entry in props must supply one.
                Object[] objArr = PvAdmHelper.getHostAndPort(name);
                String hostName = (String) objArr[0];
                Integer port = (Integer) objArr[1];
                if ( port.intValue() == -1 ) {
                    // Try to get port from props
                    port = (props != null) ? (Integer) props.get("Port") : null;
                    if ( port == null ) {
                        throw new AgoApplicationException(null, m_IC, 20,
                                            "port", null);
                    }
                }
                // Nothing is added until every check above has passed. Any exception, including
                // the ones thrown here, goes to handleException with message 110.
                m_configMgr.handleAddLeafNodeRequest(name, type, hostName, port, props, this);
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                110, true );
        }
    }
    
// implements AgiAdmContainer
    public void cancelChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            m_configMgr.handleCancelNodeChangesRequest(this);
        }
        catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                111 );
        }
    }
    
    /**
     * Returns the first property name not allowed for childType, or null when all are allowed or
     * props is null. Hashtable order is unspecified, so with several bad names any one of them may
     * be reported.
     */
    protected Object checkChildProperties(String childType, Hashtable props) {
        Object invalid = null;
        if ( props != null ) {
            Enumeration keys = props.keys();
            while ( keys.hasMoreElements() ) {
                String propName = (String) keys.nextElement();
                if ( !isValidProperty(childType, propName, true) ) {
                    invalid = propName;
                    break;
                }
            }
        }
        return invalid;
    }
    
// implements AgiAdmElementBase
    public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            m_configMgr.handleDeleteNodeRequest(this);
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                109, true );
        }
    }

    /** Return true if the specified object is the same container as this one */
    public boolean equals(Object obj) {
        // Equality and hashCode both rest on getUniqueName, so they stay consistent. A container
        // never equals a plain PvAdmLBElement, because the class name is part of that name.
        boolean eq = false;
        if ( obj != null && obj instanceof PvAdmLBContainer ) {
            PvAdmLBContainer info = (PvAdmLBContainer) obj;
            if ( getUniqueName().equals(info.getUniqueName()) )
                eq = true;
        }
        return eq;
    }

// implements AgiAdmContainer
/** properties ignored in this implementation */
    public AgiAdmElementBase getChild(String name, String type, Hashtable props) 
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgiAdmElementBase child = null;
        try {
            if ( !isValidChildType(type) )
                throw new AgoApplicationException(null, m_IC, 0, type, null);
            else {
                // The child is built locally with ID -1 and no properties. It is not looked up
                // through the config manager, and props is ignored. getID may still query the
                // config manager for this container's own ID.
                Integer id = new Integer(-1);
                Hashtable properties = new Hashtable();
                child = new PvAdmLBElement(name, type, id.intValue(), getID().intValue(), this, properties, m_configMgr);
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                158 );
        }
        return child;
    }

// implements AgiAdmContainer
/** options ignored in this implementation */
    public Enumeration getChildren(int options)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        Enumeration children = null;
        try {
            // All children come from the config manager, whatever options holds. null is returned
            // when handleException returns without throwing.
            children = m_configMgr.handleGetChildrenRequest(this);
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                53 );
        }
        return children;
    } 

// implements AgiAdmContainer
/*  For a group, this returns the group name. */
    public String getElementName() {
        return m_name;
    }
    
    protected Integer getID() throws Exception {
        // -1 means not fetched yet. The config manager's value replaces it and is kept, so later
        // calls make no request. The ID is not part of getUniqueName, so the hash code stays.
        if ( m_ID.intValue() == -1 ) {
            m_ID = (Integer) m_configMgr.handleGetNodePropertyRequest(this, 
                            "Id");
        }
        return m_ID;
    }

/** For a cluster or group, this returns the group name.
 */
    public String getName() {
        return m_name;
    }

// implements AgiAdmContainer
    public Object getProperty(String propName)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        Object value = null;
        try {
            if ( !isValidProperty(propName, false) )
                throw new AgoApplicationException(null, m_IC, 0, propName, null);
            else {
                // The config manager is asked first; only "Id" has a local fallback.
                value = m_configMgr.handleGetNodePropertyRequest(this, propName);
                // check for id
                if ( value == null ) {
                    if ( "Id".equals(propName) )
                        value = getID();
                }
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                107 );
        }
        return value;
    }
    
    /* retrievable properties */
    private static final String[] commonRetrProps = {
        "Id",
        "DateCreated",
        "LastModified" };
        
    private static final String[] lmgOnlyRetrProps = {
        "DispatcherGroupID" };
    
    /**
     * Must list the same names isValidProperty accepts for retrieval. The inherited getProperties
     * reads each of them through this class's getProperty.
     */
    protected Vector getRetrievableProperties() {
        Vector valid = new Vector();
        int i = 0;
        for ( i = 0; i < commonRetrProps.length; i++ )
            valid.addElement(commonRetrProps[i]);
        if ( m_type.equals("LoadMgrGroup") ) {
            for ( i = 0; i < lmgOnlyRetrProps.length; i++ )
                valid.addElement(lmgOnlyRetrProps[i]);
            return valid;
        }
        else
            return valid;
    }

    /**
        Returns the unique ID of the Silvermaster associated with the
        specified server or null if the server is null.
    */
    private static String getSilvermasterUniqueId(AgiAdmServer admServer) 
                    throws AgoUnrecoverableSystemException, AgoSecurityException {
        String uniqueId = null;
        if ( admServer != null ) {
            // The server's webmaster property names its Silvermaster database, and the unique ID
            // is read from that database child. A null result makes addChild reject the cluster
            // member.
            String smName = (String) admServer.getProperty( 
                "com.syrorio.srv.http.webmaster" );
            AgiAdmDatabase smDb = (AgiAdmDatabase) admServer.getChild( smName, 
                "Database", null );
            uniqueId = (String) smDb.getProperty( "UniqueId" );
        }
        return uniqueId;
    }
    
// implements AgiAdmContainer
    public String getType() {
        return m_type;
    }
    
    private String getTypeDesc(String type) {
        // Message 211 is the description for any type not listed below.
        String typeDesc = m_IC.getString(211);
        if ( "Cluster".equals(type) )
            typeDesc = m_IC.getString(215);
        else if ( "DispatcherGroup".equals(type) )
            typeDesc = m_IC.getString(234);
        else if ( "LoadMgrGroup".equals(type) )
            typeDesc = m_IC.getString(235);
        else if ( "CacheMgrGroup".equals(type) )
            typeDesc = m_IC.getString(236);
        return typeDesc;
    }

    /** Returns the unique name of this object.
    */
    public String getUniqueName() {
        // Example: name "g1" and type "Cluster" give the class name, then ":g1Cluster:", then the
        // server's unique name. The config manager finds a container by name and type alone.
        String un = getClass().getName() + ":";
        un += (m_name != null) ? m_name : "";
        un += m_type + ":" + m_server.getUniqueName();
        return un;
    }

    /** Returns a hash code value for this object.  This method is supported for
        the benefit of hashtables such as those provided by java.util.Hashtable.
    */
    public int hashCode() {
        return getUniqueName().hashCode();
    }

    private boolean isValidChildType(String type) {
        // Each container type accepts exactly one child type. Any other pairing, or a null type,
        // is rejected.
        if ( "CacheMgrGroup".equals(m_type) &&
            "CacheMgr".equals(type) )
            return true;
        else if ( "Cluster".equals(m_type) &&
            "ClusterServer".equals(type) )
            return true;
        else if ( "LoadMgrGroup".equals(m_type) &&
            "LoadMgr".equals(type) )
            return true;
        else if ( "DispatcherGroup".equals(m_type) &&
            "DispatcherMgr".equals(type) )
            return true;
        return false;
    }
    
    /** Any property may be set; only a fixed set may be retrieved. */
    protected boolean isValidProperty(String propName, boolean set) {
        boolean ret = false;
        // Setting accepts any name. Only retrieval is limited, and DispatcherGroupID is readable
        // on LoadMgrGroup containers only.
        if ( set ) {
            if ( "DispatcherGroupID".equals(propName) &&
                "LoadMgrGroup".equals(m_type) ) {
            }
            ret = true;
        }
        else {
            if ( "Id".equals(propName) ||
                ( "DispatcherGroupID".equals(propName) &&
                  "LoadMgrGroup".equals(m_type) ) ||
                "DateCreated".equals(propName) ||
                "LastModified".equals(propName) )
                ret = true;
        }
        return ret;
    }

// implements AgiAdmContainer
/** Save all changes made to the container, this includes any child objects that have
    been added or modified. 
*/    
    public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            m_configMgr.handleSaveNodeChangesRequest(this);
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                106, true );
        }
    }

// implements AgiAdmContainer
    public void setProperty(String propName, Object value)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            if ( !isValidProperty(propName, true) )
                throw new AgoApplicationException(null, m_IC, 0, propName, null);
            else
                m_configMgr.handleSetNodePropertyRequest(this, propName, value);
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                108, true );
        }
    }

    /* Returns a readable string of this object, including its properties.
     */
    public String toString() {
        // Shows the stored m_ID without calling getID, so -1 appears until the ID has been
        // fetched.
        String str = getClass().getName() + "@" + 
            Integer.toHexString(hashCode()) + ": ";       
        String[] summary = new String[3];
        summary[0] = (m_name != null) ? m_name : "";
        summary[1] = getTypeDesc(m_type);
        summary[2] = m_ID.toString();
        str += m_IC.buildMessage(216, summary);        
        return str;
    }

/* member data */
    protected String m_name;
    /**
     * These fields hide the same-named fields of PvAdmLBElement. Code in PvAdmLBElement that reads
     * them directly sees the superclass copies, not these.
     */
    protected String m_type;
    protected Integer m_ID = new Integer(-1);
    protected AgiAdmServer m_server;
    protected AgoRsrcMgr m_IC = PvrAdmResources.getIC();
    protected PvAdmLBConfigMgr m_configMgr;
    
}
