package com.syrorio.srvtools.deploy.ejb.validator;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Validator for bean-managed persistence entity beans. Each override passes the spec section ids
 * under which its findings are reported to the shared checks in EBeanValidator.
 */
class BMPEBeanValidator extends EBeanValidator
{
	public BMPEBeanValidator( BeanValidateInfo vi, AgoValidatorResult vr )
	{
		super( vi, vr );
	}

	/**
	 * This method validates the methods of the Home interface of the bean
	 * class. Section 12.2.7 says that for Bean managed persistence
	 * entity beans, the following methods must be present in a Home interface:
	 * <ul>
	 *	<li>All methods from the javax.ejb.EJBHome interface
	 *	<li>Zero or more finder methods of the form <findXXX>
	 *	<li>Zero or more ejbHome<METHOD> methods
	 * </ul>
	 *
	 * <p>All methods except for <findByPrimaryKey> must be defined explicitly
	 * in a bean class. The signature of <findXXX> matches the signature of
	 * <ejbFindXXX>, except that the return type of <findXXX> is the type of the
	 * component interface, while that of <ejbFindXXX> is the type of the
	 * PK class.
	 * 
	 *
	 * @param homeIfc the Home interface.
	 */
	protected void implementsMethods( String spec, HashMap map, Class homeIfc )
	{
		// Forwards with section "12.2.7", so Home interface findings are reported under that id.
		implementsMethods( "12.2.7", spec, map, homeIfc );
	}

	/**
	 * Each finder in iface must have an ejbFind counterpart in ejb, as judged by ejbMethodsEqual.
	 * A null iface means there is nothing to check. A null ejb means every finder is reported.
	 */
	private void matchFinder( String id, Method []ejb, Method []iface )
	{
		if( iface == null )
			return;
		
		int ml = iface.length;
		
		for( int m = 0; m < ml; ++m )
		{
			Method im = iface[ m ];
			boolean found = false;

			// a bean class without ejbFind methods matches no finder
			for( int e = 0, mm = ( ejb == null ? 0 : ejb.length ); e < mm; ++e )
			{
				// The first matching ejbFind method wins. Its throws clause is then checked
				// against the finder's, and no later candidates are tried.
				if( ejbMethodsEqual( im, ejb[ e ] ) )
				{
					throwIsSuperSet( id, im, ejb[ e ] );
					found = true;
					break;
				}
			}

			// Error 13 names the unmatched finder and the expected "ejbFind" prefix.
			if( !found )
				handleErrorMessage( id, 13,
						    im.getName(), "ejbFind" );
		}
	}

	/**
	 * This method validates the entity EJB.
	 *
	 */
	public void validateBean()
	{
		validate( "12.2.2" );
	}

	/**
	 * This method validates the bean class according the the spec. The
	 * requirments on the bean class can be found in the following sections:
	 *
	 * - 12.2.2
	 *
	 * The specific rules are:
	 *
	 * - The class must be public, must not be final, and must not be abstract.
	 * - It must implement the EntityBean interface.
	 * - It must define a public no-arg constructor.
	 * - It must not define the finalize() method.
	 */

	protected void validateBeanClass()
	{
		String id = "12.2.2";

		validateBeanClass( id );
		// The shared checks run first. The abstract test is added here because a BMP bean class
		// must be concrete and implement its own persistence.
		if( isAbstract( m_beanClass ) )
			handleErrorMessage( id, 17,
				m_beanClass.getName(), null );
	}

	/**
	 * This method validates the EJB class's business methods.The requirements
	 * on business methods can be found in the following sections:
	 *
	 * - 12.2.8
	 * - 12.2.10
	 *
	 * The specific rules are:
	 *
	 * - If the bean implements a corresponding component interface then the bean
	 *     class must meth every method signature of that interface:
	 *   - The business method must be declared public.
	 *   - The arguments and return type must match the arguments and
	 *     return type of the business method in the remote interface (or
	 *     in the super interface of the remote interface.)
	 *   - The business method cannot be final or static.
	 *   - The throws clause that is specifid in the business interface can
	 *     be dropped.
	 * - If the bean class does not implement the remote (local) interface:
	 *   - The rules concerning business methods are the same as the spec.
	 * 
	 */

	protected void validateBusinessMethods()
	{
		validateBusinessMethods( "12.2.8",
					 "12.2.10" );
	}

	/**
	 * This method validates the creates defined in the bean class.
	 *
	 * For BMPE bean class, the create methods can be found in the following
	 * sections:
	 * - 12.2.9
	 * - 12.2.11
	 *
	 * The specific rules are:
	 * - The methods must have a public qualifier.
	 * - Can be synchronized 
	 * - The parameter types must be legal Java Types.
	 * - The return type must match the return type of the matching method
	 *   of the component interface.
	 * - The prefix must be "ejbCreate".
	 * - May optionally have be declared with throws
	 *   java.rmi.RemoteException and/or javax.ejb.CreateException
	 * 
	 */

	protected void validateCreates()
	{
		validateCreates( "12.2.9", "12.2.11" );
	}

	/**
	 * This method validates the ejbCreate methods defined in the bean class.
	 * The requirements on these methods can be found in:
	 *
	 * - 12.2.3
	 *
	 * The spec requires:
	 * - The methods must be public and must not be static or final.
	 * - The only difference in the signature of the ejbCreateMethod matching
	 *   create<METHOD> are:
	 *       -> it must declare a PK class as its return type.
	 *       -> it can declare a throws java.rmi.RemoteException
	 * - The return value must be an instance of the PK class.
	 *
	 */

	protected void validateEJBCreate( Method []ejbCreates )
	{
		String id = "12.2.3";

		// A null array means the bean class has no ejbCreate methods, which is not an error here.
		if( ejbCreates == null )
			return;

		for( int i = 0, m = ejbCreates.length; i < m; ++i )
		{
			Method method = ejbCreates[ i ];
			publicNonStaticFinalMethod( id, method );

			// Declaring RemoteException on ejbCreate is only a warning (71), not an error.
			if( throwsRemoteException( method ) )
				handleWarningMessage( id, 71,
				  method.getName(), null );
			Class rc = method.getReturnType();
			// Compared by class name rather than Class identity, so the same type loaded by two
			// class loaders still matches. m_pkClass must be set, since its name is read for every
			// method.
			if( !rc.getName().equals( m_pkClass.getName() ) )
				handleErrorMessage( id, 21,
					rc.getName(), m_pkClass.getName() );
		}
	}

	private void validateEJBFind( Method []ejbFinds )
	{
		String id = "12.2.5";

		if( ejbFinds == null )
			return;

		for( int i = 0, m = ejbFinds.length; i < m; ++i )
		{
			Method method = ejbFinds[ i ];
			publicNonStaticFinalMethod( id, method );

			if( throwsRemoteException( method ) )
				handleWarningMessage( id, 71,
				  method.getName(), null );

			String rc = method.getReturnType().getName();

			// The empty statement is deliberate: multi-object finders returning Enumeration,
			// Collection or Set are accepted as is. Any other return type must name the PK class,
			// or error 21 is reported.
			if( rc.equals( "java.util.Enumeration" ) ||
			    rc.equals( "java.util.Collection" ) ||
			    rc.equals( "java.util.Set" ) );
			else if( !rc.equals( m_pkClass.getName() ) )
				handleErrorMessage( id, 21,
					rc, m_pkClass.getName() );
		}
	}

	/**
	 * This method validates the methods defined in the bean class that have
	 * an 'ejbHome' prefix. The following methods are optional. They must meet
	 * addition requrements explained below.
	 *
	 * - 12.2.6
	 *
	 * The spec requires:
	 * The to validate the bean class method ejbHome<METHOD>, the
	 * following conditions must be true:
	 * - The method must be public.
	 * - The method must not be final or static.
	 * - If exceptions are declared, the only one allowed is the
	 * javax.ejb.FinderException.
	 * - The arguments and return types must be of types supported by
	 * rmi over IIOP.
	 * - All the 'arguments and return types' of the ejbHome<METHOD>
	 * method must match 'arguments and return types' of its
	 * corresponding home interface and local home interface.
	 * - To support local access from client beans, the bean class must meet
	 * requirments listed in item 4 in Section 9.2.3.
	 * 
	 */

	protected void validateEJBHomeMethods( Method []ehmt )
	{
		validateEJBHomeMethods( "12.2.6", ehmt );
	}

	/**
	 * This method validates the postCreate methods defined in the bean class.
	 * The following methods are optional. They must meet additional
	 * requirements as explained below.
	 *
	 * - 12.2.4
	 *
	 * The spec requires:
	 *
	 * - The ejbPostCreate for an ejbCreate<METHOD> can be declared
	 * to throw javax.ejb.CreateException and optionally
	 * java.rmi.RemoteException.
	 * - The argument and return types should be of types supported by
	 * rmi over IIOP.
	 * - All 'argument and return tpyes' for a ejbPostCreate<METHOD>
	 * must be the same as that of ejbCreate<METHOD>.
	 * - In case of a Remote interface, the ejbPostCreate<METHOD>
	 * cannot throw the java.rmi.RemoteException
	 *
	 */

	protected void validateEJBPostCreate( Method []epct )
	{
		validateEJBPostCreate( "12.2.4", epct );
	}

	/**
	 * bc is the component interface that a single-object finder must return. The id selects the
	 * remote (12.2.9) or local (12.2.11) section for the findings.
	 */
	private void validateFinder( String id, Method []finders, Class bc )
	{
		boolean fbp = false;

		if( finders != null )
		for( int i = 0, m = finders.length; i < m; ++i )
		{
			Method fi = finders[ i ];

			// Every home finder must declare FinderException, or error 68 is reported.
			if( !throwsException( fi, "javax.ejb.FinderException" ) )
				handleErrorMessage( id, 68,
						    fi.getName(), null );
			Class rc = fi.getReturnType();
			String rcn = rc.getName();
			// The return type must be the component interface or one of the three collection
			// types, compared by name. For example, a finder returning the PK class is reported as
			// error 25.
			if( ( bc == null || !rcn.equals( bc.getName() ) ) &&
			    !rcn.equals( "java.util.Enumeration" ) &&
			    !rcn.equals( "java.util.Collection" ) &&
			    !rcn.equals( "java.util.Set" ) )
				handleErrorMessage( id, 25,
						rcn, fi.getName() );
			if( fi.getName().equals( "findByPrimaryKey" ) )
			{
				fbp = true;
				// findByPrimaryKey gets extra checks beyond the general finder rules.
				validateFindByPrimaryKey( id,
							  fi, bc );
			}
		}
		// Error 26 is reported whenever none of the finders is named findByPrimaryKey, including
		// when the array is empty.
		if( !fbp )
			handleErrorMessage( id, 26 );
	}

	/**
	 * This methods validates the bean class methods that are of prefix "ejbFind"
	 * and the finder methods of the home interfaces.
	 *
	 * - 12.2.5
	 * - 12.2.9
	 * - 12.2.11
	 *
	 * The spec requires:
	 *
	 * Every find method must conform to the following requirements:
	 *
	 * - It must have a prefix "ejbFind".
	 * - It can be arbitrarily named after the prefix.
	 * - Must be public, and cannot be static or final.
	 * - If it is declared in a throws clause any exception it should be scoped
	 *   to javax.ejb.FinderException.
	 * - The return type can be the PK class or in case of multi-object find
	 *   methods, the return type can be java.util.Enumeration,
	 *   java.util.Collection or java.util.Set.
	 * - All 'arguments and return types' should be of types supported by
	 *   rmi over IIOP.
	 * - Every home interface that declares finders must declare
	 *   findByPrimaryKey().
	 */
	protected void validateFinders()
	{
		// The ejbFind methods are collected once and matched against both homes' finders.
		Method []ejbf = getMethods( m_beanClass, "ejbFind" );
		Method []mtd = getMethods( m_remoteHome, "find" );

		if( mtd != null )
		{
			String id = "12.2.9";
			// The remote home's finders must return the remote component interface.
			validateFinder( id, mtd, m_remoteInterface );
			matchFinder( id, ejbf, mtd );
		}
		mtd = getMethods( m_localHome, "find" );
		if( mtd != null )
		{
			String id = "12.2.11";
			// The local home's finders are checked the same way against the local component
			// interface.
			validateFinder( id, mtd, m_localInterface );
			matchFinder( id, ejbf, mtd );
		}

		// Runs even when neither home declares finders, so the bean class's own ejbFind methods
		// are always checked.
		validateEJBFind( ejbf );
	}
	/**
	 * This method validates the methods defined in the Remote Home interface.
	 * The interface contains the following methods of the form:
	 *
	 * - create methods
	 * - finder methods
	 * - bean-specific methods
	 *
	 * For bean managed persistence entity beans,
	 * this method validates the methods of the form create, find, and
	 * bean-specific methods. The methods are defined in the following
	 * sections:
	 *
	 *  * For Remote Home interfaces:
	 * - 12.2.9
	 *
	 * The Spec requires:
	 *
	 * - create methods: there must be one or more
	 *   (dependent upon the bean type) defined with the following
	 *   qualifiers:
	 *   - The method must start with the prefix 'create'. It can be arbitrarily
	 *     named after the prefix.
	 *   - It must be public and cannot be final or static
	 *   - Arguments and return type should be types that are supported by
	 *     rmi over IIOP.
	 *   - The return type is the type Remote Version of the component interface.
	 *   - There must be at least one create method in the remote interface.
	 *   - For entity beans the parameters of each create method must be a matching
	 *     sequence of input parameters of one of the ejb'create' methods in
	 *     the entity bean's implementation class.
	 *   - May throw javax.ejb.CreateException and optionally
	 *     java.rmi.RemoteException
	 * - finder methods: there must be at least one finder method defined.
	 *   - The method must start with the prefix 'find', it can be arbitrarily
	 *     named after the prefix.
	 *   - It must be public and cannot be static or final
	 *   - The arguments and return type must be valid type supported by
	 *     rmi over IIOP.
	 *   - There must be one of each name of a find<METHOD>
	 *     in the Remote Home interface and the ejbFind<METHOD> in the bean class.
	 *   - If the return type is the Remote Version of the component interface,
	 *     the remove finder method returns a single EJBObject. If the return
	 *     type is the java.util.Enumeration, the finder returns a
	 *     java.util.Enumeration of the remote versions of the component interface.
	 *     If the finder method is marked to throw the FinderException, the finder
	 *     method can either return a single EJBObject or a 
	 *     java.util.Enumeration of the remote versions of the component interface.
	 * - bean-specific methods: The create methods must for the most part be in
	 *   line with the create methods. A bit more leeway is provided in terms of
	 *   the 'throws clause'.
	 */
	protected void validateHomeMethods()
	{
		validateHomeMethods( "12.2.9", "12.2.11" );
	}

	/**
	 * This method validates the methods defined in the LocalHome interface.
	 * The interface contains the following methods of the form:
	 *
	 * - create methods
	 * - finder methods
	 * - bean-specific methods
	 *
	 * For bean managed persistence entity beans,
	 * this method validates the methods of the form create, find, and
	 * bean-specific methods. The methods are defined in the following
	 * sections:
	 *
	 * For Local Home interfaces:
	 * - 12.2.11
	 *
	 * The Spec requires:
	 *
	 * - create methods: there must be one or more
	 *   (dependent upon the bean type) defined with the following
	 *   qualifiers:
	 *   - The method must start with the prefix 'create'. It can be arbitrarily
	 *     named after the prefix.
	 *   - It must be public and cannot be static or final
	 *   - Arguments and return type should be types that are supported by
	 *     rmi over IIOP.
	 *   - The return type is the type Local Version of the component interface.
	 *   - There must be at least one create method in the Local interface.
	 *   - For entity beans the parameters of each create method must be a matching
	 *     sequence of input parameters of one of the ejb'create' methods in
	 *     the entity bean's implementation class.
	 *   - May throw javax.ejb.CreateException but no java.rmi.RemoteException
	 * - finder methods: there must be at least one finder method defined.
	 *   - The method must start with the prefix 'find', it can be arbitrarily
	 *     named after the prefix.
	 *   - It must be public and cannot be static or final
	 *   - The arguments and return type must be valid type supported by
	 *     rmi over IIOP.
	 *   - There must be one of each name of a find<METHOD>
	 *     in the Local Home interface and the ejbFind<METHOD> in the bean class.
	 *   - If the return type is the Remote Version of the component interface,
	 *     the remove finder method returns a single EJBLocalObject. If the return
	 *     type is the java.util.Enumeration, the finder returns a
	 *     java.util.Enumeration of the remote versions of the component interface.
	 *     If the finder method is marked to throw the FinderException, the finder
	 *     method can either return a single EJBLocalObject or a 
	 *     java.util.Enumeration of the remote versions of the component interface.
	 * - bean-specific methods: The create methods must for the most part be in
	 *   line with the create methods. A bit more leeway is provided in terms of
	 *   the 'throws clause'.
	 */

	protected void validateLocalHome()
	{
		validateLocalHome( "12.2.11" );
	}

	protected void validateLocalInterface()
	{
		validateLocalInterface( "12.2.10" );
	}

	protected void validatePrimaryKeyClass()
	{
		validatePrimaryKeyClass( "12.2.12" );
	}

	protected void validateRemoteHome()
	{
		validateRemoteHome( "12.2.9" );
	}
	protected void validateRemoteInterface()
	{
		validateRemoteInterface( "12.2.8" );
	}
}
