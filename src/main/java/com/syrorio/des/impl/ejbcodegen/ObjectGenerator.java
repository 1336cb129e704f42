/*
 * Writes the Java source of a bean's object class, named as the package, the fixed bean name and
 * "Object". putAllMethods writes declarations, a constructor, one delegating method for each
 * remote interface method not inherited from javax.ejb.EJBObject, data exchange methods, and
 * remove. Each delegating method fetches the bean into a local named "b" through the abstract
 * putGetBeanLine, then calls the method of the same name on it. A non-void result is kept in "r"
 * and returned. The empty hooks let subclasses add code.
 */
package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rts.rtsutil.PvIdentifierManager;
import com.syrorio.shr.util.CompileCache;

import java.util.Enumeration;

/**
 * This generates the Exportable Bean Object class.
 */
public abstract class ObjectGenerator extends EJBGeneratorBase
{

	public ObjectGenerator(final CompileCache cc)
	{
		super(cc);
	}

	protected String generateClassName()
	{
		AgoEditBuffer eb = new AgoEditBuffer(m_packageName);
		eb.append('.');
		eb.append(PvIdentifierManager.fixJavaIdentifier(m_beanName));
		eb.append("Object");
		return (eb.toString());
	}

	protected String getReturnVarName()
	{
		return "r";
	}

	protected void putAllMethods() 
		throws ClassNotFoundException, AgoException
	{

		putDeclarations();
		putConstructor();
		putRemoteInterfaceMethods();
		putDataExchangeMethods();
		putRemoveMethod();
	}

	protected void putCallCheckModified(final EJBMethod mdMethod)
	{
	}

	protected void putDataExchangeMethods()
	{
	}

	protected void putDeclarations()
	{
	}

	protected abstract void putGetBeanLine(final String varName);

	protected void putRemoteInterfaceMethod(final EJBMethod mdMethod) 
		throws AgoException
	{
		putMethodSignature(mdMethod, mdMethod.getName());
		beginBlock();
		putRemoteInterfaceMethodSetup(mdMethod);

		// This name must match the variable that putGetBeanLine declares, because the call line
		// below is written against it.
		final String b = "b";
		
		putGetBeanLine(b);

		// m_eb is shared across methods, so it is cleared before the call line is built and reset
		// again for the return line.
		m_eb.reset("");

		final EJBClass rt = mdMethod.getReturnType();
		// A null return type counts as void, so the generated call then has no assignment and no
		// return statement.
		final boolean isVoid = ((rt == null) || rt.getName().equals("void"));

		// For `int count(String s)`, this builds "int r = b.count" followed by the text from
		// getParamsForCall and ";".
		if (!isVoid) {
			m_eb.append(rt.getName());
			m_eb.append(' ');
			m_eb.append(getReturnVarName());
			m_eb.append(" = ");
		}

		m_eb.append(b);
		m_eb.append('.');
		m_eb.append(mdMethod.getName());

		final String params = getParamsForCall(mdMethod);

		m_eb.append(params);
		m_eb.append(";");
		println(m_eb.toString());

		// The hook runs after the bean call and before the return, so subclass code sits between
		// them.
		putCallCheckModified(mdMethod);
		if (!isVoid) {
			m_eb.reset("return ");
			m_eb.append(getReturnVarName());
			m_eb.append(';');
			println(m_eb.toString());
		}
		putRemoteInterfaceMethodCleanup(mdMethod);
		endBlock();
	}

	protected void putRemoteInterfaceMethodCatches()
	{
	}

	protected void putRemoteInterfaceMethods() 
		throws ClassNotFoundException, AgoException
	{
		putMethodSectionComment("Remote Interface");

		final String[] exclude = new String[1];

		/*
		 * Exclude the methods inherited from javax.ejb.EJBObject
		 */
		exclude[0] = "javax.ejb.EJBObject";
		// Methods declared by javax.ejb.EJBObject are skipped, so each generated method here comes
		// only from the bean's own remote interface.
		final Enumeration e = getInterfaceDesc().getMethodsExcluding(exclude);

		while (e.hasMoreElements()) {
			EJBMethod mdMethod = (EJBMethod)e.nextElement();
			putRemoteInterfaceMethod(mdMethod);
			println();
		}
	}

	protected void putRemoveMethod()
	{
		// The lookup is by name alone, and the signature and body come from resource strings.
		final EJBMethod mdMethod = getInterfaceDesc().findMethod("remove");

		String s = EJBCGResources.getString(EJBCGResources.OBJECT_REMOVE_SIGNATURE);
		println(s);
		beginBlock();

		putRemoveMethodSetup(mdMethod);

		s = EJBCGResources.getString(EJBCGResources.OBJECT_REMOVE_INNARDS);
		println(s);

		putRemoveMethodCleanup();

		endBlock();
	}

	private void putRemoveMethodCleanup()
	{
		endBlock();
		// This matches the home remove cleanup: a single RemoveException catch at index 0, then a
		// catch-all and a finally.
		putRemoteInterfaceMethodCatchOne("RemoveException", 0);
		putRemoteInterfaceMethodCatchAll();
		putRemoteInterfaceMethodFinally();
	}

	protected void putRemoveMethodSetup(final EJBMethod mdMethod)
	{
		putRemoteInterfaceMethodSetup(mdMethod);
	}
}
