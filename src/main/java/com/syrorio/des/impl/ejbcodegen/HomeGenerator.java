/*
 * Writes the Java source of a bean's home class, whose name is the package, the fixed bean name
 * and "Home". generateObject stores the remote object implementation class name and then hands off
 * to the base generation, so subclasses can read it through getRemoteObjImplClassName.
 * putAllMethods writes, in this order, an empty constructor, one create method for each interface
 * "create" overload, any find methods, and two remove methods. Create and remove bodies sit
 * between setup and cleanup helpers, and the cleanup helpers write the catch and finally clauses.
 */
package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.rtsutil.PvIdentifierManager;
import com.syrorio.shr.util.CompileCache;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * This generates the Exportable Bean Home class.
 */
public abstract class HomeGenerator extends EJBGeneratorBase
{
	/*
	 * Common home strings
	 */
	protected static final String CREATE = "create";
	protected static final String REMOVE = "remove";

	/** Class name of the remote object's implementation
	 */
	protected String m_remoteObjImplClassName;

	public HomeGenerator(final CompileCache cc)
	{
		super(cc);
	}

	protected String generateClassName()
	{
		// For package "a.b" and bean "Cart", this gives "a.b.CartHome", provided fixJavaIdentifier
		// returns "Cart" unchanged.
		AgoEditBuffer eb = new AgoEditBuffer(m_packageName);
		eb.append('.');
		eb.append(PvIdentifierManager.fixJavaIdentifier(m_beanName));
		eb.append("Home");
		return (eb.toString());
	}

	public String[] generateObject(EJBClass interfaceDesc,
									EJBImplObject beanImplDesc,
									EJBBean bean,
									HashMap transactionList,
									MetaData designInfo,
									String[] methodsList,
									String remoteObjImplClassName,
									String pkg)
	{
		// The field is set before delegating, so it is already in place for anything the base
		// generation calls back into.
		m_remoteObjImplClassName = remoteObjImplClassName;
		return (super.generateObject(interfaceDesc,
									 beanImplDesc,
									 bean,
									 transactionList,
									 designInfo,
									 methodsList,
									 remoteObjImplClassName,
									 pkg));
	}

	protected final String getRemoteObjImplClassName()
	{
		return m_remoteObjImplClassName;
	}

	protected void putAllMethods()
	{
		putConstructor();

		putMethodSectionComment("Create");

		// Each create overload on the interface gets its own generated method, followed by a blank
		// line.
		final Enumeration e = getInterfaceDesc().getMethods(CREATE);
		while (e.hasMoreElements()) {
			EJBMethod mdMethod = (EJBMethod)e.nextElement();
			putCreateMethod(mdMethod);
			println();
		}

		putFindMethods();

		putRemoveMethods();
	}

	protected void putConstructor()
	{
		println("public " + generateShortClassName()
				+ "() throws java.rmi.RemoteException");
		beginBlock();
		endBlock();
	}

	protected abstract void putCreateMethod(EJBMethod mdMethod);

	/**
	 * Catch indices run on from the helper's exception list. For example, with two exceptions and
	 * no CreateException, they get indices 0 and 1, and a CreateException catch is added at 2.
	 */
	protected void putCreateMethodCleanup(EJBMethod mdMethod)
	{
		endBlock();

		// i is declared outside the try so the fallback CreateException catch can use the next
		// free index. If the helper returns null, that index is 0.
		int i = 0;

		try {
			EJBClass[] exceptionClasses = 
				PvMethodExceptionsHelper.handleCreateMethod(getImplObject(), mdMethod);
			boolean createFound = false;
			if (exceptionClasses != null) {
				for (int c = exceptionClasses.length; i < c; i++) {
					createFound = createFound ||
						(exceptionClasses[i].getName().equals("javax.ejb.CreateException"));

					putRemoteInterfaceMethodCatchOne(exceptionClasses[i], i);
				}
			}

			// The match is on the fully qualified name, so a CreateException catch is written only
			// when the bean's ejbCreate/ejbPostCreate exceptions lack that exact class.
			if (!createFound)
				putRemoteInterfaceMethodCatchOne("CreateException", i);
		}
		catch (ClassNotFoundException cnfe) {

			// On a lookup failure, no specific catches are written, but the catch-all and finally
			// below are still emitted.
			System.out.println("Internal error: class not found for " +
								mdMethod.getName() + "\n" + cnfe.getMessage());
		}

		putRemoteInterfaceMethodCatchAll();
		putRemoteInterfaceMethodFinally();
	}

	protected void putCreateMethodSetup(EJBMethod mdMethod)
	{
		putRemoteInterfaceMethodSetup(mdMethod);
	}

	/**
	 * This is an empty hook, so by default a home class has no find methods.
	 */
	protected void putFindMethods()
	{
	}

	private void putRemoveMethodCleanup()
	{
		endBlock();
		// Remove methods get exactly one specific catch, RemoveException, at index 0.
		putRemoteInterfaceMethodCatchOne("RemoveException", 0);
		putRemoteInterfaceMethodCatchAll();
		putRemoteInterfaceMethodFinally();
	}

	protected void putRemoveMethodSetup(EJBMethod mdMethod)
	{
		putRemoteInterfaceMethodSetup(mdMethod);
	}

	protected void putRemoveMethods()
	{
		// The paramTypes array is reused to look up remove(javax.ejb.Handle) and then
		// remove(Object). Their signatures and bodies come from resource strings.
		putMethodSectionComment(REMOVE);

		/*
		 *  remove(javax.ejb.Handle)
		 */
		String[] paramTypes = new String[1];
		paramTypes[0] = "javax.ejb.Handle";
		EJBMethod mdMethod = getInterfaceDesc().findMethod(REMOVE, paramTypes);

		String s = EJBCGResources.getString(EJBCGResources.HOME_REMOVE_BY_HANDLE_SIG);
		println(s);

		beginBlock();
		putRemoveMethodSetup(mdMethod);

		s = EJBCGResources.getString(EJBCGResources.HOME_REMOVE_BY_HANDLE_INNARDS);
		println(s);

		putRemoveMethodCleanup();
		// The cleanup's own endBlock closes an inner block, and this call closes the method block
		// opened by beginBlock above.
		endBlock();

		/*
		 * remove(Object)
		 */
		paramTypes[0] = "Object";
		mdMethod = getInterfaceDesc().findMethod(REMOVE, paramTypes);

		s = EJBCGResources.getString(EJBCGResources.HOME_REMOVE_BY_PKEY_SIG);
		println(s);

		beginBlock();
		putRemoveMethodSetup(mdMethod);

		s = EJBCGResources.getString(EJBCGResources.HOME_REMOVE_BY_PKEY_INNARDS);
		println(s);

		putRemoveMethodCleanup();
		endBlock();
	}
}
