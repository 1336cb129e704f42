package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;
import com.syrorio.shr.resourceloader.PvClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
A PvInspectedClass represents a class that is being inspected through
Java introspection.
*/
public class PvInspectedClass
{
	private Class m_class;
	private PvClassLoader m_loader;

	/**
	Create a new instance of PvInspectedClass.
	@param	cl	The class that is being introspected.
	*/
	public PvInspectedClass(Class cl)
	{
		m_class = cl;
	}

	/**
	Create a new instance of PvInspectedClass.
	@param	className	The name of the class that is being introspected.
	@param	loader	The class loader to use to find the class. May be null.
	*/
	public PvInspectedClass(String className, PvClassLoader loader)
	{
		setClassLoader(loader);
		// Order matters: loadClass reads m_loader, so the loader must be set first. If the class
		// is not found, a stack trace is printed and m_class stays null.
		m_class = loadClass(className);
	}

	// Used by dumpClassTree()
	static Class serializableClass;
	/**
	 * Cached on first use by dumpClassTree, so each class is looked up only once.
	 */
	static Class remoteObjectClass;
	/**
	@internal
	*/
	public static void dumpClassTree(Class cl, int indent)
	{
		// Recurses through superclasses and interfaces, indenting each level by two. The recursion
		// ends at a class whose superclass is null, such as java.lang.Object or an interface.
		PvInspectedClass rClass = new PvInspectedClass(cl);

		String packageName = rClass.getPackageName();
		if (packageName == null)
			System.out.println(Misc.getIndent(indent)+
												 rClass.getName());
		else
			System.out.println(Misc.getIndent(indent)+
												 packageName+"."+rClass.getNameLastPart());

		String superclassName = rClass.getSuperclassName();
		if (superclassName != null)
		{
			System.out.println(Misc.getIndent(indent+1)+"extends");
			// Recursion by name goes through Class.forName, not any PvClassLoader, so the class
			// must be visible to this class's own loader.
			dumpClassTree(superclassName, indent+2);
		}

		String[] interfaces = rClass.getInterfaceNames();
		int count = interfaces.length;
		if (count > 0)
		{
			System.out.println(Misc.getIndent(indent+1)+"implements");
			for (int ndx = 0; ndx < count; ndx++)
			{
				dumpClassTree(interfaces[ndx], indent+2);
			}
		}

		// classForName throws NoClassDefFoundError rather than a checked exception, which lets the
		// lookup sit inside this expression.
		System.out.println(Misc.getIndent(indent+1)+"Serializable: "+
											 rClass.instanceOf((serializableClass != null) ?
																				serializableClass :
																				(serializableClass = classForName("java.io.Serializable"))));
		System.out.println(Misc.getIndent(indent+1)+"RemoteObject: "+
											 rClass.instanceOf((remoteObjectClass != null) ?
																				remoteObjectClass :
																				(remoteObjectClass = classForName("java.rmi.server.RemoteObject"))));
	}

	/**
	@internal
	*/
	public static void dumpClassTree(Object obj, int indent)
	{
		dumpClassTree(obj.getClass(), indent);
	}

	/**
	@internal
	*/
	public static void dumpClassTree(String className, int indent)
	{
		// A class that cannot be found is reported on System.err and skipped, so the rest of the
		// tree is still printed.
		try
		{
			Class cl = Class.forName(className);
			dumpClassTree(cl, indent);
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(className+": class not found");
		}
	}

	/**
	Return the java.lang.Class object that is being inspected.
	*/
	public Class getClassObject()
	{
		return m_class;
	}

	/**
	Return an array of Constructor objects for the public constructors
	of the inspected class.
	*/
	public Constructor[] getConstructors()
	{
		return m_class.getConstructors();
	}

	/**
	Return an array of Field objects corresponding to the fields declared
	by the inspected class.
	*/
	public Field[] getDeclaredFields()
	{
		return m_class.getDeclaredFields();
	}

	/**
	Return a String array containing the names of the methods declared
	by the inspected class.
	*/
	public String[] getDeclaredMethodNames()
	{
		// Only methods declared here, of any access, without inherited ones. Overloaded methods
		// give repeated names.
		Method[] methods = m_class.getDeclaredMethods();
		int count = methods.length;
		String[] names = new String[methods.length];

		for (int ndx = 0; ndx < count; ndx++)
		{
			names[ndx] = methods[ndx].getName();
		}

		return names;
	}

    /**
     * Return a Method object array describing all the methods
     * declared in this inspected class.
     */
    public Method[] getDeclaredMethods()
    {
        return m_class.getDeclaredMethods();
    }

	/**
	Return an array of Field objects for the public fields
	of the inspected class.
	*/
	public Field[] getFields()
	{
		return m_class.getFields();
	}

	/**
	Return a String array containing the names of the interfaces
	implemented by the inspected class.
	*/
	public String[] getInterfaceNames()
	{
		Class[] interfaces = m_class.getInterfaces();
		int count = interfaces.length;
		String[] names = new String[count];

		for (int ndx = 0; ndx < count; ndx++)
		{
			names[ndx] = interfaces[ndx].getName();
		}

		return names;
	}

	/**
	Return a String array containing the names of the methods that
	are members of the class or interface represented by this
	PvInspectedClass.
	*/
	public String[] getMethodNames()
	{
		// Public methods, including inherited ones. Names repeat for overloads.
		Method[] methods = m_class.getMethods();
		int count = methods.length;
		String[] names = new String[methods.length];

		for (int ndx = 0; ndx < count; ndx++)
		{
			names[ndx] = methods[ndx].getName();
		}

		return names;
	}

    /**
	Return a Method object array describing all the methods of the
	class or interface represented by this inspected class.
	*/
    public Method[] getMethods()
    {
        return m_class.getMethods();
    }

	/**
	Return the modifiers for this class. The modifiers are
	specified as the sum of the flags that have been set as
	defined by the static definitions in java.lang.reflect.Modifier.
	*/
	public int getModifiers()
	{
		return m_class.getModifiers();
	}

	/**
	Return the fully qualified name of the class
	*/
	public String getName()
	{
		return m_class.getName();
	}

	/**
	Return the unqualified name of the class. That is, the name of the class
	without the package specifier.
	*/
	public String getNameLastPart()
	{
		String name = getName();
		// For example, "java.util.Map" gives "Map", and a nested "a.B$C" gives "B$C". A name with
		// no dot, such as "int", is returned unchanged.
		int dot = name.lastIndexOf('.');

		if (dot < 0)
			return name;

		return name.substring(dot+1);
	}

	/**
	Return the package name of the inspected class.
	If the class is not in a package, null is returned.
	*/
	public String getPackageName()
	{
		String name = getName();
		// For example, "java.util.Map" gives "java.util". A class in the default package or a
		// primitive has no dot and gives null.
		int dot = name.lastIndexOf('.');

		if (dot < 0)
			return null;

		return name.substring(0, dot);
	}

	/**
	Return the superclass of the class
	represented by this inspected class.
	For a class, the superclass is the class from which it was inherited.
	For an interface, it is null.
	*/
	public Class getSuperclass()
	{
		return m_class.getSuperclass();
	}

	/**
	Return the name of the superclass of the class
	represented by this inspected class.
	For a class, the superclass is the class from which it was inherited.
	For an interface, it is null.
	*/
	public String getSuperclassName()
	{
		Class superClass = getSuperclass();

		if (superClass == null)
			return null;

		return superClass.getName();
	}

	/**
	Return true if the inspected class is a subclass or an implementation of
	the argument. Return false if the argument is null.
	*/
	public boolean instanceOf(Class cl)
	{
		// The argument is the supertype, so the call reads reversed. It is also true when cl is
		// the inspected class itself.
		return (cl != null) ? cl.isAssignableFrom(m_class) : false;
	}

	/**
	Return true if the inspected class is a subclass or an implementation of
	the class of the argument.
	@param	obj	An object whose class is tested.
	*/
	public boolean instanceOf(Object obj)
	{
		// Tests the argument's runtime class, not the object itself. obj must not be null.
		return instanceOf(obj.getClass());
	}

	/**
	Return true if the inspected class is a subclass or an implementation of
	the named class.
	@param	className	The name of a class.
	*/
	public boolean instanceOf(String className)
	{
		// Uses m_loader when set. A name that cannot be loaded gives null, and so the result is
		// false.
		return instanceOf(loadClass(className));
	}

	/**
	Return true if this class represents an interface.
	*/
	public boolean isInterface()
	{
		return m_class.isInterface();
	}

	/**
	Return a boolean indicating if this is a Class object representing
	a primitive type. Primitive types are defined as the 8 builtin
	Java types and void.
	Arrays of primitive types do not count as primitive types for the
	purpose of this method.
	*/
	public boolean isPrimitive()
	{
		return m_class.isPrimitive();
	}

	private Class loadClass(String className)
	{
		try
		{
			if (m_loader != null)
			{
				return m_loader.loadClass(className);
			}
			else
			{
				return Class.forName(className);
			}
		}
		catch (ClassNotFoundException e)
		{
			// Not-found is reported only through the stack trace, and callers see null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	Test this class.
	*/
	public static void main(String[] args)
	{
		// usage() exits with status 1, so dumpClassTree runs only with exactly one argument.
		if (args.length != 1)
			usage();

		dumpClassTree(args[0], 0);
	}

	/**
	@internal
	*/
	public void print(int indent)
	{
		System.out.println(Misc.getIndent(indent)+"PvInspectedClass:");
		System.out.println(Misc.getIndent(indent+1)+"Name: "+getName());
		System.out.println(Misc.getIndent(indent+1)+"Package: "+getPackageName());
		System.out.println(Misc.getIndent(indent+1)+"Superclass: "+getSuperclassName());

		String[] interfaces = getInterfaceNames();
		int count = interfaces.length;
		if (count > 0)
		{
			System.out.println(Misc.getIndent(indent+2)+"implements");
			for (int ndx = 0; ndx < count; ndx++)
			{
				System.out.println(Misc.getIndent(indent+3)+interfaces[ndx]);
			}
		}

		String[] methods = getMethodNames();
		count = methods.length;
		if (count > 0)
		{
			System.out.println(Misc.getIndent(indent+2)+"Methods: ");
			for (int ndx = 0; ndx < count; ndx++)
			{
				System.out.println(Misc.getIndent(indent+3)+methods[ndx]);
			}
		}
	}

	/**
	Set the class loader that is to be used in locating classes.
	If none is set, Class.forName is used.
	@param	loader	The class loader to use.
	*/
	public void setClassLoader(PvClassLoader loader)
	{
		m_loader = loader;
	}

	private static void usage()
	{
		System.out.println("Usage: java com.syrorio.tools.misc.PvInspectedClass className");
		System.exit(1);
	}

	// Load a class by name, converting ClassNotFoundException
	// into NoClassDefFoundError.
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
