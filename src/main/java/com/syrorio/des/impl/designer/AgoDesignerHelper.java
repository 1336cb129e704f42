package com.syrorio.des.impl.designer;

import com.syrorio.des.impl.bean.BeanLoader;
import com.syrorio.des.impl.codegen.AgoCodeGenerator;
import com.syrorio.des.impl.desutil.DesURLHelper;
import com.syrorio.des.ui.designerbase.AgsDesignerBase;
import com.syrorio.rt.application.AgfAlert;
import com.syrorio.rt.application.AgsSubprogram;
import com.syrorio.rt.gui.SysImages;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MethodMDHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.CompileCache;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/** A class with helper methods used by classes in other packages to get info
 * from class files
 */

public class AgoDesignerHelper {
    /** Flags to indicate if only abstract methods should be generated. */
    private static int ABSTRACT_ONLY = 1;
    /** Generate only public methods. */
    private static int PUBLIC_ONLY = 2;
    /** Only get methods defined in the class (not inherited). */
    private static int THIS_CLASS_ONLY = 4;
    private static String [] m_simpleTypes =
        {"boolean", "byte", "char", "short", "int", "long", "double", "float"};
    private static String m_simpleTypeChars =
        "Z, B, C, S, I, J, D, F,";
    /** Indicate the method returns a boolean value. */
    public static final int TYPE_BOOLEAN = 0;
    /** Indicate the method returns a byte value. */
    public static final int TYPE_BYTE = 1;
    /** Indicate the method returns a char value. */
    public static final int TYPE_CHAR = 2;
    /** Indicate the method returns a short value. */
    public static final int TYPE_SHORT = 3;
    /** Indicate the method returns a int value. */
    public static final int TYPE_INT = 4;
    /** Indicate the method returns a long value. */
    public static final int TYPE_LONG = 5;
    /** Indicate the method returns a double value. */
    public static final int TYPE_DOUBLE = 6;
    /** Indicate the method returns a float value. */
    public static final int TYPE_FLOAT = 7;
    
    /** Build methods (to eliminate code duplication)
     *  @param meta The metadata to add CODE tags to.
     *  @param iName the name of the interface
     *  @param subprog The subprogram to tell if something goes wrong.
     *  @param flags Flags indicating which methods should be built.
     */
    public static void buildMethods(MetaData meta, 
                                    String iName,
                                    AgsDesignerBase subprog,
                                    int flags)
    {
        Class iClass = null;
        try {
            iClass = Class.forName(iName);
        } catch (ClassNotFoundException e) {
            // try getting the class from the generated files.
            try {
                iClass = getClassFromName(iName, subprog);
            } catch (Exception exx) {
                int titleid = 5;
                int msgid = 7;
                AgfAlert.showException(
                    ((AgsSubprogram)subprog).getFrame(),
                    DesImplResources.getString(titleid),
                    DesImplResources.getString(msgid),
                    exx);
                return;
            }
        }

        if (iClass == null) {
            return;
        }

        doBuildMethods(meta, iClass, subprog, flags);
    }

    public static void doBuildMethods(MetaData meta, 
                                      Class iClass,
                                      AgsDesignerBase subprog,
                                      int flags)
    {
        boolean abstractOnly = ((flags & ABSTRACT_ONLY) != 0);
        boolean publicOnly = ((flags & PUBLIC_ONLY) != 0);
        boolean thisClassOnly = ((flags & THIS_CLASS_ONLY) != 0);

        if (abstractOnly) {
            // If we want to find abstract methods and this class isn't
            // abstract, no point in continuing!  Note that declared
            // methods from interfaces are abstract.
            int modifiers = iClass.getModifiers();
            if (! Modifier.isAbstract(modifiers)) {
                return;
            }
        }

        try {
            Method [] iMethods;
            boolean protectedOnly = false;

            if (thisClassOnly) {
                iMethods = iClass.getDeclaredMethods();
            } else {
                iMethods = iClass.getMethods();
            }

            for (int pass = 0; pass < (publicOnly ? 1 : 2); pass++) {
                if (iMethods != null) {
                    for (int i = 0; i < iMethods.length; i++) {
                        if (abstractOnly || protectedOnly || publicOnly) {
                            int modifiers = iMethods[i].getModifiers();
                            if (abstractOnly && 
                                !Modifier.isAbstract(modifiers) ||
                                publicOnly &&
                                !Modifier.isPublic(modifiers) ||
                                protectedOnly &&
                                (Modifier.isFinal(modifiers) ||
                                 !Modifier.isProtected(modifiers))) {

                                continue;
                            }
                        }
                        writeMethod(meta, iMethods[i]);
                    }
                }
                if (pass == 0) {
                    protectedOnly = true;
                    // re-get the methods--this time everything from the
                    // base class can be ignored
                    iMethods = iClass.getDeclaredMethods();
                }
            }
        } catch (Exception ex) {
            int titleid = 5;
            int msgid = 6;
            AgfAlert.showException(
                ((AgsSubprogram)subprog).getFrame(),
                DesImplResources.getString(titleid),
                DesImplResources.getString(msgid),
                ex);
        } catch (NoClassDefFoundError e) {
            int titleid = 5;
            int msgid = 8;
            AgfAlert.showException(
                ((AgsSubprogram)subprog).getFrame(),
                DesImplResources.getString(titleid),
                ((AgoRsrcMgr)DesImplResources.getIC()).buildMessage(msgid,
                        iClass.getName(), null),
                e);
        }
    }
    
    /** Create and find a class by name.  First call Class.forName() then
     * check the generated files.
     *  @param name the name of the class to find
     *  @param subprog The subprogram to tell if something goes wrong.
     *  @return The class we just loaded.
     */
    public static Class findClass(String name,
                                  AgsDesignerBase subprog)
    {
        if (name == null || name.length() == 0) {
            return null;
        }

        Class iClass = null;
        try {
            iClass = findClassForName(name);
        } catch (ClassNotFoundException e) {
            // try getting the class from the generated files.
            try {
                iClass = getClassFromName(name, subprog);
            } catch (Exception exx) {
                AgfAlert.showException(
                    ((AgsSubprogram)subprog).getFrame(),
                    SysImages.getString(1),
                    null,
                    exx);
            }
        }
        return iClass;
    }

    private static Class findClassForName(String name)
        throws ClassNotFoundException
    {
        Class iClass = null;

        try {
            iClass = Class.forName(name);
        } catch (ClassNotFoundException ex) {
            if (name.indexOf('.') < 0) {
                // Try again, but this time with java.lang prepended.
                name = new StringBuffer("java.lang.").append(name).toString();
                iClass = Class.forName(name);
            } else {
                throw ex;
            }
        }
        return iClass;
    }
    
    /** Get all interfaces for this class.
     *  @param subprog The subprogram to tell if something goes wrong.
     *  @return The interfaces for this class (could be an empty list)
     */
    public static String [] getAllInterfaces(AgsDesignerBase subprog)
    {
        ArrayList classes = new ArrayList();
        HashMap interfacesByClass = new HashMap();
        int total = getBaseClassesAndInterfaces(subprog, classes,
            interfacesByClass);

        String [] interfaces = new String[total];

        int idx = 0;
        int count = classes.size();
        for (int i = 0; i < count; i++) {
            Class [] ifaces = (Class [])
                interfacesByClass.get(classes.get(i));
            if (ifaces != null) {
                int mcount = ifaces.length;
                for (int j = 0; j < mcount; j++) {
                    interfaces[idx++] = ifaces[j].getName();
                }
            }
        }
        return interfaces;
    }

    public static void getBaseClassMethods(AgsDesignerBase subprog,
                                           HashMap methods)
    {
        // Get all methods from the _superclass_ and below.  Classes
        // will contain a list of all the _interior_ class names (not
        // including the subclass).
        ArrayList classes = new ArrayList();
        // Methods by class is the list of methods for each interior class answered above.
        HashMap methodsByClass = new HashMap();
        
        getBaseClassesAndMethods(subprog, classes, methodsByClass, true);

        int count = classes.size();
        for (int i = 0; i < count; i++) {
            ArrayList meths = (ArrayList)
                methodsByClass.get(classes.get(i));
            if (meths != null) {
                int mcount = meths.size();
                for(int j = 0; j < mcount; j++) {
                    Method meth = (Method) meths.get(j);
                    methods.put(meth.getName(), Boolean.TRUE);
                }
            }
        }
    }

    /** Get all interfaces for this class and its superclasses.  Class
     *  names are added to classes, and the interfaces of each class are
     *  stored in interfacesByClass under the class name.
     *  @param subprog The subprogram to tell if something goes wrong.
     *  @return The total number of interfaces found.
     */
    private static int getBaseClassesAndInterfaces(AgsDesignerBase subprog,
                                                   ArrayList classes,
                                                   HashMap interfacesByClass)
    {
        int total = 0;
        Class iClass = null;
        String className =
            subprog.getMetaData().getStringValue("ClassName");

        try {
            iClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // try getting the class from the generated files.
            try {
                iClass = getClassFromName(className, subprog);
            }
            catch (Exception exx) {
                Assert.exception(exx, "Couldn't find class.");
                return 0;
            }
        }

        if (iClass == null) {
            return 0;
        }

        do {
            try {
                Class [] ifaces = iClass.getInterfaces();
                if (ifaces != null) {
                    className = iClass.getName();
                    classes.add(className);
                    interfacesByClass.put(className, ifaces);
                    total += ifaces.length;
                }
            } catch (Exception e) {
                Assert.exception(e, "Problem getting interfaces from class.");
            }
        } while ((iClass = iClass.getSuperclass()) != null);

        return total;
    }

    public static void getBaseClassesAndMethods(AgsDesignerBase subprog,
        ArrayList classes, HashMap methodsByClass)
    {
        getBaseClassesAndMethods(subprog, classes, methodsByClass, false);
    }

    /** Get the classes wrapped by the given subprog, method names for each,
     *  and abstract methods for: this class, and those wrapped by 
     *  this class.
     *  @param subprog The subprogram to tell if something goes wrong.
     *  @param classes A place to store the class names
     *  @param methodsByClass A place to store methods for each class.
     */
    public static void getBaseClassesAndMethods(AgsDesignerBase subprog,
        ArrayList classes, HashMap methodsByClass, boolean excludeAbstract)
    {
        Class iClass = null;
        String [] baseClasses = subprog.getBaseClasses();
        if (baseClasses == null || baseClasses.length == 0) {
            return;
        }
        String subclassName = subprog.getMetaData().getStringValue(
            "ClassName");
        HashMap classMethods = getClassMethodsMap(subclassName, subprog,
            false, false);
        if (classMethods == null) {
            return;
        }
        int count = baseClasses.length;
        for (int i = 0; i < count; i++) {
            String className = baseClasses[i];
            ArrayList methods = getClassMethodsExcluding(className, subprog,
                true, excludeAbstract, classMethods);
            if (methods != null && methods.size() > 0) {
                methodsByClass.put(className, methods);
                classes.add(className);
            }
        }
    }

    /** Given the name of the interface, get its Class.
     *  @param iName the name of the interface
     *  @param subprog The subprogram to tell if something goes wrong.
     *  @return The class we just loaded.
     */
    public static Class getClass(String iName,
                                 AgsDesignerBase subprog)
        throws Exception
    {
        Class iClass = null;

        try {
            iClass = Class.forName(iName);
        } catch (ClassNotFoundException e) {
            // try getting the class from the generated files.
            iClass = getClassFromName(iName, subprog);
        }

        return iClass;
    }

    public static Class getClassFromName(String name,
                                         AgsDesignerBase subprog)
        throws IOException, 
               AgoHTTPStatusException, 
               AgoUnrecoverableSystemException, 
               AgoSecurityException,
               ClassNotFoundException,
               Exception
    {
        AgsDesignerBase owner = subprog.getOwnerSubprogram();
        ClassLoader beanPod = BeanLoader.getBeanLoader();
        BeanLoader beanie = ((BeanLoader) beanPod).createChildLoader();
      
        AgoCodeGenerator generator = owner.getGenerator();
        if (generator != null) {
            generator.downloadReferencedFiles(owner.getMetaData(),
                                              2,
                                              beanie);
        }

        URL classFile = null;
        CompileCache cache = owner.getCompileCache();
        classFile = cache.getClassFileURL(name);

        if (classFile != null) {
            try {
                beanie.allowDirectoryResolution(cache.getClassesDir());
                beanie.setClassDefinition(name, classFile);
                beanie.applyDefinition(name, true);
            } catch (Exception e) {
                throw e;
            }
        }

        return beanie.loadClass(name);
    }

    /** Append all methods defined in the given class to the
     *  arraylist of methods.
     *  @return If the excludeMethodsMap != null, then any methods in
     *          this map are not included in the list of methods returned.
     */
    private static ArrayList getClassMethodsExcluding(String className,
                                                AgsDesignerBase subprog,
                                                boolean excludeFinal,
                                                boolean excludeAbstract,
                                                HashMap excludeMethodsMap)
    {
        Class iClass = null;
        ArrayList methods = new ArrayList();
        try {
            iClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                iClass = getClassFromName(className, subprog);
            } catch (Exception e1) {
                return null;
            }
        }
        if (iClass == null) {
            return null;
        }
        do {
            try {
                Method[] iMethods = iClass.getDeclaredMethods();
                if (iMethods == null) {
                    return methods;
                }
                for (int j = 0; j < iMethods.length; j++) {
                    Method meth = iMethods[j];
                    // Ignore private and package scope methods.
                    int modifiers = meth.getModifiers();
                    if ((Modifier.isPublic(modifiers) ||
                         Modifier.isProtected(modifiers)) &&
                        (!excludeFinal || !Modifier.isFinal(modifiers)) &&
                        (!excludeAbstract || !Modifier.isAbstract(modifiers)) &&
                        (excludeMethodsMap == null ||
                            !excludeMethodsMap.containsKey(meth.getName())))
                    {
                        methods.add(meth);
                    }
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer(
                    "AgoDesHelper.getClassMethodsExcluding couldn't get methods from class ").
                    append(className).append(": ignoring").toString());
            }
        } while ((iClass = iClass.getSuperclass()) != null);
        return methods;
    }
    
    /** Return a HashMap containing all methods defined in the class
     *  named className and its superclasses.  The keys of the hashmap
     *  are method names.
     */
    private static HashMap getClassMethodsMap(String className,
                                              AgsDesignerBase subprog,
                                              boolean excludeFinal,
                                              boolean excludeAbstract)
    {
        HashMap classMethodsMap = new HashMap();
        ArrayList classMethods = getClassMethodsExcluding(className, subprog,
            excludeFinal, excludeAbstract, null);
        if (classMethods != null) {
            int count = classMethods.size();
            for (int i = 0; i < count; i++) {
                classMethodsMap.put(((Method) classMethods.get(i)).getName(),
                    Boolean.TRUE);
            }
        }
        return classMethodsMap;
    }

    /** Given the modifier (from the java.lang.Method), return a string
     *  indicating the method visibilty (public or protected).
     */
    public static String getMethodVisibility(int modifiers)
    {
        String modString = "";
        if (Modifier.isPublic(modifiers)) {
            modString = "public";
        } else {
            modString = "protected";
        }
        return modString;
    }
    
    /** Given the Class object associated with a parameter type,
     *  return a String representing the Class.
     *  Common cases: int -> int, java.lang.String -> String,
     *  boolean [] -> boolean[].
     */
    public static String getParameterType(Class paramType)
    {
        String type = paramType.getName();
        // Check arrays of Objects.  If not, check arrays of
        // supported simple types (boolean, byte, char, short, int
        // long, double, float).
        if (type.endsWith(";")) {
            type = type.substring(0, type.length() - 1);
        }
        
        boolean isArray = false;
        int dimCount = 0;
        while (type.startsWith("[", dimCount)) {
            dimCount++;
        }
        if (dimCount > 0 && type.startsWith("L", dimCount)) {
            type = type.substring(dimCount + 1);
            isArray = true;
        } else if (dimCount > 0) {
            String typeChar = new StringBuffer(type.substring(dimCount)).append(
                ",").toString();
            int idx = m_simpleTypeChars.indexOf(typeChar);
            if (idx >= 0) {
                idx /= 3;
                type = m_simpleTypes[idx];
                isArray = true;
            }
        }
        if (isArray) {
            for (int d = 0; d < dimCount; d++) {
                type = new StringBuffer(type).append("[]").toString();
            }
        }
        if (type.startsWith("java.lang.")) {
            type = type.substring(10);
        }
        return type;
    }

    /** Given the return type, its index, and a couple of modifiers,
     *  Get the method return statement.  The parameters int, boolean,
     *  byte, etc. all have pre-determined returns statements.
     *  @param retnType the return type of the variable
     *  @param retnIdx The index into the list of predefined return statement-able
     *         simple types.
     *  @param retnIsArray True if simple type is an array (in this case, no
     *         predefined return value).
     *  @return The return statement for the given return type, or null
     *          for a void return type.
     */
    public static String getReturnString(String retnType,
                                         int retnIdx,
                                         boolean isSimpleType,
                                         boolean retnIsArray)
    {
       String retnString = null;
       if (!retnType.equals("void")) {
           retnString = getReturnValue(retnType, retnIdx, isSimpleType,
               retnIsArray);
           if (retnString != null) {
               retnString = new StringBuffer("\treturn ").append(retnString).
                   append(";").toString();
           } else {
               retnString = new StringBuffer("\treturn (").
                   append(retnType).append(")null;").toString();
           }
       }
       return retnString;
    }

    /** Given the return type, its index, and a couple of modifiers,
     *  get the return value.  The parameters int, boolean,
     *  byte, etc. all have pre-determined return values.
     *  @param retnType the return type of the variable
     *  @param retnIdx The index into the list of predefined return statement-able
     *         simple types.
     *  @param retnIsArray True if simple type is an array (in this case, no
     *         predefined return value).
     *  @return The return value for the given return type, or null
     *          for a void return type (or an object).
     */
    public static String getReturnValue(String retnType,
                                        int retnIdx,
                                        boolean isSimpleType,
                                        boolean retnIsArray)
    {
        String retnString = null;

        if (!retnType.equals("void")) {
            if (isSimpleType && !retnIsArray) {
                switch (retnIdx) {
                    case TYPE_BOOLEAN:
                        retnString = "false";
                        break;
                    case TYPE_CHAR:
                        retnString = "'\u0000'";
                        break;
                    case TYPE_BYTE:
                    case TYPE_SHORT:
                    case TYPE_INT:
                        retnString = "0";
                        break;
                    case TYPE_LONG:
                        retnString = "0L";
                        break;
                    case TYPE_DOUBLE:
                        retnString = "0.0";
                        break;
                    case TYPE_FLOAT:
                        retnString = "0.0F";
                        break;
                }
            }
        }
        return retnString;
    }

    /** Given the name of a simple type, return its index.
     * @return The index into the list of predefined return statement-able
     *         simple types.
     */
    public static int getSimpleTypeIndex(String retnType)
    {
        int count = m_simpleTypes.length;
        for (int retnIdx = 0; retnIdx < count; retnIdx++) {
            if (retnType.equals(m_simpleTypes[retnIdx])) {
                return retnIdx;
            }
        }
        return -1;
    }

    /** Given a control that uses a list, mark whether it gets its
     *  choices from a dataset (HasDataSet).
     *  @param meta The control to mark
     */
    public static void markListForDataSet(MetaData meta)
    {
        boolean fromTable = meta.getBooleanValue("ChoicesSource", false);
        String table = meta.getStringValue("_Table");
        String exp = meta.getStringValue("Expression");
        if (!fromTable || StringMisc.isEmpty(table) || StringMisc.isEmpty(exp))
        {
            meta.setValue("HasDataSet", Boolean.FALSE);
            return;
        }
        meta.setValue("HasDataSet", Boolean.TRUE);
    }

    /** Given a type and a unique-ifier (probably, index), generate
     *  a name for the given object type using the index.  Method
     *  arguments are automatically generated by this method.
     *  It is up to the caller to provide unique index numbers.
     *  @param type the name of the type of the variable
     *  @param i A unique-ifer used in generating the name.
     *  @return A name generated for the given parameter type.
     */
    public static String nameFromType(String type, int i)
    {
        int length = type.length();
        int startNdx = type.lastIndexOf('.');
        if (startNdx < 0) {
            startNdx = 0;
        } else {
            startNdx++;
        }

        boolean isArray = true;
        int endNdx = type.indexOf('[');
        if (endNdx < 0) {
            endNdx = length;
            isArray = false;
        }

        char initialChar = Character.toLowerCase(type.charAt(startNdx));
        Integer paramNum = Integer.valueOf(i);
        String appendedText;
        if (isArray) {
            appendedText =
                new StringBuffer("Ar").append(paramNum.toString()).toString();
        } else {
            appendedText = paramNum.toString();
        }

        if (length > 1) {
            return new StringBuffer(String.valueOf(initialChar)).append(
                type.substring(startNdx + 1, endNdx)).append(appendedText).
                toString();
        } else {
            return new StringBuffer(String.valueOf(initialChar)).append(
                appendedText).toString();
        }
    }
    
    /** Given the reference to the webbase, set up a unique default name
     *  for a file, starting from startWith with any trailing digits removed.
     *  @param startWith The name with which to start searching
     *  @param webbaseURL The URL of the webbase for this program.
     *  @param path The path in which to look.
     *  @return The file name under which to store the program.
     */
     public static String setupDefaultName(String startWith, URL webbaseURL,
         String path)
     {
         return setupDefaultName(startWith, webbaseURL, path, null);
     }

    public static String setupDefaultName(String startWith, URL webbaseURL, 
        String path, String extension)
    {
        String name = null;
        
        // Strip any trailing digits from the name.
        int len = startWith.length();
        int i;
        for (i = len - 1; i > 0; i--) {
            char achar = startWith.charAt(i);
            if (!Character.isDigit(achar)) {
                break;
            }
        }
        if (i < len - 1) {
            startWith = startWith.substring(0, i + 1);
        }
        if (extension == null)
            extension = "";

        try {
            WebBase webbase = WebBase.fromURL(webbaseURL);
            name = DesURLHelper.getUniqueURLName(webbase, path, startWith,
                extension, new Vector());
        } catch (Exception ex) {
            System.out.println("AgoDesHelper.setupDefaultName got exception");
            ex.printStackTrace();
            name = "Untitled";
        }

        return name;
    }

    // The meta data for the designer control in question is the argument;
    // ds is its dataset.
    public static void updateControlDataSet(AgoDesigner des, MetaData ds, 
        MetaData meta) throws AgoException
    {
        GetNamedVarUIArg arg = new GetNamedVarUIArg(
            GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT, des,
            (GetNamedVarUI)des.getTopLevelContainer());

        String exp = meta.getStringValue("Expression");
        des.updateExpression(
            (GetNamedVar)des.getTopLevelContainer(), "Display", exp, arg);

        String valExp = meta.getStringValue("ValueExpression");
        if (valExp != null) {
            des.updateExpression(
                (GetNamedVar)des.getTopLevelContainer(), "Value", valExp, arg);
        }

        boolean autoQuery = meta.getBooleanValue("AutomaticQuery", true);
        if (!autoQuery) {
            ds.setValue("NoInitialQuery", true);
        }

        updateDataSetLinkClause(des, ds, meta);
        des.updateDataSetOrderBy(ds, arg);
        des.updateDistinct(ds);
    }

    /** Given a current control meta data and dataset, update link clause.
     *  The link clause is written onto the control meta data, which
     *  becomes the dataset's expression.
     */
    public static boolean updateDataSetLinkClause(AgiDesigner des,
        MetaData meta, String ctable, String link, MetaData cds,
        String [] containerNames, MetaData [] containerDatasets,
        String [] containerAliases)
        throws AgoException
    {
        AgiDesignerContainer tlc = des.getTopLevelContainer();
        TreeExpression e = null;
        try {
            e = ExpressionParser.fromString(link, (GetNamedVarUI)tlc, 0,
                new GetNamedVarUIArg(GetNamedVarUIArg.GETNAMEDVARS_LINK_CLAUSE,
                                     (GetNamedVarUI)des,
                                     (GetNamedVarUI)tlc));
        } catch (IOException exx) {
            Assert.exception(exx, "Can't create string buffer input stream.");
            return false;
        }
        if (e == null) {
            // the expression was invalid
            return false;
        }
        ExprName [] refVars = e.getExpressionNameRefs();
        if (refVars == null) {
            cds.setValue("Expression", e);
            meta.deleteProperty("LinkClause");
            meta.deleteProperty("LinkDependencies");
            return false;
        }
        String [] ctrTables = null;
        if (containerDatasets != null) {
            ctrTables = new String [containerDatasets.length];
            for (int i = 0; i < containerDatasets.length; i++) {
                ctrTables[i] = containerDatasets[i].getStringValue("_Table");
                if (ctrTables[i].equals(ctable)) {
                    ctrTables[i] = containerAliases[i];
                }
            }
        }
        // If a particular table.field reference is found to be
        // a part of a container, then the field now corresponds to an index
        // into the container Data Set
        String [] replacement = new String [refVars.length];
        Vector subst = new Vector();
        // field references require matching tables to the container(s)
        for (int i = 0; i < refVars.length; i++) {
            int c = refVars[i].getColid();
            if (c >= 0) { // The expressionName refers to a column.
                replacement[i] = 
                    new StringBuffer("%").append(Integer.toString(
                        subst.size())).append("%").toString();
                subst.addElement(new StringBuffer("#").append(c).append(
                    ",").append(refVars[i].getName()).toString());
                continue;
            }
            String n = refVars[i].getName();
            int index = n.indexOf('.');
            Assert.isTrue(index >= 0, 
                new StringBuffer("Invalid field reference: ").
                    append(n).toString());
            String table = n.substring(0, index);
            String fld = n.substring(index + 1);
            boolean containerField = false;
            if (ctrTables != null) {
                for (int j = 0; j < ctrTables.length; j++) {
                    if (table.equals(ctrTables[j])) {
                        int s = AgoDesigner.addFieldToDataSet(
                            containerDatasets[j], fld);
                        replacement[i] = 
                            new StringBuffer("%").append(Integer.toString(
                                subst.size())).append("%").toString();
                        subst.addElement(new StringBuffer(String.valueOf(containerNames[j])).
                            append(", new Integer(").append(s).append(")").toString());
                        containerField = true;
                        break;
                    }
                }
            }
            if (!containerField) {
                replacement[i] = n;
                AgoDesigner.addFieldToDataSet(cds, fld, (MetaData)null, true);
            }
        }
        e.substituteExpressionNames(refVars, replacement);
        int count = subst.size();
        if (count == 0) {
            cds.setValue("Expression", e);
            meta.deleteProperty("LinkClause");
            meta.deleteProperty("LinkDependencies");
            return false;
        }
        String [] s = new String [count];
        for (int i = 0; i < count; i++) {
            s[i] = (String) subst.elementAt(i);
        }
        meta.setValue("LinkDependencies", s);
        meta.setValue("LinkClause", e);
        cds.setValue("NoInitialQuery", true);
        cds.setValue("Expression", meta);
        return true;
    }


    /** Given a current control metadata, update the LinkClause for
     *  a dataset.
     */
    public static void updateDataSetLinkClause(AgoDesigner des,
              MetaData cds, MetaData meta) throws AgoException
    {
        String link = meta.getStringValue("WhereClause", null);
        if (link == null || link.length() == 0) {
            return;
        }
        String ctable = meta.getStringValue("_Table", null);
        if (ctable == null || ctable.length() == 0) {
            return;
        }
        // cds can be a report - if so, we take care of it by getting
        // the Dataset from the report (parent).
        MetaData ds = (MetaData) cds.getParent();
        updateDataSetLinkClause(des, ds, meta, ctable, link, cds);
    }
    
    public static boolean updateDataSetLinkClause(AgoDesigner des, 
        MetaData ds, MetaData meta, String ctable, String link, MetaData cds)
        throws AgoException
    {
        String [] containerNames = null;
        MetaData [] containerDatasets = null;
        String [] containerAliases = null;
    
        Object [] o = des.getContainerAliases(ds);
    
        if (o != null) {
            containerNames = (String [])o[0];
            containerDatasets = (MetaData [])o[1];
            containerAliases = (String [])o[2];
        }
        return updateDataSetLinkClause(des, meta, ctable, link, cds,
        containerNames, containerDatasets, containerAliases);
    }        

    /** Write abstract methods into the metadata.  Each method
     *  parameter and each method exception has its own metadata entry.
     */
    public static void writeAbstractMethods(MetaData meta,
                                            String iName,
                                            AgsDesignerBase subprog)
    {
        buildMethods(meta, iName, subprog, ABSTRACT_ONLY);
    }

    /** Write interface methods into the metadata.
     *  Each metadata argument (i.e., each parameter has its own
     *  metadata entry).  Method exceptions each have their own
     *  metadata entries.
     *  @param meta The metadata to add CODE tags to.
     *  @param iName the name of the interface
     */
    public static void writeInterfaceMethods(MetaData meta,
                                             String iName,
                                             AgsDesignerBase subprog)
    {
        buildMethods(meta, iName, subprog, 0);
    }

    public static void writeMethod(MetaData meta, Method method)
    {
        MetaData parameter;

        // Find or create the CODE node
        MetaData codeMeta = meta.findChild("CODE", null, null);
        if (codeMeta == null) {
            codeMeta = meta.addChild();
            codeMeta.setType("CODE");
        }
        MetaData methodMeta = codeMeta.addChild();
        methodMeta.setType("Methods");
        methodMeta.setValue("Name", method.getName());

        String retnType = method.getReturnType().getName();
        if (retnType.endsWith(";")) {
            retnType = retnType.substring(0, retnType.length() - 1);
        }
        if (retnType.startsWith("java.lang.")) {
            retnType = retnType.substring(10);
        }

        // Generate a return statement based on the return type
        // (as generically as possible).  Mostly, boolean and other simples.
        boolean isSimpleType = false;
        boolean retnIsArray = false;

        String dimensions = "";
        int dimCount = 0;
        int pos = -1;
        int retnIdx = 0;
        if (retnType.startsWith("[")) {
            retnIsArray = true;

            while ((pos = retnType.indexOf("[", pos + 1)) >= 0) {
                dimensions = new StringBuffer(dimensions).append("[]").toString();
                ++dimCount;
            }

            char arType = retnType.charAt(dimCount);
            if (arType == 'L') {
                retnType = new StringBuffer(retnType.substring(dimCount + 1)).
                    append(dimensions).toString();
            } else {
                String typeChar = new StringBuffer(retnType.substring(dimCount)).
                    append(",").toString();
                retnIdx = m_simpleTypeChars.indexOf(typeChar);
                if (retnIdx >= 0) {
                    retnIdx /= 3;
                    retnType = new StringBuffer(m_simpleTypes[retnIdx]).append(dimensions).toString();
                    isSimpleType = true;
                }
            }
        } else {
            retnIdx = getSimpleTypeIndex(retnType);
            if (retnIdx >= 0) {
                isSimpleType = true;
            }
        }

        methodMeta.setValue("Type",  retnType);

        Class [] excepTypes = method.getExceptionTypes();
        int i;
        int size = excepTypes.length;
        for (i = 0; i < size; i++) {
            parameter = methodMeta.addChild();
            parameter.setType("Exception");
            String type = excepTypes[i].getName();
            if (type.endsWith(";")) {
                type = type.substring(0, type.length() - 1);
            }
            parameter.setValue("Type", type);
        }

        methodMeta.setValue("Visibility",
                            getMethodVisibility(method.getModifiers()));

        Class [] paramTypes = method.getParameterTypes();
        int n = paramTypes.length; 
        for (i = 0; i < n; i++) {
            parameter = methodMeta.addChild();
            parameter.setType("Parameters");
            String type = getParameterType(paramTypes[i]);
            parameter.setValue("Type", type);
            parameter.setValue("Name", nameFromType(type, i + 1));
        }

        String retnString = getReturnString(retnType, retnIdx,
          isSimpleType, retnIsArray);
        if (retnString == null) {
            retnString = "";
        }

        // Now write the code
        MetaData c = methodMeta.addChild();
        c.setValue("Code", retnString);
    }

    public static AgoEditBuffer writePublicMethods(Class iClass,
        AgsDesignerBase subprog, boolean forInterface, String [] exclude)
    {
        AgoEditBuffer buf = new AgoEditBuffer();
        buf.append("\t");

        MetaData meta = new MetaData();

        doBuildMethods(meta, iClass, subprog, PUBLIC_ONLY|THIS_CLASS_ONLY);

        meta = meta.findChild("CODE", null, null);
        if (meta != null) {
            MetaData child = meta.getFirstChild();
            int count = exclude.length;
            while (child != null) {
                String name = MethodMDHelper.getName(child);
                boolean use = true;
                for(int i = 0; i < count; i++) {
                    if (name.startsWith(exclude[i])) {
                        use = 
                            false;
                      break;
                    }
                }
                if (use) {
                    buf.append(MethodMDHelper.toString(child, 
                                           forInterface, forInterface));
                    buf.append("\n\n\t");
                }
                child = child.getNextMetaData();
            }
        }

        return buf;
    }
}
