/*
 * Turns an introspected BeanInfo into a MetaData tree for the designer: a container holding one
 * DesignerDesc node with Properties, Events and Methods children. Properties come from descriptors
 * that have both a getter and a setter, with an optional customizer band; they are sorted by Msg,
 * and then the hand-made entries from BeanBaseDesc are placed at the head in their own order.
 * Events record each listener type's add method and one node per listener method, and Methods list
 * the methods that do not come from java.* classes, sorted. Static state is built lazily by
 * initialize, which buildDesc calls before anything else.
 */
package com.syrorio.des.impl.bean;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.MetaData;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class BeanDescBuilder
{
    private static final String AWT_EVENT_PKG = "java.awt.event.";
    private static final String SHR_PAGE_PKG = "com.syrorio.shr.page.";

    /**
     * Also serves as the initialized flag: while it is null, the translation table is null too.
     */
    private static BeanBaseDesc m_beanDesc;
    /**
     * Maps a property type name to the name stored as JavaClass; names that are not in the table
     * pass through unchanged.
     */
    private static Hashtable m_classTranslation;

    /**
     * Used locally to add explicit exception types to 'parent' node.
     */
    private static MetaData addException(MetaData parent, Class[] extypes, int index) {
        MetaData param = parent.addChild();
        param.setType("Exception");
        param.setValue("Type", getClassName(extypes[index]));
        return param;
    }

    private static MetaData addMethod(MetaData parent, String metatype, String nameprop, String methodname) {
        MetaData meta = parent.addChild();
        meta.setType(metatype);
        meta.setValue(nameprop, methodname);
        return meta;
    }
    
    /**
     * Child order under the method node is every Parameter, then every Exception, then a
     * ReturnInfo for non-void methods; pmds may be null.
     */
    private static MetaData addMethod(MetaData parent, String metatype, String nameprop, Method method, ParameterDescriptor[] pmds) {
        String methodname = method.getName();
        Class paramtypes[] = method.getParameterTypes();
        Class returntype = method.getReturnType();
        Class exceptiontypes[] = method.getExceptionTypes();
        MetaData meta;

        // first add the method info
        meta = addMethod(parent, metatype, nameprop, methodname);
        
        // now add the parameter info...
        for (int i=0; i<paramtypes.length;  i++) {
            addParameter(meta, paramtypes, pmds, i);
        }

        // Exception types next...
        for (int i=0; i<exceptiontypes.length;  i++) {
            addException(meta, exceptiontypes,i);
        }

        // return type if there is one...
        addReturnType(meta, returntype);

        return meta;
    }

    /**
     * Used locally to add explicit parameters to 'parent' node.
     */
    private static MetaData addParameter(MetaData parent, Class[] paramtypes, ParameterDescriptor[] pmds, int index) {
        MetaData param = parent.addChild();
        param.setType("Parameter");
        // Falls back to "param0", "param1" and so on when there are no descriptors or an entry is
        // null; a non-null pmds must be at least as long as paramtypes.
        String paramname = ((pmds != null) && (pmds[index] != null)) ? pmds[index].getName() : ("param" + index); 
        param.setValue("VarName", paramname);
        // Only parameter types are shortened, so an ActionEvent parameter reads "ActionEvent"
        // while exception and return types keep their full names.
        param.setValue("Type", getShortName(getClassName(paramtypes[index])));
        return param;
    }

    /**
     * Used locally to add the return type (if not void) to 'parent' node.
     */
    private static MetaData addReturnType(MetaData parent, Class returntype) {
        MetaData rtm = null;
        // Class.getName gives "void" for void methods, so these get no ReturnInfo, and the caller
        // receives null.
        if ((returntype != null) && (!returntype.getName().equals("void"))) {
            rtm = parent.addChild();
            rtm.setType("ReturnInfo");
            rtm.setValue("Type", getClassName(returntype));
        }
        return rtm;
    }

    /**
     * The BeanInfo and its bean descriptor must be non-null, because getCustomizerClass is called
     * on the descriptor without a check.
     */
    public static MetaData buildDesc (BeanInfo info) {
        
        initialize();
        
        MetaData container = new MetaData(); 
        BeanDescriptor bd = info.getBeanDescriptor();

        MetaData meta = container.addChild();
        meta.setType("DesignerDesc");

        // if I find a customizer, I'll use it, but via a BAND...
        Class customizerClass = bd.getCustomizerClass();
        
        // DO PROPERTIES NOW....
        MetaData props = meta.addChild();
        props.setType("Properties");
        PropertyDescriptor[] pds = info.getPropertyDescriptors();
        // Used only to compare with the loop index below, so a -1 "no default" result never
        // matches.
        int defProp = info.getDefaultPropertyIndex();

        // The customizer band sits among the properties and is sorted with them at the
        // sortChildren step below.
        if (customizerClass != null) {
            MetaData band = props.addChild();
            band.setType("BAND");
            band.setValue("Name","BeanCustomizer");
            MetaData cust = band.addChild();
            cust.setType("Property");
            cust.setValue("Msg", "Customize");
            cust.setValue("Title", "Run customizer...");
            cust.setValue("Storage", "BeanCustomizer");
            cust.setValue("SemanticDataType", "BeanCustomizer");
            cust.setValue("Argument", customizerClass.getName());
            cust.setValue("Layout", "FullWidth");
            cust.setValue("Margin", 50);
        }
        
        // Hidden properties are skipped, and so are the ones checked next.
        for (int i=0; i<pds.length; i++) {
            if (pds[i].isHidden()) {
                continue;
            } 
            // if there isnt a getX and setX skip this...
            Method readMethod = pds[i].getReadMethod();
            Method writeMethod = pds[i].getWriteMethod();
            // Read-only and write-only properties are left out, and so is the name property, which
            // is excluded when either the getter is getName or the setter is setName.
            if ((readMethod == null) || (writeMethod == null)){
                continue;
            }
            // skip the name property; the name is handled elsewhere...
            if (readMethod.getName().equals("getName") || writeMethod.getName().equals("setName")) {
                continue;
            }
            
            Class pclass = pds[i].getPropertyType();
    
            // A null property type adds no node at all for the property.
            if (pclass != null) {
                // translate to make UI standards...
                String pclassName = pclass.getName();
                // For example "int" becomes "Integer" and "java.awt.Dimension" becomes
                // "Dimension", while "java.lang.String" stays as it is.
                String tclass = (String) m_classTranslation.get(pclassName);
                if (tclass != null) {
                    pclassName = tclass;
                }
    
                Class peclass = pds[i].getPropertyEditorClass();
    
                MetaData prop = props.addChild();
                prop.setType("Property");

                // The default property (from introspection), if bound or constrained,
                // is stored as an attribute named "Default".
                if ((i == defProp) && (pds[i].isBound() || pds[i].isConstrained()) ){
                    // set default property on the meta data so that the GUI code can find it at run time...
                    props.setValue("Default", pds[i].getName());
                    // The default name and its accessor names go on the Properties node rather
                    // than the property node, and only when that property is bound or constrained.
                    props.setValue("GetMethodName", readMethod.getName());
                    props.setValue("SetMethodName", writeMethod.getName());
                }

                // Uninternationalized capitolize
                StringBuffer sb = new StringBuffer(pds[i].getDisplayName());
                // Only the first character is uppercased, so "foreground" becomes "Foreground"; an
                // empty display name throws at charAt(0).
                sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
                String displayName = sb.toString();

                // The trailing colon gives "Foreground:", and this Msg value is the sort key used
                // below.
                prop.setValue("Msg", displayName + ":");
                prop.setValue("Property", displayName);
                prop.setValue("Storage", pds[i].getName());
                prop.setValue("JavaClass", pclassName);
                if (peclass != null) {
                    prop.setValue("PropertyEditorClass", peclass.getName());
                }

                // Getters usually have no parameters, so GetMethodParams is normally absent and
                // only the name is stored.
                storeMethod(prop,readMethod,"GetMethodName","GetMethodParams");
                storeMethod(prop,writeMethod,"SetMethodName","SetMethodParams");
                // ClassName comes from the setter's declaring class, which can be a superclass of
                // the bean.
                Class declClass = writeMethod.getDeclaringClass();
                if (declClass != null) {
                    prop.setValue("ClassName", declClass.getName());
                }
                
            }
        }

        // Sorting happens before the hand-made entries go in, so those stay at the head in
        // template order and are not sorted.
        MetaData.sortChildren(props,"Msg");
        
        // use manual/hand created stuff now...
        try {
            MetaData extraInfo = m_beanDesc.getPropertyInfo();
            MetaData md = extraInfo.getFirstChild();
            MetaData insertRelativeTo = null;           
            while (md !=null) {
                // Each template child is cloned so the shared template is left unchanged; the
                // first clone goes to the head and each later one after the previous, so A, B, C
                // end up as A, B, C followed by the sorted properties.
                MetaData cl = (MetaData) md.clone();
                if (insertRelativeTo == null) {
                    props.appendHead(cl);
                } else {
                    insertRelativeTo.insertAfter(cl);
                }
                insertRelativeTo = cl;
                md = md.getNextMetaData();
            }
        } catch (Exception exx) {
            // Any failure is only printed, and the clones already inserted stay in the tree.
            AGC.printStackTrace(exx);
        }
        
        // DO EVENTS NOW....
        EventSetDescriptor[] esds = info.getEventSetDescriptors();
        MetaData events = meta.addChild();
        events.setType("Events");
        for (int i=0; i<esds.length; i++) {
            EventSetDescriptor esd = esds[i];
            String eventsetclasslong = esd.getListenerType().getName();
            String eventsetclass = getShortName(eventsetclasslong);

            Method method = esd.getAddListenerMethod();
            String methodname = method.getName();
            // Values are keyed by the short listener name, so java.awt.event.ActionListener maps
            // "ActionListener" to "addActionListener".
            events.setValue(eventsetclass, methodname);

            MethodDescriptor[] mds = esd.getListenerMethodDescriptors();
            for (int j=0; j<mds.length; j++) {
                method = mds[j].getMethod();
                MetaData event = addMethod(events, "Event", "Msg", method, mds[j].getParameterDescriptors());
                methodname = method.getName();
                // The event ID joins the dotted listener name and the method, for example
                // "java_awt_event_ActionListener_actionPerformed".
                event.setValue("Event", eventsetclasslong.replace('.','_') + "_" + methodname);
                event.setValue("EventSet", eventsetclass);
            }
        }

        // DO METHODS NOW....
        MetaData methods = meta.addChild();
        methods.setType("Methods");
        
        MethodDescriptor[] mds = info.getMethodDescriptors();
        for (int i=0; i<mds.length; i++) {
            Method method = mds[i].getMethod();
            String dec = method.getDeclaringClass().getName();
            // Methods declared in java.* classes, such as Object, are skipped, so only
            // bean-specific methods are listed.
            if (dec.startsWith("java.") == false) {
                addMethod(methods, "Method", "Method", method, mds[i].getParameterDescriptors());
            }
        }
        
        // Sort method names
        MetaData.sortChildren(methods, "Method");

        return container;

    }

    private static String getClassName(Class c)
    {
        // Builds the name with brackets, so int[][] becomes "int[][]" rather than Class.getName's
        // "[[I".
        if (c.isArray()) {
            String type = "";
            while (c.isArray()) {
                type += "[]";
                c = c.getComponentType();
            }
            type = c.getName() + type;
            return type;
        }
        return c.getName();
    }

    private static String getShortName(String name) {
        if (name != null) {
            // Only these two package prefixes are stripped; a deeper name such as
            // com.syrorio.shr.page.x.Y becomes "x.Y".
            if (name.startsWith(AWT_EVENT_PKG)) {
                return name.substring(AWT_EVENT_PKG.length());
            } else if (name.startsWith(SHR_PAGE_PKG)) {
                return name.substring(SHR_PAGE_PKG.length());
            } 
        }
        return name;
    }
    
    /**
     * Runs only once, because after the first call m_beanDesc is non-null and later calls return
     * at once.
     */
    private static void initialize() {
        if (m_beanDesc != null) {
            return;
        }

        m_beanDesc = new BeanBaseDesc();
        m_classTranslation = new Hashtable();
        m_classTranslation.put("double", "Double");
        m_classTranslation.put("int", "Integer");
        m_classTranslation.put("boolean", "Boolean");
        m_classTranslation.put("java.awt.Dimension", "Dimension");
    }

    /**
     * A null method stores nothing, and a method with no parameters stores only its name.
     */
    private static void storeMethod(MetaData prop, Method m, String nameStorage, String paramStorage) {
        if (m != null) {
            prop.setValue(nameStorage, m.getName());
            Class[] params = m.getParameterTypes();
            // Types are stored as a String[] even for one parameter, so setFont(Font) stores
            // {"java.awt.Font"}.
            if (params != null && params.length > 0) {
                String[] paramTypes = new String[params.length];
                for (int j=0; j<params.length; j++) {
                    paramTypes[j] = getClassName(params[j]);
                }
                prop.setValue(paramStorage, paramTypes);
            }
        }
    }
}
