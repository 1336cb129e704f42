/*
 * Session-bean form of the object class generator. It takes the base class name, the constructor
 * parts and the declarations from resource templates, and it fetches the bean by casting
 * getBean(action) into "b".
 */
package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBSessionBean;
import com.syrorio.shr.util.CompileCache;

/**
 * This generates the Exportable Bean Object class.
 */
public class SessionObjectGenerator extends ObjectGenerator
{
	public SessionObjectGenerator(final CompileCache cc)
	{
		super(cc);
	}

	protected String getBaseClassName()
	{
		return EJBCGResources.getString(EJBCGResources.SESSION_OBJ_BASE_CLASS_NAME);
	}

	protected int getDefaultTransactionType()
	{
		// This returns 7 only when the bean is an EJBSessionBean with transaction type 0; every
		// other bean gets 2.
		return ((m_bean instanceof EJBSessionBean) &&
				(((EJBSessionBean)m_bean).getTransactionType() == 0))
			? 7
			: 2;
	}

	protected void putConstructor()
	{
		String s = EJBCGResources.getString(EJBCGResources.SESSION_OBJ_CONSTRUCTOR_SIG);
		println("public " + generateShortClassName() + s);

		beginBlock();
		s = EJBCGResources.getString(EJBCGResources.SESSION_OBJ_CONSTRUCTOR_SUPER);
		putCodeBlock(s);

		s = EJBCGResources.getString(EJBCGResources.SESSION_OBJ_CONSTRUCTOR_BODY);
		putCodeBlock(s);

		endBlock();
	}

	protected void putDeclarations()
	{
		final String template = EJBCGResources.getString(EJBCGResources.SESSION_DECLARATIONS);
		// The session template is written before the inherited declarations.
		putCodeBlock(template);

		super.putDeclarations();
	}

	protected void putGetBeanLine(final String varName)
	{
		// The variable written is always "b", which is the name putRemoteInterfaceMethod passes in
		// and then calls through.
		putCastToBeanLine("b", "getBean(action)");
	}

	protected void putRemoveMethodSetup(final EJBMethod mdMethod)
	{
		putRemoteInterfaceMethodSetup(mdMethod, true);
	}
}
