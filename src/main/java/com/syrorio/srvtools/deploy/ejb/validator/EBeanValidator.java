package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.srvtools.deploy.ejb.DeployEJBUtil;
import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Element;

//-----------------------------------------------------------------------------------------------------------
// EBeanValidator
//-----------------------------------------------------------------------------------------------------------
abstract class EBeanValidator extends BeanValidatorBase implements EJBDPConstants
{
   public EBeanValidator(BeanValidateInfo info, AgoValidatorResult result) 
   {
      super(info, result);
   }


   // compare a home method and an ejbHome method by name suffix and parameter types
   private boolean ejbHomeMethodsEqual(Method m, Method ejbHomeMethod)
   {
      if ((m == null) || (ejbHomeMethod == null)) return false;

      String ejbHome = ejbHomeMethod.getName();
      // skip the 'ejbHome' part and the 1st char of the method name
      String homeName = ejbHome.substring(8);
      // skip the 1st char of the method name
      String mName = m.getName().substring(1);  
      if (!mName.equals(homeName)) return false;

      return matchParatemerTypes(m, ejbHomeMethod);    
   }


   // compare a create method and an ejbPostCreate method by name suffix and parameter types
   private boolean ejbPostMethodsEqual(Method m, Method ejbPostMethod)
   {
      if ((m == null) || (ejbPostMethod == null)) return false;

      // Index 8 lands past "ejbPostC", so "ejbPostCreateFoo" becomes "reateFoo", which equals
      // "createFoo" minus its first character. Unlike ejbHome matching, the dropped letters are
      // never compared, so only the "reate..." suffix and the parameter types decide.
      String ejbPost = ejbPostMethod.getName();
      String postName = ejbPost.substring(8);  // skip 1st 8 chars in the ejbPost method
      String mName = m.getName().substring(1);  // skip the 1st char of the method name
      
      if (!mName.equals(postName)) return false;

      return matchParatemerTypes(m, ejbPostMethod);    
   }

   protected Method[] getHomeMethods(Class homeClass)
   {
      if (homeClass == null) return null;

      Method allMethods[] = getMethods(homeClass, null);

      ArrayList arr = new ArrayList();
      int l = allMethods.length;
      for (int i = 0; i < l; i++)
      {
         Method m = allMethods[i];
         Class c = m.getDeclaringClass();
         // Methods declared by the javax.ejb.EJB* interfaces are skipped. So is any name starting
         // with create, find or remove, since creates and finders are checked in their own steps.
         // Even a method such as "removeAll" is excluded, so only home business methods are paired
         // with ejbHome methods.
         if (c.getName().startsWith("javax.ejb.EJB")) continue;

         String mName = m.getName();
         if (!mName.startsWith("create") && 
             !mName.startsWith("find") && 
             !mName.startsWith("remove"))
         {
            arr.add(m); 
         }
      }

      int methodCount = arr.size();
     
      // Returns null rather than an empty array when nothing remains. Both callers test for null
      // before matching.
      if (methodCount == 0) return null;

      Method methods[] = new Method[methodCount];
      return (Method[])arr.toArray(methods);
   }

   
   protected void implementsMethods(String logSection, String remoteOrLocal, HashMap componentMethodCache, Class homeClass)
   {
      if (homeClass == null) return;

      Method allMethods[] = getMethods(homeClass, null);

      int l = allMethods.length;
      for (int i = 0; i < l; i++)
      {
         Method m = allMethods[i];
         Class c = m.getDeclaringClass();
         if (c.getName().startsWith("javax.ejb.EJB")) continue;

         String mName = m.getName();
         boolean found = false;
         // The cache maps a method name to the list of bean methods with that name, one entry per
         // overload. A missing key and a key with no equal overload both end in error 35.
         ArrayList beanMethods = (ArrayList)componentMethodCache.get(mName);
         if (beanMethods != null)
         {
            int beanMethodCount = beanMethods.size();
            for (int ii = 0; ii < beanMethodCount; ii++)
            {
               Method bm = (Method)beanMethods.get(ii);
               // Only the first equal overload is validated and checked for a throws-clause
               // superset. The search then stops.
               if (methodsEqual(m, bm))
               {
                  found = true;
                  validateBusinessMethod(logSection, bm);
                  throwIsSuperSet(remoteOrLocal, m, bm);
                  break;
               }
            }
            if (found) continue;

         }
         handleErrorMessage(logSection, 35, mName, null); 
      }
   }


   // look for the methods from the home or component interface in the component methods cache, getting the errors and warning right
   protected abstract void implementsMethods(String logSection, HashMap componentMethodCache, Class homeClass);

   // a type is legal if it is not stored as a BLOB, or if it implements Serializable or Externalizable
   protected boolean isLegalCMPType(Class c)
   {
      if (c == null) return false;

      String cName = c.getName();

      // A type not stored as a BLOB is legal whatever it implements. Only BLOB-stored types must
      // be Serializable or Externalizable.
      if (!DeployEJBUtil.storeAsBLOB(cName)) return true;

      if (implementsInterface(c, "java.io.Serializable")) return true;
      if (implementsInterface(c, "java.io.Externalizable")) return true;

      return false;

   }

   // match ejbCreates and ejbPostCreate to the create methods in the home interface
   private void matchCreate(String logSection, Method ejbCreate[], Method ejbPostCreate[], Method create[])
   {
      if (create == null) return;

      int cl = create.length;
      for (int i = 0; i < cl; i++)
      {
         Method c = create[i];
         boolean found = false;
         // ejbCreate and ejbPostCreate must not be null here. Only create may be null, which skips
         // matching.
         int l = ejbCreate.length;
         for (int j = 0; j < l; j++)
         {
            if (ejbMethodsEqual(c, ejbCreate[j]))
            {
               throwIsSuperSet(logSection, c, ejbCreate[j]);
               found = true;
               break;
            }
         }
         // The two lookups are independent, so a create method with neither counterpart reports
         // error 13 twice: once naming ejbCreate and once naming ejbPostCreate.
         if (!found)
         {
            handleErrorMessage(logSection, 13, c.getName(), "ejbCreate");     
         }
         
         // look for a postCreate
         found = false;
         l = ejbPostCreate.length;
         for (int j = 0; j < l; j++)
         {
            if (ejbPostMethodsEqual(c, ejbPostCreate[j]))
            {
               throwIsSuperSet(logSection, c, ejbPostCreate[j]);
               found = true;
               break;
            }
         }
         if (!found)
         {
            handleErrorMessage(logSection, 13, c.getName(), "ejbPostCreate");     
         }

      }
   }

   // match ejbHomes to the ones in the home interface
   private void matchHomeMethods(String logSection, Method ejbHomeMethod[], Method homeMethods[])
   {
      if (homeMethods == null) return;

      // ejbHomeMethod must not be null here. An empty array makes every home method report error
      // 13 naming ejbHome.
      int l1 = ejbHomeMethod.length; 
      int cl = homeMethods.length;
      for (int i = 0; i < cl; i++)
      {
         Method homeM = homeMethods[i];
         boolean found = false;
      
         
         for (int j = 0; j < l1; j++)
         {
            Method ejbHome = ejbHomeMethod[j];
            if (ejbHomeMethodsEqual(homeM, ejbHome))
            {  
               // match the first char to be sure, we don't just drop it
               char c1 = Character.toUpperCase(homeM.getName().charAt(0));
               // Index 7 is the first letter after "ejbHome". Home method "countAll" needs
               // "ejbHomeCountAll" with an uppercase C. Only the home name is upper-cased, so
               // "ejbHomecountAll" never matches.
               char c2 = ejbHome.getName().charAt(7);
               if (c1 == c2)
               {      // the home skeleton string is ejbHome.

                  Class retType = homeM.getReturnType();
                  Class ejbRetType = ejbHome.getReturnType();
                  // The return types must be the identical Class. A subtype, or a primitive
                  // against its wrapper, is reported as error 25.
                  if (!retType.equals(ejbRetType)) 
                     handleErrorMessage(logSection, 25, retType.getName(), homeM.getName());

                  found = true;
               }
            }
         }
         if (!found) 
            handleErrorMessage(logSection, 13, homeM.getName(), "ejbHome");
      }
   }

   protected void publicNonStaticFinalMethod(String logSection, Method m)
   {

      int mods = m.getModifiers();
      // Final is reported before the public and static checks, so one method can raise errors 16,
      // 20 and 15 in that order.
      if (Modifier.isFinal(mods))
         handleErrorMessage(logSection, 16, m.getName(), null);

      publicNonStaticMethod(logSection, m);
   }

   protected void publicNonStaticMethod(String logSection, Method m)
   {

      int mods = m.getModifiers();
      if (!Modifier.isPublic(mods)) 
         handleErrorMessage(logSection, 20, m.getName(), null);

      if (Modifier.isStatic(mods)) 
         handleErrorMessage(logSection, 15, m.getName(), null);
   }



   // methods inherited from the EJB object and home interfaces cannot have a transaction attribute set
   protected boolean txnAttributeSettable(Method m)
   {
      Class c = m.getDeclaringClass();
      String cName = c.getName();
      // Only these container-implemented methods are excluded. remove, also declared by EJBObject,
      // is not listed and stays settable. Methods declared by any other type always return true.
      if (cName.equals("javax.ejb.EJBObject") || cName.equals("javax.ejb.EJBLocalObject"))
      {
         String mName = m.getName();
         if (mName.equals("getEJBHome")) return false;
         if (mName.equals("getEJBLocalHome")) return false;
         if (mName.equals("getHandle")) return false;
         if (mName.equals("getPrimaryKey")) return false;
         if (mName.equals("isIdentical")) return false;         
      }
      if (cName.equals("javax.ejb.EJBHome") || cName.equals("javax.ejb.EJBLocalHome"))
      {
         String mName = m.getName();
         if (mName.equals("getEJBMetaData")) return false;
         if (mName.equals("getHomeHandle")) return false;
      }

      return true;
   }
   
   //-----------------------------------------------------------------------------------------------------------
   // RULE : An ejb MUST support a normal remote interface, a local interface or both
   //-----------------------------------------------------------------------------------------------------------
   public void validate(String logSection)
   {
      
      // check for home
      if ((m_remoteHome == null) && (m_localHome == null))
         handleErrorMessage(logSection, 42, "home interface", null);


      // verify interface hierarchy
      validateRemoteHome();
      // A missing home or component interface is reported as error 42 but does not stop the later
      // steps.
      validateLocalHome();

      // check for interface
      if ((m_remoteInterface == null) && (m_localInterface == null))
         handleErrorMessage(logSection, 42, "component interface", null);

      validateRemoteInterface();
      validateLocalInterface();

      validateBeanClass();

      validatePrimaryKeyClass();
   }
   
   //-----------------------------------------------------------------------------------------------------------
   // Entity bean validation
   //-----------------------------------------------------------------------------------------------------------
   protected abstract void validateBeanClass();
   
   protected void validateBeanClass(String logSection)
   {
      //-----------------------------------------------------
      // RULE : the bean must implement javax.ejb.EntityBean.
      //-----------------------------------------------------      
      String n = m_beanClass.getName();
      // m_beanClass must not be null; its name is read just above without a check.
      if (!implementsInterface(m_beanClass, "javax.ejb.EntityBean"))
         handleErrorMessage(logSection, 30, n, "javax.ejb.EntityBean");

      //-----------------------------------------------------
      // RULE : the bean class must be public
      //-----------------------------------------------------      
      if (!isPublic(m_beanClass)) handleErrorMessage(logSection, 20);

      // RULE : the bean class must not be final
      if (isFinal(m_beanClass))handleErrorMessage(logSection, 16);
      
      // RULE : the bean class must have a public no-arg constructor
      if (!hasPublicNoArgConstructor(m_beanClass))
      {
          handleErrorMessage(logSection, 10, n, null);
      }
      
      // RULE : cannot implement a finalize method
      if (hasFinalizeMethod(m_beanClass)) handleErrorMessage(logSection, 31, n, null);
                  
      if (m_remoteHome != null)
      {
         String homeName = m_remoteHome.getName();
         // Implementing a home interface in the bean is only warning 7. Remote and local homes are
         // checked separately, so the warning can appear twice.
         if (implementsInterface(m_beanClass, homeName))
            handleWarningMessage(logSection, 7);
      }
      
      if (m_localHome != null)
      {
         String homeName = m_localHome.getName();
         if (implementsInterface(m_beanClass, homeName))
            handleWarningMessage(logSection, 7);
      }
      
      // These run even when the class-level rules above failed.
      validateCreates();
      validateFinders();
      validateHomeMethods();
      validateBusinessMethods();  // validate business methods declared in interface is implemented correctly.
   }


   private void validateBusinessMethod(String section, Method method)
   {
   	   publicNonStaticFinalMethod(section, method);

      if (throwsRemoteException(method))
      {
         handleWarningMessage(section, 71,
                                                  method.getName(), null);
      }

      // The ejb prefix is kept for callbacks such as ejbCreate and ejbHome, so a business method
      // named that way is error 41.
      if (method.getName().startsWith("ejb")) 
         handleErrorMessage(section, 41, method.getName(), null);

   }

   
   protected abstract void validateBusinessMethods();

   protected void validateBusinessMethods(String remoteLogSection, String localLogSection)
   {
      // One cache built from the bean class serves both views, so a single bean method can
      // implement the same method in the remote and the local interface.
      HashMap  methodCache = new HashMap();   
      fillMethodsMap(m_beanClass, methodCache);   

      implementsMethods(remoteLogSection, methodCache, m_remoteInterface);
      implementsMethods(localLogSection, methodCache, m_localInterface);
   }
          

   private void validateCreate(String logSection, Method create[], Class compIFace)
   {
      if (create == null) return;

      int l = create.length;
      for (int i = 0; i < l; i++)
      {
   
         Method icreate = create[i];
   
         // throws CreateException
         if (!throwsException(icreate, "javax.ejb.CreateException"))
            handleErrorMessage(logSection, 69, icreate.getName(), null);
   
         // return type must be component interface
         Class c = icreate.getReturnType();
         // A create must return exactly the component interface of its own view: remote home
         // creates return the remote interface, local home creates the local one.
         if (!c.equals(compIFace))
            handleErrorMessage(logSection, 21, c.getName(), (compIFace == null) ? null : compIFace.getName());
      }

   }

   protected abstract void validateCreates();

   protected void validateCreates(String remoteLogSection, String localLogSection)
   {
      Method ejbCreate[] = null;
      Method ejbPostCreate[] = null;
      Method create[] = null;
      // -----------------------------------------------------
      // RULE - every create method in a home interface must have a matching ejbCreate and ejbPostCreate
      // -----------------------------------------------------
      ejbCreate = getMethods(m_beanClass, "ejbCreate");
      ejbPostCreate = getMethods(m_beanClass, "ejbPostCreate");     

      // possible null for just local
      create = getMethods(m_remoteHome, "create");
      // The bean's ejbCreate and ejbPostCreate methods are fetched once and matched against both
      // homes. So one ejbCreate can back a create method in each view, and the bean-side checks
      // below run only once.
      if (create != null)
      {
         validateCreate(remoteLogSection, create, m_remoteInterface);
         matchCreate(remoteLogSection, ejbCreate, ejbPostCreate, create);
      }

      
      // possible null for just remote
      create = getMethods(m_localHome, "create");
      if (create != null)
      {
         validateCreate(localLogSection, create, m_localInterface);
         matchCreate(localLogSection, ejbCreate, ejbPostCreate, create);
      }


      // validate the ejbCreate methods of the bean class
      validateEJBCreate(ejbCreate);

      
      // validate the ejbPostCreate methods of the bean class
      validateEJBPostCreate(ejbPostCreate);
   }


   public void validateDeploymentPlan(org.jdom.Element beanElement)
   {
      // A component must have either or both of beans
      // local and remote JNDI names.
      boolean atLeastOne = false;
      // getChildTextTrim gives null only when the child element is absent. An empty element yields
      // "" and still counts as a JNDI name.
      String remoteJNDIName = beanElement.getChildTextTrim("beanJNDIName");
      if (remoteJNDIName != null) atLeastOne = true;
      // The variable is reused for the local name. Only presence matters, not the value.
      remoteJNDIName = beanElement.getChildTextTrim("beanLocalJNDIName");
      if (remoteJNDIName != null) atLeastOne = true;
      if (!atLeastOne)
      {
         m_result.handleErrorMessage(null, beanElement, 42,
                                               "beanJNDIName or beanLocalJNDIName", null);
      }

      super.validateDeploymentPlan(beanElement);

      
   }

   // verify that each ejbCreate is public, not static or final, and returns the pk class
   protected  void validateEJBCreate(String logSection, Method ejbCreate[])
   {
      if (ejbCreate == null) return;

      int l = ejbCreate.length;
      for (int i = 0; i < l; i++)
      {

         Method ejb = ejbCreate[i];

         publicNonStaticFinalMethod(logSection, ejb);

         if (throwsRemoteException(ejb))
         {
            handleWarningMessage(logSection, 71, ejb.getName(), null);
         }

         // return  type must be the pk class
         Class c = ejb.getReturnType();
         // Compared by class name rather than by Class identity. m_pkClass must be set before this
         // runs.
         if (!c.getName().equals(m_pkClass.getName()))
            handleErrorMessage(logSection, 21, c.getName(), m_pkClass.getName());

      }
   }

   protected abstract void validateEJBCreate(Method ejbCreates[]);

   // verify that the ejb method is a public method, not static, and does not throw RemoteException
   protected  void validateEJBHomeMethods(String logSection, Method homeMethod[])
   {
      if (homeMethod == null) return;

      int l = homeMethod.length;
      for (int i = 0; i < l; i++)
      {

         Method m = homeMethod[i];

         // ejbHome methods are checked for public and non-static only. Final is allowed here.
         publicNonStaticMethod(logSection, m);

         // Here a RemoteException in the throws clause is error 71. For ejbCreate, ejbPostCreate
         // and business methods the same code is only a warning.
         if (throwsRemoteException(m))
         {
            handleErrorMessage(logSection, 71, m.getName(), null);
         }

         // no constraint on return type
      }
   }

   protected abstract void validateEJBHomeMethods(Method method[]);

   protected  void validateEJBPostCreate(String logSection, Method ejbPostCreates[])
   {
      if (ejbPostCreates == null) return;

   	 int l = ejbPostCreates.length;
   	 for (int i = 0; i < l; i++)
   	 {
   	
   	    Method epc = ejbPostCreates[i];
   
   	    // RULE : ejb post create must be public, not static or final
         publicNonStaticFinalMethod(logSection, epc);

         if (throwsRemoteException(epc))
         {
            handleWarningMessage(logSection, 71, epc.getName(), null);
         }


      	 // must be void
   	    if (void.class != epc.getReturnType())
   	       handleErrorMessage(logSection, 36, epc.getName(), null);
   	 }
   }
   
   protected abstract void validateEJBPostCreate(Method ejbPostCreates[]);

   //-----------------------------------------------------------------------------------------------------------
   // RULE : findByPrimaryKey() - takes the primary key class and returns the component interface
   //-----------------------------------------------------------------------------------------------------------
   protected void validateFindByPrimaryKey(String logSection, Method findByPK, Class ifaceContract)
   {
      Class parms[] = findByPK.getParameterTypes();
      // Exactly one parameter, equal to m_pkClass. A subclass parameter or any extra parameter
      // gives error 33.
      if ((parms.length != 1) || !parms[0].equals(m_pkClass))
         handleErrorMessage(logSection, 33, findByPK.getName(), null);
      
      // must return the component contract interface
      if (!findByPK.getReturnType().equals(ifaceContract))
         handleErrorMessage(logSection, 21, findByPK.getReturnType().getName(), (ifaceContract == null) ? null : ifaceContract.getName());
   }
   
   protected abstract void validateFinders();
   
   protected abstract void validateHomeMethods();

   protected void validateHomeMethods(String remoteLogSection, String localLogSection)
   	{

      Method ejbHomeMethod[] = getMethods(m_beanClass, "ejbHome");

      Method homeMethods[] = getHomeMethods(m_remoteHome);
      if (homeMethods != null)
   		matchHomeMethods(remoteLogSection, ejbHomeMethod, homeMethods);

      homeMethods = getHomeMethods(m_localHome);
      if (homeMethods != null)
   	   matchHomeMethods(localLogSection, ejbHomeMethod, homeMethods);


      // validate the ejbHome methods of the bean class
   	validateEJBHomeMethods(ejbHomeMethod);
   }   


   //-----------------------------------------------------------------------------------------------------------
   // RULE : a local home must extend javax.ejb.EJBLocalHome
   //-----------------------------------------------------------------------------------------------------------
   protected abstract void validateLocalHome();
   
   protected void validateLocalHome(String logSection)
   {
      if (m_localHome == null) return;

      // validate interface hierarchy
      if (!extendsInterfaces(m_localHome, "javax.ejb.EJBLocalHome")) 
      {
         handleErrorMessage(logSection, 29, m_localHome.getName(), "javax.ejb.EJBLocalHome");
      }
   
      // validate only that this class does not throw remote exceptions.
      validateLocalMethods(logSection, m_localHome);
   }
   
   //-----------------------------------------------------------------------------------------------------------
   // RULE : a local interface must extend javax.ejb.EJBLocalObject
   //-----------------------------------------------------------------------------------------------------------
   protected abstract void validateLocalInterface();
   
   protected void validateLocalInterface(String logSection)
   {
      if (m_localInterface == null) return;

      // validate interface hierarchy
      if (!extendsInterfaces(m_localInterface, "javax.ejb.EJBLocalObject"))
      {
         handleErrorMessage(logSection, 29, m_localInterface.getName(), "javax.ejb.EJBLocalObject");
      }

      // validate only that this class does not throw remote exceptions.
      validateLocalMethods(logSection, m_localInterface);

   }
   
   private void validateLocalMethods(String logSection, Class componentInterface)
   {

      if(componentInterface == null) return;

      Method method[] = getMethods(componentInterface, null);

      int l = method.length;
      for (int i = 0; i< l; i++)
      {
         Method m = method[i];
         // No method of a local view may declare RemoteException; each one that does is error 71.
         if (throwsRemoteException(m))
            handleErrorMessage(logSection, 71, m.getName(), null);

      }

   }
   
   /**
    * Error 10 is used both for a non-public key class and for a missing public no-arg constructor.
    */
   protected void validateMultiFieldsPrimaryKeyClass(String logSection)
   {
      // -----------------------------------------------------
      // RULE : the primary key class must be public
      // -----------------------------------------------------
      if (!isPublic(m_pkClass))
         handleErrorMessage(logSection, 10, m_pkClass.getName(), null);

      // -----------------------------------------------------
      // RULE : the primary key class must contain public no arg constructor
      // -----------------------------------------------------
      if (!hasPublicNoArgConstructor(m_pkClass))
         handleErrorMessage(logSection, 10, m_pkClass.getName(), null);

      
      // -----------------------------------------------------
      // for all class in the hierachy save the fields
      // -----------------------------------------------------
      ArrayList finalFields = new ArrayList();
      Class pkChild = m_pkClass;
   
   	  Field fields[]= {};
      while (pkChild != null)
      {
      	 // Every declared field up the hierarchy is collected, including private and static ones.
      	 // java.lang.Object is visited too but declares none.
      	 fields = pkChild.getDeclaredFields();
      	 int l = fields.length;
      	 for (int i = 0; i < l; i++)
         	 finalFields.add(fields[i]);   // add the fields

      	 pkChild = pkChild.getSuperclass();
      }

      // get the cmp fields
   	  String cmpFields[] = null;
   	  cmpFields = m_info.getCMPFields();   	 
   	  
   	  // ---------------------------------------------
   	  // check every field in the pk

      int c = finalFields.size();   	  
   	  for (int i = 0; i < c; i++)
   	  {
   	  	 Field field = (Field)finalFields.get(i);   	  	
   	  	 String name = field.getName();

   	  	 // -----------------------------------------------------
   	  	 // RULE : every pk field must be public
   	     // -----------------------------------------------------      
         int mod = field.getModifiers();


   		 // -----------------------------------------------------
   		 // RULE : every pk field must be a cmp field
   		 // -----------------------------------------------------
   		 boolean legal = false;
   	  	 // With no CMP fields, every key field is reported as error 27.
   	  	 if (cmpFields != null)
   	  	 {
   	  	 	int i2l = cmpFields.length;
   	  	 	for (int i2 = 0;i2 < i2l; i2++)
   	  	 	{
   	  	 	   if (cmpFields[i2].equals(name))
   	  	 	   { 
   	  	 	   	  legal = true;
   	  	 	   	  break;
   	  	 	   }
   	  	 	}
   	  	 }

         // For each field, the public check is reported before the CMP-field check.
         if (!Modifier.isPublic(mod)) handleErrorMessage(logSection, 20, name, null);

   		 if (!legal) handleErrorMessage(logSection, 27, name, null);

   	  }
   }
   
   protected abstract void validatePrimaryKeyClass();
   
   protected void validatePrimaryKeyClass(String logSection)
   {
      // RULE : must implement equals and hashcode
      if (!DeployEJBUtil.storeAsBLOB(m_pkClass.getName())) return;

      boolean hasEquals = false;
      boolean hasHashCode = false;
      boolean done = false;
      Class child = m_pkClass;
      while ((child != null) && !done)
      {
         Method methods[] = child.getDeclaredMethods();
         int l = methods.length;
         for (int i = 0; (i < l) && !done; i++)
         {
            Method m = methods[i];
            String mName = m.getName();

            if (mName.equals("equals"))
            {
               Class parms[] = m.getParameterTypes();   // equals takes a single Object parameter
               // Only equals(Object) counts. An overload such as equals(MyKey) does not set
               // hasEquals.
               if (parms.length == 1 && parms[0].getName().equals("java.lang.Object"))              
                  hasEquals = true;
            }

            if (mName.equals("hashCode"))
            {
               Class parms[] = m.getParameterTypes();   // hashCode takes no parameters
               if (parms.length == 0)
                  hasHashCode = true;
            }

            // Once both are found, the inner and outer loops stop early.
            done = hasEquals && hasHashCode;
         }
         child = child.getSuperclass();
         // The walk stops before java.lang.Object, so Object's own equals and hashCode count only
         // when the key class is Object itself. Otherwise they must be declared in the key class
         // or a superclass below Object.
         if ((child != null) && child.getName().equals("java.lang.Object")) child = null;
      }
      
      // A key class lacking either method gets only warning 22, not an error.
      if (!done) handleWarningMessage(logSection, 22);
   }

   //-----------------------------------------------------------------------------------------------------------
   // RULE : a remote home must extend javax.ejb.EJBHome
   //-----------------------------------------------------------------------------------------------------------
   protected abstract void validateRemoteHome();
   
   protected void validateRemoteHome(String logSection)
   {
      if (m_remoteHome == null) return;

      // validate interface hierarchy
      if (!extendsInterfaces(m_remoteHome, "javax.ejb.EJBHome")) 
      {
         handleErrorMessage(logSection, 29, m_remoteHome.getName(), "javax.ejb.EJBHome");
      }
      
      // validate that every method throws remote exceptions.
      validateRemoteMethods(logSection, m_remoteHome);
      
   }
   
   //-----------------------------------------------------------------------------------------------------------
   // RULE : a remote interface must extend javax.ejb.EJBObject
   //-----------------------------------------------------------------------------------------------------------
   protected abstract void validateRemoteInterface();
   
   protected void validateRemoteInterface(String logSection)
   {
      if (m_remoteInterface == null) return;

      // validate interface hierarchy
      if (!extendsInterfaces(m_remoteInterface, "javax.ejb.EJBObject"))
      {
         handleErrorMessage(logSection, 29, m_remoteInterface.getName(), "javax.ejb.EJBObject");
      }

      // validate that every method throws remote exceptions.
      validateRemoteMethods(logSection, m_remoteInterface);
     
   }

   private void validateRemoteMethods(String logSection, Class componentInterface)
   {

      if (componentInterface == null) return;

      Method method[] = getMethods(componentInterface, null);

      int l = method.length;
      for (int i = 0; i < l; i++)
      {
         Method m = method[i];
         // Every method of a remote view must declare RemoteException; each one that does not is
         // error 70.
         if (!throwsRemoteException(m))
            handleErrorMessage(logSection, 70, m.getName(), null);


      }
   }
}
