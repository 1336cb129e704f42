/*
 * Checks an entity bean's implementation class against its home interface and deployment data, and
 * reports each problem through the shared error manager. validate() runs the inherited checks
 * first. It then confirms the class is a javax.ejb.EntityBean and checks the create methods, the
 * finder methods and the primary key class, in that order. Finder checking stores
 * ejbFindByPrimaryKey in m_findByPrimaryKey, which handleUnknownPrimaryKeyClass reads later during
 * primary key checking, so finders must be checked first. Persistence type 1 is treated as
 * container managed. Before many reports, the shared m_offender[1] slot is overwritten with the
 * signature or class name being reported.
 */
package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBEntityBean;
import com.syrorio.des.impl.ejbintrospect.EJBField;
import com.syrorio.des.impl.ejbintrospect.EJBFieldRef;
import com.syrorio.des.impl.ejbintrospect.EJBFieldRefs;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

class PvEntityImplementation extends PvImplementation
{
   /**
    * Field initializers run only after the super constructor returns, so these read whatever
    * m_bean the superclass stored; a bean that is not an EJBEntityBean fails here with
    * ClassCastException.
    */
   private String m_primaryKeyClassName = ((EJBEntityBean)m_bean).getPrimaryKeyClassName();
   /**
    * 1 selects the container-managed paths in validateFinderMethods and validatePrimaryKeyClass; 0
    * is the only value for which a missing primary key class is reported.
    */
   private int m_persistenceType = ((EJBEntityBean)m_bean).getPersistenceType();
   /**
    * Stays null unless validateEjbFindMethod meets an ejbFind method named ejbFindByPrimaryKey
    * that matches a home finder.
    */
   private EJBMethod m_findByPrimaryKey;

// -------------------------------------------------------------------------
   PvEntityImplementation(Jar jar, EJBBean bean, EJBImplObject implementation, AgoRsrcMgr ic, PvErrorMgr errMgr, int stage)
   {
      // The field initializers above run after this call, once the superclass has set m_bean.
      super(jar, bean, implementation, ic, errMgr, stage);
   }

// -------------------------------------------------------------------------
   // Verify that the primary key class of a container-managed bean is valid
   private boolean doValidatePrimaryKeyClass(EJBClass pkClass, boolean pkMapsToSingleField)
   {
      // Defaults to true, so an Object key, which is handled by handleUnknownPrimaryKeyClass,
      // still counts as valid here.
      boolean pkClassOk = true;
      if (java.lang.Object.class.getName().equals(pkClass.getName()))
      {
         // The CMP field has type java.lang.Object, or no primary key class
         // was specified at deployment time
         handleUnknownPrimaryKeyClass(pkClass);
      }
      else if ("java.lang".equals(pkClass.getPackageName()))
      {
         // A java.lang key such as java.lang.Integer is accepted only when it maps to one CMP
         // field; with pkMapsToSingleField false the result is false and the caller adds error
         // 128.
         if (! pkMapsToSingleField)
            pkClassOk = false;
      }
      else
      {
         // Any other key class gets the full public, field, constructor and Serializable checks.
         pkClassOk = validatePrimaryKeyForContainerManaged(pkClass, pkMapsToSingleField);
      }

      return pkClassOk;
   }

// -------------------------------------------------------------------------
   private EJBMethod findPublicDeclaredMethod(EJBClass cl, String methodPattern)
   {
      EJBMethod retMethod = null;
      // Only methods declared by the class itself count, so a hashCode inherited from
      // java.lang.Object is not found; a declared but non-public method also yields null.
      EJBMethod method = cl.findDeclaredMethod(methodPattern);
      if (method != null && Modifier.isPublic(method.getModifiers()))
         retMethod = method;

      return retMethod;
   }

// -------------------------------------------------------------------------
   // Find all the methods in the bean that aren't ejbCreate, ejbPostCreate,
   // ejbFind*, or defined in java.lang.Object or in javax.ejb.EntityBean.
   protected Vector getOtherMethods()
   {
      Vector v = new Vector();
      String pattern = "!ejbCreate|ejbPostCreate|ejbFind*";
      String[] classNames = new String[] { "javax.ejb.EntityBean", "java.lang.Object" };

      try
      {
         // With no implementation class the result is an empty Vector.
         if (m_implementation != null)
         {
            // Methods declared in the two named types and methods matching the pattern are left
            // out.
            Enumeration e = m_implementation.getMethodsExcluding(classNames, pattern);
            Misc.enumToVector(e, v);
         }
      }
      catch (ClassNotFoundException ex)
      {
         // Level 8 is counted as catastrophic by PvErrorMgr, and err may throw
         // AgoEjbInvalidException once that level's limit is exceeded.
         m_errMgr.err(8, 3, ex, null, null, m_implOffender);
      }

      return v;
   }

// -------------------------------------------------------------------------
   // Called when the primary key class is java.lang.Object. We
   // will make sure that we have error messages about the return type of
   // the create methods, and the params to findByPrimaryKey.
   private void handleUnknownPrimaryKeyClass(EJBClass pkClass)
   {
      // At stage 2 a single fatal error 129 is reported, and the finder and create checks below
      // are skipped.
      if (m_stage == 2)
      {
         m_errMgr.err(4, 129, PvHelper.parIDtoArray(m_IC, 171, 0, 0), m_offender);
         return;
      }

      // See if find method matches ejbFindByPrimaryKey

      if (m_findByPrimaryKey != null)
      {
         // Only a finder taking exactly one parameter is checked; null or any other parameter
         // count is passed over.
         EJBClass[] params = m_findByPrimaryKey.getParameters();
         // The Class for java.lang.Object is loaded on first use through classForName and cached
         // in the static objectClass, which all instances share.
         if (params != null && params.length == 1 && !params[0].instanceOf(objectClass != null ? objectClass : (objectClass = PvEntityImplementation.classForName("java.lang.Object"))))
         {
            // The error is reported against m_offender, whose slot 1 holds whatever the last check
            // wrote there.
            m_errMgr.err(2, 130, m_findByPrimaryKey.getSignature(false), null, PvHelper.parIDtoArray(m_IC, 171, 0, 0), m_offender);
         }
      }

      // See if create methods return primary key

      for (int i = 0; i < m_ejbCreateMethods.size(); i++)
      {
         // m_ejbCreateMethods is supplied by the superclass and is walked in order; each return
         // type that fails instanceOf yields error 131.
         EJBMethod createMethod = (EJBMethod)m_ejbCreateMethods.elementAt(i);
         EJBClass retType = createMethod.getReturnType();

         if (!retType.instanceOf(objectClass != null ? objectClass : (objectClass = PvEntityImplementation.classForName("java.lang.Object"))))
         {
            m_errMgr.err(2, 131, createMethod.getSignature(false), null, PvHelper.parIDtoArray(m_IC, 171, 0, 0), m_offender);
         }
      }
   }

// -------------------------------------------------------------------------
   static Class objectClass;

// -------------------------------------------------------------------------
   private void matchFindAndEjbFind(EJBMethod hiFinderMethod, EJBMethod ejbFindMethod, boolean bContainerManaged)
   {
      // For bean-managed beans, each home finder needs a matching ejbFind method; a missing one is
      // reported as error 111.
      if (!bContainerManaged)
      {
         // Only if finder method exists does it need a matching ejbFind method

         if (ejbFindMethod == null)
            registerEjbFinderAbsence(hiFinderMethod, bContainerManaged);
      }
      else
      {
         // Container-managed finders are checked only at stage 2: finder type 0 requires an
         // ejbFind method, type 1 warns when one exists, and other types are not checked.
         if (m_stage == 2)
         {
            int type = ((EJBEntityBean)m_bean).getFinderMethodType(hiFinderMethod);
            if (type == 0)
            {
               if (ejbFindMethod == null)
                  registerEjbFinderAbsence(hiFinderMethod, bContainerManaged);
            }
            else if (type == 1)
            {
               if (ejbFindMethod != null)
                  registerEjbFinderPresence(hiFinderMethod, ejbFindMethod);
            }
         }
      }
   }

// -------------------------------------------------------------------------

   private void registerEjbFinderAbsence(EJBMethod finderMethod, boolean bContainerManaged)
   {
      // 110 marks a missing ejbFind for a container-managed bean, 111 for a bean-managed one.
      int msgID = bContainerManaged ? 110 :
                     111;
      // m_offender is shared, so slot 1 must be set just before err for the report to name this
      // finder.
      m_offender[1] = finderMethod.getSignature(false);
      m_errMgr.err(2, msgID, finderMethod.getSignature(false), null, PvHelper.parIDtoArray(m_IC, 163, 0, 0), m_offender);
   }

// -------------------------------------------------------------------------

   private void registerEjbFinderPresence(EJBMethod hiFinderMethod, EJBMethod ejbFinderMethod)
   {
      // This is only a warning (level 1), reported against the implementation offender with both
      // signatures as message arguments.
      m_offender[1] = ejbFinderMethod.getSignature(false);
      m_errMgr.err(1, 108, hiFinderMethod.getSignature(false), ejbFinderMethod.getSignature(false), PvHelper.parIDtoArray(m_IC, 167, 0, 0), m_implOffender);
   }

// -------------------------------------------------------------------------
   void validate()
   {
      // The superclass checks run first; the order of the three calls below matters because
      // validateFinderMethods sets m_findByPrimaryKey for validatePrimaryKeyClass.
      super.validate();

      // Verify that we implement the EntityBean interface
      if (m_implementation != null && !m_implementation.instanceOf(entityBeanClass != null ? entityBeanClass : (entityBeanClass = PvEntityImplementation.classForName("javax.ejb.EntityBean"))))
         m_errMgr.err(4, 78, PvHelper.parIDtoArray(m_IC, 158, 0, 0), m_implOffender);

      // Any err call in these steps may throw AgoEjbInvalidException and end validation early.
      validateCreateMethods();
      validateFinderMethods();
      validatePrimaryKeyClass();
   }

// -------------------------------------------------------------------------
   private void validateCreateMethods()
   {
      int i             = 0;
      int j             = 0;
      Object[] objArr   = null;
      Enumeration mismatches = null;
      EJBHomeInterface homeInterface = m_bean.getHomeInterface();
      Vector hiCreateMethods = new Vector();
      // Without a home interface hiCreateMethods stays empty, so the return-type and exception
      // checks find no match and the home-to-bean set comparison below is skipped.
      if (homeInterface != null)
      {
         Misc.enumToVector(homeInterface.getDeclaredMethods("create"), hiCreateMethods);
      }

      // Verify that each of the ejbCreate methods return the primary key type

      if (!StringMisc.isEmpty(m_primaryKeyClassName))
      {
         // The primary key class name is the only allowed return type for ejbCreate.
         String[] allowedRetTypes = new String[] { m_primaryKeyClassName };
         for (i = 0; i < m_ejbCreateMethods.size(); i++)
         {
            try
            {
               // Parameter names are ignored in the match; an ejbCreate with no home create
               // counterpart gets no return-type check here.
               EJBMethod hiCreate = PvMethodHelper.lookupMatch(
                  (EJBMethod)m_ejbCreateMethods.elementAt(i), hiCreateMethods,
                  true, false,
                  false,
                  PvMethodHelper.MATCH_EX_NONE);
               if (hiCreate != null)
               {
                  // Verify that each of the ejbCreate methods return the
                  // primary key, and are declared java throwables as allowed.

                  PvMethodHelper.checkMethod(
                     m_jar,
                     (EJBMethod)m_ejbCreateMethods.elementAt(i),
                     m_IC.getString(49),
                     null,
                     null,
                     allowedRetTypes,
                     PvHelper.parIDtoArray(m_IC, 159, 166, 0),
                     m_errMgr);
               }
            }
            catch (ClassNotFoundException ex)
            {
               m_errMgr.err(8, 3, ex, null, null, m_implOffender);
            }
         }
      }

      // Verify that each of the ejbPostCreate methods have return type of
      // void

      for (i = 0; i < m_ejbPostCreateMethods.size(); i++)
      {
         EJBMethod postCreateMethod = (EJBMethod)m_ejbPostCreateMethods.elementAt(i);
         EJBClass  retType          = postCreateMethod.getReturnType();
         // Return types are compared by name, so only a type named exactly "void" passes.
         if (!retType.getName().equals(void.class.getName()))
         {
            m_offender[1] = postCreateMethod.getSignature(false);
            m_errMgr.err(2, 85, void.class.getName(), null, PvHelper.parIDtoArray(m_IC, 160, 0, 0), m_offender);
         }
      }

      // Verify a match between the ejbCreate and ejbPostCreate method sets.
      mismatches = PvMethodHelper.matchMethodSets(
         m_ejbCreateMethods,
         m_ejbPostCreateMethods,
         true, //ignore param names
         false,
         false,
         PvMethodHelper.MATCH_EX_NONE,
         false);

      // Each mismatch is an Object[] whose first entry is reported as the method lacking a
      // counterpart in the other set.
      while (mismatches.hasMoreElements())
      {
         objArr = (Object[]) mismatches.nextElement();
         EJBMethod mismatch = (EJBMethod)objArr[0];
         m_offender[1] = mismatch.getSignature(false);
         m_errMgr.err(2, 88, PvHelper.parIDtoArray(m_IC, 160, 0, 0), m_offender);
      }

      // Verify correspondence between home interface and bean implementation.

      if (homeInterface != null)
      {
         // Home create methods are compared with the ejbCreate methods, and each mismatch is
         // reported as error 94.
         mismatches = PvMethodHelper.matchMethodSets(
            hiCreateMethods,
            m_ejbCreateMethods,
            true, // ignore param names
            false,
            false,
            PvMethodHelper.MATCH_EX_NONE,
            false);

         while (mismatches.hasMoreElements())
         {
            objArr = (Object[]) mismatches.nextElement();
            EJBMethod mismatch = (EJBMethod)objArr[0];
            m_offender[1] = mismatch.getSignature(false);
            m_errMgr.err(2, 94, PvHelper.parIDtoArray(m_IC, 147, 150,
            163), m_offender);
         }
      }

      // Verify that the exceptions of ejbCreate, ejbPostCreate and the home
      // interface create methods match.

      for (i = 0; i < m_ejbCreateMethods.size(); i++)
      {
         EJBMethod ejbCreateMethod = (EJBMethod)m_ejbCreateMethods.elementAt(i);
         // May be null when no ejbPostCreate matches; the exception check for it is then skipped.
         EJBMethod ejbPostCreateMethod = PvMethodHelper.lookupMatch(
            ejbCreateMethod, m_ejbPostCreateMethods, true,
            false,
            false, PvMethodHelper.MATCH_EX_NONE);
         EJBMethod createMethod = PvMethodHelper.lookupMatch(
            ejbCreateMethod, hiCreateMethods, true,
            false,
            false, PvMethodHelper.MATCH_EX_NONE);

         // Exceptions are compared only when the home interface declares a matching create method.
         if (createMethod != null)
         {
            if (!PvMethodHelper.exceptionsMatch(ejbCreateMethod, createMethod, PvMethodHelper.MATCH_EX_LTR))
            {
               // The minimal signature is used for the ejbCreate side, while the ejbPostCreate
               // case below uses the full signature.
               m_offender[1] = ejbCreateMethod.getMinSignature(false);
               m_errMgr.err(2, 95, createMethod.getSignature(false), null, PvHelper.parIDtoArray(m_IC, 163, 0, 0), m_offender);
            }

            if (ejbPostCreateMethod != null && !PvMethodHelper.exceptionsMatch(ejbPostCreateMethod, createMethod, PvMethodHelper.MATCH_EX_LTR))
            {
               m_offender[1] = ejbPostCreateMethod.getSignature(false);
               m_errMgr.err(2, 95, createMethod.getSignature(false), null, PvHelper.parIDtoArray(m_IC, 163, 0, 0), m_offender);
            }
         }
      }
   }

// -------------------------------------------------------------------------
   private boolean validateEjbFindMethod(EJBMethod ejbFindMethod, boolean bContainerManaged)
   {
      // Returns true only when the checked method is named ejbFindByPrimaryKey, whatever errors
      // were reported.
      boolean isEjbFindByPrimaryKey = false;

      try
      {
         // No allowed return types are passed here; the return type is checked separately below.
         PvMethodHelper.checkMethod(
            m_jar,
            ejbFindMethod,
            m_IC.getString(49),
            null,
            null,
            null,
            null,
            m_errMgr);

         EJBClass retType = null;
         // With an empty primary key class name this check is skipped and retType stays null.
         if (!StringMisc.isEmpty(m_primaryKeyClassName))
         {
            // Verify that this find method returns primary key or a
            // collection
            retType = ejbFindMethod.getReturnType();
            // With primary key class Key, a finder returning Key passes, and so does one whose
            // return type PvHelper.isCollection accepts; any other type gets error 84.
            if (!retType.getName().equals(m_primaryKeyClassName) && !PvHelper.isCollection(retType))
            {
               m_offender[1] = ejbFindMethod.getSignature(false);
               m_errMgr.err(2, 84, PvHelper.parIDtoArray(m_IC, 153, 154, 161), m_offender);
            }
         }

         if (ejbFindMethod.getName().equals("ejbFindByPrimaryKey"))
         {
            isEjbFindByPrimaryKey = true;
            // This stored method is later read by handleUnknownPrimaryKeyClass.
            m_findByPrimaryKey = ejbFindMethod;

            // Verify that method returns the primary key

            if (!bContainerManaged && !StringMisc.isEmpty(m_primaryKeyClassName) && !retType.getName().equals(m_primaryKeyClassName))
            {
               // Reached only for bean-managed beans with a non-empty key name, so retType was set
               // above; a collection return type passes the general check but is reported here as
               // error 77.
               m_offender[1] = ejbFindMethod.getSignature(false);
               m_errMgr.err(2, 77, PvHelper.parIDtoArray(m_IC, 161, 0, 0), m_offender);
            }
         }
      }
      catch (ClassNotFoundException ex)
      {
         // A class that cannot be loaded ends this method's checks and is reported as
         // catastrophic.
         m_errMgr.err(8, 3, ex, null, null, m_implOffender);
      }

      return isEjbFindByPrimaryKey;
   }

// -------------------------------------------------------------------------
   private void validateFinderMethods()
   {
      // Check out the finder methods (including findByPrimaryKey)

      boolean bContainerManaged = (m_persistenceType == 1);
      // Set only when some home finder matched an ejbFindByPrimaryKey in the implementation.
      boolean bHasEjbFindByPrimaryKey = false;

      // With no home interface, no finder is checked and the flag stays false.
      EJBHomeInterface homeInterface = m_bean.getHomeInterface();
      if (homeInterface != null)
      {
         Vector hiFinderMethods = new Vector();
         Misc.enumToVector(homeInterface.getDeclaredMethods("find*"), hiFinderMethods);
         for (int i = 0; i < hiFinderMethods.size(); i++)
         {
            EJBMethod hiFinderMethod = (EJBMethod)hiFinderMethods.elementAt(i);

            // A finder matches an ejbFind method with parameter names ignored, using the
            // MATCH_EX_LTR exception mode.
            EJBMethod ejbFindMethod = PvMethodHelper.lookupMatch(hiFinderMethod,
               m_ejbFindMethods,
               true, //ignore param names
               false,
               false,
               PvMethodHelper.MATCH_EX_LTR);

            // Unmatched finders skip the method checks but still go to matchFindAndEjbFind, which
            // decides whether the absence is an error.
            if (ejbFindMethod != null)
            {
               if (validateEjbFindMethod(ejbFindMethod, bContainerManaged))
                  bHasEjbFindByPrimaryKey = true;
            }

            // Called for every home finder, matched or not.
            matchFindAndEjbFind(hiFinderMethod, ejbFindMethod, bContainerManaged);
         }
      }

      // A bean-managed bean with no home finder matched to ejbFindByPrimaryKey, including one with
      // no home interface, gets error 89.
      if (!bHasEjbFindByPrimaryKey && !bContainerManaged)
      {
         // Verify that we have ejbFindByPrimaryKey in the implementation

         m_errMgr.err(2, 89, PvHelper.parIDtoArray(m_IC, 161, 0, 0), m_implOffender);
      }
   }

// -------------------------------------------------------------------------
   private void validatePrimaryKeyClass()
   {
      // May be null when no primary key class was given.
      EJBClass pkClass = ((EJBEntityBean)m_bean).getPrimaryKeyClass();
      // A null key class is an error only for persistence type 0; any other type passes silently.
      if (pkClass == null)
      {
         // No primary key class was given

         if (m_persistenceType == 0)
            m_errMgr.err(2, 112, PvHelper.parIDtoArray(m_IC, 188, 0, 0), m_implOffender);
      }
      else
      {
         // Verify that the primary key class overrides hashCode and equals

         m_offender[1] = pkClass.getName();
         // Both lookups accept only public methods declared by the key class itself, so inherited
         // ones count as missing.
         EJBMethod hashCodeMethod = findPublicDeclaredMethod(pkClass, "hashCode()");
         EJBMethod equalsMethod = findPublicDeclaredMethod(pkClass, "equals(Object)");
         int msgID = -1;

         // 98 means both methods are missing, 99 means hashCode is missing and 100 means equals is
         // missing; -1 means nothing is reported.
         if (hashCodeMethod == null && equalsMethod == null)
            msgID = 98;
         else if (hashCodeMethod == null)
            msgID = 99;
         else if (equalsMethod == null)
            msgID = 100;

         // Missing overrides are only warnings (level 1).
         if (msgID != -1)
            m_errMgr.err(1, msgID, PvHelper.parIDtoArray(m_IC, 164, 0, 0), m_offender);

         // Verify that the primary key class is a valid RMI-IIOP Value type

         if (!RmiComplianceChecker.isRmiCompliantValueType(m_jar, pkClass))
            m_errMgr.err(4, 97, PvHelper.parIDtoArray(m_IC, 164, 0, 0), m_offender);

         // Verify that the primary key class corresponds to what is specified
         // in the deployment descriptor.

         if (m_persistenceType == 1)
         {
            // Only container-managed beans reach this mapping check; pkClassOk collects the result
            // so that one summary warning follows.
            boolean pkClassOk = true;
            String pkFieldName = ((EJBEntityBean)m_bean).getPrimaryKeyField();
            // An empty field name, or no implementation in which to look it up, is treated as
            // mapping the whole key class to CMP fields.
            if (StringMisc.isEmpty(pkFieldName) || m_implementation == null)
            {
               // Apparently, the entire primary key class is mapped to CMP
               // fields.
               
               pkClassOk = doValidatePrimaryKeyClass(pkClass, false);
            }
            else
            {
               // The named field is looked up in the implementation; a missing one is fatal error
               // 126 and marks the key class invalid.
               EJBField pkField = m_implementation.findField(pkFieldName);
               if (pkField == null)
               {
                  m_errMgr.err(4, 126, pkFieldName, null, PvHelper.parIDtoArray(m_IC, 169, 0, 0), m_offender);
                  pkClassOk = false;
               }
               else
               {
                  // Verify that this field has the same type as primary key
                  // class.

                  if (! pkClass.getActualClass().equals(pkField.getTypeClass().getActualClass()))
                  {
                     // Classes are compared through getActualClass, so a field of a different type
                     // is fatal error 127 and the key class is not checked further.
                     m_errMgr.err(4, 127, pkField.toString(), pkClass.getActualClass().getName(), PvHelper.parIDtoArray(m_IC, 168, 190, 0), m_offender);
                     pkClassOk = false;
                  }
                  else
                  {
                     // Validate the primary key class itself

                     pkClassOk = doValidatePrimaryKeyClass(pkClass, true);
                  }
               }
            }

            // Any earlier failure in this block adds summary warning 128 after its own specific
            // errors.
            if (!pkClassOk)
            {
               m_errMgr.err(1, 128, PvHelper.parIDtoArray(m_IC, 169, 170, 190), m_offender);
            }
         }
      }
   }

// -------------------------------------------------------------------------
   private boolean validatePrimaryKeyForContainerManaged(EJBClass pkClass, boolean pkMapsToSingleField)
   {
      String[] info = new String[1];
      // Every check runs and adds its own error; ret only records whether any of them failed.
      boolean ret = true;

      // Slot 1 names the key class for every error reported below.
      m_offender[1] = pkClass.getName();

      // Verify that the primary key class itself is declared public

      int mods = pkClass.getModifiers();
      // A non-public key class gives error 113 but does not stop the remaining checks.
      if (!Modifier.isPublic(mods))
      {
         m_errMgr.err(2, 113, PvHelper.parIDtoArray(m_IC, 168, 0, 0), m_offender);
         ret = false;
      }


      // Verify that the fields of the primary key class are declared public

      EJBFieldRefs fr = ((EJBEntityBean)m_bean).getFieldRefList();
      // The bean's CMP field references; their fields are collected into cmf for membership tests.
      Enumeration fieldRefs = fr.getFieldRefs();
      Vector v = new Vector();
      Misc.enumToVector(fieldRefs, v);

      // Verify that all fields in primary key class are CMP fields of entity
      // bean.
      
      EJBField[] cmf = new EJBField[v.size()];
      for (int i = 0; i < v.size(); i++)
      {
         cmf[i] = ((EJBFieldRef)v.elementAt(i)).getField();
      }

      // Only fields declared by the key class itself are checked.
      Enumeration fields = pkClass.getDeclaredFields();
      while (fields.hasMoreElements())
      {
         EJBField f = (EJBField)fields.nextElement();
         mods = f.getModifiers();
         // Each non-public field adds error 114 and makes the result false.
         if (!Modifier.isPublic(mods))
         {
            m_errMgr.err(2, 114, f.toString(), null, PvHelper.parIDtoArray(m_IC, 168, 0, 0), m_offender);
            ret = false;
         }

         // When the whole key class is mapped, each of its fields must be one of the CMP fields as
         // tested by Misc.contains; otherwise error 115.
         if (! pkMapsToSingleField && !Misc.contains(cmf, f))
         {
            m_errMgr.err(2, 115, f.toString(), null, PvHelper.parIDtoArray(m_IC, 168, 0, 0), m_offender);
            ret = false;
         }
      }

      // A missing public no-argument constructor adds error 116.
      if (!PvHelper.hasPublicDefaultConstructor(pkClass))
      {
         m_errMgr.err(2, 116, PvHelper.parIDtoArray(m_IC, 168, 0, 0), m_offender);
         ret = false;
      }

      // Verify that primary key class is serializable.

      if (!pkClass.instanceOf(serializableClass != null ? serializableClass : (serializableClass = PvEntityImplementation.classForName("java.io.Serializable"))))
      {
         // Serializability is tested with instanceOf against a lazily cached java.io.Serializable
         // Class.
         m_errMgr.err(2, 96, PvHelper.parIDtoArray(m_IC, 168, 0, 0), m_offender);
         ret = false;
      }

      return ret;
   }

// -------------------------------------------------------------------------
   static Class entityBeanClass;
   /**
    * Like objectClass and entityBeanClass, this is loaded on first use and shared by all
    * instances.
    */
   static Class serializableClass;

// -------------------------------------------------------------------------
   static Class classForName(String className)
   {
      // A checked ClassNotFoundException becomes NoClassDefFoundError, which is unchecked, so the
      // inline lazy-load expressions need no try block.
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException  e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
