package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This is the representation of a deployment descriptor "method" element
 * which refers to one or more methods of a bean.
<ul>
<li>m_element (method) contains child elements:
	<pre>
	description?
	ejb-name
	method-intf?
	method-name
	method-params?
	</pre>
</ul>
*/
public class EJBMethodRef extends EJBBase implements Cloneable
{
  /**
	@param	methodRefElem	in:	the DOM node that represents this object
	*/
  public EJBMethodRef( EJBClassCache cache, Element methodRefElem)
  {
	  super( cache, methodRefElem);
  }

  /**
  @return	the referenced EJB Bean object or null, if not found
  
	@see #getHomeInterface
	@see #getMethods
	@see #getRemoteInterface
  */
  public EJBBean getBean()
  {
	// Each link in the chain from jar to bean list may be missing; any missing link ends in null
	// instead of an exception.
	Jar	jar;
	EJBDeploymentDesc	des;
	EJBJarDesc	desc;
	EJBBeans	beans;
    
	jar = m_cache.getJar();
	if (jar != null)
	{
	  des = jar.getDeploymentDesc();
	  if (des != null)
	  {
		desc = des.getJarDesc();
		if (desc != null)
		{
		  beans = desc.getEJBBeans();
		  if (beans != null)
		  {
			// The bean is looked up by the ejb-name of this method element.
			return beans.findEJBBean( this.getMethodBeanName());
		  }
		}
	  }
	}
	return null;
  }

  /**
  @return the EJB home interface which represents the Bean of this MethodRef or null if the
  Bean could not be found.

	@see #getBean
  */
  public EJBHomeInterface getHomeInterface()
  {
	EJBBean	bean = this.getBean();
    
	return bean == null ? null : bean.getHomeInterface();
  }

  /**
	Get mangled method names of all methods covered by this method ref in this bean.

	@return an array of mangled signatures of methods covered by this method ref or an array of
		length 0 if no methods are covered.
	@see #getMethodNames
	@see #getMethods
  See: {@link #getMangledMethodNames(boolean)}
  */
  public String[]	getMangledMethodNames()
  {
	return this.getMangledMethodNames( true);
  }

  /**
	Get mangled method names of all methods covered by this method ref in this bean.

	@param	compressParamList	in: true to get a compressed method signature; false to get the long
		signature.
	@return an array of mangled signatures of methods covered by this method ref or an array of
		length 0 if no methods are covered.
	@see #getMethodNames
	@see #getMethods
  */
  public String[]	getMangledMethodNames( boolean compressParamList)
  {
	// One name per method, in the same order as getMethods returns them.
	EJBMethod[]	meths = this.getMethods();
	String[]	names = new String[meths.length];

	for (int ndx = 0; ndx < meths.length; ndx++)
	{
	  names[ndx] = meths[ndx].getMangledName( compressParamList);
	}
	return names;
  }

  public String	getMethodBeanName()
  {
	return EJBDeploymentDesc.getMethodBeanName( m_element);
  }

  /**
  @return the method-intf string: Home, Remote or null
  */
  public String getMethodInterface()
  {
	return EJBDeploymentDesc.getChildElementText( m_element, "method-intf");
  }

  public String	getMethodName()
  {
	return EJBDeploymentDesc.getMethodName( m_element);
  }

  /**
  Get the minimal signatures of all methods to which this method ref corresponds.
  
  @see #getMangledMethodNames
  @see #getMethods
  
  @return an array of strings
  */
  public String[]	getMethodNames()
  {
	EJBMethod[]	meths = this.getMethods();
	String[]	names = new String[meths.length];

	for (int ndx = 0; ndx < meths.length; ndx++)
	{
	  names[ndx] = meths[ndx].getMinSignature( false);
	}
	return names;
  }

  public String[]	getMethodParams()
  {
	return EJBDeploymentDesc.getMethodParams( m_element);
  }

  /**
	@see #getMethodNames
	@see #getMangledMethodNames
  */
  public EJBMethod[] getMethods()
  {
	Vector	v = new Vector();
	int	methodInterface = EJBDeploymentDesc.getMethodInterface( m_element);
    
	// 1 restricts the ref to the home interface, 2 to the remote interface
	if (methodInterface != 1)
	{
	  // Remote methods are collected before home methods, so callers see them first in the result.
	  // Any value other than 1 or 2 collects both.
	  getMethods( this.getRemoteInterface(), v);
	}
	if (methodInterface != 2)
	{
	  getMethods( this.getHomeInterface(), v);
	}
	return (EJBMethod[])Misc.vectorToArray( v, EJBMethod.class);
  }

  private void	getMethods( EJBClass cl, Vector v)
  {
	String	mname;
    
	// A bean or interface that cannot be found adds no methods instead of failing.
	if (cl == null)
	{
	  return;
	}
	mname = this.getMethodName();
	// "*" is tested first, so a "*" ref lists every method even when it also has method-params.
	if (mname.equals( "*"))
	{
	  Misc.enumToVector( cl.getMethods(), v);
	}
	else if (isSimpleMethodRef())
	{
	  // With no method-params element, every overload with this name is taken.
	  Misc.enumToVector( cl.getMethods( mname), v);
	}
	else
	{
	  EJBMethod	meth;
	  String[]	args = this.getMethodParams();

	  // A ref with method-params must match name and parameter types exactly; no match adds
	  // nothing.
	  meth = cl.findMethod( mname, args);
	  if (meth != null)
	  {
		v.addElement( meth);
	  }
	}
  }

	/**
	@return the referenced EJB Remote-Interface object or null, if not found
	@see #getHomeInterface
	@see #getMethods
	@see #getBean
	*/
  public EJBRemoteInterface getRemoteInterface()
  {
	EJBBean bean = this.getBean();

	return bean == null ? null : bean.getRemoteInterface();
  }

  public void	init( EJBMethod m, boolean setParams)
  {
	String[]	params;

	// Parameter type names are taken in declared order. When setParams is false, params stays null
	// and is passed on as is.
	if (setParams)
	{
	  EJBClass[]	classes = m.getParameters();

	  params = new String[classes.length];
	  for (int ndx = 0; ndx < classes.length; ndx++)
	  {
		params[ndx] = classes[ndx].getName();
	  }
	}
	else
	{
	  params = null;
	}
	this.init( m.getName(), params);
  }

  /**
	Set the method name and the method parameters of this method ref.
  */
  public void	init( String methodName, String[] params)
  {
	// setMethodParams also marks the descriptor dirty, so this call needs no separate dirty mark.
	this.setValue( "method-name", methodName);
	this.setMethodParams( params);
  }

  public boolean isDefaultMethodRef()
  {
	String	mname = this.getMethodName();

	// A ref without a method name is never treated as the "*" default.
	return (mname == null) ? false : mname.equals("*");
  }

  public boolean isSimpleMethodRef()
  {
	// Simple means no "*" name and no method-params element. A "*" ref that has method-params is
	// specific as well as default, but never simple.
	return !isDefaultMethodRef() && !isSpecificMethodRef();
  }

  public boolean isSpecificMethodRef()
  {
	// Only the presence of the element counts, even if it has no parameters.
	return EJBDeploymentDesc.findChild( m_element, "method-params") != null;
  }

  public void	print( int indentLevel)
  {
	System.out.println( Misc.getIndent( indentLevel) + "method: ");
	System.out.println( Misc.getIndent( indentLevel+1) + "ejb-name:" + this.getMethodBeanName());
	// A "*" ref is expanded into the concrete methods it covers, in both display and mangled form.
	if (this.getMethodName().equals( "*"))
	{
	  String[]	names;

	  System.out.println( Misc.getIndent( indentLevel+1) + "method-name:");
	  names = this.getMethodNames();
	  System.out.println( Misc.getIndent( indentLevel+2) + "for UI:");
	  for (int i = 0; i < names.length; i++)
	  {
		System.out.println( Misc.getIndent( indentLevel + 3) + names[i]);
	  }
	  names = this.getMangledMethodNames();
	  System.out.println( Misc.getIndent( indentLevel+2) + "Mangled:");
	  for (int i = 0; i < names.length; i++)
	  {
		System.out.println( Misc.getIndent( indentLevel + 3) + names[i]);
	  }
	}
	else
	{
	  System.out.println( Misc.getIndent( indentLevel+1) + "method-name: " + this.getMethodName());
	}
	if (!this.isSimpleMethodRef())
	{
	  String[]	args;
	  System.out.println( Misc.getIndent( indentLevel+1) + "method-params:");
	  args = this.getMethodParams();
	  for (int i = 0; i < args.length; i++)
	  {
		System.out.println( Misc.getIndent( indentLevel+2) + args[i]);
	  }
	}
  }

  public void	setMethodParams( String[] params)
  {
	EJBDeploymentDesc.setMethodParams( m_element, params);
	this.setDescriptorDirty();
  }
}
