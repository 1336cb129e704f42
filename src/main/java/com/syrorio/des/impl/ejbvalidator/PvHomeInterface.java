/*
 * Validates an EJB home interface and its create methods, reporting each problem through a
 * PvErrorMgr instead of stopping. The constructor stores the jar, bean, resource manager and error
 * manager, and puts resource string 48 in slot 0 of both offender arrays. validate() checks that
 * the home is an interface extending javax.ejb.EJBHome and declares at least one method. It then
 * runs each create method through PvMethodHelper.checkMethod. m_hiMethods and m_hiCreateMethods
 * stay null until validate() fills them.
 */
package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;

import java.util.Vector;

class PvHomeInterface
{
      // Protected EJB Home Interface specific - begin
      protected static final String HI_FINDER_METHOD_PATTERN = "find*";
      protected static final String HI_FIND_BY_PRIMARY_KEY_METHOD = "findByPrimaryKey";
      protected static final String HI_CREATE_METHOD_NAME = "create";
      // Protected EJB Home Interface specific - end

      protected Jar m_jar;
      protected EJBBean m_bean;
      protected EJBHomeInterface m_homeInterface;

      protected Vector m_hiMethods;
      protected Vector m_hiCreateMethods;
      protected Vector m_hiFinderMethods;

      protected AgoRsrcMgr m_IC;
      protected PvErrorMgr m_errMgr;

      protected String[]   m_offender;
      protected String[]   m_hiOffender;

      PvHomeInterface(Jar jar, EJBBean bean, EJBHomeInterface homeInterface, AgoRsrcMgr ic, PvErrorMgr errMgr)
	 {
		m_jar = jar;
		m_bean = bean;
		m_homeInterface = homeInterface;
		m_IC = ic;
		m_errMgr = errMgr;

		// initialize the offender message for warnings and errors
		m_offender = new String[2];
		m_hiOffender = new String[1];
		m_offender[0] = m_hiOffender[0] = m_IC.getString(48);
	 }

   /**
    * Loaded lazily on the first validate() and reused afterwards; classForName turns a missing
    * class into NoClassDefFoundError.
    */
   static Class ejbHomeClass;
      void validate()
	 {
		if (m_homeInterface == null) return;

		int i = 0;

		// ---- HOME INTERFACE ----
		if (!m_homeInterface.isInterface())
		   m_errMgr.err(8, 59, null, m_hiOffender);

		// All three IDs are positive, so parIDtoArray returns three strings.
		if (!m_homeInterface.instanceOf(ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = PvHelper.classForName("javax.ejb.EJBHome"))))
		   m_errMgr.err(8, 60, PvHelper.parIDtoArray(m_IC, 147, 149, 163), m_hiOffender);

		// get all methods
		m_hiMethods = new Vector();
		Misc.enumToVector(m_homeInterface.getDeclaredMethods(), m_hiMethods);

		// there should be at least one method
		if (m_hiMethods.size() == 0)
		   m_errMgr.err(8, 61, null, m_hiOffender);

		// separate create methods from finder and "other" (business)
		m_hiCreateMethods = new Vector();
		Misc.enumToVector(m_homeInterface.getDeclaredMethods(HI_CREATE_METHOD_NAME), m_hiCreateMethods);

		// validate create() methods
		EJBRemoteInterface remote = m_bean.getRemoteInterface();

		// Create checks need the remote interface name as the allowed return type, so they are
		// skipped when there are no create methods or no remote interface.
		if (m_hiCreateMethods.size() == 0 || remote == null) return;

		// check Create() methods
		String[] mustHaveExceptions = new String[] { "java.rmi.RemoteException",
												   "javax.ejb.CreateException" };
		// For example, with a remote interface named Foo, a create method returning any other type
		// is reported with error 85; a void one skips checkMethod's checks entirely.
		String[] allowedRetTypes = new String[] { remote.getName() };

		for (i = 0; i < m_hiCreateMethods.size(); i++)
		{
		   EJBMethod createMethod = (EJBMethod)m_hiCreateMethods.elementAt(i);

		   try
		   {
			  PvMethodHelper.checkMethod(
				 m_jar, createMethod, m_IC.getString(48), mustHaveExceptions,
				 PvHelper.parIDtoArray(m_IC, 147, 150, 163),
				 allowedRetTypes,
				 PvHelper.parIDtoArray(m_IC, 147, 150, 163), m_errMgr);

		   }
		   catch (ClassNotFoundException ex)
		   {
			  // The failure is reported, and the loop goes on to the next create method.
			  m_errMgr.err(8, 2, ex,
						   null,
						   null,
						   m_hiOffender);
		   }
		}

	 }
   }
