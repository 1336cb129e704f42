package com.syrorio.srv.jsp;

import com.syrorio.rt.util.AgoException;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.tagext.Tag;

public class AgoJspHelper 
{
	static Class byteClass;
	static Class characterClass;
	static Class integerClass;
	static Class longClass;
	static Class doubleClass;
	static Class floatClass;
	static Class booleanClass;
	static Class stringClass;
	
	public static String buildInvalidRetValMsg(String instanceName, Tag t, int ret, String methodName)
	{
		String tagClassName = null;
		// With no Tag, a resource string takes the place of the class name.
		if (t != null) {
		    tagClassName = t.getClass().getName();
		}
		else {
		    tagClassName = JspResources.getIC().getString(JspResources.UNKNOWN);
		}
		// The four entries are passed positionally to buildMessage, so their order must stay
		// fixed.
		String[] ss = new String[4];
		ss[0] = instanceName;
		ss[1] = tagClassName;
		ss[2] = Integer.toString(ret);
		ss[3] = methodName;		
		return JspResources.getIC().buildMessage(JspResources.ILLEGAL_CT_RETURN_VALUE, ss);
	}
	
	private static Object convert (Class type, String propvalue) 
	{
		Object obj = null;
		// Each branch matches both the wrapper and its primitive type. The wrapper Class is looked
		// up once and cached in its static field. Types not listed here go to the
		// PropertyEditorManager, whose fallback returns the raw string.
		if (type.equals((byteClass!=null)?byteClass:(byteClass = classForName("java.lang.Byte")))||type.equals(Byte.TYPE))
		obj = Byte.valueOf (propvalue);
		else if (type.equals((characterClass!=null)?characterClass:(characterClass = classForName("java.lang.Character")))||type.equals(Character.TYPE)) 
		{
			// A null or empty string yields null; otherwise only the first character is kept, so
			// "xyz" becomes 'x'.
			if (propvalue!=null && propvalue.length()>0)
				obj = new Character (propvalue.charAt(0));
		}
		else if (type.equals((integerClass!=null)?integerClass:(integerClass = classForName("java.lang.Integer"))) || type.equals(Integer.TYPE))
		obj = Integer.valueOf (propvalue);
		else if (type.equals((longClass!=null)?longClass:(longClass = classForName("java.lang.Long"))) || type.equals(Long.TYPE))
		obj = Long.valueOf (propvalue);
		else if (type.equals((doubleClass!=null)?doubleClass:(doubleClass = classForName("java.lang.Double"))) || type.equals(Double.TYPE))
		obj = Double.valueOf (propvalue);
		else if (type.equals((floatClass!=null)?floatClass:(floatClass = classForName("java.lang.Float"))) || type.equals(Float.TYPE))
		obj = Float.valueOf (propvalue);
		else if (type.equals((booleanClass!=null)?booleanClass:(booleanClass = classForName("java.lang.Boolean"))) || type.equals(Boolean.TYPE))
		obj = Boolean.valueOf (propvalue);
		else if (type.equals((stringClass!=null)?stringClass:(stringClass = classForName("java.lang.String")))) 
		obj = propvalue;
		else
		obj = getValueFromPropertyEditorManager(type,propvalue);
		return obj;
	} 
	
 	private static Object[] convert (Class type, String[] propvals)
 	{
 		int len = propvals.length;
 		Object[] obj = null;
		// The array is allocated with the wrapper type so it can hold the boxed results of the
		// scalar convert; a primitive int component still gets an Integer[]. Any other component
		// type gets an Object[].
		if (type.equals((byteClass!=null)?byteClass:(byteClass = classForName("java.lang.Byte")))||type.equals(Byte.TYPE))
		obj = new Byte[len];
		else if (type.equals((characterClass!=null)?characterClass:(characterClass = classForName("java.lang.Character")))||type.equals(Character.TYPE))
		obj = new Character[len];
		else if (type.equals((integerClass!=null)?integerClass:(integerClass = classForName("java.lang.Integer"))) || type.equals(Integer.TYPE))
		obj = new Integer[len];
		else if (type.equals((longClass!=null)?longClass:(longClass = classForName("java.lang.Long"))) || type.equals(Long.TYPE))
		obj = new Long[len];
		else if (type.equals((doubleClass!=null)?doubleClass:(doubleClass = classForName("java.lang.Double"))) || type.equals(Double.TYPE))
		obj = new Double[len];
		else if (type.equals((floatClass!=null)?floatClass:(floatClass = classForName("java.lang.Float"))) || type.equals(Float.TYPE))
        obj = new Float[len];
		else if (type.equals((booleanClass!=null)?booleanClass:(booleanClass = classForName("java.lang.Boolean"))) || type.equals(Boolean.TYPE))
		obj = new Boolean[len];
		else 
		obj = new Object[len];
		// Elements are converted one by one in request order; an empty input gives an empty array
		// of the chosen type.
		for(int i=0;i<len;i++) obj[i] = convert(type, propvals[i]);
		return obj;
 	}
	
	// return a 'PropertyDescriptor' searching the list by property name
	private static PropertyDescriptor findProperty(PropertyDescriptor[] propDescs, String propertyName) 
	{
		if (propDescs != null) 
		{
			for (int i=0; i<propDescs.length; i++) 
			{
				// The name is matched ignoring case and the first match wins, so "FOO" finds
				// property "foo"; a null name matches nothing.
				if (propDescs[i].getName().equalsIgnoreCase(propertyName)) 
				return propDescs[i];
			}
			return null;
		}
		return null;
	}
	
	// access methods 'getXXX' using introspection ( ( (Bean)bean).getFoo(
	// ) ) for a given property 'XXX'

	public static Object getBeanProperty(Object bean, String propertyName) throws AgoJspException
	{
		Object result = null;
		try
		{
			Class beanClass = bean.getClass();
			BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
			PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();		    
			PropertyDescriptor property = findProperty(propDescs, propertyName);
			// Returns null both when the property is absent and when its getter returns null.
			if (property == null) {
			    // bean does not have the property, skip it.
		            return null;
		        }
			result = invokeGetter(bean, property);
		}
		catch(Exception e)
		{
			// Introspection and invocation failures alike are wrapped in one AgoJspException.
			throw new AgoJspException(e,JspResources.getIC(),JspResources.SET_BEAN_PROP_EXCEPTION);
		}

		return result;
	}
	
   /**
     * Returns this thread's context classloader.
     *
     * @return the thread's context classloader
     */
    public static ClassLoader getContextClassLoader() 
    {
		return Thread.currentThread().getContextClassLoader();
	}
	
    /**
     * Converts the given string value using a new instance of the given PropertyEditor class.
     *
     * @param attrClass the class reported in the error message
     * @param attrName the name of the attribute
     * @param attrValue the string encoded value to be converted
     * @param propertyEditorClass the PropertyEditor class
     * @return the value produced by the PropertyEditor
     * @throws AgoException if there was a problem with the PropertyEditor
     */
     public static Object getValueFromBeanInfoPropertyEditor(Class attrClass,
                                                 			  String attrName,
                                                 			  String attrValue,
                                                 		      Class propertyEditorClass ) throws AgoException {
         try {
            PropertyEditor pe =
                (PropertyEditor)propertyEditorClass.newInstance();
            // A fresh editor instance per call keeps conversions from sharing state; setAsText
            // must run before getValue.
            pe.setAsText(attrValue);
            return pe.getValue();
        } catch (Exception ex) {
            throw new AgoException(
                ex,
                "Unable to convert string '"
                    + attrValue
                    + "' to class "
                    + attrClass.getName()
                    + " for attribute "
                    + attrName);
        }
    }


	/**
     * Converts the given String value using the Class's registered PropertyEditor.
     *
     * @return the converted value, or the unchanged String value
     *	if no PropertyEditor could convert it
     */
    public static Object
	getValueFromPropertyEditorManager(Class attrClass, String attrValue) 
    {
        try {
			PropertyEditor propEditor =
			    PropertyEditorManager.findEditor(attrClass);
			// findEditor returns null when no editor is registered. Throwing here routes that case
			// into the same fallback as a rejected value.
			if (propEditor != null) {
			    propEditor.setAsText(attrValue);
			    return propEditor.getValue();
			} else  {
				throw new IllegalArgumentException(
				    "Property Editor not registered with the PropertyEditorManager");
			}

		} catch (IllegalArgumentException ex) {
			java.lang.System.err.println(
			    "Unable to convert string '"
				+ attrValue
			    + "' to class "
			    + attrClass.getName());
			// On either failure the unconverted string is returned and only a line is printed to
			// stderr. Exceptions other than IllegalArgumentException still propagate.
			return attrValue;
        }
	}

  	/**
	 * Determine whether the Class clz has a public no-arg constructor.
	 */
	public static boolean hasZeroArgConstructor(Class clz)
	{
	Class[] noParams = new Class[0];
	try
	{
		// getDeclaredConstructor also finds non-public constructors, hence the public check below.
		// A missing constructor throws and yields false.
		Constructor init = clz.getDeclaredConstructor(noParams);

		int mods = init.getModifiers();
		return Modifier.isPublic(mods);
	}
	catch (Exception e)
	{
	return false;
	}
	}
    /**
     * Instantiate the bean named by beanName, using the specified ClassLoader.
     *
     * @param loader the ClassLoader to use
     * @param beanName the name of the bean class
     * @return the instantiated bean instance
     */
     public static Object initBean(ClassLoader loader, String beanName) 
     			throws ClassNotFoundException,
                           		  InstantiationException,
								  java.io.IOException 
	{
		// Beans.instantiate first looks for a serialized instance under beanName before creating a
		// new one with the class's no-arg constructor.
		return Beans.instantiate(loader, beanName);
	}

	/**
     * Instantiate the bean named by className, using the thread's context ClassLoader.
     *
     * @param className the name of the bean class
     * @return the instantiated bean instance
     */
    public static Object initBean(String className)
        throws
       	ClassNotFoundException,
		InstantiationException,
		IllegalAccessException,
		java.io.IOException 
	{
		return initBean(getContextClassLoader(),className);
	}
	
	/**
	 * Invoke a getter method, returning the resulting value.
	 *
	 * @param bean Bean whose getter method is to be invoked
	 * @param property Descriptor of the property to be retrieved
	 */
	private static Object invokeGetter(Object bean,
										PropertyDescriptor property)
	throws Exception
	{
		Object[] args = new Object[0];
		Method getter = property.getReadMethod();
		return getter.invoke(bean, args);
	}

		// invoke a 'setXXX' method for the property( (Bean)bean).setFoo(value)

	private static void invokeSetter(Object bean, PropertyDescriptor property, Object obj)
			throws Exception 
	{
		Object [] args = new Object[1];
		args[0] = obj;
		Method setter = property.getWriteMethod();
		setter.invoke(bean, args);    
	}


	private static boolean isAbstractClass(Class clz)
	{
	int mods = clz.getModifiers();
	return Modifier.isAbstract(mods);
	}

	private static boolean isInterface(Class clz)
	{
	int mods = clz.getModifiers();
	return Modifier.isInterface(mods);
	}

	/**
	 * Expects three arguments; fewer throw before the try block. The value stays a String, so the
	 * converting overload of setBeanProperty is used.
	 */
	public static void main(String[] args)
	{
	   String classname = args[0];
	   System.out.println("classname is: "+classname);
	   String paramName = args[1];
	   System.out.println("parameter name is: "+paramName);
	   String paramValue = args[2];
	   System.out.println("parameter value is: "+paramValue);
	   try
	   {
			Class beanClass = Class.forName(classname);
			Object bean = Beans.instantiate(beanClass.getClassLoader(), classname);
			setBeanProperty(bean, paramName, paramValue);
	   }
	   catch (Exception e)
	   {
		e.printStackTrace();
		System.out.println("cannot introspect the class"+classname);
	   }
	}	
	// set each 'setXXX' property for (Bean)bean using the parameter 'XXX' from
	// the request

	public static void setBeanProperties(Object bean, ServletRequest req) throws AgoJspException
	{
	try {
		Class beanClass = bean.getClass();
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();
		if (propDescs == null)
		return;

		// Keyed by exact property name, so request parameters match case-sensitively here. In
		// contrast, findProperty matches ignoring case.
		Hashtable propHash = new Hashtable(propDescs.length);
		for (int i=0; i<propDescs.length; i++) 
		{
		    propHash.put(propDescs[i].getName(), propDescs[i]);
		}
		
		// Request parameters with no matching property are ignored.
		Enumeration paramNames = req.getParameterNames();
		while(paramNames.hasMoreElements()) 
		{
		    String paramName = (String)paramNames.nextElement();
    		// parameter names are matched case-sensitively
	    	if (propHash.containsKey(paramName)) 
		    {
			PropertyDescriptor property = (PropertyDescriptor)
			propHash.get(paramName);
			setProperty(bean,property, req, paramName);
		    }
		}
	 }
		catch (Exception e)
		{
		throw new AgoJspException(e,JspResources.getIC(),JspResources.SET_BEAN_PROP_EXCEPTION);
		}
	}
		// set one 'setXXX' method for Object(Bean)bean.setFoo(obj)

	public static void setBeanProperty( Object bean, String propertyName, Object value)
											throws AgoJspException
	{
	try {
		Class beanClass = bean.getClass();
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();
		PropertyDescriptor property =findProperty(propDescs, propertyName);
		if (property == null)
		// bean does not have the property, skip it.
		return;
		invokeSetter(bean, property, value);
	 }
		catch (Exception e)
		{
		throw new AgoJspException(e,JspResources.getIC(),JspResources.SET_BEAN_PROP_EXCEPTION);
		}
	}

	// set one 'setXXX' method for (Bean)bean.setFoo(value)
	// 'value' is represented by String.

	public static void setBeanProperty( Object bean, String propertyName,String value)
													throws AgoJspException
	{
	try {
		Class beanClass = bean.getClass();
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();
		PropertyDescriptor property =findProperty(propDescs, propertyName);
		if (property == null)
		// bean does not have the property, skip it.
		return;
		setProperty(bean,property,value);
	 }
		catch( Exception e)
		{
		throw new AgoJspException(e,JspResources.getIC(),JspResources.SET_BEAN_PROP_EXCEPTION);
		}
	}

	    // set one 'setXXX' method for Object(Bean)bean.setFoo(value)
    // 'value' is from parameter of the request

	public static void setBeanProperty( Object bean, String propertyName, String paramName,ServletRequest req)
														throws AgoJspException
	{
	try {
		Class beanClass = bean.getClass();
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();
		PropertyDescriptor property =findProperty(propDescs, propertyName);
		if (property == null)
		// bean does not have the property, skip it.
		return;
		// A null paramName means the request parameter has the same name as the property.
		if (paramName == null) {
		    paramName = propertyName;
		}
		setProperty(bean,property, req, paramName);
	 }
		catch( Exception e)
		{
		throw new AgoJspException(e,JspResources.getIC(),JspResources.SET_BEAN_PROP_EXCEPTION);
		}
	}

	/**
		 * Set one 'setXXX' method for (Bean)bean.setFoo(value)
		 * 'value' is represented by String.
		 */
	private static void setProperty( Object bean, PropertyDescriptor property, String value)
						throws Exception
	{
		Class propType = property.getPropertyType();
		Class propertyEditorClass = property.getPropertyEditorClass();
		// An editor declared in the BeanInfo takes precedence over built-in conversion. Its
		// failures raise AgoException rather than falling back to the raw string.
		if ( propertyEditorClass != null )
		{
	    		// The bean's class, not the property type, is what the error message reports.
	    		invokeSetter(bean, property, getValueFromBeanInfoPropertyEditor(bean.getClass(), property.getName(), value, propertyEditorClass));
		}
		else
		{
	    		invokeSetter(bean, property, convert(propType, value));
		}
	}

	// set one 'setXXX' method for Object(Bean)bean.setFoo(value)
	// 'value' is from parameter of the request

	private static void setProperty(Object bean, PropertyDescriptor property,
									ServletRequest req, String paramName)
	throws Exception {
	Class propType = property.getPropertyType();
	// Array properties receive every value of the parameter, converted element-wise.
	if (propType.isArray())
	{
		Class compType = propType.getComponentType();
		String[] rawData = req.getParameterValues(paramName);
		// parameter absent from the request: leave the property unchanged
		if (rawData == null)
			return;
		Object[] convData=convert(compType, rawData);
		Object arrData=Array.newInstance(compType, convData.length);
		for(int i=0;i<convData.length;i++) Array.set(arrData, i, convData[i]);
		invokeSetter(bean, property, arrData);
	}
	else
	{
		String value = req.getParameter(paramName);
		// A missing or empty single value leaves the property unchanged; the array path above
		// still converts empty strings.
		if (value != null && !("".equals(value))) 
			invokeSetter(bean, property, convert(propType, value));
	}
	}
	
	public static String toString (byte value){
		return Byte.toString (value);
	}
	
	public static String toString (char value){
		return String.valueOf (value);
	}
	
	public static String toString (double value){
		return Double.toString (value);
	}
	
	public static String toString (float value){
		return Float.toString (value);
	}
	
	public static String toString (int value){
		return Integer.toString (value);
	}
	
	public static String toString (long value){
		return Long.toString (value);
	}
	
	/**
	 * A null obj throws NullPointerException.
	 */
	public static String toString(Object obj){
		return obj.toString ();
	}
	
	public static String toString (short value){
		return Short.toString (value);
	}
	public static String toString (boolean value){
	    Boolean temp = new Boolean(value);
		return temp.toString ();
	}
	/**
	 * ClassNotFoundException becomes an Error, so the convert methods need no checked exception
	 * for their lazy lookups.
	 */
	static Class classForName(String className) {
	    try {
    	
		return Class.forName(className);
	    } catch(ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
