package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmResourceAdapter;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgoResourceAdapterConfigProperty;
import com.syrorio.shr.http.UrlStrings;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class representing the Resource Adapter for a <code>AgiAdmServer</code>.
 * The properties of the PvAdmResourceAdapter represent the configuration data of the resource adapter.
 * <br>There is a fixed set of properties for the PvAdmResourceAdapter, all of them read-only.
 * <br>The properties for the PvAdmResourceAdapter are:
 * <ul>
 * <li><i>AppName</i> - the application name for the resource adapter (type <code>String</code>).
 * <li><i>DisplayName</i> - a short display name for the resource adapter (type <code>String</code>). 
 * <li><i>Description</i> - a description of the resource adapter (type <code>String</code>).
 * <li><i>TransactionSupport</i> - the transactional support for the resource adapter (type <code>String</code>).
 * <li><i>ReauthenticationSupport</i> - indicates support for reauthentication of existing managed 
 * connections for the resource adapter (type <code>Boolean</code>). 
 * <li><i>MCFProperties</i> - the resource adapter defined properties and their setting for the resource adapter
 * (type <code>Vector</code> of <code>AgoResourceAdapterConfigProperty</code>). 
 * </ul>
 */

public class PvAdmResourceAdapter extends PvAdmElement implements AgiAdmResourceAdapter
{
    // static and constants
    private static final Object[] g_propsMap	= {
    "AppName"
    , PvAdmProperty.READ_ONLY
    , PvAdmProperty.PROPVAL_TYPE_STRING
    , "DisplayName"
    , PvAdmProperty.READ_ONLY
    , PvAdmProperty.PROPVAL_TYPE_STRING
    , "Description"
    , PvAdmProperty.READ_ONLY
    , PvAdmProperty.PROPVAL_TYPE_STRING
    , "TransactionSupport"
    , PvAdmProperty.READ_ONLY
    , PvAdmProperty.PROPVAL_TYPE_STRING
    , "ReauthenticationSupport"
    , PvAdmProperty.READ_ONLY
    , PvAdmProperty.PROPVAL_TYPE_BOOLEAN
    , "MCFProperties"
    , PvAdmProperty.READ_ONLY
    , PvAdmProperty.PROPVAL_TYPE_OBJECT
    };

/**
 * Built once per instance from g_propsMap. All six properties are read-only.
 */
protected PvAdmPropertyMgr m_propMgr;

public PvAdmResourceAdapter(String name, AgiAdmServer server) {
    // An empty name is rejected with message 1 before the server is touched.
    if ( StringMisc.isEmpty(name) )
        {
        throw new AgoApplicationException(null, m_IC,	1);
        } // end if

    URL serverURLObj = server.getURL();
    init(name, "ResourceAdapter", serverURLObj, server);

    // Each property takes three slots, so the 18 entries give 6 properties. g_propsMap must stay a
    // multiple of three, or the reads at i + 1 and i + 2 run past the end.
    PvAdmProperty[] propMap = new PvAdmProperty[g_propsMap.length / 3];
    int i = 0;
    int j = 0;

    // each property entry takes three slots: name, access mode, value type
    while ( i < g_propsMap.length )
        {
        // The access mode and value type slots are cast to Integer. Any other object there throws
        // ClassCastException.
        propMap[j] = new PvAdmProperty((String) g_propsMap[i], ((Integer) g_propsMap[i + 1]).intValue(), ((Integer) g_propsMap[i + 2]).intValue());
        i += 3;
        j += 1;
        } // end while

    m_propMgr = new PvAdmPropertyMgr(propMap, PvAdmPropertyMgr.MATCH_EQ, null, PvAdmPropertyMgr.MATCH_EQ, null, PvAdmPropertyMgr.MATCH_EQ);
}

/**
 * Gets the properties for this resource adapter.
 * @return a Hashtable associating property names with their values.
 * <BR>In order to get the property values of the returned objects, one must cast
 * the object to the appropriate type as indicated in the list of available keys.
 * @exception  AgoSecurityException			the user does not possess the required privileges
 *                to perform this operation
 * @exception  AgoUnrecoverableSystemException	an unrecoverable error occurred
 */
public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException {
    // query virtual object
    // determine URL string

    Hashtable rawProps = null;
    Hashtable newProps = null;

    try {
        // e.g., "SilverStream/Administration/getRaProperties";

        String strURL = UrlStrings.buildActionRequest("SilverStream/Administration", "getRaProperties", "name", AgoHTTPHelper.escape(m_name));

        // The request URL carries the escaped adapter name as its "name" parameter.
        URL rcURL = AGC.buildRelativeUrl(m_server.getURL(), strURL);
        MetaData md = MetaDataParser.fromURL(rcURL);

        // convert MetaData to Hashtable
        m_props = m_propMgr.propsFromMetaData(md, false, false);

        // add MCFProperties to m_props
        MetaData mcfProps = md.findChild("MCFProperties", null, null);
        // When the response has no MCFProperties child, that key is not added by this method.
        if ( mcfProps != null )
            {
            // Traverse the collection of entries in mcfProps
            Vector props = new Vector();
            MetaData mcfProp = mcfProps.getFirstChild();
            while ( mcfProp != null )
                {
                String propName = mcfProp.getStringValue("MCFPropertyName");
                String propValue = mcfProp.getStringValue("MCFPropertyValue");
                String propType = mcfProp.getStringValue("MCFPropertyType");
                String propDescription = mcfProp.getStringValue("MCFPropertyDescription");
                // The constructor takes name, type, value, description, which differs from the
                // order the values are read in.
                AgoResourceAdapterConfigProperty newProp = new AgoResourceAdapterConfigProperty(propName, propType, propValue, propDescription);
                props.add(newProp);
                mcfProp = mcfProp.getNextMetaData();
                } // end while	

            m_props.put("MCFProperties", props);
            } // end if

        // filter invalid properties
        rawProps = m_props;

        // Only keys known to the property manager are returned. m_props itself keeps every entry,
        // and getProperty reads from m_props.
        newProps = new Hashtable();
        Enumeration keys = rawProps.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            if (m_propMgr.isValidProperty(key)) {
                newProps.put(key, rawProps.get(key));
            }
        }

    } catch (Exception e) {
        PvAdmHelper.handleException(e,m_IC,69);
    }

    return newProps;
}

/**
 * Gets one property for this resource adapter with the given name
 *
 * @param  propertyName			of the property
 * @return							an Object for the value
 * <BR>In order to get the property value of the returned object, one must cast
 * the object to the appropriate type as indicated by the available keys.
 * @exception  AgoSecurityException			the user does not possess the required privileges
 *                to perform this operation
 * @exception  AgoUnrecoverableSystemException	an unrecoverable error occurred
 */
public Object getProperty(String propertyName) throws AgoUnrecoverableSystemException, AgoSecurityException {
    // validate arguments
    if ( StringMisc.isEmpty(propertyName) )
        {
        throw new AgoApplicationException(null, m_IC,	1);
        } // end if
    
    // check properties
    if ( m_props.isEmpty() )
        {
        getProperties();
        } // end if

    if ( m_propMgr.isPropertyWriteOnly(propertyName) )
        {
        throw new AgoApplicationException(null, m_IC, 191, propertyName, null);
        } // end if
    // An unknown name yields null, since Hashtable.get returns null for a missing key.
    return m_props.get(propertyName);
}

/**
 * Gets the element type descriptor for this AgiAdmResourceAdapter, suitable for
 * display to human users.
 * <p>
 * NOTE: This overrides the base class method so a more specific type can be returned.
 *
 * @return String the element type description.
 */
protected String getTypeDesc(String indexCode) {
    // indexCode is ignored, so the description is always message 227.
    return m_IC.getString(227);
}

public String toString()
    {
    // The result is "ClassName@hexHash: " followed by message 228, filled with name, type
    // description, server unique name and an empty fourth argument.
    String tag = new StringBuffer().append(getClass().getName()).append("@").append(Integer.toHexString(hashCode())).append(": ").toString();
    String[] args = new String[4];
    args[0] = getName();
    args[1] = getTypeDesc(m_type);
    args[2] = m_server.getUniqueName();
    args[3] = "";
    tag = new StringBuffer().append(tag).append(m_IC.buildMessage(228,	args)).toString();

    return tag;	
}
}
