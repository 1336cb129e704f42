package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmLBClusterEnv;
import com.syrorio.rts.adminapi.AgiAdmLBElement;
import com.syrorio.rts.adminapi.AgiAdmServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Admin view of one server's cluster environment. It has no name of its own and passes every read,
 * write, save and delete to m_configMgr.
 */
class PvAdmClusterEnv extends
	PvAdmLBContainer
	implements AgiAdmLBClusterEnv
{

	private AgoRsrcMgr m_IC = PvrAdmResources.getIC();
    /**
     * Retrievable properties.
     */
    private static final String[] retrProps = {
			"CacheMgrGroup",
			"LoadMgrGroup",
			"DispatcherGroup",
			"ActiveCluster",

			"ClusterID",
			"CacheMgrGroupID",
			"LoadMgrGroupID",
			"DispatcherGroupID"
	};

	private PvAdmLBConfigMgr	m_configMgr;


	/**
 	 * Creates the cluster environment element for the given server.
 	 * @param server The server this cluster environment belongs to.
 	 */
	PvAdmClusterEnv(AgiAdmServer server)
		throws Exception
	{
		super();
	    	this.m_name   = null;
		this.m_type   = "ClusterEnv";
		this.m_server = server;
		// The manager gets a null name and the "ClusterEnv" type, matching this element's own
		// fields.
		this.m_configMgr = new PvAdmLBConfigMgr(null, "ClusterEnv", this.m_server);
	}
	/**
	 * Adds a new child node to this node, with the specified values.
	 * @param childName The name for the new node.
	 * @param childType The type for the new node.
	 * @param props The properties for the new node.
	 */
	public void addChild(
		String childName,
		String childType,
		Hashtable props)
	  	throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		// An empty name fails before the type is looked at.
		if ( StringMisc.isEmpty(childName) )
		  {
		    throw new AgoApplicationException(null, this.m_IC,
			1);
		  }
		if (isValidContainerType(childType))
		{
			this.m_configMgr.handleAddContainerNodeRequest(this, childName, childType, props);
			return;
		}


		throw new AgoApplicationException(null, this.m_IC,
		    0, childType, null);

	}

	/**
	 * Discards the changes made to this element that have not been saved.
	 */
	public void cancelChanges()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		try
		{
			this.m_configMgr.handleCancelNodeChangesRequest(this);
		}
		catch (Exception ex)
		{
			PvAdmHelper.handleException(ex, this.m_IC, 111);
		}

	}


	/**
 	 * Dumps the given node for debugging.
  	 */
	public void debugDump(AgiAdmLBElement adminNode, boolean dbOpsList)
	{
		try
		{
			// A node that is not a PvAdmLBElement fails the cast. That failure, like any other
			// here, is only printed and never reaches the caller.
			this.m_configMgr.handleDebugDumpRequest((PvAdmLBElement)adminNode, dbOpsList);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}



	/**
 	 * Dumps the configuration for debugging.
  	 */
	public void debugDump(boolean dbOpsList)
	{
		this.m_configMgr.debugDump(dbOpsList);
	}



	/**
	 * Deletes this <code>AgiAdmElement</code>.
	 */
	public void delete()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		try
		{
			this.m_configMgr.handleDeleteNodeRequest(this);
		}
		catch (Exception ex)
		{
			PvAdmHelper.handleException(ex, this.m_IC, 109, true);
		}
	}

	/**
	 * Compares two <code>PvAdmClusterEnv</code> objects for equality.  The objects
	 * are determined to be equal if they have the same unique name.
	 *
	 * @param obj The object to compare to this one.
	 * @return Whether or not this cluster environment matches the object
	 * passed in.
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		// Equality depends only on server and type, so separate instances, each with its own
		// config manager, still compare equal.
		if (obj != null && (obj instanceof PvAdmClusterEnv))
		{
			PvAdmClusterEnv info = (PvAdmClusterEnv) obj;
			if (this.getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}
		return eq;
	}



	/**
	 * Returns an administrative element object of the specified name and type.
	 * The element is created locally.
	 * @param childName the name of the child to be created
	 * @param childType the type of the child to create
	 * @param props not used
	 * @return an administrative element with the specified name and type
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 */
	public AgiAdmElementBase getChild(String childName,
					  String childType,
					  Hashtable props)
	  throws AgoUnrecoverableSystemException,
	  AgoSecurityException
	{
		PvAdmLBContainer cont = null;

		// Must accept the same four types as isValidContainerType, or addChild and getChild will
		// disagree.
		if ( !("CacheMgrGroup".equals(childType) ||
			"Cluster".equals(childType) ||
			"LoadMgrGroup".equals(childType) ||
			"DispatcherGroup".equals(childType)) )
		{
			throw new AgoApplicationException(null, this.m_IC,
				0, childType, null);
		}

		// Nothing is sent to the server here. The -1 id marks the child as existing only on this
		// client.
		Integer oid = new Integer( -1 ); //local objects get an ObjectId of -1

		try
		{
			if( "Cluster".equals(childType) )
			{
				// "Cluster" gets its own class. The three group types share PvAdmLBContainer.
				cont = new PvAdmCluster(childName, childType, oid, this.m_server,
											this.m_configMgr);
			}
			else
			{
				cont = new PvAdmLBContainer(childName, childType, oid, this.m_server,
											this.m_configMgr);
			}
		}
		catch (Exception ex)
		{
			// If handleException returns instead of throwing, cont is still null and null is
			// returned.
			PvAdmHelper.handleException(ex, this.m_IC, 74);
		}

		return cont;
	}


	public Enumeration getChildren(int filter)
	  throws AgoUnrecoverableSystemException,
	  AgoSecurityException
	{
		Enumeration children = null;
		try
		{
			children = this.m_configMgr.handleGetChildrenRequest(this);
		}
		catch (Exception ex)
		{
			PvAdmHelper.handleException(ex, this.m_IC, 53);
		}
		return children;
	}



	public String getElementName()
	{
		return this.getName();
	}



	/**
	 * Returns the name of this element.
	 * @return This object's name.
	 */
	public String getName()
	{
		// m_name is null for this element, so getElementName() also returns null.
		return null;  //for ClusterEnv, name is always null
	}

	/**
	 * Requests a property object from the cluster environment.
	 *
	 * @param propName The name of the property to retrieve.
	 * @return The returned property object.
	 */
	public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException {

		Object value = null;

   	    // Unknown names raise an error and never reach the config manager, so a null result means
   	    // the property is known but has no value.
   	    if (isValidProperty(propName))
   	    {
	   	    try
	   	    {
			   	value = this.m_configMgr.handleGetNodePropertyRequest(this, propName);
	   	    }
	    	catch (Exception ex)
			{
		        PvAdmHelper.handleException(ex, this.m_IC, 107);
	    	}
	    	return value;
   	    }

   	    throw new AgoApplicationException(null, this.m_IC,
			0, propName, null);
	}



	/**
	 * Lists the retrievable properties for this node.
	 * @return Vector of retrievable property names
	 */
	protected Vector getRetrievableProperties()
	{
		Vector valid = new Vector();
		// Lists the same eight names as isValidProperty, and the two lists must stay in step. A
		// new Vector is built on each call.
		for(int i = 0; i < this.retrProps.length; i++)
			valid.addElement(this.retrProps[i]);
		return valid;
	}



	/**
	 * Returns the type of this <code>AgiAdmElement</code> object.
	 */
	public String getType()
	{
		return "ClusterEnv";
	}


	/**
	 * Get a unique identifier for this <code>PvAdmClusterEnv</code> object.  The
	 * typical use for this value is as a key into a Map or Cache.  A unique
	 * identifier is made up of the following, separated by colons:
	 * <ul>
	 * 	<li>Class name</li>
	 * 	<li>Server unique name</li>
	 * 	<li>Type</li>
	 * </ul>
	 *
	 * @return A unique <code>String</code> identifying this instance.
	 */
	public String getUniqueName()
	{
		// The key is the runtime class name, the server's unique name and the type, joined by
		// colons. For a server named "S1" it is
		// "com.syrorio.rts.adminclient.PvAdmClusterEnv:S1:ClusterEnv". m_name is null, so it takes no
		// part.
		String un = new StringBuffer(this.getClass().getName()).append(":").toString();
		un = new StringBuffer(un).append(this.m_server.getUniqueName()).append(":").append(this.m_type).toString();

		return un;
	}



	/**
	 * Returns an integer hash code for this
	 * object. This method is useful in combination with java.util.Hashtable.
	 */
	public int hashCode()
	{
		// Hashes the same string that equals() compares, so equal instances always share a hash
		// code. Two instances for one server count as the same key in a Hashtable.
		return this.getUniqueName().hashCode();
	}


	public boolean isEmpty()
	{
		boolean ret = true;
		try
		{
			// If the config manager throws, the failure is swallowed and the environment reports
			// itself as empty.
			ret = this.m_configMgr.isEmpty();
		}
		catch (Exception e) {}

		return ret;
	}



	private boolean isValidContainerType(String childType)
	{
		boolean ret = false;
		if ("CacheMgrGroup".equals(childType) ||
			"LoadMgrGroup".equals(childType) ||
			"DispatcherGroup".equals(childType) ||
			"Cluster".equals(childType))
		{
			ret = true;
		}
		return ret;
	}



	private boolean isValidProperty(String propName)
	{
		if ("ActiveCluster".equals(propName) ||
           "CacheMgrGroup".equals(propName) ||
           "LoadMgrGroup".equals(propName) ||
           "DispatcherGroup".equals(propName) ||
		   "ClusterID".equals(propName) ||
           "CacheMgrGroupID".equals(propName) ||
           "LoadMgrGroupID".equals(propName) ||
           "DispatcherGroupID".equals(propName))
       {
       		return true;
       }
       else
       {
	   		return false;
   	   }
	}



	private boolean isValidPropertyValueType(String propName, Object propValue)
	{

		boolean		isStringProp;
       	boolean		isIntegerProp;
        boolean		ret;

        isStringProp = false;
        isIntegerProp = false;
		// The group names take Strings and the ID properties take Integers. Null passes for any
		// known name. An unknown name leaves both flags false and is rejected.
		if ("ActiveCluster".equals(propName) ||
			"CacheMgrGroup".equals(propName) ||
			"LoadMgrGroup".equals(propName) ||
			"DispatcherGroup".equals(propName))
		{
			isStringProp = true;
   		}else if ("ClusterID".equals(propName) ||
           			"CacheMgrGroupID".equals(propName) ||
           			"LoadMgrGroupID".equals(propName) ||
           			"DispatcherGroupID".equals(propName))
       	{
       		isIntegerProp = true;
   		}
   		ret = false;
   		if ((isStringProp && (propValue == null || propValue instanceof String))
            || (isIntegerProp && (propValue == null || propValue instanceof Integer)))
        {
        	ret = true;
    	}
    	return ret;
	}



   /**
	 * Saves changes that have been made to this <code>AgiAdmElement</code>.
	 * All changes that have been registered through property requests
  	 * will be applied.
	 */
	public void saveChanges()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		try
		{
			// The order matters. Contents are checked first. State is set only when missing.
			// Active components are checked before the save request, so a failed check stops the
			// save.
			this.m_configMgr.checkClusterEnvContents();

			// set node state as New if state is not set already
			Integer state = (Integer)this.m_configMgr.handleGetNodePropertyRequest(this, "State");
			// A missing State marks a node that was never saved, so it becomes New. A State that
			// is already set is kept.
			if (state == null)
			{
				this.m_configMgr.handleSetNodePropertyRequest(this, "State", MetaData.g_New);
			}

			this.m_configMgr.checkActiveComponents();
			this.m_configMgr.handleSaveNodeChangesRequest(this);
		}
		catch (Exception ex)
		{
			PvAdmHelper.handleException(ex, this.m_IC, 106, true);
		}

	}



	/**
	 * Sets a specific property for this <code>AgiAdmElement</code> object.
	 *
	 * @param propName The name of the property to configure.
	 * @param propValue The new property value.
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 */
	public void setProperty(String propName, Object propValue)
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
        if ( ! this.isValidProperty(propName))
    	{
            throw new AgoApplicationException(null,
                                              this.m_IC,
                                              0,
                                              propName,
                                              null);
    	}

        // The name is checked before the value, so a bad name is reported by name even when the
        // value is also wrong.
        if ( ! this.isValidPropertyValueType(propName, propValue))
    	{
            throw new AgoApplicationException(null,
                                              this.m_IC,
                                              0,
                                              (propValue ==null)?null:propValue.toString(),
                                              null);
    	}


        try
        {
			this.m_configMgr.handleSetNodePropertyRequest(this, propName, propValue);
        }
 	    catch (Exception ex)
		{
	        PvAdmHelper.handleException(ex, this.m_IC, 108, true);
 	    }

	}

	/**
	 * Shuts down the active cluster.
	 */
	public void shutdown()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		try
		{
			this.m_configMgr.handleShutdownActiveClusterRequest();
		}
		catch (Exception ex)
		{
			PvAdmHelper.handleException(ex, this.m_IC, 113, true);
		}
	}



	/**
	 * Returns String representation of this <code>PvAdmClusterEnv</code> object. It
	 * includes the URL of its server.<br>
	 * @return a String description of this <code>PvAdmClusterEnv</code>.
	 */
	public String toString()
	{
		String str = new StringBuffer(this.getClass().getName()).append("@").append(Integer.toHexString(this.hashCode())).append(": ").toString();
		String[]  summary = new String[2];
		summary[0] = this.m_IC.getString(217);
		summary[1] = this.m_server.getURL().toString();
		str = new StringBuffer(str).append(this.m_IC.buildMessage(218, summary)).toString();

		return str;
	}
}
