/*
 * Builds the deployment plan for one application client jar inside an EAR. init takes the
 * deployment information and the descriptor's "java" element, keeps the jar name and picks the
 * matching app client entry. getDeploymentPlan then reads that jar's application-client.xml from
 * the EAR and assembles a "carJar" element with the deploy name, the jar name, and lists of EJB,
 * resource and resource environment references. getEJBJNDIName and setDataSourceProperties supply
 * reference details as corbaname addresses and client data source settings.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.syrorio.srvtools.deploy.car.CARDPConstants;
import com.sun.cts.porting.DeploymentInfo;
import com.sun.cts.porting.DeploymentInfo.AppClient;
import com.sun.cts.porting.DeploymentInfo.ResourceReference;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

public class
CTSCARDeployer
extends
CTSDeployer
implements
CARDPConstants
{
// --------------------------------------------------------------------------
// Instance variables.
// --------------------------------------------------------------------------

	private DeploymentInfo m_info;
	/**
	 * Like m_info, these fields are set only by init, and getDeploymentPlan reads them, so it has
	 * to run after init.
	 */
	private AppClient m_appClientInfo;
	private String m_jarName;
	private Element m_earDDElement = null;

// --------------------------------------------------------------------------
// 	Public constructor
// --------------------------------------------------------------------------

	public
	CTSCARDeployer( WebBase webbase, AgiMessageDisplay display )
	{
		super( webbase, display );
	}


// --------------------------------------------------------------------------

	public Element
	getDeploymentPlan() throws AgoDeploymentException
	{
		Element carJarElement = new Element( "carJar" );

		Document ddDoc = getDeploymentDescriptor( new File( m_info.getEarFile() ), 
												  m_jarName, 
												  "META-INF/application-client.xml" );

		Element ddElement = ddDoc.getRootElement();
		// JDOM returns null only when display-name is missing, so an empty element yields an empty
		// name rather than the fallback from the jar name.
		String appClientName = ddElement.getChildTextTrim( "display-name" );

		if ( appClientName == null )
			appClientName = PathHelper.getBaseFileName( m_jarName, true );

		JDOMUtil.setValue( carJarElement, "deployAs", appClientName );

		// The jar name comes from the same trimmed element text that init stored in m_jarName.
		JDOMUtil.addChildText( carJarElement, 
							   "carJarName", 
							   m_earDDElement.getTextTrim() );

		// Add EJB references, if any.

		Vector ejbRefs = m_appClientInfo.ejbs;
		// A null list means there is nothing to add, so carJar gets no child for it; the same
		// holds for the two lists below.
		Element ejbRefList = getEJBReferenceListElement( ejbRefs );

		if ( ejbRefList != null )
			carJarElement.addContent( ejbRefList );

		// Add resource references, if any.

		Vector resRefs = m_appClientInfo.resources;

		List ddResRefs = DeployUtil.getElementChildrenAsList( 
													ddDoc.getRootElement(),
													"resource-ref" );

		// Resource references from the deployment information are paired with the resource-ref
		// elements of the client descriptor.
		Element resRefList = getResourceReferenceListElement( resRefs, 
														      ddResRefs );

		if ( resRefList != null )
			carJarElement.addContent( resRefList );

		// Add resource env. references, if any.

		Vector resEnvRefs = m_appClientInfo.envReferences;

		List ddResEnvRefs = DeployUtil.getElementChildrenAsList( 
													ddDoc.getRootElement(),
													"resource-env-ref" );

		Element resEnvRefList = getResourceEnvReferenceListElement( 
													resEnvRefs, 
													ddResEnvRefs );

		if ( resEnvRefList != null )
			carJarElement.addContent( resEnvRefList );

		return carJarElement;
	}


	protected final String
	getEJBJNDIName( String name )
	{
		try
		{
			AgrServerSession sess = m_webbase.getHost().getServerSession();
			// For example, host "h", naming port 900 and name "ejb/Acct" give
			// "corbaname:iiop:h:900#ejb/Acct".
			return "corbaname:iiop:" + 
					sess.getServerHostName() + ":" + 
					sess.getServerNamingServicePort() + "#" + name;
		}
		catch ( Exception ex )
		{
			// Any failure is rethrown as an unchecked exception, since this method declares none.
			throw new AgoApplicationException( ex, "Unable to convert " + 
												   name + 
												   " to EJB JNDI name" );
		}
	}


// --------------------------------------------------------------------------

	public void
	init( DeploymentInfo deploymentInfo, Element earDDElement ) 
	throws AgoDeploymentException
	{
		if ( deploymentInfo == null || earDDElement == null )
			throw new IllegalArgumentException();

		// The name check ignores case, so "JAVA" is accepted too.
		if ( ! earDDElement.getName().equalsIgnoreCase( "java" ) )
			throw new AgoDeploymentException( "XXX The Element passed in as the DD for this CAR file is not 'java'." );

		m_earDDElement = earDDElement;
		m_jarName = earDDElement.getTextTrim();

		Vector carsInfo = deploymentInfo.getAppClientResources(); 

		m_info = deploymentInfo;
		// The app client entry named by the jar, else the first one; an empty vector makes get
		// throw ArrayIndexOutOfBoundsException.
		m_appClientInfo = (AppClient)carsInfo.get( 0 );
		// A later entry with the same name replaces an earlier one, so when names repeat the last
		// match is used.
		for ( int i = 0; i < carsInfo.size(); i++ )
			if ( m_jarName.equals( ((AppClient)carsInfo.get( i )).name ) )
				m_appClientInfo = (AppClient)carsInfo.get( i );
	}

	protected final void 
	setDataSourceProperties( Element refNode,
	                         ResourceReference resRef )
	throws AgoDeploymentException
	{
		String jndiName = resRef.jndi;

		// Use the last path segment of the JNDI name as the database name.
		int idx = jndiName.lastIndexOf( "/" );
		if ( idx != -1 )
			jndiName = jndiName.substring( idx+1 );

		// A "[DBNAME]" placeholder in the jdbcURL system property is replaced by the short name,
		// e.g. "jdbc:x:[DBNAME]" with "jdbc/Orders" gives "jdbc:x:Orders"; without the property a
		// fixed URL prefix plus the name is used.
		String jdbcURL = System.getProperty( "jdbcURL" );
		if ( jdbcURL != null )
			jdbcURL = StringMisc.replaceString( jdbcURL, "[DBNAME]", jndiName );

		if ( jdbcURL == null )
			jdbcURL = "jdbc:cloudscape:rmi:" + jndiName;

		// The driver class likewise comes from the jdbcDriver system property, with a fixed
		// default.
		String jdbcDriver = System.getProperty( "jdbcDriver" );
		if ( jdbcDriver == null )
			jdbcDriver ="COM.cloudscape.core.RmiJdbcDriver";

		String user = resRef.resourcePrincipalName;
		String password = resRef.resourcePrincipalPassword;

		Element clientJdbcRef = new Element( "clientDataSource" );
		JDOMUtil.setValue( clientJdbcRef, "jdbcURL", jdbcURL );
		JDOMUtil.setValue( clientJdbcRef, "jdbcDriver", jdbcDriver );
		JDOMUtil.setValue( clientJdbcRef, "jdbcUsername", user );
		JDOMUtil.setValue( clientJdbcRef, "jdbcPassword", password );

		refNode.addContent( clientJdbcRef );
		// resourceJNDIName receives the shortened name, not the full JNDI path.
		JDOMUtil.setValue( refNode, "resourceJNDIName", jndiName );
	}
}
