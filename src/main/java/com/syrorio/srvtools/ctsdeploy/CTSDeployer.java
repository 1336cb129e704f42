/*
 * Builds parts of a deployment plan as JDOM elements by combining CTS porting data from
 * DeploymentInfo with deployment descriptors read from archives. Subclasses supply init and
 * getDeploymentPlan and call the protected helpers here to read descriptors from a ZIP or a ZIP
 * nested inside one, and to turn bean, resource and resource-environment references and role
 * mappings into plan elements. Data source references are resolved by looking up connection pools
 * on the admin server of the web base's host, so m_webbase must be set before any such reference
 * is handled. Messages go through log, which uses the log writer when one is set.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.xml.DTDCatalog;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.sun.cts.porting.DeploymentInfo;
import com.sun.cts.porting.DeploymentInfo.EjbReference;
import com.sun.cts.porting.DeploymentInfo.ResourceEnvReference;
import com.sun.cts.porting.DeploymentInfo.ResourceReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 *  Abstract superclass for deployer classes that implement the
 *  CTS porting interface.
 */
public abstract class
CTSDeployer
implements AgiCTSDeployer
{
	/**
	 * Keeps the web base, whose host is used for every connection pool lookup, and the message
	 * display for subclasses.
	 */
	protected CTSDeployer (WebBase webBase, AgiMessageDisplay display)
	{
		m_webbase = webBase;
		m_display = display;
	}



	/**
	 * Adds each string in the vector as an "el" child of parent, in vector order; a null vector
	 * adds nothing.
	 */
	private void addToList (Element parent, Vector elements)
	{
		if (elements == null) {
			return;
		}
		int count = elements.size();
		for (int i = 0; i < count; i++) {
			String el = (String)elements.get(i);
			JDOMUtil.addChildText(parent, "el", el);
		}
	}



    /** Returns the associated connection pool or throws an exeption if it was not found. 
     *  Pass the connector parameter as true if it is a connection pool for a JCA resource */
    protected final AgiAdmConnectionPool getConnectionPool (String poolName, boolean connector)
            throws AgoDeploymentException
    {
        AgiAdmConnectionPool pool = null;
		Host host = m_webbase.getHost();
		String poolType = null;
		// The connector flag only chooses the pool type string, and a pool is chosen only when
		// both its name and its type match.
		if (connector) {
			poolType = "ConnectorConnectionPool";
		} else {
			poolType = "FloatingConnectionPool";
		}
		try {
            AgrServerSession sess = host.getServerSession();
            AgiAdmServer serv = AgAdmin.getServer(sess);
            Enumeration pools = serv.getConnectionPools(14);
            // The loop does not stop at a match, so if several pools match, the last one
            // enumerated is returned.
            while (pools.hasMoreElements()) {
                AgiAdmConnectionPool temp = (AgiAdmConnectionPool)pools.nextElement();
                if (temp.getName().equals(poolName) && temp.getType().equals(poolType)) {
                    pool = temp;   
                }
			}
        } catch (Exception ex) {
			// Any failure while getting the session or server or while iterating pools is reported
			// as a lookup problem, separately from the not-found case below.
			throw new AgoDeploymentException("Problem looking up connection pool with name '"+poolName+"' on server '"+host.getName()+"'");
        }
        if (pool == null) {
			throw new AgoDeploymentException("Unable to find connection pool with name '"+poolName+"' on server '"+host.getName()+"'");
		}
		
		return pool;
    }

    /** Return the deployment descriptor that matches <file> in the zip file passed in. */
    protected final Document getDeploymentDescriptor (File zipFile, String ddFile)
        throws AgoDeploymentException
    {
        Document dd = null;
        try
        {
            ZipFile archive = new ZipFile(zipFile);
			if (archive == null) {
				throw new AgoDeploymentException("Unable to find ZIP archive");
			}
			// If the archive has no entry named ddFile, no parsing happens and the method returns
			// null.
			ZipEntry ze = archive.getEntry(ddFile);
			if (ze != null) {
				InputStream in = archive.getInputStream(ze);
				if (in == null) {
					return null;
				}
				SAXBuilder saxBuilder = null;
				try {
					// The parser is non-validating, does not expand external general entities and
					// resolves DTDs through the catalog, so parsing does not fetch DTDs over the
					// network.
					saxBuilder = new SAXBuilder(false); // non-validating
					saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxBuilder.setEntityResolver(new DTDCatalog());
					dd = saxBuilder.build(in); 
				} catch (JDOMException ex) {
					throw new AgoDeploymentException("XXX Unable to parse the deployment descriptor in, "+zipFile+": "+ex.getMessage());
				}
			}
        }
        catch(IOException ioe)
        {
            // I/O errors from opening or reading the archive are wrapped so callers handle only
            // AgoDeploymentException.
            throw new AgoDeploymentException(ioe);
        }

        return dd;
    }

    /** Return the deployment descriptor that matches <file> in the sub-ZIP file passed in. */
    protected final Document getDeploymentDescriptor (File zipFile, String zipURI, String ddFile)
        throws AgoDeploymentException
    {
        Document dd = null;
        try
        {
            ZipFile archive = new ZipFile(zipFile);
			if (archive == null) {
				throw new AgoDeploymentException("Unable to find ZIP archive");
			}
			// Finds the inner archive entry named zipURI, for example "foo.jar", then scans its
			// bytes as a ZIP stream for ddFile, for example "META-INF/ejb-jar.xml".
			ZipEntry ze = archive.getEntry(zipURI);
			if (ze != null) {
				InputStream in = archive.getInputStream(ze);
				if (in == null) {
					return null;
				}
				ZipInputStream zis = new ZipInputStream(in);
				// Entries are read in sequence; the first entry whose name equals ddFile is parsed
				// and the scan stops, and the finally block closes each entry that did not match
				// before moving on.
				while ((ze = zis.getNextEntry()) != null) {
					boolean succeeded = false;
					try
					{
						String zname = ze.getName();
						if (ddFile.equals(zname)) {
							SAXBuilder saxBuilder = null;
							try {
								saxBuilder = new SAXBuilder(false); // non-validating
								saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
								saxBuilder.setEntityResolver(new DTDCatalog());
								// Setting the flag before build means the finally block does not
								// close the matched entry, even when parsing throws.
								succeeded = true;
								dd = saxBuilder.build(zis); 
							} catch (JDOMException ex) {
								throw new AgoDeploymentException("XXX Unable to parse the deployment descriptor in, "+zipFile+": "+ex.getMessage());
							}
							break;
						}
					}
					finally
					{
						if(!succeeded)
							zis.closeEntry();
					}
				}
			}
        }
        catch(IOException ioe)
        {
            throw new AgoDeploymentException(ioe);
        }

        // Stays null when the inner archive or the descriptor inside it is not found.
        return dd;
    }


	/** Return JDOM Element that contains the deployment plan DOM */
	public abstract Element getDeploymentPlan() throws AgoDeploymentException;

	/** Transcribe from CTS EJBReference Vector to JDOM Element */
	protected final Element getEJBReferenceListElement (Vector vec) 
	{
		Element temp = null;
		// Returns null for a null or empty vector, so callers can tell that no list element should
		// be added.
		if (vec != null && vec.size() > 0) {
			temp = new Element("beanReferenceList");
			Iterator itr = vec.iterator();
			while (itr.hasNext()) {
				EjbReference ref = (EjbReference)itr.next();
				Element e = new Element("beanReference");
				// Each CTS reference becomes one beanReference whose beanLink is taken from the
				// reference's jndi value.
				JDOMUtil.addChildText(e, "name", ref.name);
				// NB: CTS uses jndi in an unconventional manner
				JDOMUtil.addChildText(e, "beanLink", ref.jndi);
				temp.addContent(e);
			}
		}
		return temp;
	}

	/** Return the Writer that methods like init print messages to. */
	public PrintWriter getLogWriter()
	{
		return m_logWriter;
	}

     /** Transcribe from CTS ResourceEnvReference Vector to JDOM Element */
    protected final Element getResourceEnvReferenceListElement (Vector EnvResRefs, List refs) 
        throws AgoDeploymentException
    {
        Element temp = null;
		// Returns null when CTS gave no references, before refs is checked, so a null refs list is
		// only rejected when there is something to match.
		if (EnvResRefs == null || EnvResRefs.size() == 0) {
			return null;
		}
		if (refs == null) {
			throw new IllegalArgumentException(); // should never happen
		}

		temp = new Element("resourceEnvReferenceList");

		// The loop walks the descriptor's resource-env-ref elements, not the CTS vector, so CTS
		// entries with no matching descriptor name are ignored, while a descriptor entry with no
		// CTS entry of the same name throws.
		Iterator itr = refs.iterator();
		while (itr.hasNext()) {
			Element ref = (Element)itr.next();
			String DDRefName = ref.getChildText("resource-env-ref-name");
			Element e = null; // the DP I'm creating
			ResourceEnvReference CTSRef = null; // the info I got from CTS

			Iterator iter = EnvResRefs.iterator();
			while (iter.hasNext()) {
				ResourceEnvReference stub = (ResourceEnvReference)iter.next();
				if (stub.name.equals(DDRefName)) {
					CTSRef = stub;
					break;
				}
			}
			if (CTSRef == null) {
				throw new AgoDeploymentException("XXX - did not find resource environment reference");
			}
			e = new Element("resourceEnvReference");
			JDOMUtil.addChildText(e, "name", CTSRef.name);
			String type = ref.getChildText("resource-env-ref-type");
			// The destination URL is built from the CTS jndiName together with the descriptor's
			// resource-env-ref-type.
			String jndi = CTSJMSAdmin.getJMSDestinationURL(CTSRef.jndiName, type);
			JDOMUtil.setValue(e, "resourceJNDIName", jndi);
			temp.addContent(e);
		}
		return temp;
	}

	 /** Transcribe from CTS ResourceRef Vector to JDOM Element */
	protected final Element getResourceReferenceListElement (Vector resRefs, List refs) 
        throws AgoDeploymentException
	{
		Element temp = null;
		if (resRefs == null || resRefs.size() == 0) {
			return null;
		}
		if (refs == null) {
			throw new IllegalArgumentException(); // should never happen
		}

		temp = new Element("resourceReferenceList");

		// Matching works as for environment references: each descriptor res-ref must have a CTS
		// entry of the same name, or the method throws.
		Iterator itr = refs.iterator();
		while (itr.hasNext()) {
			Element ref = (Element)itr.next();
			String DDRefName = ref.getChildText("res-ref-name");
			Element e = null; // the DP I'm creating
			ResourceReference CTSRef = null; // the info I got from CTS

			Iterator iter = resRefs.iterator();
			while (iter.hasNext()) {
				ResourceReference stub = (ResourceReference)iter.next();
				if (stub.name.equals(DDRefName)) {
					CTSRef = stub;
					break;
				}
			}
			if (CTSRef == null) {
				throw new AgoDeploymentException("XXX - did not find resource reference");
			}
			e = new Element("resourceReference");
			JDOMUtil.addChildText(e, "name", CTSRef.name);
			String type = ref.getChildText("res-type");

			// The descriptor's res-type picks how the reference is filled in; a type missing from
			// the descriptor makes the first comparison throw.
			if (type.equals("javax.sql.DataSource")) {
				setDataSourceProperties(e, CTSRef );
			} else if (type.equals("javax.jms.QueueConnectionFactory") || type.equals("javax.jms.TopicConnectionFactory")) {
				String jndi = CTSJMSAdmin.getJMSConnectionFactoryURL(type, CTSRef.jndi);
				JDOMUtil.setValue(e, "resourceJNDIName", jndi);
			} else if (type.equals("javax.mail.Session")) {
                // Mail properties are passed as alternating key and value pairs.
                String mailProps[] = new String[]{"mail.name", CTSRef.mailName,
                                                  "mail.from", CTSRef.mailFrom,
                                                  "mail.host", CTSRef.mailHost };
                JDOMUtil.setValue(e, "mailRefProperties", mailProps);
			} else if (type.equals("java.net.URL")) {
				String url = CTSRef.jndi;
				JDOMUtil.setValue(e, "resourceURL", url);
			} else {
				// References of any other type are dropped, so the returned list element can have
				// no children when every reference is skipped.
				System.out.println("Skipping resource reference to type "+type+" in bean "+DDRefName);
				e = null;
			}
			if (e != null) {
				temp.addContent(e);
			}
		}
		return temp;
	}

	/** The init method is called by the client before calling the getDeployementPlan
	method to provide the DeploymentInfo information. */
	public abstract void init(DeploymentInfo info, Element dplan) throws AgoDeploymentException;



	protected final void log (String msg)
	{
		// Falls back to standard output when no log writer has been set.
		if (m_logWriter != null) {
			m_logWriter.println(msg);
		} else {
			System.out.println(msg);
		}
	}

	/** Return a roleMap node with all the role mappings in it */
	protected Element makeRoleMap(DeploymentInfo info)
	{
		// Produces one roleMapping per role across all role mappings; for two mappings with three
		// roles in total, roleMap gets three children.
		Element roleMapElement = new Element("roleMap");
		Vector roleMaps = info.getRoleMappings();
		int count = roleMaps.size();
		for (int i = 0; i < count; i++) {
			DeploymentInfo.RoleMapping map = (DeploymentInfo.RoleMapping)roleMaps.get(i);
			Vector roles = map.roles;
			int len = roles.size();
			for (int j = 0; j < len; j++) {
				Element roleMappingElement = new Element("roleMapping");
				DeploymentInfo.Role role = (DeploymentInfo.Role)roles.get(j);
				Element nameElement = new Element("name");
				nameElement.addContent(role.name);
				roleMappingElement.addContent(nameElement);
		
				Element fieldMapElement = new Element("principalList");
				// Principals are added before groups, and both go into the same principalList with
				// no marker telling them apart.
				addToList(fieldMapElement, role.principals);
				addToList(fieldMapElement, role.groups);
				roleMappingElement.addContent(fieldMapElement);
				roleMapElement.addContent(roleMappingElement);
			}
		}
		return roleMapElement;
	}


	/** This method is used to add the contents of the data source reference */
    protected void setDataSourceProperties (Element refNode, ResourceReference resRef)
        throws AgoDeploymentException
    {
        String refName = resRef.jndi;    
        boolean isCA = false; // indicates if we have to deal with a connector      
		// The prefix decides the pool kind: "jdbc/CTSDB" is treated as a plain JDBC pool and
		// "env/eis/Foo" as a connector pool; any other prefix throws.
		if (refName.startsWith("jdbc/")) {
            isCA = false;
		} else if (refName.startsWith("env/eis/")) {
            isCA = true;
        } else {
			throw new AgoDeploymentException("Unknown javax.sql.DataSource reference type "+refName);
		}
		// if the reference name contains a path, take only the last part of this path, which is the pool name
		int idx = refName.lastIndexOf("/");
		if (idx != -1) {
			refName = refName.substring(idx+1);
		}
		
		try {
            AgiAdmConnectionPool pool = null;
            if (!isCA) {
                pool = getConnectionPool(refName, isCA);
            } else {
                pool = getConnectionPool(refName, isCA);
			}
			// The pool's own JNDI name replaces the reference name and is the value written into
			// the plan.
			refName = pool.getJNDIName();
		} catch (Exception ex) {
			// Errors from the pool lookup, including not-found, are wrapped again with the pool
			// name and the original exception as cause.
			throw new AgoDeploymentException("Error trying to get connection pool for db "+refName, ex);
		}
        
        // update database reference
        if (isCA == false) {
            // A JDBC pool name is written as dataSource; a connector pool name goes to
            // resourceJNDIName.
            JDOMUtil.setValue(refNode, "dataSource", refName);            
        }else {
			// else set CA reference			
        	JDOMUtil.setValue(refNode, "resourceJNDIName", refName);         	
        
		}
	}
		
	/**
	 * Passing null makes log fall back to standard output.
	 */
	public void setLogWriter (PrintWriter out) 
	{
		m_logWriter = out;
	}
    
    /**
     * Supplies the host whose server session is used for connection pool lookups.
     */
    protected WebBase m_webbase = null;
    
    protected Element m_plan;   // deployment plan DOM

	protected AgiMessageDisplay m_display;

	protected PrintWriter m_logWriter;		   // where to print messages for CTS test

}
