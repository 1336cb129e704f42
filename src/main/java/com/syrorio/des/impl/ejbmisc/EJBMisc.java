package com.syrorio.des.impl.ejbmisc;

/**
 * Names shared by the EJB deployment tools.
 */
public class EJBMisc
{
	/** The package under which the classes generated for deployed EJBs are placed. */
	public static String getEJBPackageName()
	{
		return "com.syrorio.gen.ejb";
	}
}
