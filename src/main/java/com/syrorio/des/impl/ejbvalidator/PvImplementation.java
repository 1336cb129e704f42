package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBField;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
   Generic validator class. This class is the base class for specific
   validators for the EJB Implementation classes.
*/
class PvImplementation
{
   // Protected EJB Implementation specific - begin
   protected static final String EJB_FINDER_METHOD_PATTERN = "ejbFind*";
   protected static final String EJB_FIND_BY_PRIMARY_KEY_METHOD = "ejbFindByPrimaryKey";
   protected static final String EJB_CREATE_METHOD_NAME = "ejbCreate";
   protected static final String EJB_POST_CREATE_METHOD_NAME = "ejbPostCreate";
   // Protected EJB Implementation specific - end

   protected Jar m_jar;
   protected EJBBean m_bean;
   protected EJBImplObject m_implementation;

   protected Vector m_ejbCreateMethods;
   protected Vector m_ejbPostCreateMethods;
   protected Vector m_ejbFindMethods;
   protected Vector m_ejbOtherMethods;

   protected AgoRsrcMgr m_IC;
   protected PvErrorMgr m_errMgr;
   protected int m_stage;

   protected String[]   m_offender;
   protected String[]   m_implOffender;

   PvImplementation(Jar jar, EJBBean bean, EJBImplObject implementation, AgoRsrcMgr ic, PvErrorMgr errMgr, int stage)
   {
      m_jar = jar;
      m_bean = bean;
      m_implementation = implementation;
      m_IC = ic;
      m_errMgr = errMgr;
      m_stage = stage;

      // initialize the offender message for warnings and errors
      m_offender = new String[3]; // 3 elements
      m_implOffender = new String[1]; // 1 element
      // Slot 0 of both arrays holds the implementation label; before each per-field or per-method
      // report, slot 1 of m_offender is overwritten with the offender's text.
      m_offender[0] = m_implOffender[0] = m_IC.getString(49);
   }

   /**
	Populates the list of "other" enterprise bean methods. This method must be
	overriden by subclasses as needed.
   */
   protected Vector getOtherMethods()
	{
	  return new Vector();
	}

   /**
    * True if m matches a create, finder or other method by name, arguments, return type and
    * exceptions (MATCH_EX_EXACTLY), or is named ejbRemove. Lists still null before
    * validate() fills them are skipped.
    */
   boolean isEnterpriseBeansMethod(EJBMethod m)
   {
      boolean bIsBeansMethod = false;

      if (m_ejbCreateMethods != null && PvMethodHelper.lookupMatch(
		 m, m_ejbCreateMethods, true, true, true, PvMethodHelper.MATCH_EX_EXACTLY) != null)
	 bIsBeansMethod = true;
      else if (m_ejbFindMethods != null && PvMethodHelper.lookupMatch(
		 m, m_ejbFindMethods, true, true, true, PvMethodHelper.MATCH_EX_EXACTLY) != null)
	 bIsBeansMethod = true;
      else if (m_ejbOtherMethods != null && PvMethodHelper.lookupMatch(
		 m, m_ejbOtherMethods, true, true, true, PvMethodHelper.MATCH_EX_EXACTLY) != null)
	 bIsBeansMethod = true;
      else if (m.getName().equals("ejbRemove"))
	 bIsBeansMethod = true;

      return bIsBeansMethod;
   }

   private void processImplFields()
	{
	  EJBField f = null;
	  int mods = 0;
	  String name;

	  for(Enumeration fields = m_implementation.getFields(); fields.hasMoreElements();)
	  {
		 f = (EJBField)fields.nextElement();
		 mods = f.getModifiers();
		 // A null field name is treated as empty so the prefix test below cannot throw.
		 name = (f.getName() != null) ? f.getName() : "";

		 // Skip class$ fields.
		 // WARNING: The instanceof will cause class$ field to show up.
		 if (!name.startsWith("class$") && Modifier.isStatic(mods) && !Modifier.isFinal(mods))
		 {
			m_offender[1] = f.toString();
			m_errMgr.err(1, 102, (Exception)null,
						 (String[])null,
						 PvHelper.parIDtoArray(m_IC, 191, 0, 0),
						 m_offender);
		 }

		 // Checked independently of the static test above, so a single field can produce two
		 // reports.
		 if (Modifier.isTransient(mods))
		 {
			m_offender[1] = f.toString();
			m_errMgr.err(1, 103, (Exception)null,
						 (String[])null,
						 PvHelper.parIDtoArray(m_IC, 139, 0, 0),
						 m_offender);
		 }
	  }
	}

   /**
    * Reads m_ejbOtherMethods, so it must run only after validate() has assigned that list.
    */
   private void processOtherImplMethods()
	{
	  // ---- OTHER BUSINESS METHODS (optional) ----
	  if (m_ejbOtherMethods.size() == 0)
	  {
		 m_errMgr.err(4, 82, null, m_implOffender);
	  }
	  else
	  {
		 // check if the business methods match the remote interface definition
		 EJBRemoteInterface remote = m_bean.getRemoteInterface();
		 if (remote == null) return; // Remote interface has not been defined

		 Vector riMethods = new Vector();
		 Misc.enumToVector(remote.getDeclaredMethods(), riMethods);

		 Enumeration mismatches = PvMethodHelper.matchMethodSets(
			riMethods, m_ejbOtherMethods, true, true, true, // true, true, true -> The method selected should match argument types, name and return type
			PvMethodHelper.MATCH_EX_RTL, // the implementation's exceptions must be declared by the remote interface method
			false); // don't match exactly

		 EJBMethod mismatch = null;
		 Object[] objArr = null;
		 while (mismatches.hasMoreElements())
		 {
			// Every entry refers to a remote-interface method with no matching implementation
			// method; exact matching is off, so no reverse-pass entries appear.
			objArr = (Object[])mismatches.nextElement();
			mismatch = (EJBMethod)objArr[0];

			  m_offender[1] = mismatch.getSignature(false);
			  m_errMgr.err(4, 91, (Exception)null,
						   (String[])null,
						   PvHelper.parIDtoArray(m_IC, 146, 162, 0),
						   m_offender);
		 }
	  }
	}

   /**
    * Order matters: the method lists are filled before getOtherMethods runs, so an override can
    * read them, and processOtherImplMethods runs last because it needs m_ejbOtherMethods.
    */
   void validate()
   {
      if (m_implementation == null) return;
      Vector allMethods = null;
      int i, mods;
      EJBMethod method = null;

      // Check access modifiers
      mods = m_implementation.getModifiers();
      // Each modifier check reports on its own and validation continues, so one class can get
      // several reports.
      if (!Modifier.isPublic(mods))
      {
	 m_errMgr.err(2, 79,
		      PvHelper.parIDtoArray(m_IC, 144, 0, 0),
		      m_implOffender);
      }

      if (Modifier.isAbstract(mods))
      {
	 m_errMgr.err(2, 80,
		      PvHelper.parIDtoArray(m_IC, 144, 0, 0),
		      m_implOffender);
      }

      if (Modifier.isFinal(mods))
      {
	 m_errMgr.err(2, 81,
		      PvHelper.parIDtoArray(m_IC, 144, 0, 0),
		      m_implOffender);
      }

      // Can't implement the remote interface
      EJBRemoteInterface remote = m_bean.getRemoteInterface();
      if (remote != null && m_implementation.instanceOf(remote.getName()))
      {
	 m_errMgr.err(1, 101,
		      PvHelper.parIDtoArray(m_IC, 144, 0, 0),
		      m_implOffender);
      }

      // can't have static non-final or transient fields
      processImplFields();

      // Separate ejbFinder methods from ejbCreate and "other" (business)
      // get all methods
      allMethods = new Vector();
      Misc.enumToVector(m_implementation.getDeclaredMethods(), allMethods);

      // get ejbCreate methods
      m_ejbCreateMethods = new Vector();
      Misc.enumToVector(m_implementation.getMethods(EJB_CREATE_METHOD_NAME), m_ejbCreateMethods);

      // get ejbPostCreate methods
      m_ejbPostCreateMethods = new Vector();
      Misc.enumToVector(m_implementation.getMethods(EJB_POST_CREATE_METHOD_NAME), m_ejbPostCreateMethods);

      // get ejbFind methods
      m_ejbFindMethods = new Vector();
      Misc.enumToVector(m_implementation.getMethods(EJB_FINDER_METHOD_PATTERN),
      m_ejbFindMethods);

      // TODO: It's not clear what guarantees this method provides or should
      // provide on the contents/size of m_ejbOtherMethods.
      // For example, should the `other' methods be mutually exclusive with
      // those in m_ejbCreateMethods and m_ejbFindMethods?
      m_ejbOtherMethods = getOtherMethods();

      // Every method in allMethods is tested, including create and finder methods; each
      // synchronized one gets its own report.
      for (i = 0; i < allMethods.size(); i++)
      {
	 method = (EJBMethod)allMethods.elementAt(i);
	 mods = method.getModifiers();

	 // methods must not be declared synchronized
	 if (Modifier.isSynchronized(mods))
	 {
	    m_offender[1] = method.getSignature(false);
	    m_errMgr.err(2, 104, (Exception)null, (String[])null,
			 PvHelper.parIDtoArray(m_IC, 191, 0, 0),
			 m_offender);
	 }
      }

      processOtherImplMethods();
   }

}
