/*
 * Turns one bean element of an EJB deployment descriptor into lookup data for the validators: a
 * bean type, a table of class names indexed by the public constants, CMP and CMR field names, and
 * the EJB-QL queries grouped by method name. The constructor parses the element and then registers
 * this object with the result. Later calls load classes by index through the given loader, ask the
 * bean-type predicates, or check a finder or select method against the stored queries. A class
 * name is null whenever the descriptor omits its element, and getClass then returns null rather
 * than failing.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.srvtools.deploy.ejb.DeployEJBUtil;
import com.syrorio.srvtools.deploy.ejb.EJBDDConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jdom.Element;

class BeanValidateInfo implements EJBDDConstants
{
	//BEAN TYPES

 	private final static int	SLS_BEAN = 0;

	private final static int	SFS_BEAN = 1;

	private final static int	BMPE_BEAN = 2;

	private final static int	CMPE_BEAN = 3;

	private final static int	MD_BEAN = 4;

	//INDEXES FOR CLASS NAME STORAGE ARRAY

	public final static int	R_HOME_IFACE = 0;

	public final static int	L_HOME_IFACE = 1;

	public final static int	R_IFACE = 2;

	public final static int	L_IFACE = 3;

	public final static int	BEAN_CLASS = 4;

	public final static int	PK_CLASS = 5;

	/**
	 * Size of m_classNames, so the six public indexes 0 to 5 each have a slot.
	 */
	private final static int	MAX_CLASS = 6;

	
	private final AgoEJBValidator m_validator;

	private final ClassLoader m_loader;

	private final AgoValidatorResult m_result;

	private String		m_beanName;

	/**
	 * Starts at 0, which equals SLS_BEAN, until a populate step sets it.
	 */
	private int		m_beanType;

	//home, local home, remote, local, class, pk class
	private String []	m_classNames = new String[ MAX_CLASS ];

	//container managed fields
	private String []	m_cmpFields;

	private String []	m_cmrFields;

	//ejb-ql: HashMap key=method name, data=ArrayList of PvQueryMethods
	private HashMap		m_ejbQL = new HashMap();


	/**
	 * Parsing runs before setBeanValidateInfo, so an unsupported element type throws a
	 * RuntimeException before this object is ever handed to the result.
	 */
	BeanValidateInfo( AgoEJBValidator validator,
			   Element  bean,
			   ClassLoader loader,
			   AgoValidatorResult result )
	{
        	m_validator = validator;
		m_loader = loader;
		m_result = result;

		parseDeploymentDescriptor( bean );
		m_result.setBeanValidateInfo( this );
	}

	/**
	 * Queries are grouped by method name because overloaded methods share a name; getMethodData
	 * later tells the entries of one list apart by their parameters.
	 */
	private void addQueryMethod( Element query )
	{
		Element qm = query.getChild( "query-method" );
		String mn = getChildText( qm, "method-name" );
		PvQueryMethod qmd = new PvQueryMethod( query );
		ArrayList al = (ArrayList) m_ejbQL.get( mn );

		if( al == null )
		{
			al = new ArrayList();
			m_ejbQL.put( mn, al );
		}
		al.add( qmd );
	}

	String getArchiveName()
	{
		return m_validator.getArchiveName();
	}

	String getBeanName()
	{
		return m_beanName;
	}

	String [] getCMPFields()
	{
		return m_cmpFields;
	}

	String [] getCMRFields()
	{
		return m_cmrFields;
	}
    
	private String getChildText( Element elem, String tag )
	{
		Element child = elem.getChild( tag );
        
		if( child == null )
			return null;
        
		return child.getTextTrim();
	}

	/**
	 * A class name that is present but cannot be loaded becomes an unchecked RuntimeException
	 * carrying the original message. The stack trace is printed only when the validator is
	 * verbose.
	 */
	public Class getClass( int idx )
	{
		try
		{
			String cName = getClassName( idx );
            
			if( cName == null )
				return null;
			
			Class c = m_loader.loadClass( cName );
			
			return c;
		}
		catch( ClassNotFoundException cnfe )
		{
		        if( m_validator.verboseOn() )
			  cnfe.printStackTrace();

			throw new RuntimeException( cnfe.getMessage() );
		}
	}

	public ClassLoader getClassLoader()
	{
		return m_loader;
	}

	private String getClassName( int idx )
	{
		return m_classNames[ idx ];
	}

	AgoEJBValidator getEJBValidator()
	{
		return m_validator;
	}

	/**
	 * The pair is keyed on the local home alone, so the second entry is null when the descriptor
	 * names a local home but no local interface.
	 */
	String [] getLocalInterfaces()
	{
		if( m_classNames[ L_HOME_IFACE ] == null )
			return null;

            	return new String [] { m_classNames[ L_HOME_IFACE ],
		    		       m_classNames[ L_IFACE ] };
	}

	/**
	 * Returns the first query registered under the method's name whose parameter list matches. For
	 * example, with queries findByName(String) and findByName(String, int), a findByName method
	 * taking one String gets the first.
	 */
	private PvQueryMethod getMethodData( Method method )
	{
		String mn = method.getName();
		ArrayList al = (ArrayList) m_ejbQL.get( mn );

		if( al == null )
			return null;

		for( int i = 0, l = al.size(); i < l; ++i )
		{
			PvQueryMethod qm = (PvQueryMethod) al.get( i );

			if( DeployEJBUtil.compareParameters( method,
							      qm.m_params ) )
				return qm;
		}

		return null;
	}

	String [] getRemoteInterfaces()
	{
		if( m_classNames[ R_HOME_IFACE ] == null )
			return null;

            	return new String [] { m_classNames[ R_HOME_IFACE ],
		    		       m_classNames[ R_IFACE ] };
	}

	boolean hasEJBQL( Method method )
	{
		if( getMethodData( method ) == null )
			return false;

		return true;
	}

        boolean isBMPEBean()
        {
        	return ( m_beanType == BMPE_BEAN );
        }

	boolean isCMPEBean()
	{
        	return ( m_beanType == CMPE_BEAN );
	}

	boolean isLocal( String className )
	{
	  return m_validator.isLocal( className );
	}

	boolean isMDBean()
	{
        	return ( m_beanType == MD_BEAN );
	}

	boolean isRemote( String className )
	{
	  return m_validator.isRemote( className );
	}

	boolean isSFSBean()
	{
        	return ( m_beanType == SFS_BEAN );
	}

	boolean isSLSBean()
	{
        	return ( m_beanType == SLS_BEAN );
	}

	/**
	 * The bean type is chosen from the element's tag name, not from any child. Entity and session
	 * beans set it inside their populate methods.
	 */
	private void parseDeploymentDescriptor( Element el )
	{
		String type = el.getName();

		if( type.equals( "session" ) )
    			populateSessionBean( el );
		else if( type.equals( "entity" ) )
			populateEntityBean( el );
                else if( type.equals( "message-driven" ) )
        	{
        		m_beanType = MD_BEAN;
        		populateMDBean( el );
        	}
		else
		{
			DeployEJBUtil.dumpElement( el );
			throw new RuntimeException( "unsupported bean type: " +
							type );
		}
	}

	/**
	 * Duplicate names raise warning 37 but are still stored. The names a, b, a give {a, b, a} and
	 * one warning, on the second a. With no such children, the array stays null instead of empty.
	 */
	private void populateCMPEBeanInfo( Element entity )
	{
		List list = entity.getChildren( "cmp-field" );
		int l = list.size();

		if( l != 0 )
		{
			HashSet hs = new HashSet();

			m_cmpFields = new String[ l ];

			for( int i = 0; i < l; ++i )
			{
				Element e = (Element) list.get( i );

				String s = e.getChildTextTrim( "field-name" );
				m_cmpFields[ i ] = s;

				if( !hs.add( s ) )
					m_result.handleWarningMessage( null,
								   entity,
								   37,
								   s, null );
			}
		}

		list = entity.getChildren( "cmr-field" );
		l = list.size();

		if( l != 0 )
		{
			HashSet hs = new HashSet();

			m_cmrFields = new String[ l ];

			for( int i = 0; i < l; ++i )
			{
				Element e = (Element) list.get( i );

				String s = e.getChildTextTrim( "cmr-field-name" );
				m_cmrFields[ i ] = s;

				if( !hs.add( s ) )
					m_result.handleWarningMessage( null,
								   entity,
								   37,
								   s, null );
			}
		}

		list = entity.getChildren( "query" );

		for( int i = 0; i < list.size(); ++i )
		{
			Element query = (Element) list.get( i );

			addQueryMethod( query );
		}
	}

	private void populateEntityBean( Element entity )
	{
		m_beanName = getChildText( entity, "ejb-name" );
		// Bean-managed is the default. Only the exact, case-sensitive text "Container" switches to
		// CMP, so a missing persistence-type means bean-managed.
		m_beanType = BMPE_BEAN;
	    
		String pt = getChildText( entity, "persistence-type" );
	    
		if( "Container".equals( pt ) )
		{
			m_beanType = CMPE_BEAN;
			populateCMPEBeanInfo( entity );
		}

		m_classNames[ R_HOME_IFACE ] =
				getChildText( entity, "home" );
		m_classNames[ L_HOME_IFACE ] =
				getChildText( entity, "local-home" );
		m_classNames[ R_IFACE ] =
				getChildText( entity, "remote" );
		m_classNames[ L_IFACE ] =
				getChildText( entity, "local" );
	    
		m_classNames[ BEAN_CLASS ] = getChildText( entity, "ejb-class" );
		m_classNames[ PK_CLASS ] =
				getChildText( entity, "prim-key-class" );
	}

	/**
	 * Only the name and bean class are filled in. Every interface and the key slot stay null, so
	 * getClass returns null for them.
	 */
	private void populateMDBean( Element mdb )
	{
		m_beanName = getChildText( mdb, "ejb-name" );
		m_classNames[ BEAN_CLASS] = getChildText( mdb, "ejb-class" );
	}
    
	private void populateSessionBean( Element session )
	{
		m_beanName = getChildText( session, "ejb-name" );    
		// Stateless is the default unless session-type is exactly "Stateful".
		m_beanType = SLS_BEAN;

		String type = getChildText( session, "session-type" );

		if( "Stateful".equals( type ) )
		    m_beanType = SFS_BEAN;

		m_classNames[ R_HOME_IFACE ] =
			getChildText( session, "home" );
		m_classNames[ L_HOME_IFACE ] =
			getChildText( session, "local-home" );
		m_classNames[ R_IFACE ] =
			getChildText( session, "remote" );
		m_classNames[ L_IFACE ] =
			getChildText( session, "local" );
		m_classNames[ BEAN_CLASS ] =
			getChildText( session, "ejb-class" );
	}

    	/**
    	 * Returns false only when no query matches the method. A match returns true even if an
    	 * error was just reported. Collection and Set return types pass for either view. Otherwise
    	 * an interface value of "Local" requires a local type, any other non-null value requires a
    	 * remote type, and a null value skips the check.
    	 */
    	boolean validateEJBQL( Method method )
    	{
        	PvQueryMethod qm = getMethodData( method );

		if( qm == null )
	    		return false;

		String type = qm.m_interface;

		if( type != null )
		{
	    		String returnType = method.getReturnType().getName();

	    		boolean local = "Local".equals( type );

	    		if( returnType.equals( "java.util.Collection" ) ||
			    	returnType.equals( "java.util.Set" ) )
			;
		    	else if( local )
		    	{
				if( !isLocal( returnType ) )
				m_result.handleErrorMessage( null, null,
						      39,
							returnType,
							method.getName() );
		    	}
	    		else if( !isRemote( returnType ) )
				m_result.handleErrorMessage( null, null,
						      39,
							returnType,
							method.getName() );
		}

		return true;
    	}
}
