package com.syrorio.des.impl.bean;

import com.syrorio.des.impl.designer.DesImplResources;
import com.syrorio.des.impl.designer.GetNamedVarUI;
import com.syrorio.des.impl.designer.NamedVarUI;
import com.syrorio.des.impl.desutil.AgsDesignerBaseForUseInTheBuildProcessOnly;
import com.syrorio.rt.inspector.AgiEditablePropertyBag;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.exprbuild.NamedVariable;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * Bean designer helper - helps provide the results of getting/setting properties on JavaBeans at design time.
 */

public class BeanDesignerHelper {

    /**
     * Each constructor sets exactly one of these two fields. findPropertyMeta uses the MetaData
     * first.
     */
    private MetaData m_propertyMetaData;
    private AgiEditablePropertyBag m_designer;
    private AgsDesignerBaseForUseInTheBuildProcessOnly m_agsDesigner;
    private Object m_bean;
    private BeanLoader  m_loader;

    /**
     * Shared zero-length array used when no parameter types are stored.
     */
    private static String[] m_emptyStringList = new String[0];

    
    /**
     * Construct BeanDesignerHelper. The AgiEditablePropertyBag passed in must
     * be of a type that contains a MetaData object that contains descriptions of 
     * and meta-data about the properties to be set on a bean.
     */

    public BeanDesignerHelper(AgiEditablePropertyBag designer, 
                              AgsDesignerBaseForUseInTheBuildProcessOnly agsDesigner,
                              BeanLoader loader) {
        m_designer = designer;
        m_propertyMetaData = null;
        m_agsDesigner=agsDesigner;
        m_loader = loader;
    }

    public BeanDesignerHelper(MetaData prop_metadata,
                              AgsDesignerBaseForUseInTheBuildProcessOnly agsDesigner,
                                  BeanLoader loader) {
        m_propertyMetaData = prop_metadata;
        m_designer = null;
        m_agsDesigner = agsDesigner;
        m_loader = loader;
    }


    private MetaData findPropertyMeta(String name) throws Exception {
        MetaData propertyMeta;
        MetaData pi;
        if (m_propertyMetaData != null) {
            pi = m_propertyMetaData;
        } else {
            pi = m_designer.getPropertyMetaData();
        }
        // A Property child is matched on Storage first. Failing that, a BAND with that Storage
        // yields its first child.
        propertyMeta = pi.findChild("Property","Storage",name);
        if (propertyMeta == null) {
            // Possible in a band
            MetaData bandMeta = pi.findChild("BAND","Storage",name);
            if (bandMeta != null) {
                propertyMeta = bandMeta.getFirstChild();
            }
        }
        return propertyMeta;
    }
        


    private Method getMethod(MetaData propertyMeta, String methodNameProp, String methodParamsProp) throws Exception {
        
        if (propertyMeta == null) return null;

        String methodName = propertyMeta.getStringValue(methodNameProp,null);
        if (methodName == null) {
            return null;
        } else {        
            Object obj = propertyMeta.getObjectValue(methodParamsProp);
            String[] methodParamStrings;
            // Parameter types may be stored as a single String or as a String[]. Both become an
            // array here.
            if (obj instanceof java.lang.String) {
                // a single parameter type stored as a String
                methodParamStrings = new String[1];
                methodParamStrings[0] = (String) obj;
            } else {
                // parameter types stored as a String[]
                methodParamStrings = (String[]) obj;
            }
            
            if (methodParamStrings == null) {
                methodParamStrings = m_emptyStringList;
            }
            Class[] methodParams = new Class[methodParamStrings.length];
            
            for (int i = 0; i < methodParamStrings.length; i++) {
                methodParams[i] = Misc.classForName(methodParamStrings[i],m_loader);
            }
            
            // m_bean must have been set with setBean before any property lookup.
            Class c = m_bean.getClass();
            // Only public methods are found. NoSuchMethodException goes to the caller.
            return c.getMethod(methodName,methodParams);
        }
    }

    /**
     *  Get a named property from the bean.
     */
    public Object getProperty(String name) throws Exception {

    	// BeanCustomizer has no getter, so reading it gives null.
    	if (name.equals("BeanCustomizer") == true)
    	    return null;
    	else
        {
            MetaData propertyMeta = findPropertyMeta(name);
            Method method = getMethod(propertyMeta,"GetMethodName","GetMethodParams");
            if (method == null) return null;
            // The getter also uses SetMethodIndex. When present, it is passed as the only
            // argument, and it must be an Integer.
            Integer index = (Integer) propertyMeta.getObjectValue("SetMethodIndex");
            Object[] args;
            if (index == null) {
                args = new Object[0];
            } else {
                args = new Object[1];
                args[0] = index;
            }
            Object result = method.invoke(m_bean,args);
            // Special issue for Font, as Beans return a null font value, and we require a real font value
            if (result == null && method.getReturnType().getName().equals("java.awt.Font")) {
                return new Font("SansSerif",Font.PLAIN,12);
            }
            return result;
        }
    	
    }

    private Method getSetNameMethod() throws Exception{
        // Only setName(String) qualifies.
        Class[] methodParams = {Class.forName("java.lang.String")};

        Class c = m_bean.getClass();
        Method m = c.getMethod("setName",methodParams);

        return m; 
    }

    /**
     *  Does the bean have a named property?
     */
    public boolean hasProperty(String name) throws Exception {
        if (name.equals("BeanCustomizer") == true)
            return false;
        else
        {
            MetaData propertyMeta = findPropertyMeta(name);
            Method method = getMethod(propertyMeta,"GetMethodName","GetMethodParams");
            if (method == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Does the bean have a setName method so we can set the name on the bean.
     */
    public boolean hasSetName() {
        try {
            // Any lookup failure, including having no bean set, reads as false.
            return (getSetNameMethod() != null);
        } catch (Exception e) { 
            return false;
        }
    }
        
    /**
     * Set the bean the helper should be using currently.
     */
    public void setBean(Object bean){
		m_bean = bean;
    }

    /**
     * Set the bean name.
     */
    public boolean setBeanName(String name) {
        try {
            Object[] args = { name };
            // A failure in either the lookup or the setter itself returns false instead of
            // throwing.
            getSetNameMethod().invoke(m_bean,args);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     *  Set a named property on the bean to a value.
     */
    public boolean setProperty(String name, Object value) throws Exception {      
        
    	// BeanCustomizer is handled specially.
    	if (name.equals("BeanCustomizer") == true)
    	{
            // The value is ignored here; the designer is asked to refresh its properties instead.
            m_agsDesigner.updateProperties();
            return true;
        }
    	else
    	{
            MetaData propertyMeta = findPropertyMeta(name);
            Method method = getMethod(propertyMeta,"SetMethodName","SetMethodParams");
            if (method == null) return false;
            Integer index = (Integer) propertyMeta.getObjectValue("SetMethodIndex");
            Object[] args;
            if (index == null) {
                args = new Object[1];
                args[0] = value;
            } else {
                // An indexed setter takes the index first, then the value.
                args = new Object[2];
                args[0] = index;
                args[1] = value;
            }
            // An exception thrown by the setter reaches the caller wrapped in
            // InvocationTargetException.
            method.invoke(m_bean,args);
            return true;
        }
    }

    /**
     * If exactly one band descriptor is given and it has columns, builds one
     * named variable child per column; otherwise returns null.
     */

    public static NamedVarUI[] setupNamedVarChildren(GetNamedVarUI des, int id, String name, Enumeration bandDescs) {
        // Every break leaves this block and returns null.
        warnings:
        {
           if (bandDescs == null || !bandDescs.hasMoreElements()) break warnings;
      
           Object o = bandDescs.nextElement();
           if (o == null || !(o instanceof AgiBandDescriptor)) break warnings;
      
           AgiBandDescriptor b = (AgiBandDescriptor) o;
      
           // A second descriptor also gives null; only a single band qualifies.
           if (bandDescs.hasMoreElements()) break warnings;
      
           int count = b.getColumnCount();
           if (count == 0) break warnings;
      
           NamedVarUI[] namedVarChildren = new NamedVarUI[count];
      
           for (int i = 0; i < count; i++) {
              String cname = b.getColumnName(i);
              char type = b.getColumnType(i);
              // The column number, counted from 1, goes in the bits from 16 up. For example, id 5
              // and column 0 give 5 + 65536 = 65541. The variable is named "name.column".
              NamedVariable v = NamedVariable.fromData(name + "." + cname,type,id + ((i + 1)<<16),null,null,0,null);
              NamedVarUI col = new NamedVarUI(v,des,DesImplResources.getImage(DesImplResources.ColumnName),cname);
              namedVarChildren[i] = col;
           }
      
           return namedVarChildren;
        }
      
        return null;
    }

    public void updatePropertyMetaData(MetaData pi) throws AgoException {
        // For the customizer property, pass along the bean and the loader
        MetaData customizerBand = pi.findChild(null, "Name", "BeanCustomizer");
        if (customizerBand != null) {
            MetaData customizerColumn = customizerBand.findChild(null, "SemanticDataType", "BeanCustomizer");
            // Change the arguments....
            customizerColumn.setValue("Argument2", m_bean);
            customizerColumn.setValue("Argument3", m_loader);
        }
    }
}
