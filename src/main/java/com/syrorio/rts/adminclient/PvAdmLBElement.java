/*
 * Models one member of a load-balancing group (a cluster server, dispatcher, load manager or cache
 * manager), placed by a host and port and owned by a container. Property reads and writes are
 * checked against an allow list for the element's type, then passed to the shared
 * PvAdmLBConfigMgr. Reads fall back to locally held values when the manager returns null, and
 * writes update the local copy once the manager accepts them. equals and hashCode come from a
 * unique name that includes the parent's, so the parent must be set before either is used.
 * PvAdmLBContainer extends this class and reuses the static isValidProperty to check a child's
 * properties before adding the child.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmLBElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The no-argument constructor leaves every field unset except m_IC. Subclasses that use it must
 * set their own state.
 */
class PvAdmLBElement implements AgiAdmLBElement
{

/* construction */
    PvAdmLBElement() {
    }

    /**
     * A Host or Port entry in props overrides parsing of the name. parent supplies the tail of the
     * unique name, and configMgr serves every property request.
     */
    PvAdmLBElement(String name, String type, int id, int parentID, 
        PvAdmLBContainer parent, Hashtable props, PvAdmLBConfigMgr configMgr) throws Exception {
        m_name = name;
        m_type = type;
        m_ID = id;
        m_parentID = parentID;
        m_parent = parent;
        m_configMgr = configMgr;
        if ( props != null ) {
            m_host = (String) props.get(
              "Host");
            m_port = (Integer) props.get(
              "Port");
        }
        // If props has Host but no Port, or the reverse, both values are replaced with those
        // parsed from the name, so a partial pair from props is not kept.
        if ( m_host == null || m_port == null ) {
            Object[] objArr = PvAdmHelper.getHostAndPort(name);
            if ( objArr != null ) {
                m_host = (String) objArr[0];
                m_port = (Integer) objArr[1];
            }
            else {
                // When the name cannot be parsed, host "" and port -1 still give getName and
                // getUniqueName a value.
                m_host = "";
                m_port = new Integer(-1);
            }
        }
        // The caller's table is stored as given, so later setProperty calls write into that same
        // Hashtable.
        m_props = props;
        if ( m_props == null )
            m_props = new Hashtable();
    }


/* public methods */

// implements AgiAdmLBElement
    public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            m_configMgr.handleDeleteNodeRequest(this);
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                109, true );
        }
    }

    /** Return true if the specified object is the same element as this one */
    public boolean equals(Object obj) {
        boolean eq = false;
        // The unique name begins with the runtime class name, so a container and a plain element
        // never compare equal, even when their other parts match.
        if ( obj != null && obj instanceof PvAdmLBElement ) {
            PvAdmLBElement info = (PvAdmLBElement) obj;
            if ( getUniqueName().equals(info.getUniqueName()) )
                eq = true;
        }
        return eq;
    }

// implements AgiAdmLBElement
    public String getElementName() {
        // Returns the host/port spec from getName, not the name passed to the constructor.
        return getName();
    }

    String getHost() {
        return m_host;
    }

/** Returns the server spec built from the host and port of this element.
*/
    public String getName() {
        // A null port is sent as -1, which is the same value the constructor uses when the name
        // cannot be parsed.
        int port = (m_port == null) ? -1 : m_port.intValue();
        return PvAdmHelper.getServerSpec(m_host, port);
    }
    
    PvAdmLBContainer getParent() {
        return m_parent;
    }
    
    Integer getPort() {
        return m_port;
    }

// implements AgiAdmLBElement
    public Hashtable getProperties() 
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        // The list is chosen by type. In PvAdmLBContainer both this call and getProperty below
        // resolve to the container's overrides, so this loop also serves containers.
        Vector valid = getRetrievableProperties();
        Hashtable props = null;
        if ( valid != null ) {
            props = new Hashtable();
            for ( int i = 0; i < valid.size(); i++ ) {
                String propName = (String) valid.elementAt(i);
                Object value = getProperty(propName);
                // Properties with no value are left out, because Hashtable rejects null values.
                if ( value != null )
                    props.put(propName, value);
            }
        }
        return props;
    }

// implements AgiAdmLBElement
    public Object getProperty(String propName)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        Object value = null;
        try {
            if ( !isValidProperty(m_type, propName, false) )
                throw new AgoApplicationException(null, m_IC, 0, propName, null);
            else {
                // The config manager is asked first. Local fields only supply a value when it
                // returns null.
                value = m_configMgr.handleGetNodePropertyRequest(this, propName);
                // check for id, port, or host
                if ( value == null ) {
                    // "Id" falls back to the ID given at construction. Host and Port fall back to
                    // the constructor's or setProperty's cached values. Other properties fall back
                    // to m_props.
                    if ( "Id".equals(propName) )
                        value = new Integer(m_ID);
                    else if ( "Host".equals(propName) )
                        value = m_host;
                    else if ( "Port".equals(propName) )
                        value = m_port;
                    else if ( m_props != null )
                        value = m_props.get(propName);
                }
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                107 );
        }
        return value;
    }
    
    /* retrievable properties */
    private static final String[] commonRetrProps = {"Id",
        "Host", "Port"};
    /**
     * ServerWeight is listed only for "ClusterServer", and dispOnlyRetrProps only for
     * "DispatcherMgr". Every type also gets commonRetrProps.
     */
    private static final String[] serverOnlyRetrProps = {
        "ServerWeight"};
    private static final String[] dispOnlyRetrProps = {
        "HTTPPort", 
        "HTTPPortRuntime",
        "HTTPPortDesign",
        "HTTPPortAdministration",
        "HTTPSPort",
        "HTTPSPortRuntime",
        "HTTPSPortDesign",
        "HTTPSPortAdministration",
        "HTTPSDPort",
        "HTTPSDPortRuntime",
        "HTTPSDPortDesign",
        "HTTPSDPortAdministration"};

    /**
     * Example: type "DispatcherMgr" gives 3 common names plus 12 port names, 15 in all. Types
     * "LoadMgr" and "CacheMgr" get only the 3 common names.
     */
    protected Vector getRetrievableProperties() {
        Vector valid = new Vector();
        int i = 0;
        for ( i = 0; i < commonRetrProps.length; i++ )
            valid.addElement(commonRetrProps[i]);
            
        if ( m_type.equals(
            "ClusterServer") ) {
            for ( i = 0; i < serverOnlyRetrProps.length; i++ )
                valid.addElement(serverOnlyRetrProps[i]);
            return valid;
        }
        else if ( m_type.equals(
            "DispatcherMgr") ) {
            for ( i = 0; i < dispOnlyRetrProps.length; i++ )
                valid.addElement(dispOnlyRetrProps[i]);
            return valid;
        }
        else
            return valid;
    }
    
// implements AgiAdmLBElement
    public String getSubtype() {
        // No element type has a subtype here, so this returns null.
        return null;
    }

// implements AgiAdmLBElement
    public String getType() {
        return m_type;
    }
    
    private String getTypeDesc(String type) {
        // Message 211 is the description for any type not matched below.
        String typeDesc = m_IC.getString(211);
        if ( "ClusterServer".equals(type) )
            typeDesc = m_IC.getString(219);
        else if ( "DispatcherMgr".equals(type) )
            typeDesc = m_IC.getString(220);
        else if ( "LoadMgr".equals(type) )
            typeDesc = m_IC.getString(221);
        else if ( "CacheMgr".equals(type) )
            typeDesc = m_IC.getString(222);
        return typeDesc;
    }

    /** Returns the unique name of this object.
    */
    public String getUniqueName() {
        // Example: host/port spec S, ID 5 and parent unique name P give this class's name, then
        // ":S:5:", then P. A null m_parent causes a NullPointerException here and in hashCode,
        // equals and toString.
        String un = getClass().getName() + ":";
        un = un + getName();
        // Setting Host or Port changes getName, and so this name and the hash code. An element
        // already used as a hashtable key then hashes to a different bucket.
        un += ":" + new Integer(m_ID).toString() + 
            ":" + m_parent.getUniqueName();
        return un;
    }

    /** Returns a hash code value for this object.  This method is supported for
        the benefit of hashtables such as those provided by java.util.Hashtable.
    */
    public int hashCode() {
        return getUniqueName().hashCode();
    }

    /**
     * Lists the names that may be both set and read for each element type. "OldHost" and "OldPort"
     * are accepted only for "DispatcherMgr" and "LoadMgr".
     */
    private static boolean isValid(String elType, String propName) {
        boolean ret = false;
        if ( "ClusterServer".equals(elType) ) {
            if ( "Host".equals(propName) ||
                "Port".equals(propName) ||
                "ServerWeight".equals(propName) )
                ret = true;
        }
        else if ( "DispatcherMgr".equals(elType) ) {
            if ( "Host".equals(propName) ||
                "OldHost".equals(propName) ||
                "Port".equals(propName) ||
                "OldPort".equals(propName) ||
                "HTTPPort".equals(propName) ||
                "HTTPPortRuntime".equals(propName) ||
                "HTTPPortDesign".equals(propName) ||
                "HTTPPortAdministration".equals(propName) ||
                "HTTPSPort".equals(propName) ||
                "HTTPSPortRuntime".equals(propName) ||
                "HTTPSPortDesign".equals(propName) ||
                "HTTPSPortAdministration".equals(propName) ||
                "HTTPSDPort".equals(propName) ||
                "HTTPSDPortRuntime".equals(propName) ||
                "HTTPSDPortDesign".equals(propName) ||
                "HTTPSDPortAdministration".equals(propName) )
                ret = true;
        }
        else if ( "LoadMgr".equals(elType) ) {
            if ( "Host".equals(propName) ||
                "OldHost".equals(propName) ||
                "Port".equals(propName) ||
                "OldPort".equals(propName) )
                ret = true;
        }
        else {
            // Any other type, including "CacheMgr" and unknown types, accepts only Host and Port.
            if ( "Host".equals(propName) ||
                "Port".equals(propName) )
                ret = true;
        }
        return ret;
    }

    /** "Id" may be retrieved but not set. */
    static boolean isValidProperty(String elType, String propName, boolean set) {
        boolean ret = false;
        // Example: ("LoadMgr", "OldHost", true) is true. ("CacheMgr", "Id", true) is false, and
        // ("CacheMgr", "Id", false) is true.
        if ( isValid(elType, propName) ) {
            ret = true;
        }
        else {
            if ( "Id".equals(propName) && !set )
                ret = true;
        }
        return ret;
    }

// implements AgiAdmLBElement
    public void setProperties(Hashtable props) 
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        if ( props != null ) {
            // Keys are set one at a time in the Hashtable's enumeration order, and each passes its
            // own check. Failures go through setProperty's handler, one key at a time.
            Enumeration keys = props.keys();
            while ( keys.hasMoreElements() ) {
                String propName = (String) keys.nextElement();
                Object value = props.get(propName);
                setProperty(propName, value);
            }
        }
    }

// implements AgiAdmLBElement
    public void setProperty(String propName, Object value)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            if ( !isValidProperty(m_type, propName, true) )
                throw new AgoApplicationException(null, m_IC, 0, propName, null);
            else {
                // The local copy is updated only after this request returns without an exception,
                // so a rejected value leaves m_host, m_port and m_props unchanged.
                m_configMgr.handleSetNodePropertyRequest(this, propName, value);
                // Port must be an Integer. Any other type raises a ClassCastException, which the
                // catch below passes to the handler.
                if ( "Host".equals(propName) )
                    m_host = (String) value;
                else if ( "Port".equals(propName) )
                    m_port = (Integer) value;
                else if ( m_props != null )
                    m_props.put(propName, value);
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException( ex, m_IC, 
                108, true );
        }
    }

    /* Returns a readable string of this object, including its properties.
     */
    public String toString() {
        // Message 223 takes the host/port spec, the type description, the ID and the parent's
        // name, in that order.
        String str = getClass().getName() + "@" + 
            Integer.toHexString(hashCode()) + ": ";   
        String[] summary = new String[4];
        summary[0] = getName();
        summary[1] = getTypeDesc(m_type);
        summary[2] = new Integer(m_ID).toString();
        summary[3] = m_parent.getName();
        str += m_IC.buildMessage(223, summary);        
        return str;
    }

/* member data */
    protected AgoRsrcMgr m_IC = PvrAdmResources.getIC();
    /**
     * Is -1 for elements built by PvAdmLBContainer.getChild. It becomes part of getUniqueName.
     */
    protected int m_ID;
    protected String m_name;
    protected String m_type;
    protected String m_host;
    /**
     * May be null only if props gave a null Port while Host was present, and the name parse also
     * returned null.
     */
    protected Integer m_port;
    protected Hashtable m_props;
    protected PvAdmLBConfigMgr m_configMgr;
    /**
     * Required by getUniqueName and toString. This is the container that owns this element.
     */
    protected PvAdmLBContainer m_parent;
    protected int m_parentID;
}
