package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class wraps an inspected class and provides additional methods
 * for inspecting the corresponding EJB classes.
 *
 * Methods from this class include:
 * <UL>
 * <LI>Several methods to access interfaces.</LI>
 * <LI>getMethods</LI>
 * <LI>instanceOf</LI>
 * <LI>findMethod</LI>
 * </UL>
 *
 */
public class EJBClass extends EJBBase implements PviEJBClassCacheInit, Cloneable
   {
   /**
    * Holds the decoded, user-facing form of the class name, set during initialization.
    */
   private String m_name;


   /**
    * Indicate that the all modifiers apply when we do wildcard
    * searches for matching methods.
    *
    * @see #getMethods(int)
    * @see #getDeclaredMethods(int)
    * @see #getFields(int)
    */
   public final static int
      ANY_MODIFIER = -1;


   // The inspected class wrapped by this object.
   private PvInspectedClass    m_class;

   /**
    * Holds only the fields declared by this class. getFields walks the superclasses for the rest.
    */
   private Vector              m_fields = new Vector(); // of EJBField classes
   /**
    * Holds the constructors and the declared methods of this class only.
    */
   private Vector              m_methods = new Vector(); // of EJBMethod objects.

   private static final String[] m_primitiveTypeNames = {"boolean", "byte", "char", "short", "int", "long", "double", "float"};
   /**
    * Each letter is the JVM descriptor code for the primitive name at the same index in
    * m_primitiveTypeNames, so both lists must keep the same order. For example, 'D' at index 6
    * maps to "double" and 'F' at index 7 maps to "float".
    */
   private static final String   m_primitiveTypeChars = "ZBCSIJDF";

   static Class stringClass;
   static Class ejbClassClass;


   /**
    * No-arg constructor used by the cache to create new
    * instances of our class.
    */
   public EJBClass()
      {
      }

   /**
    * super gets the cache, and initFromInspectedClass stores it again together with the wrapped
    * class.
    */
   private EJBClass (EJBClassCache cache, PvInspectedClass cl)
      {
      super (cache, null);
      initFromInspectedClass (cache, cl);
      }


   EJBClass (EJBClassCache cache, Class cl)
      {
      super (cache, null);
      init (cache, cl);
      }


   EJBClass (EJBClassCache cache, String className)
      {
      // The named class is looked up with the cache's class loader.
      this (cache, new PvInspectedClass (className, cache.getClassLoader()));
      }


   /**
    * Names are collected depth first: each declared interface, then its superinterfaces, and then
    * the same for the superclass chain.
    */
   private void addInterfaceNames (
      Vector v,
      EJBClass cl)
      {
      if (cl == null)
         return;

      String[] names = cl.getDeclaredInterfaceNames();
      int count = names.length;
      for (int ndx = 0; ndx < count; ++ndx)
         {
         String name = names[ndx];
         // The contains check also stops an interface that is reached along two paths from being
         // walked twice.
         if (!v.contains(name))  // don't add same name twice...
            {
            v.addElement (name);
            addInterfaceNames (v, m_cache.getClass(name));
            }
         }

      // Now do our superclass...
      addInterfaceNames (v, cl.getSuperclass());
      }


   /**
    * Adds the matching methods of cl to v, and, if recurse is set, those of its supertypes.
    */
   private void addMethods (
      Vector v,
      EJBClass cl,
      boolean recurse,
      boolean includeConstructors,
      int modifiers)
      {
      if (cl == null)
         return;

      EJBMethod method;
      Enumeration enumeration;

      enumeration = cl.m_methods.elements();
      while (enumeration.hasMoreElements())
         {
         method = (EJBMethod)enumeration.nextElement();
         // Constructors and ordinary methods share m_methods. This equality picks only
         // constructors when includeConstructors is true and only non-constructors when it is
         // false.
         if (method.isConstructor() == includeConstructors)
            {
            // ANY_MODIFIER is tested explicitly because a method with no modifier bits set gives 0
            // against every mask, even -1, and would otherwise be dropped.
            if (modifiers == ANY_MODIFIER || (method.getModifiers() & modifiers) != 0)
               v.addElement (method);
            }
         }

      if (recurse)
         {
         // Interfaces are walked through their declared superinterfaces, and classes through their
         // superclass. Either way, the methods of the class nearer to the start are added before
         // inherited ones.
         if (isInterface())
            {
            EJBClass[] interfaces = cl.getDeclaredInterfaces();
            int count = interfaces.length;
            for (int ndx = 0; ndx < count; ++ndx)
               addMethods (v, interfaces[ndx], recurse, includeConstructors, modifiers);
            }
         else
            addMethods (v, cl.getSuperclass(), true, includeConstructors, modifiers);
         }
      }


   /**
    * Clones the EJBClass object.
    */
   public Object clone()
      {
      // The method and field lists get their own copies, but the EJBMethod and EJBField objects
      // inside them, the inspected class and the cache are shared with the original.
      try
         {
         // Clone ourselves.
         EJBClass cl = (EJBClass) super.clone();

         // Clone the method and field lists so that changes to the copy
         // don't affect the original.
         cl.m_methods = (Vector) this.m_methods.clone();
         cl.m_fields = (Vector) this.m_fields.clone();
         return cl;
         }
      catch (CloneNotSupportedException e)
         {
         return null;
         }
      }


   /**
    * Converts a string of the form &lt;java vm type name&gt; into
    * the string the user would use to represent the type.
    * <P>
    * E.g.:  input of "[Ljava.lang.String;" returns "java.lang.String[]"
    * <P>
    */
   static String decodeJavaTypeStr (
      String encodedTypeName)
      {
      // The first character is read directly, so an empty string throws
      // StringIndexOutOfBoundsException. Names that do not start with '[' are returned unchanged,
      // for example "java.lang.String".
      if (encodedTypeName.charAt(0) == '[')
         {
         int curNdx;
         int length;

         // Check if single char flag followed by optional class name
         // and '[]' entries...

         for (curNdx = 0, length = encodedTypeName.length(); curNdx < length; ++curNdx)
            {
            if (encodedTypeName.charAt(curNdx) != '[')
               break;
            }

         // If the string is made only of '[' characters, there is no element type and it is
         // returned as is.
         if (curNdx < length)
            {
            int dimensions = curNdx;
            char curCh = encodedTypeName.charAt(curNdx);
            // The class form drops the leading 'L' and the trailing ';'. For example,
            // "[[Ljava.lang.String;" becomes "java.lang.String" here, and the loop below makes it
            // "java.lang.String[][]".
            if (curCh == 'L')  // class name follows.
               encodedTypeName = encodedTypeName.substring(curNdx+1, length-1);
            else
               {
               int typeNdx = m_primitiveTypeChars.indexOf(curCh);
               if (typeNdx >= 0)
                  encodedTypeName = m_primitiveTypeNames[typeNdx];
               }

            // One "[]" is appended per leading '['. For example, "[I" has one dimension and
            // becomes "int[]".
            for (int ndx = 0; ndx < dimensions; ++ndx)
               encodedTypeName = new StringBuffer (encodedTypeName).append ("[]").toString();


            }
         }

      return encodedTypeName;
      }

   /**
    * Searches our class only, not superclasses, for the a method matching the
    * specified name and parameters.
    * <P>
    * Parameter names are specified in a format loosely based on Java method
    * prototypes.  E.g. "myMethod(java.lang.String, float, int[])".  If the
    * signature matching is unimportant, you can simply add a null parameter or
    * disregard signatures completely by just specifying the name without any
    * parentheses.
    * <P>
    *
    * @see #findDeclaredMethod(String, String[])
    */

   public EJBMethod findDeclaredMethod (String methodName)
      {
      // The method name ends at the first '(', space or tab. For example, "foo (int)" gives the
      // name "foo" and the parameter list {"int"}.
      int ndx = StringMisc.containsAnyChar (methodName,"( \t");

      if (ndx < 0)
         {
         // not good form, but allow use of this method with no parens...
         return findDeclaredMethod (methodName, (String[]) null);
         }


      String[] params = tokenizeParameterNames (methodName);

      return findDeclaredMethod (methodName.substring (0, ndx), params);
      }


   /**
    * Searches our class only, not superclasses, for the a matching method.
    * It returns the first one found.
    * <P>
    * @param methodName    The name of the method.
    * @param params        The signatures of the parameters.  Can be null.
    * @return  Returns the first matching Method object or null if not found.
    */

   public EJBMethod findDeclaredMethod (
      String methodName,
      String[] params)
      {
      return findMethod (methodName, params, false);
      }


   /**
    * Matches only by name, and only among the fields declared by the wrapped class.
    */
   Field findField (EJBField field)
      {
      Field[] fields = m_class.getDeclaredFields();
      int count = fields.length;
      String fieldName = field.getName();
      for (int ndx = 0; ndx < count; ++ndx)
         {
         if (fieldName.equals (fields[ndx].getName()))
            return fields[ndx];
         }

      return null;
      }


   /**
    * Searches our class and superclasses, for the a matching field.
    * It returns the first one found.
    * <P>
    * @param fieldName    The name of the field.
    * @return  Returns the first matching EJBField object or null if not found.
    */

   public EJBField findField (String fieldName)
      {
      // Fields of this class come before those of its superclasses, so a field hides a superclass
      // field with the same name.
      Enumeration fields = getFields();
      EJBField field;

      while (fields.hasMoreElements())
         {
         field = (EJBField)fields.nextElement();
         if (field.getName().equals (fieldName))
            return field;
         }

      return null;
      }


   /**
    * Matches by signature, and only among the methods declared by the wrapped class.
    */
   Method findMethod (EJBMethod method)
      {
      Method[] methods = m_class.getDeclaredMethods();
      int count = methods.length;
      for (int ndx = 0; ndx < count; ++ndx)
         {
         if (method.hasSameSignature (methods[ndx]))
            return methods[ndx];
         }
      return null;
      }

   /**
    * Searches our class and superclasses, for the a matching method.
    * It returns the first one found.
    * <P>
    * @param methodName    The name of the method, with or without the parameter list.
    * @return  Returns the first matching Method object or null if not found.
    */

   public EJBMethod findMethod (String methodName)
      {
      int ndx = StringMisc.containsAnyChar (methodName,"( \t");

      if (ndx < 0)
         {
         // not good form, but allow use of this method with no parens...
         return findMethod (methodName, (String[]) null);
         }


      String[] params = tokenizeParameterNames (methodName);

      return findMethod (methodName.substring (0, ndx), params);
      }

   /**
    * Searches our class and superclasses, for the a matching method.
    * It returns the first one found.
    * <P>
    * @param methodName    The name of the method.
    * @param params        The signatures of the parameters.  Can be null.
    * @return  Returns the first matching Method object or null if not found.
    */

   public EJBMethod findMethod (
      String methodName,
      String[] params)
      {
      return findMethod (methodName, params, true);
      }

   /**
    * includeSuperclasses chooses between searching only this class and searching this class
    * together with its supertypes.
    */
   private EJBMethod findMethod (
      String methodName,
      String[] params,
      boolean includeSuperclasses)
      {
      // Get the full parameter signature of each parm.
      String[] newParams = null;

      if (params != null)
         {
         newParams = new String[params.length];
         for (int ndx = 0; ndx < params.length; ++ndx)
            newParams[ndx] = fullParamTypeName (params[ndx]);
         }

      // loop through the methods looking for a method with the
      // same signatures
      Enumeration methods;
      if (includeSuperclasses)   // search super...
         methods = getMethods (methodName);
      else
         methods = getDeclaredMethods (methodName);

      // With no parameter list, the first method whose name matches wins, whatever its signature.
      // Because subclass methods are enumerated before superclass ones, that is the one nearest to
      // this class.
      if (newParams == null)
         return (methods.hasMoreElements() ? (EJBMethod) methods.nextElement() : (EJBMethod) null);

      while (methods.hasMoreElements())
         {
         EJBMethod method = (EJBMethod) methods.nextElement();
         if (method.hasMatchingSignature (methodName, newParams))
            return method;
         }

      return null;
      }

   private String fullParamTypeName (String name)
      {
      // Blanks are stripped first so that " int" from the tokenizer compares equal to "int".
      name = StringMisc.stripChars (name, " \t");
      if (name.indexOf ('.') >= 0)
         return name;

      String baseName = name.indexOf ('[') >= 0 ? name.substring (0, name.indexOf ('[')) : name;
      if (Misc.contains (m_primitiveTypeNames, baseName))
         return name;

      // A name with no dot that is not a primitive is taken to be in java.lang. For example,
      // "String" becomes "java.lang.String" and "int" stays "int".
      return new StringBuffer ("java.lang.").append (name).toString();
      }


   public Class getActualClass()
      {
      return m_class.getClassObject();
      }


   /**
    * With recurse set, the constructors of the superclasses are listed as well, after this class's
    * own.
    */
   public Enumeration getConstructors (boolean recurse)
      {
      Vector v = new Vector();
      addMethods (v, this, recurse, true, ANY_MODIFIER);
      return v.elements();
      }


   public Enumeration getDeclaredFields()
      {
      return m_fields.elements();
      }


   public String[] getDeclaredInterfaceNames()
      {
      String[] result = m_class.getInterfaceNames();
      if (result == null)
         return Misc.m_emptyStringArray;

      return result;
      }


   public EJBClass[] getDeclaredInterfaces()
      {
      return getInterfaces (getDeclaredInterfaceNames());
      }


   public String[] getDeclaredMethodNames()
      {
      return getMethodNamesFromEnum (getDeclaredMethods());
      }


   public Enumeration getDeclaredMethods()
      {
      return getDeclaredMethods (ANY_MODIFIER);
      }

   public Enumeration getDeclaredMethods (int modifiers)
      {
      Vector v = new Vector();
      addMethods (v, this, false, false, modifiers);
      return v.elements();
      }

   /**
    * Returns an enumeration of EJBMethod objects corresponding to the declared
    * methods matching the specified wildcard methodPattern.
    * <P>
    *
    * @param methodPattern    Can be a wildcard string for matching methodname.
    *
    * @return  an enumeration of EJBMethod objects.  If no matches are found,
    *        the enumeration will have no elements.  Will never be null.<P>
    */

   public Enumeration getDeclaredMethods (String methodPattern)
      {
      return new MethodNameEnumeration (this, methodPattern, false);
      }


   /**
    * Returns all fields of this class and of its superclasses.
    */

   public Enumeration getFields()
      {
      Vector v = new Vector();
      // Loop from this class up thru the super class tree,
      // collecting this fields.
      EJBClass cl = this;
      do
         {
         Enumeration fields = cl.getDeclaredFields();
         while (fields.hasMoreElements())
            v.addElement ((EJBField)fields.nextElement());

         cl = cl.getSuperclass ();
         } while (cl != null);

      return v.elements();
      }


   /**
    * This method behaves the same as getFields(), but limits the fields to
    * those matching the supplied modifiers.
    * <P>
    * This method always searches up the superclass chain.
    */

   public Enumeration getFields (int modifiers)
      {
      Vector v = new Vector();
      EJBField field;
      // Loop from this class up thru the super class tree,
      // collecting this fields.
      EJBClass cl = this;
      do
         {
         Enumeration fields = cl.getDeclaredFields();
         while (fields.hasMoreElements())
            {
            field = (EJBField)fields.nextElement();
            // A field is kept when the mask is ANY_MODIFIER or when it shares at least one modifier
            // bit with the mask.
            if (modifiers == ANY_MODIFIER || (field.getModifiers() & modifiers) != 0)
               v.addElement (field);
            }

         cl = cl.getSuperclass ();
         } while (cl != null);

      return v.elements();
      }


   /**
    * Return an array of all interfaces supported by this class.
    * This includes all interfaces supported by all superclasses
    * and all interfaces.
    */
   public String[] getInterfaceNames()
      {
      Vector v = new Vector();
      addInterfaceNames (v, this);

      // The String class is looked up once and kept, so that the array built from the vector has
      // String as its component type.
      return (String[])Misc.vectorToArray (v, stringClass != null ? stringClass : (stringClass = classForName ("java.lang.String")));
      }


   /**
    * Return an array of all interfaces supported by this class.
    * This includes all interfaces supported by all superclasses
    * and all interfaces.
    */
   public EJBClass[] getInterfaces()
      {
      return getInterfaces (getInterfaceNames());
      }


   private EJBClass[] getInterfaces (
      String[] names)
      {
      int count = names.length;
      EJBClass[] result = new EJBClass[count];
      for (int ndx = 0; ndx < count; ++ndx)
         result[ndx] = m_cache.getClass (names[ndx]);
      return result;
      }


   /**
    * Returns a name based on the name of the class that we are wrapping.
    * Each "[]" is replaced by "$A", all periods (.) are compressed out,
    * and the letter following each period is uppercased.<P>
    */
   public String getMangledName()
      {
      return getMangledName (getName());
      }


   /**
    * This is the static form, so it can be applied to any type name, including array names.
    */
   public static String getMangledName (
      String typeName)
      {
      AgoEditBuffer buf = new AgoEditBuffer (typeName);

      // Replace array brackets, then look for each period and uppercase the next letter.
      buf.replace ("[]", "$A");
      int ndx = 0;
      // "java.lang.String[]" first becomes "java.lang.String$A" and then "javaLangString$A". After
      // a delete, ndx already points at the letter that followed the dot, so the search resumes
      // there.
      while ((ndx = buf.indexOf ('.', ndx)) >= 0)
         {
         buf.delete (ndx, 1);
         // A trailing dot leaves nothing to uppercase, so the index is checked against the
         // shortened length.
         if (ndx < buf.length())
            buf.setCharAt (ndx, Character.toUpperCase (buf.charAt (ndx)));
         }

      return buf.toString();
      }


   public String[] getMethodNames()
      {
      return getMethodNamesFromEnum(getMethods());
      }


   /**
    * Return an array of method names for all methods in the enumeration
    * supporting methods.
    * Callable externally.
    */
   public String[] getMethodNamesFromEnum(
      Enumeration methodEnum)
      {
      Vector names = new Vector();
      while (methodEnum.hasMoreElements())
         {
         EJBMethod method = (EJBMethod)methodEnum.nextElement();
         names.addElement (method.getName());
         }
      return (String[])Misc.vectorToArray (names, stringClass != null ? stringClass : (stringClass = classForName ("java.lang.String")));
      }


   public Enumeration getMethods()
      {
      return getMethods (ANY_MODIFIER);
      }

   public Enumeration getMethods (int modifiers)
      {
      Vector v = new Vector();
      addMethods (v, this, true, false, modifiers);
      return v.elements();
      }


   /**
    * Returns an enumeration of EJBMethod objects corresponding to the methods
    * matching the specified wildcard methodName.
    * <P>
    *
    * @param methodName    Can be a wildcard string for matching methodname.
    *
    * @return  an enumeration of EJBMethod objects.
    */

   public Enumeration getMethods (String methodName)
      {
      return new MethodNameEnumeration (this, methodName, true);
      }

   /**
    * Returns an enumeration of EJBMethod objects corresponding to the methods
    * in this class and superclass that are not implemented in interfaces
    * supported by this class.<P>
    *
    * This method peels out those methods in this class that are supported
    * in some interface supported by this class.  Only those interfaces
    * specified are inspected.  Those methods may be inherited from
    * via superclasses but may not come from the interfaces.
    *
    * @param  classNames        A list of <b>interface</b> class names to
    *                           exclude.
    */

   public Enumeration getMethodsExcluding (String[] classNames)
      throws ClassNotFoundException
      {
      return getMethodsExcluding (classNames, (String)null);
      }


   /**
    * Returns an enumeration of EJBMethod objects corresponding to the methods
    * in this class and superclass that are not implemented in interfaces
    * supported by this class.<P>
    *
    * This method peels out those methods in this class that are supported
    * in some interface supported by this class.  Only those interfaces
    * specified are inspected.  Those methods may be inherited from
    * via superclasses but may not come from the interfaces.
    *
    * @param  classNames        A list of <b>interface</b> class names to
    *                           exclude.
    * @param  modifiers         Filter out methods that don't have at least
    *                           one of these mofifiers set.
    * @time-complexity  O(interfaces*methods) [with some Hashtable magic built in].
    */

   public Enumeration getMethodsExcluding (String[] classNames, int modifiers)
      throws ClassNotFoundException
      {
      return getMethodsExcluding (classNames, (String)null, modifiers);
      }


   /**
    * Returns an enumeration of EJBMethod objects corresponding to the methods
    * in this class and superclass that are not implemented in interfaces
    * supported by this class.<P>
    *
    * This method peels out those methods in this class that are supported
    * in some interface supported by this class.  Only those interfaces
    * specified are inspected.  Those methods may be inherited from
    * via superclasses but may not come from the interfaces.
    *
    * @param  classNames        A list of <b>interface</b> class names to
    *                           exclude.
    * @param  methodPattern     Can be a wildcard string for matching methodname.
    *                           null matches anything.
    * @time-complexity  O(interfaces*methods) [with some Hashtable magic built in].
    */

   public Enumeration getMethodsExcluding (
      String[] classNames,
      String methodPattern)
      throws ClassNotFoundException
      {
      return getMethodsExcluding (classNames, methodPattern, ANY_MODIFIER);
      }


   /**
    * Returns an enumeration of EJBMethod objects corresponding to the methods
    * in this class and superclass that are not implemented in interfaces
    * supported by this class.<P>
    *
    * This method peels out those methods in this class that are supported
    * in some interface supported by this class.  Only those interfaces
    * specified are inspected.  Those methods may be inherited from
    * via superclasses but may not come from the interfaces.
    *
    * @param  classNames        A list of <b>interface</b> class names to
    *                           exclude.
    * @param  methodPattern     Can be a wildcard string for matching methodname.
    *                           null matches anything.
    * @param  modifiers         Filter out methods that don't have at least
    *                           one of these mofifiers set.
    *
    * @time-complexity  O(interfaces*methods) [with some Hashtable magic built in].
    */

   public Enumeration getMethodsExcluding (
      String[] classNames,
      String methodPattern,
      int modifiers)
      throws ClassNotFoundException
      {
      // Every name is resolved through the cache before any filtering, and a null classNames array
      // throws here.
      int count = classNames.length;
      EJBClass[] classes = new EJBClass[count];
      for (int ndx = 0; ndx < count; ++ndx)
         {
         classes[ndx] = m_cache.getClass (classNames[ndx]);
         if (classes[ndx] == null)
            throw new ClassNotFoundException (classNames[ndx]);
         }

      return getMethodsExcluding (classNames, classes, methodPattern, modifiers);
      }


   private Enumeration getMethodsExcluding (
      String[] classNames,
      EJBClass[] classes,
      String methodPattern,
      int modifiers)
      {
      // Use a hashtable to hold the methods, keyed by the
      // method itself with the method as the value too.

      Hashtable excluded = new Hashtable();
      EJBMethod method;
      Enumeration methodEnum;
      int count = classes.length;
      // First:  add all interfaces' methods to the hash bucket
      for (int ndx = 0; ndx < count; ++ndx)
         {
         // add this interfaces
         methodEnum = classes[ndx].getMethods();
         while (methodEnum.hasMoreElements())
            {
            method = (EJBMethod)methodEnum.nextElement();
            // Each interface method is stored under itself, so that it can be found again by the
            // contains test below.
            excluded.put (method, method);
            }
         }

      // Now enumerate all the methods of the class.
      if (methodPattern == null)
         methodEnum = getMethods();
      else
         methodEnum = getMethods (methodPattern);

      Hashtable methodList = new Hashtable();

      while (methodEnum.hasMoreElements())
         {
         method = (EJBMethod)methodEnum.nextElement();
         // Hashtable.contains searches the values, not the keys, and compares with equals. Each
         // value here is the same object as its key, so whether a method counts as excluded
         // depends on EJBMethod.equals.
         if (!excluded.contains (method)
             && (modifiers == ANY_MODIFIER || (method.getModifiers() & modifiers) != 0))
            {
            methodList.put (method, method);
            }
         }

      // Methods that are equal under equals and hashCode collapse into one entry, and the
      // enumeration order is whatever the Hashtable gives, not declaration order.
      return methodList.elements();
      }


   /**
    * Return the modifier flags for this class, as returned by the
    * getModifiers() method of the encapsulated inspected class.<P>
    *
    * The java.lang.reflect.Modifier class defines the flags and
    * static methods to test for each flag.<P>
    */
   public int getModifiers()
      {
      return m_class.getModifiers();
      }


   /**
    * Returns the name of the wrapped class.
    */
   public String getName()
      {
      return m_name;
      }


   /**
    * Returns the name of the package that this class resides in.
    */
   public String getPackageName()
      {
      String name = getName();
      // A class in the default package has no dot, so null is returned. For example,
      // "java.util.Vector" gives "java.util".
      int dot = name.lastIndexOf ('.');
      if (dot >= 0)
         return name.substring (0, dot);

      return null;
      }


   /**
    * Same as getName(), but returns only the unqualified name.
    */
   public String getShortName()
      {
      String name = getName();
      int dot = name.lastIndexOf ('.');
      // For example, "java.util.Vector" gives "Vector", and "a.B$C" gives "B$C".
      if (dot >= 0)
         name = name.substring (dot + 1);

      return name;
      }

   /**
    * Returns the superclass of this class.  Returns null if there
    * is no superclass (i.e.:  this class is Object) or if this class
    * is an interface.
    * <P>
    */
   public EJBClass getSuperclass()
      {
      return m_cache.getClass (getSuperclassName());
      }


   public String getSuperclassName()
      {
      return m_class.getSuperclassName();
      }


   /**
    * Returns an array of superclass name strings, from this class's
    * superclass up through the top-level superclass.
    */
   public String[] getSuperclassNames()
      {
      // if this is interface, interfaces don't have superclasses,
      // and so we'll return an array of 0 length.  Just keep incrementing
      // in this class until we return null for superclass.
      Vector v = new Vector();
      // Each step records the superclass name of the current class, nearest first. For example,
      // java.util.Vector gives AbstractList, AbstractCollection and Object. The walk stops when
      // getSuperclass returns null.
      for (EJBClass cl = this; cl != null; cl = cl.getSuperclass())
         {
         String superclassName = cl.getSuperclassName();
         if (superclassName != null)
            v.addElement (superclassName);
         }

      String[] names = new String[v.size()];
      v.copyInto (names);
      return names;
      }


   /**
    * Called by the EJB cache objects to initialize this object from
    * the specified Class object.
    *
    * @param cache     The cache needed to initialize this object
    *                  properly.
    * @param cl        The class that is used to initialize this object.
    */
   public void init (EJBClassCache cache, Class cl)
      {
      initFromInspectedClass (cache, new PvInspectedClass (cl));
      }


   private void initFromInspectedClass (
      EJBClassCache cache,
      PvInspectedClass cl)
      {
      // m_class and m_cache must be set before setMethods and setFields, which read m_class and
      // hand m_cache to every EJBMethod and EJBField.
      m_class = cl;
      m_cache = cache;

      // The decoded form makes array classes report names such as "int[]" rather than their JVM
      // descriptor.
      m_name = decodeJavaTypeStr (cl.getName());
      setMethods();
      setFields();
      }


   /**
    * Returns true if the specified <b>Class</b> is a superclass or
    * an interface supported by this class.<P>
    *
    * Note that every class is an instance of itself.
    * For example, if you ask "Object.instanceOf(Object)" it will
    * return true.<P>
    */
   public boolean instanceOf (EJBClass cl)
      {
      if (cl == null)
         return false;

      return instanceOf (cl.m_class.getClassObject());
      }

   /**
    * Returns true if the specified Class is a superclass or an
    * interface supported by this class.<P>
    *
    * Note that every class is an instance of itself.
    * For example, if you ask "Object.instanceOf(Object)" it will
    * return true.<P>
    */
   public boolean instanceOf (Class cl)
      {
      // This is true when this class can be assigned to cl, that is, when cl is this class or one
      // of its supertypes, not the other way round.
      return cl.isAssignableFrom (m_class.getClassObject());
      }


   /**
    * Returns true if the class of the specified <b>Object</b> is a superclass
    * or an interface supported by this class.
    * <P>
    * @param object    The object whose class is tested.<P>
    * @return  true if this class is assignable to the object's class, false
    *          if it isn't or if the object is null.
    */

   public boolean instanceOf (Object object)
      {
      if (object == null)
         return false;

      // The object's runtime class is tested, so an EJBClass passed as Object tests against
      // EJBClass itself, not against the class it wraps.
      return instanceOf (object.getClass());
      }


   /**
    * Returns true if the specified String name corresponds to a class that
    * is a superclass or an interface supported by this class.<P>
    *
    * Note that every class is an instance of itself.
    * For example, if you ask "Object.instanceOf(Object)" it will
    * return true.<P>
    */
   public boolean instanceOf (String className)
      {
      // This call goes through the EJBClass overload, so a null from the cache gives false instead
      // of throwing.
      return this.instanceOf (m_cache.getClass (className));
      }


   /**
    * Returns true if this class represents an interface, as reported by
    * the encapsulated Class.
    * <P>
    */
   public boolean isInterface()
      {
      return m_class.isInterface();
      }

  /**
    * Returns true if this class represents a primitive type.  These include
    * boolean, byte, char, short, int, long, float, and double.
    * <P>
    */

   public boolean isPrimitive()
      {
      return m_class.isPrimitive();
      }


   public static void main(String[] args) {
      AGC.initFromApplication (null, null, args);
      AgoCmdLine cmdLine = AgoCmdLine.getCmdLine (args, "h", "");
      // -h prints the usage text, which then ends the process with status 1.
      if (cmdLine.hasSwitch ('h'))
         usage();

      // With a class name argument only that class is inspected. Without one, the user is prompted
      // for names until "done".
      if (cmdLine.getArgCount() > 0)
         test (cmdLine.getArgString (0));
      else
         test();

   }


   /**
    * At most one of public, protected and private is written. For example, PUBLIC|STATIC|FINAL
    * gives "public final static", because the other words follow a fixed order.
    */
   static String modifiersToVisibility(int modifiers){
      StringBuffer buf = new StringBuffer(60);

      if (Modifier.isPublic(modifiers)) {
         buf.append(" public");
      }
      else if (Modifier.isProtected(modifiers)) {
         buf.append(" protected");
      }
      else if (Modifier.isPrivate(modifiers)) {
         buf.append(" private");
      }

      if (Modifier.isAbstract(modifiers)) {
         buf.append(" abstract");
      }
      if (Modifier.isFinal(modifiers)) {
         buf.append(" final");
      }
      if (Modifier.isSynchronized(modifiers)) {
         buf.append(" synchronized");
      }
      if (Modifier.isStatic(modifiers)) {
         buf.append(" static");
      }
      if (Modifier.isTransient(modifiers)) {
         buf.append(" transient");
      }
      if (Modifier.isVolatile(modifiers)) {
         buf.append(" volatile");
      }
      if (Modifier.isNative(modifiers)) {
         buf.append(" native");
      }
      // Each word is appended with a leading space, so the result is trimmed to drop the first
      // one.
      return buf.toString().trim();
   }
   

   public void print(
      int indent)
      {
      String[] names;

      System.out.println (Misc.getIndent(indent) + "EJBClass:");

      System.out.println (Misc.getIndent(indent + 1) + "Class name:"
            + getName());
      System.out.println (Misc.getIndent(indent + 1) + "Package:"
            + getPackageName());
      System.out.println (Misc.getIndent(indent + 1) + "IsInterface:"
            + isInterface());
      System.out.println (Misc.getIndent(indent + 1) + "Superclasses:");
      names = getSuperclassNames();
      // The indent grows with each level, so the superclass chain prints as a staircase.
      for (int ndx = 0; ndx < names.length; ++ndx)
         System.out.println (Misc.getIndent(indent + 2 + ndx) + names[ndx]);
      System.out.println (Misc.getIndent(indent + 1) + "Interfaces:");
      names = getDeclaredInterfaceNames();
      for (int ndx = 0; ndx < names.length; ++ndx)
         System.out.println (Misc.getIndent(indent + 2) + names[ndx]);

      System.out.println (Misc.getIndent(indent + 1) + "All interfaces:");
      names = getInterfaceNames();
      for (int ndx = 0; ndx < names.length; ++ndx)
         System.out.println (Misc.getIndent(indent + 2) + names[ndx]);

      Enumeration methods = getMethods();
      EJBMethod method;
      System.out.println (Misc.getIndent(indent + 1) + "All methods:");
      while (methods.hasMoreElements())
         {
         method = (EJBMethod)methods.nextElement();
         method.print (indent + 2);
         }

      methods = getConstructors (true);
      System.out.println (Misc.getIndent(indent + 1) + "All constructor methods:");
      while (methods.hasMoreElements())
         {
         method = (EJBMethod)methods.nextElement();
         method.print (indent + 2);
         }

      methods = getDeclaredMethods();
      System.out.println (Misc.getIndent(indent + 1) + "Declared methods:");
      while (methods.hasMoreElements())
         {
         method = (EJBMethod)methods.nextElement();
         method.print (indent + 2);
         }

      methods = getConstructors (false);
      System.out.println (Misc.getIndent(indent + 1) + "Declared constructor methods:");
      while (methods.hasMoreElements())
         {
         method = (EJBMethod)methods.nextElement();
         method.print (indent + 2);
         }

      methods = getMethods (Modifier.PUBLIC);
      System.out.println (Misc.getIndent(indent + 1) + "All PUBLIC methods:");
      while (methods.hasMoreElements())
         {
         method = (EJBMethod)methods.nextElement();
         method.print (indent + 2);
         }

      Enumeration fields = getFields();
      System.out.println (Misc.getIndent(indent + 1) + "All fields:");
      while (fields.hasMoreElements())
         {
         EJBField field = (EJBField)fields.nextElement();
         field.print (indent + 2);
         }

      fields = getDeclaredFields();
      System.out.println (Misc.getIndent(indent + 1) + "Declared fields:");
      while (fields.hasMoreElements())
         {
         EJBField field = (EJBField)fields.nextElement();
         field.print (indent + 2);
         }

      fields = getFields (Modifier.PUBLIC);
      System.out.println (Misc.getIndent(indent + 1) + "All PUBLIC fields:");
      while (fields.hasMoreElements())
         {
         EJBField field = (EJBField)fields.nextElement();
         field.print (indent + 2);
         }
      }


   private void setFields ()
      {
      Field[] fields = m_class.getDeclaredFields();
      Field field;

      int count = fields.length;
      // The lists are emptied first so that calling init again on the same object does not
      // duplicate the fields.
      m_fields.removeAllElements();
      m_fields.ensureCapacity (count);
      for (int ndx = 0; ndx < count; ++ndx)
         {
         field = fields[ndx];
         m_fields.addElement (new EJBField (m_cache, field));
         }
      }


   private void setMethods ()
      {
      // Constructors go in first and declared methods follow. Both are kept in this one list and
      // told apart by isConstructor.
      m_methods.removeAllElements();

      // Do Constructors
      Constructor[] constructors = m_class.getConstructors();
      Constructor constructor;
      int count = constructors.length;
      m_methods.ensureCapacity (count);

      for (int ndx = 0; ndx < count; ++ndx)
         {
         constructor = constructors[ndx];
         m_methods.addElement (new EJBMethod (m_cache, constructor));
         }

      // Do regular methods
      Method[] methods = m_class.getDeclaredMethods();
      count = methods.length;
      for (int ndx = 0; ndx < count; ++ndx)
         {
         m_methods.addElement (new EJBMethod (m_cache, methods[ndx]));
         }
      }


   private static void test()
      {
      String resp;

      try {
         DataInputStream input = new DataInputStream(System.in);
         while (true) {
            System.out.print ("Enter class name to inspect: ");
            resp = input.readLine();
            // The loop ends when the user types "done". If the input ends instead, readLine
            // returns null and the resulting exception is caught below.
            if (resp.equals ("done"))
               break;
            test (resp);
            }
         }
      catch (Exception e)
         {
         e.printStackTrace();
         }
      }

   // TODO:  Might have to initialize our cache with our local type of EJBClasses as well
   // as a class and it's interfaces, and have a mapping between known class and our
   // particular class to use.
   private static void test (
      String className)
      {
      EJBClass cl;
      EJBMethod method;
      Enumeration methods;

      // Let's read the class name and ask to print it.
      try {
         DataInputStream input = new DataInputStream(System.in);
         EJBClassCache cache = EJBClassCache.getClassCache (null, null);
         cl = new EJBClass (cache, className);
         // The class is also registered with the cache under EJBClass as its wrapper type.
         cache.addClass (ejbClassClass != null ? ejbClassClass : (ejbClassClass = classForName ("com.syrorio.des.impl.ejbintrospect.EJBClass")), Class.forName (className));
         cl.print (0);

         System.out.print ("Enter class to exclude from method list: ");
         String name = input.readLine();
         if (!(name.equals ("done")))
            {
            methods = cl.getMethodsExcluding (StringMisc.toStringArray (name));
            System.out.println (Misc.getIndent(1) + "All methods excluding " + name + ":");
            while (methods.hasMoreElements())
               {
               method = (EJBMethod)methods.nextElement();
               method.print (2);
               }
            }

         while (true) {
            System.out.print ("Enter method pattern: ");
            name = input.readLine();
            if (name.equals ("done"))
               break;
            methods = cl.getMethods (name);
            while (methods.hasMoreElements())
               {
               method = (EJBMethod)methods.nextElement();
               System.out.println (method.toString());
               }
            }

         String resp;
         String resp2;
         while (true)
            {
            System.out.print ("Enter class to test that this is instance of: ");
            resp = input.readLine();
            if (!(resp.equals ("done")))
               {
               System.out.println (cl.getName() + " is instanceOf " + resp + " = " + cl.instanceOf (resp));
               System.out.print ("Enter method1 to compare: ");
               resp = input.readLine();
               if (!(resp.equals ("done")))
                  {
                  System.out.print ("Enter method2 to compare: ");
                  resp2 = input.readLine();
                  if (!(resp2.equals ("done")))
                     {
                     Enumeration enum1 = cl.getMethods (resp);
                     Enumeration enum2 = cl.getMethods (resp2);
                     EJBMethod m1 = (EJBMethod)enum1.nextElement();
                     EJBMethod m2 = (EJBMethod)enum2.nextElement();
                     if (m1 == null)
                        {
                        System.out.println (resp + ": no such method");
                        continue;
                        }
                     if (m2 == null)
                        {
                        System.out.println (resp2 + ": no such method");
                        continue;
                        }

                     System.out.println (resp + " equals " + resp2 + " = "
                           + EJBMethod.getCompareString (m1.compare (m2)));

                     continue;
                     }
                  }
               }
            while (true)
               {
               System.out.print ("Enter method possibly with param types: ");
               resp = input.readLine();
               if (resp.equals ("done"))
                  break;

               method = cl.findMethod (resp);
               if (method != null)
                  System.out.println ("Found match here or in super: " + method);
               else
                  System.out.println ("No match!");

               method = cl.findDeclaredMethod (resp);
               if (method != null)
                  System.out.println ("Found match in this class: " + method);
               else
                  System.out.println ("No match!");
               }
            // After the method lookup loop ends, the whole test returns. The earlier branches use
            // continue to ask for another instanceOf test instead.
            return;
            }
         }
      catch (Exception e)
         {
         e.printStackTrace();
         }
      }


   /**
    * Splits "name(type, type)" on '(', ',' and ')' and returns the trimmed parameter types.
    */
   private String[] tokenizeParameterNames (String methodSigStr)
      {

      // tokenize on '(', ',' and ')'
      StringTokenizer tokens = new StringTokenizer (methodSigStr, "(,)");

      String[] params;
      int count;

      count = tokens.countTokens();
      // The first token is the method name. It is consumed here so that the loop below starts at
      // the first parameter.
      tokens.nextToken ().trim();  // skip the method name

      boolean listsArgs = methodSigStr.indexOf ('(') >= 0;
      params = null;

      // A signature with parentheses always yields an array, even an empty one. "m()" gives a
      // zero-length array, which matches only no-argument methods. Only a string without '(' and
      // without commas gives null, which means any signature.
      if (count > 1 || listsArgs)
         {
         // For "m(java.lang.String, int)" the tokens are "m", "java.lang.String" and " int", so
         // count is 3 and params becomes {"java.lang.String", "int"}.
         params = new String[count - 1];
         for (int ndx = 1; ndx < count; ++ndx)
            params[ndx - 1] = tokens.nextToken ().trim();
         }
      return params;
      }


   private static void usage()
      {
      System.out.println ("Usage: jview com.syrorio.des.impl.ejbintrospect.EJBClass [-h] [class]\n\n"
         +"Switches:\n"
         +"    -h    prints this help message.\n"
         );
      // The process exits right after the help text is printed, so main never reaches the
      // inspection.
      System.exit(1);
      }

/**
 * Turns ClassNotFoundException into an unchecked error, so that the lazy Class lookups above can
 * be written inline inside expressions.
 */
static Class classForName(String className)
   {
   try
      {
      return Class.forName(className);
      }
   catch (ClassNotFoundException notFound)
      {
      throw new NoClassDefFoundError(notFound.getMessage());
      }
   }
}
