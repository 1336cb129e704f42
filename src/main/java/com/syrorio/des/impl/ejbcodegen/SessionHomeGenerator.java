package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBSessionBean;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.shr.util.CompileCache;

/**
 * This generates the Exportable Bean Home class.
 */
public class SessionHomeGenerator extends HomeGenerator
{
	/*
	 * Common session home strings
	 */
	private static final String CREATE_RESULT = "AgoEJBSessionContext ctxt = ";
	private static final String CREATE = "create";

	public SessionHomeGenerator(final CompileCache cc)
	{
		super(cc);
	}

	protected String getBaseClassName()
	{
		return EJBCGResources.getString(EJBCGResources.SESSION_HOME_BASE_CLASS_NAME);
	}

	protected int getDefaultTransactionType()
	{
		// Returns 7 only for a session bean whose transaction type is 0. Any other bean, including
		// one that is not an EJBSessionBean, gets 2.
		return ((m_bean instanceof EJBSessionBean) &&
				(((EJBSessionBean)m_bean).getTransactionType() == 0))
			? 7
			: 2;
	}

	/**
	 * The generated create makes a context, the bean instance and the EJBObject, and exports it.
	 * For a stateful bean it then calls ejbCreate with the arguments, and finally returns the cast
	 * result.
	 */
	protected void putCreateMethod(final EJBMethod mdMethod)
	{
		putMethodSignature(mdMethod, CREATE);
		beginBlock();

		// Setup vars, etc
		putCreateMethodSetup(mdMethod);

		// action is a protected data member defined in the base class.
		// super.createBean(action, ctxt) only creates the bean instance;
		// ejbCreate is not invoked at this stage.
		println(CREATE_RESULT + "super.newContext();");
		putCastToBeanLine("b", "super.createBean(action, ctxt)");
		println("EJBObject e = super.create(b);");

		final String[] paramInfo = mdMethod.getParametersInfo();
		// Null parameter info is treated as no parameters, giving "()".
		final int paramInfoLength = (paramInfo == null ? 0 : paramInfo.length);

		// generate parameter list.
		final AgoEditBuffer paramList = new AgoEditBuffer("(");
		// Only odd indices are copied into the argument list; for example {a0, a1, a2, a3} yields
		// "(a1, a3)".
		for (int i = 1; i < paramInfoLength; i += 2) {
			if (i > 1)
				paramList.append(", ");

			paramList.append(paramInfo[i]);
		}
		paramList.append(")");

		EJBCGResources.getString(EJBCGResources.HOME_CREATE_EXPORT);
		println("e = export(e, b, ctxt);");

		// This is only done in stateful session bean.
		if ((m_bean instanceof EJBSessionBean) &&
			(((EJBSessionBean)m_bean).getSessionType() == 1)) {
			// generate ejbCreate() call in stateful session bean.
			// b.ejbCreate(params);
			m_eb.reset("b.ejbCreate");
			m_eb.append(paramList.toString());
			m_eb.append(";");
			println(m_eb.toString());
		}

		// return (RemoteInterface)e;
		final String cr = mdMethod.getReturnTypeName();
		// The cast uses the interface method's declared return type name.
		println("return (" + cr + ")e;");

		// Catch clauses
		putCreateMethodCleanup(mdMethod);
		endBlock();
	}

	protected void putCreateMethodSetup(final EJBMethod mdMethod)
	{
		// Overrides the base setup to call the two-argument variant with true; the remove setup
		// below does the same.
		putRemoteInterfaceMethodSetup(mdMethod, true);
	}

	protected void putRemoveMethodSetup(final EJBMethod mdMethod)
	{
		putRemoteInterfaceMethodSetup(mdMethod, true);
	}
}
