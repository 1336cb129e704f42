package com.syrorio.des.impl.deploy;

import com.syrorio.des.impl.bean.BeanImporter;
import com.syrorio.des.impl.codegen.AgoClassGenerator;
import com.syrorio.des.impl.codegen.AgoCodeGenerator;
import com.syrorio.des.impl.designer.AgoDesigner;
import com.syrorio.des.impl.designer.AgoDesignerContainer;
import com.syrorio.des.impl.designer.DesImplResources;
import com.syrorio.des.impl.designer.GetNamedVarUI;
import com.syrorio.des.impl.designer.GetNamedVarUIArg;
import com.syrorio.des.impl.designer.GetNamedVarUIHelper;
import com.syrorio.des.impl.designer.NamedVarUI;
import com.syrorio.des.impl.designer.TableVarUI;
import com.syrorio.des.impl.desutil.DesURLHelper;
import com.syrorio.des.impl.desutil.FieldReference;
import com.syrorio.des.impl.ejbcodegen.EJBGeneratorBase;
import com.syrorio.des.impl.ejbcodegen.EntityHomeGenerator;
import com.syrorio.des.impl.ejbcodegen.EntityObjectGenerator;
import com.syrorio.des.impl.ejbcodegen.HomeGenerator;
import com.syrorio.des.impl.ejbcodegen.ObjectGenerator;
import com.syrorio.des.impl.ejbcodegen.SessionHomeGenerator;
import com.syrorio.des.impl.ejbcodegen.SessionObjectGenerator;
import com.syrorio.des.impl.ejbintrospect.EJBAssemblyDesc;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBBeans;
import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBDeployerRSrc;
import com.syrorio.des.impl.ejbintrospect.EJBDeploymentDesc;
import com.syrorio.des.impl.ejbintrospect.EJBEntityBean;
import com.syrorio.des.impl.ejbintrospect.EJBEnvProperty;
import com.syrorio.des.impl.ejbintrospect.EJBEnvironment;
import com.syrorio.des.impl.ejbintrospect.EJBField;
import com.syrorio.des.impl.ejbintrospect.EJBFieldRef;
import com.syrorio.des.impl.ejbintrospect.EJBFieldRefs;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBIntrospectRSrc;
import com.syrorio.des.impl.ejbintrospect.EJBJarDesc;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBMethodPermission;
import com.syrorio.des.impl.ejbintrospect.EJBMethodPermissions;
import com.syrorio.des.impl.ejbintrospect.EJBMethodRef;
import com.syrorio.des.impl.ejbintrospect.EJBMethodRefs;
import com.syrorio.des.impl.ejbintrospect.EJBRef;
import com.syrorio.des.impl.ejbintrospect.EJBRefs;
import com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface;
import com.syrorio.des.impl.ejbintrospect.EJBResourceRef;
import com.syrorio.des.impl.ejbintrospect.EJBResourceRefs;
import com.syrorio.des.impl.ejbintrospect.EJBRoleRef;
import com.syrorio.des.impl.ejbintrospect.EJBRoleRefs;
import com.syrorio.des.impl.ejbintrospect.EJBRoles;
import com.syrorio.des.impl.ejbintrospect.EJBSessionBean;
import com.syrorio.des.impl.ejbintrospect.EJBTransaction;
import com.syrorio.des.impl.ejbintrospect.EJBTransactions;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.des.impl.ejbintrospect.PvEJBNamedVarUIArg;
import com.syrorio.des.impl.ejbmisc.EJBMisc;
import com.syrorio.des.impl.ejbpc.PvEJBProtocolCompiler;
import com.syrorio.des.impl.ejbpc.PvEJBProtocolCompilerFactory;
import com.syrorio.des.impl.ejbpc.PviEJBProtocolCompiler;
import com.syrorio.des.impl.ejbvalidator.EJBValidator;
import com.syrorio.des.impl.jarconverter.JarConverter;
import com.syrorio.des.impl.misc.JarHelper;
import com.syrorio.rt.application.AgfAlert;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoEmptyEnumeration;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.PvIdentifierManager;
import com.syrorio.rts.rtsutil.Table;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.MultiSrcResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.ErrorDesc;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.shr.util.ReferencedFile;

import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
Generates the compilable support classes for the beans of an EJB jar and
builds the runtime meta data from the deployment plan and the jar's
meta data.
 */


public class EJBDeplHelper implements GetNamedVarUI {

  private boolean m_debug     = false;
  private boolean m_oldWay    = false;

  private String        m_ejbClientJar;  // from ejb-client-jar element of the jar descriptor

	private Jar           m_ejbJar;                           // the ejb jar - bean meta data
  private MetaData      m_ejbJarMeta;  // m_ejbJar.getMetaData()
	private EJBJarDesc    m_ejbJarDesc;                       // EJB deployment meta data
	private EJBDeploymentDesc m_ejbDeplDesc;  // EJB XML import tree

	private MetaData      m_meta;         // The meta data associated with the "ejbJar" XML
	private MetaData      m_xmlMeta;      // the meta data associated with XML import into tree
	private MetaData      m_runMeta;      // the meta data associated with runtime EJB data
	private MetaData      m_desMeta;      // the meta data associated with EJB design time props

	private boolean       m_active;

  private AgoEditBuffer m_errorDuringInit;

  // true when the ejb jar named in the plan is a file on the local disk
	private boolean       m_ejbJarIsOnDisk;


	/**
	 * Bean name mapped to a map from mangled method name to an Integer transaction attribute.
	 */
	private HashMap       m_transactionList;  // methods that have transactional support

	private CompileCache  m_compileCache;

	protected Vector		m_lastModTimes;

	private URL						m_webbaseURL;
	private PvClassLoader m_desClassLoader;  


  private GetNamedVarUI  m_getNamedVarUI;
  private GetNamedVar    m_getNamedVar;

  private boolean        m_showPrompts;

	private AgiMessageDisplay		m_messageDisplay;

	private AgoRsrcMgr	m_ic;
  private Frame m_frame;  // the parent frame 

  private JarHelper m_jarHelper; // small helper object

  private String        m_ejbJarName;
  private String				m_ejbJarFileName;	//	can be full or relative
  private String        m_deployedObjectName;

	/**
	 * Bean name mapped to the mangled name and ordinal pairs built by addDesMethodsList.
	 */
	private HashMap       m_desMethodsMap;
  private HashMap       m_beansDesMetaMap;



	private boolean       m_usingAltDD;


	private ArrayList     m_excludedBeanRefClasses;
	private ArrayList     m_excludedJars;

	private String        m_parentName;

  private boolean m_stripLinkedEjbRefs;
  private boolean m_mustUploadClientJar = true; // will get set false if we have ear file
  private Archive m_archive; // the current ejb jar

  private String m_compileClassPath;
	private long m_timeStart; //debugging
	private long m_timeLast; //debugging
	private long m_timeCurr; //debugging

 /**
  * Upper limit for the source path length estimated in generateClass.
  */
 private static int MAX_PATH_LEN = 243;


  /**
   * A field whose type is in this list gets Type 0 in fillInField. Anything else is treated as
   * serializable, a bean reference or a compound type.
   */
  private static String[] KNOWN_TYPES = { "int", "short", "byte", "long", 
                                          "double", "float", "boolean",
                                          "java.lang.String",
                                          "java.lang.Integer",
                                          "java.lang.Short",
                                          "java.lang.Byte",
                                          "java.lang.Long" ,
                                          "java.lang.Double" ,
                                          "java.lang.Float" ,
                                          "java.math.BigDecimal" ,
                                          "java.lang.Boolean", 
                                          "java.sql.Time" ,
                                          "java.sql.Date" ,
                                          "java.sql.Timestamp" ,
                                          "java.util.Date" };

  private String[] typeNames = { "boolean", "char",   "byte", 
                                 "short",   "int",    "long",
                                 "float",   "double", "byte[]",
			         "java.lang.String", "java.lang.Number", 
                                 "java.sql.Date",  "java.sql.Time",
			         "java.sql.Timestamp", "java.lang.Boolean", 
                                 "java.lang.Char", "java.lang.Byte",
			         "java.lang.Short", "java.lang.Integer",
			         "java.lang.Long",  "java.lang.Float", 
			         "java.lang.Double", "java.math.BigDecimal", 
			         "java.math.BigInteger", "java.util.Date" };

  // type codes matching typeNames entry by entry
  private char[] typeCodes = {'b', 'c', 'B', 's', 'i', 'l', 'f', 'd', 
			    'y', 'S','N',  'D', 't',  'T', 
                            // object wrappers use the same codes as the primitives
			    'b', 'c', 'B', 's', 'i', 'l', 'f', 'd',
				'N','N','D'};

  /**
   * The index is the type number returned by EJBEnvProperty.getType().
   */
  public static final String envEntryTypes[] = {
    "java.lang.Boolean", "java.lang.String", "java.lang.Integer",
    "java.lang.Float", "java.lang.Double",
    "java.lang.Byte", "java.lang.Short", "java.lang.Long"
  };

/**
Makes sure we have all the "DataSet" fields for a new bean
@param bean used for getting information about Enterprise Beans
@param beanMeta Bean metadata, added to with our data
@param desMeta Meta Data for the bean design information
@throws AgoException
 */

  private void addBeanDatasets(EJBBean     bean,
			       MetaData   beanMeta,
			       MetaData   desMeta) throws AgoException {

    // Datasets are built only for entity beans with persistence type 1.
    if(!(bean instanceof EJBEntityBean)) return;
    if(((EJBEntityBean)bean).getPersistenceType() != 1) return;

    boolean hasDatasets = false;
    MetaData fldMeta = desMeta.findChild("fieldMap", null, null);
    String tabName = desMeta.getStringValue("dataSrcTable", null);

    WebBase wb = WebBase.fromURL(m_webbaseURL);

    // A missing table is reported, but the method goes on without creating any datasets.
    if (tabName == null) {
      m_messageDisplay.displayError((Throwable) null,
				    m_ic.buildMessage(41,
						      bean.getName(),
						      (Object[]) null));
      desMeta.DEBUGDump();

    }
    
    if (fldMeta != null && tabName != null) {

			Table tab = wb.getTable(tabName);
			Enumeration e = new MetaDataTypeEnumeration(fldMeta, "fieldMapping", true, false);
			
			while (e.hasMoreElements()) {
	
	  		MetaData fld = (MetaData) e.nextElement();
	  		String col = fld.getStringValue("columnName", null);
	  		
	  		if (col != null) {
	  			
	    			// Each mapped field takes its Java type and read-only state from the table
	    			// column. Auto-increment columns also count as read-only.
	    			FieldReference fr = new FieldReference(tab, col);
	    			Field f = fr.getField();
	
	    			fld.setValue("JavaDataType", f.getJavaType());
	    			fld.setValue("ReadOnly", f.isReadOnly() || f.isAutoInc());
	
	  		}

			}  // end field iteration

			MetaData ds;

			ds = addDataSet(bean, beanMeta, desMeta, tabName, "EJBBeanDataset");
			if (ds != null) hasDatasets = true;
			ds = addDataSet(bean, beanMeta, desMeta, tabName, "EJBPKeyDataset");
			if (ds != null) hasDatasets = true;

			EJBClass home = bean.getHomeInterface();

			e = home.getMethods("find*"); // get all EJBMethods which match "find*"


			while (e.hasMoreElements()) {
	  			
				EJBMethod mdMethod = (EJBMethod)e.nextElement();

	  		// findByPrimaryKey gets no dataset of its own.
	  		if (mdMethod.getName().equals("findByPrimaryKey")) continue;

	  		String mangledName =  mdMethod.getMangledName();

	  		if (!Misc.emptyString(mangledName)) {

				  ds = addDataSet(bean, beanMeta, desMeta, tabName, mangledName);
				  if (ds != null) hasDatasets = true;

	  		}			

			}

  	}

	// fixupDataSet runs only when at least one dataset was kept.
	if(hasDatasets) AgoDesignerContainer.fixupDataSet(wb, beanMeta,  beanMeta);
  }


/**
Add xml meta to represent a reference to a bean, a child of parent type
"bean". This adds "beanReferenceList" and "beanReference" elements to
subBeanMeta
@param subBeanMeta the "bean" meta data
@param refName name of the bean reference
@return the new refMeta object.
 */

  private MetaData addBeanRefMeta(MetaData subBeanMeta, String refName) { 

    MetaData beanRefMeta = getMetaData(subBeanMeta, "beanReferenceList");
    MetaData newBeanRefMeta = beanRefMeta.findChild("beanReference", "name", refName);

    if (newBeanRefMeta == null) { 
      newBeanRefMeta = beanRefMeta.addChild();
      newBeanRefMeta.setType("beanReference");
      newBeanRefMeta.setValue("name", refName);
    }
    return newBeanRefMeta;
  }


/**
Add the bean refs belonging to bean to the map of refs to links.
@param bean bean to be examined
@param beanMeta
@param beansAr array of beans in this jar
@param beanToJNDIMap bean to jndi map
@param beanRefToLinkMap
 */

  private void addBeanRefToMap(EJBBean bean, MetaData beanMeta,
			       ArrayList beansAr, HashMap beanToJNDIMap, 
                               HashMap beanRefToLinkMap) throws AgoException {

    EJBRefs beanRefs = bean.getEJBRefs();
    ArrayList beanRefAr = null;

    if (beanRefs != null) {

            Enumeration ejbRefs = beanRefs.getEJBRefs(); // enumeration of EJBRef objects 

            if (ejbRefs.hasMoreElements())
          beanRefAr = Misc.enumToArrayList(ejbRefs);
    }

    if (beanRefAr == null) return;

    MetaData subBeanMeta = beanMeta.findChild("bean", null, null);
    MetaData beanRefMeta = subBeanMeta.findChild("beanReferenceList", null, null);
    ArrayList beanRefMetaAr = null;

    if (beanRefMeta != null) {

      Enumeration beanRefMetaEnum = new MetaDataTypeEnumeration(beanRefMeta, 
								"beanReference",
								false,
								false,
								true);
      beanRefMetaAr = Misc.enumToArrayList(beanRefMetaEnum);
    }

    int count = beanRefAr.size();

    for (int i = 0; i < count; i++) {

      EJBRef beanRef = (EJBRef)beanRefAr.get(i);
      String refName = beanRef.getName();
      String refLink = beanRef.getReferencedBeanLink();

      if (refLink != null) {

	              if (findBeanByName(beansAr, refLink) == null) { // if bean not found 
		                  MetaData newBeanRefMeta = addBeanRefMeta(subBeanMeta, refName);
		                  Object[] o = {m_ejbJarName, bean.getName(), refName, refLink, newBeanRefMeta, Boolean.FALSE, m_xmlMeta, beanRef};
		                  // The key is link@@jar@@bean, for example "Other@@a.jar@@Caller". Only
		                  // links that point outside this jar are recorded. Index 4 holds the
		                  // reference meta that is created for them here.
		                  beanRefToLinkMap.put(refLink + "@@" + m_ejbJarName + "@@" + bean.getName(),  o);
                  }

      } else {

    	          MetaData beanRefMetaEntry = null;

    	          // An unlinked reference must already have a design entry with the same name. If
    	          // it has none, deployment stops with an exception.
    	          if ((beanRefMetaEntry = findBeanRefByName(beanRefMetaAr, refName)) == null)
		              throw new AgoException("EJB " + bean.getName() + 
					     " contains an unresolved ejb-ref to " + refName);
                  Object[] o = {m_ejbJarName, bean.getName(), refName, refLink, beanRefMetaEntry, Boolean.FALSE, m_xmlMeta, beanRef};
                  // Unlinked references are keyed by the reference name instead of a link, with
                  // the same @@ layout.
                  beanRefToLinkMap.put(refName + "@@" + m_ejbJarName + "@@" + bean.getName(),  o);
      }
    }
  }


/**
Add all the "bean" elements for session and entity beans. Take out the old
meta data from m_xmlMeta and check the names against a newly generated
beans.
 */

  private void addBeans()  throws AgoException {


    HashMap oldBeans = new HashMap();// create a hashmap containing old meta data

    MetaData beansMeta = getMetaData(m_xmlMeta, "beansList"); // get old meta data

    // Entity and session beans share one map, so a bean name is expected to be unique across both
    // kinds.
    extractList(beansMeta, oldBeans, "entity", "beanName", "bean", false); // fill old bean hashmap with info stored in  beans
    extractList(beansMeta, oldBeans, "session", "beanName", "bean", false);


    EJBBeans beanses = m_ejbJarDesc.getEJBBeans();
    if(beanses == null) return;


    ArrayList newBeans = new ArrayList();     // create array list

    Enumeration beansEnum = beanses.getEJBBeans(); // It's an enumeration of EJBBeans instances
    while(beansEnum.hasMoreElements()) {
      EJBBean bean = (EJBBean) beansEnum.nextElement();

      String beanName = bean.getName();    
      newBeans.add(beanName); // add it to new beans array lst 


      // attempt to get old meta data called beanName
      MetaData beanMeta = (MetaData)oldBeans.get(beanName); 

      MetaData subBeanMeta = null;

      if (beanMeta == null) {

        beanMeta = beansMeta.addChild();
        beanMeta.setType(getBeanType(bean)); // add a child called "entity" or "session" to beans list
        subBeanMeta = beanMeta.addChild();
        subBeanMeta.setType("bean");
        subBeanMeta.setValue("beanName", beanName);  // beanName is a property of subBeanMeta

      } else {

	      // An existing bean is matched through its "bean" child, because extractList stored the
	      // outer entity or session node.
	      subBeanMeta = beanMeta.findChild("bean", "beanName", beanName);  // find the "bean" child with this beanName
      }

      String data = (String)subBeanMeta.getObjectValue("beanJNDIName");  // get any stored jndi name

      generateDesignEnvEntries(bean, subBeanMeta, false);

      if (bean instanceof EJBEntityBean) { // do this only for entity beans

        addFields((EJBEntityBean)bean, beanMeta);

        addFinders((EJBEntityBean)bean, beanMeta);

      }
    }

    // take out the old beans that are no longer in the jar
    removeNodes(beansMeta, newBeans, oldBeans, "bean", "beanName");  
  }

    /**
    Add the specified data set to a bean.
    @param bean
    @param beanMeta
    @param desMeta
    @param tableName
    @param datasetName
    @throws AgoException
    @return the new dataset or null if it wasn't required
    */

  private MetaData addDataSet(EJBBean bean, MetaData beanMeta, MetaData desMeta,
			      String tableName, String datasetName) throws AgoException {

    // The dataset is created up front and removed again if it is not needed or if filling it
    // fails. beanMeta never keeps a half-filled dataset.
    MetaData ds = AgoDesigner.createDS(beanMeta, tableName, datasetName);
    boolean DSNeeded;

    try {

             DSNeeded = updateDataSet(ds, bean, desMeta);

             if (!DSNeeded){
                   ds.remove();
                   return null;
             }

    } catch(AgoException e) {
		          ds.remove();
		          throw e;
    }
    return ds;
  }


/**
Add method mangles to current map
@param beanName generate bean data on this bean
@param methodsMap replace existing the method map
 */

  private void addDesMethodsList(String beanName, HashMap methodsMap) {

    // The result is a flat array of pairs laid out as [name0, "0", name1, "1", ...], so its length
    // is twice the number of methods. For example, keys {"a", "b"} give ["a", "0", "b", "1"].
    // Ordinals follow the HashMap key order, which is not the order of declaration. getMethodIndex
    // and the EJBMethodCount value in setRuntimeBeanMeta depend on this pair layout.
    Iterator methIter = methodsMap.keySet().iterator(); // get method iterator
    int count = methodsMap.size() * 2; // get length = number of method sigs
    String mangledMethodNames[] = new String[count];   // string array big enough to hold them all
    // store mangled names followed by ordinal value
    for (int i = 0; i < count; i += 2) { // for each method sig in arry
      mangledMethodNames[i] = (String)methIter.next(); // place the mangled name
      mangledMethodNames[i + 1] = String.valueOf(i / 2); // ordinal of the method
    }
    m_desMethodsMap.put(beanName, mangledMethodNames); // places a hashmap entry beanname> methodarray
  }


/**
Add field metadata to the bean, reusing the old meta data where present.
@param bean
@param beanMeta
 */

  private void addFields(EJBEntityBean bean, MetaData beanMeta)  throws AgoException {

    HashMap oldFields = new HashMap(); // old map of fields for this bean
    MetaData fieldsMeta = getMetaData(beanMeta, "fieldMap"); // attempt to get it if it's not create.
    extractList(fieldsMeta, oldFields, "fieldMapping", "name");  // fill the hashmap with old data

    EJBFieldRefs fieldses = bean.getFieldRefList();  // get EJBFieldRefs object from bean
    if(fieldses == null) {
      m_errorDuringInit.append("Warning: no fields found in bean '" +
				bean.getName() + "'.\n");
      return;
    }


    ArrayList newFields = new ArrayList(); // new fields - for bean
    Enumeration fieldRefs = fieldses.getFieldRefs(); // Enumeration of fields

    while(fieldRefs.hasMoreElements()) { // Goes through the field references

      EJBFieldRef field = (EJBFieldRef)fieldRefs.nextElement();
      String fieldName = field.getName(); // get a name
      newFields.add(fieldName); // place it in new fields
      EJBField bp = field.getField();
      if(bp == null) {
	m_errorDuringInit.append("Invalid field '" + fieldName +
				  "' not found in bean '" + bean.getName() + "'.\n");
	return;
      }
      MetaData fieldMeta = (MetaData)oldFields.get(fieldName);
      if (fieldMeta == null) fieldMeta = fieldsMeta.addChild(); // add child, because it is not found
      fillInField(fieldMeta, fieldName, bp, false );
    }

    if (bean.getPersistenceType() == 1) {
      markPrimaryKey(bean, fieldsMeta, false);
    }
    removeNodes(fieldsMeta, newFields, oldFields, "fieldMapping", "name");
  }

    /**
    Add the mapped columns of the fields to the specified dataset.
    In a primary key dataset an unmapped basic field is an error.
    @return true if any column was added
    */

    private boolean addFieldsToDataset(MetaData ds, MetaData fldMeta, boolean pkDataset) throws AgoException {

      boolean needed = false;
      Enumeration e = new MetaDataTypeEnumeration(fldMeta, "fieldMapping", true, false);
      
      while (e.hasMoreElements()) {

      MetaData fld = (MetaData) e.nextElement();
      String   col = fld.getStringValue("columnName", null);

      if (col == null) {

          int iType = fld.getIntValue("Type", 0);
          // In the primary key dataset, a field of a basic type (Type 0) must be mapped to a
          // column. Unmapped fields of other types are skipped.
          if (iType == 0 && pkDataset) {
            throw new AgoException(EJBDeployerRSrc.getIC(), EJBDeployerRSrc.ERROR_PK_FIELD_UNMAPPED);
          }
          continue;
        
      }

      int idx = AgoDesigner.addFieldToDataSet(ds, col, (MetaData[]) null, false);
      
      // Separate properties let the same fieldMapping hold its position in both the bean dataset
      // and the key dataset.
      if (idx >= 0) {
        if (!pkDataset) {
          fld.setValue("Index", idx);
        } else {
          fld.setValue("PKIndex", idx);
        }
      }      

    	// Any mapped column makes the dataset needed, even if addFieldToDataSet returned a
    	// negative index.
    	needed = true;
      }
      return needed;
    }


/**
Add finder meta data to the bean.
@param bean
@param beanMeta
 */

  private void addFinders(EJBEntityBean bean, MetaData beanMeta) {

   HashMap oldFinders = new HashMap(); // new hashmap of finders
   MetaData findersMeta = getMetaData(beanMeta, "finderMethodsList"); // attempt to get the list of finder methods
   // else create the new one
   extractList(findersMeta, oldFinders, "finderMethod", "name", null, true );

  // gets a home interface for this bean
  EJBClass homeI = bean.getHomeInterface();
  Enumeration finders = null;

  if (homeI != null)
	 	finders = homeI.getMethods("find*");
  else
  	finders = new AgoEmptyEnumeration();

  HashMap mangledNames = new HashMap(); // signature to mangled name
  ArrayList finderSigs = disambiguateMethodList(finders, mangledNames );

  ArrayList newFinders = new ArrayList();


  int count = finderSigs.size();

  for (int i = 0; i < count; i++) { // go through the find methods

    String finderSig = (String)finderSigs.get(i);
    
    // The bare form appears when findByPrimaryKey was the only finder with that name.
    if(finderSig.equals("findByPrimaryKey") ||
       finderSig.equals("findByPrimaryKey()") )
          continue;

    String mangledName = (String)mangledNames.get(finderSig);

    // Finders are tracked by mangled name, matching the keys extractList built for oldFinders.
    newFinders.add(mangledName);

    getFinderNode(findersMeta, mangledName, finderSig, true);

  }

 removeNodes(findersMeta, newFinders, oldFinders, "finderMethod", "name");
}


/**
Add the extension to the jar name.
@param name jarName
@return name + .jar
*/
  public static String addJarExtension(String name) {
    // The test ignores case: "a.JAR" is unchanged, "a" becomes "a.jar", and null is returned as
    // is.
    if (name != null && !name.toLowerCase().endsWith(".jar")) {
      name += ".jar";
    }
    return name;
  }


/**
Adds a jar object after removing untyped entries.
@param jarMeta the jar objects meta data
*/
  public static void addJarToMeta(MetaData jarMeta,
				  URL jarURL, String sourceJarName) {

    // Untyped entries are removed before the Media and Jars entries are added.
    Enumeration e = new MetaDataTypeEnumeration(jarMeta, null, false, false, true);  


    while (e.hasMoreElements()) {

      MetaData entry = (MetaData)e.nextElement();

      if (StringMisc.isEmpty(entry.getType())) {

  			entry.remove();

      }

    }

    MetaData entryMeta = jarMeta;  // set up meta data 

    // create metadata
    entryMeta = JarHelper.addItemToMetaData("Media", null,
                                            AGC.getMediaPath(),
                                            entryMeta);

    entryMeta = JarHelper.addItemToMetaData("Jars", null,
                                            AGC.getJarObjectsPath(),
                                            entryMeta);

    String contentType = null;
    try {
    	contentType = AgoURLHelper.getContentType(jarURL);
    } catch(Exception ex) {}

    // The content type falls back to the imported-jar type when the lookup fails or returns
    // content/unknown.
    if (contentType == null || contentType.equals("content/unknown")) {    
    	contentType = ContentType.setSubtype("application/x-silver-imported-jar", "EJBJar");
    }

    entryMeta = JarHelper.addItemToMetaData(sourceJarName, contentType,
                                            AGC.getJarObjectsPath() + sourceJarName,
                                            entryMeta);

  }


/**
Add all relevant methods to the meta data map.
@param aClass the class whose methods you want
@param methodsMap the map (typically per bean) with the meta data
 */

  private void addMethodsToMap(EJBClass aClass, HashMap methodsMap) throws AgoException {
    try {
      // Methods inherited from EJBObject are left out. The values are null placeholders, which
      // updateMetaData later replaces with role lists.
      String exclude[] = {"javax.ejb.EJBObject"}; // methods inherited from this interface are left out

      Enumeration iEnum = aClass.getMethodsExcluding(exclude, 1);

      // while there are more methods 
      while (iEnum.hasMoreElements()) {

          EJBMethod meth = (EJBMethod)iEnum.nextElement();  // next EJBMethod instances
          String mangledMethodName = meth.getMangledName();
          methodsMap.put(mangledMethodName, null);
      }

      // remove() is excluded along with the other EJBObject methods, so the no-argument one is
      // added back. Only the first match is taken.
      if (aClass.instanceOf(exclude[0])) { // an EJBObject still gets the no-argument remove()

        Enumeration e = aClass.getMethods("remove"); 

        while (e.hasMoreElements()) { // if there are more methods

    		EJBMethod meth = (EJBMethod)e.nextElement(); // move forward with the enumeration

        if(meth.getParameterCount() == 0) {
          methodsMap.put(meth.getMangledName(), null);
	        break;
    		}
      }
    }
    } catch(Exception e) {
        AgoException.rethrow(e, null);
    }
  }



/**
Add the roles to the meta data
@param desMeta design time meta data
@param app the assembly descriptor
 */

  private void addRoles(MetaData desMeta, EJBAssemblyDesc app)  {

    HashMap oldRoles = new HashMap();
    MetaData rolesMeta = getMetaData(desMeta, "roleMap");
    extractList(rolesMeta, oldRoles, "roleMapping", "name");

    if (app == null)   return;

    EJBRoles roleList = app.getRoleList();  // array of roles 

    if (roleList == null)  return;

      ArrayList newRoles = new ArrayList();
      String[] roles = roleList.getRoleNames();
      int count = roles.length;

      // loop of roles

      for (int i = 0; i < count; i++) {
          String roleName = roles[i];
          newRoles.add(roleName);
          MetaData roleMeta = (MetaData)oldRoles.get(roleName); //get the value 
          if (roleMeta == null) {
              roleMeta = rolesMeta.addChild();
              roleMeta.setType("roleMapping");
              roleMeta.setValue("name", roleName);
          }
      }

      removeNodes(rolesMeta, newRoles, oldRoles, "roleMapping", "name");
  }



/**
Add to the access control list 
@param newRoleIDs new role ids
@param roleIDs list of roles.
@return new roleIds
  */

  private ArrayList addRoles(ArrayList newRoleIDs, ArrayList roleIDs) {

  int count = newRoleIDs.size();

  // iterator through new roleIDs
  for (int i = 0; i < count; i++) {
      Integer id = (Integer)newRoleIDs.get(i);
      
      if(!roleIDs.contains(id)) {
          roleIDs.add(id);
      }
  }

  return roleIDs;
 }


/**
Named variables here may have children.
@param arg
@return true
*/

  public boolean allowsNamedVarChildren(GetNamedVarUIArg arg) {
    return true;
  }

/**
Given a mangled name, convert it back to a method element.
@param mangledName the name to convert
@param xmlMethodMeta the meta data which is to have method meta added
 */

  public static void convertMangledNameToMethod(String mangledName, 
						MetaData xmlMethodMeta) {

    int pos = mangledName.indexOf('_');
    String finderName = mangledName.substring(0, (pos < 0 ? mangledName.length() : pos)); 
    // up to the first underscore if there is one, else the entire string

    xmlMethodMeta.setValue("name", finderName);


    // A leading underscore (pos 0) gives an empty name and no params at all.
    if (pos > 0) {


      ArrayList paramList = new ArrayList();
      
      while (pos > 0) {

        // Each piece between underscores becomes one parameter. Example: "findBy_String_int" gives
        // name "findBy" and params ["String", "int"]. A trailing underscore adds an empty
        // parameter.
        int startPos = pos + 1;
        pos = mangledName.indexOf('_', startPos);
        String param;

        if (pos < 0) param = mangledName.substring(startPos);
        else         param = mangledName.substring(startPos, pos);

        paramList.add(param);

        if (pos < 0) break;

      }


      String[] params = new String[paramList.size()];  // make it the right size
      xmlMethodMeta.setValue("methodParams", paramList.toArray(params));
    }
  }


/**
Convert the roles
@param roles list of roles
@param rolesMap mapping
@return list of role ids
*/

  private ArrayList convertRolesToIndices(String[] roles, HashMap rolesMap) {

    ArrayList newIDs = new ArrayList();
    int count = roles.length;

    for (int i = 0; i < count; i++) {
      String role = roles[i];
      Integer id = (Integer)rolesMap.get(role);
      newIDs.add(id);
    }
    return newIDs;
  }


/**
Convert a java type name to its type code
@param type
@return typecode
*/

  private char convertType(String type) {
    for (int i = 0; i < typeNames.length; i++) {
      if (typeNames[i].equals(type))
        return typeCodes[i];
    }
    System.out.println("Unconverted type: "+type);
    // 'X' is returned for any type not listed in typeNames.
    return 'X';

  }

/**
From the methods create the bean support classes
@param beansEnum enum of beans that need creating
@param modifiedSince used in rmi
@param warnings any warnings to propagate
@param validationErrors errors from validation
@return server files, remote files, the rmic compiler, excluded class names
and the remote jar meta data, or null on failure
*/

  public Object[] createRelatedEJBFiles(  Enumeration beansEnum, long modifiedSince,
        Vector warnings, Vector validationErrors) throws Exception {

        HomeGenerator hGen = null;
        ObjectGenerator rGen;

        Vector implClasses = new Vector();
        Vector ifaceClasses = new Vector();
        boolean errorOccurred = false;


        if (!m_oldWay) {

           setupCompileClassPath();

        }

        createTransactionList();

        while(beansEnum.hasMoreElements()) {



            EJBBean bean = (EJBBean)beansEnum.nextElement();
            String beanName = bean.getName();

            int beanType = bean.getType();

            EJBImplObject beanImplObject = bean.getImplObject();

            MetaData beanDesMeta = (MetaData)m_beansDesMetaMap.get(beanName);

            EJBRemoteInterface rInt = null;
            rInt = bean.getRemoteInterface();
            if (rInt != null) {
                ifaceClasses.add(rInt.getName());
            }

            EJBHomeInterface hInt = null;
            hInt = bean.getHomeInterface();
            if (hInt != null) {
                ifaceClasses.add(hInt.getName());
            }

            Enumeration errEnum = EJBValidator.validate(m_ejbJar,bean, EJBValidator.ERROR_MAX_UNLIMITED,
                                                                       EJBValidator.ERROR_MAX_UNLIMITED,
                                                                       EJBValidator.ERROR_MAX_UNLIMITED,
                                                                       EJBValidator.ERROR_MAX_UNLIMITED); 
            // Each failing bean adds three entries to validationErrors in sequence: bean name,
            // package name, and the error enumeration. Consumers must read them as triples.
            if (errEnum.hasMoreElements()) {
                // flag an error 
                validationErrors.addElement(beanName);
                String packageName = "";

                // the package name used for the objects follows the bean name
                if (beanImplObject != null) {
                    packageName = beanImplObject.getPackageName();
                } else if (hInt != null) {
                    packageName = hInt.getPackageName();
                } else {
                    if (rInt != null) {
                        packageName = rInt.getPackageName();
                    } else {
                        packageName = "";
                    }
                }
  
                validationErrors.addElement(packageName);
                
                validationErrors.addElement(errEnum);

                // Validation entries are recorded for every bean. Only this count sets
                // errorOccurred, and the count decides the final null return.
                if (EJBValidator.getNumErrors(12) > 0) {
                    errorOccurred = true;
                }
            }

            // A bean without an implementation stops the whole run. Any validation entries already
            // added stay in validationErrors.
            if (beanImplObject == null) return null;

            if(beanImplObject.getPackageName() == null) {
                m_messageDisplay.displayError(DeployerRSrc.getIC().getString(DeployerRSrc.ERR_EJB_NOT_IN_PACAKGE));
                return null; 
            }

            if (beanType == 0) {
                rGen = new SessionObjectGenerator(m_compileCache);
            } else {
                rGen = new EntityObjectGenerator(m_compileCache);
            }

            // The remote object is generated first because its class name is passed to the home
            // generator as otherInfo.
            Object res [] = generateClass(rGen, rInt,
                        beanImplObject, bean, (HashMap)m_transactionList.get(beanName), beanDesMeta, getDesMethodsList(beanName),
                                                                                                   null);

            if (res == null) return null;

            File rClassFile = (File)res[0];
            String remoteClassName = (String)res[1];

            if (beanType == 0) {
                hGen = new SessionHomeGenerator(m_compileCache);
            } else {
                hGen = new EntityHomeGenerator(m_compileCache);
                ((EntityHomeGenerator)hGen).setVersion(35);
            }

            Object hRes [] = generateClass(hGen, hInt,
                        beanImplObject, bean, (HashMap)m_transactionList.get(beanName), beanDesMeta, getDesMethodsList(beanName),
                                                                                                   remoteClassName);

            if (hRes == null) return null;

            File hClassFile = (File)hRes[0];
            String hClassName = (String)hRes[1];

            // Generated class names are written into the runtime meta even when a class file
            // failed to build; the failure is reported through warnings.
            MetaData beansMeta = getMetaData(m_runMeta, "EJBBeans");
            MetaData runMeta = beansMeta.findChild("EJBBean", "Name", beanName);

            runMeta.setValue("EJBHomeObjectClass", hClassName);
            runMeta.setValue("EJBObjectClass", remoteClassName);

            if (rClassFile == null) {
                warnings.add("Unable to build object "+remoteClassName);
                errorOccurred = true;
            }

            if (hClassFile == null) {
                warnings.add("Unable to build object "+hClassName);
                errorOccurred = true;
            }

            implClasses.addElement(hClassName);
            implClasses.addElement(remoteClassName);
        }


        // null is returned only when an error was flagged and something was recorded to explain
        // it. An errorOccurred with empty lists continues.
        if (errorOccurred && (validationErrors.size() > 0 || warnings.size() > 0)) {
            return null;
        }

        String implFiles[] = VectorMisc.toStringArray(implClasses);

        String ifaceFiles[] = VectorMisc.toStringArray(ifaceClasses);

        String stubJar = m_xmlMeta.getStringValue("remoteAccessJar", null);

        String jarDest = AGC.getJarsPath() + stubJar;
        URL jarDestURL = new URL( m_compileCache.getWebbaseURL() + jarDest );

        // An existing remote jar is kept only when prompts are enabled and the user declines to
        // overwrite it. Without prompts it is overwritten silently.
        if (AgoURLHelper.exists(jarDestURL) && m_showPrompts &&
          !AgfAlert.showYesNoAlert(m_frame,
                                   m_ic.getString(55),
                                   m_ic.buildMessage(56,
                                                     stubJar, (Object[]) null))) {
                return null;
        }

    	  m_messageDisplay.displayStatus(m_ic.getString(57));


        StringWriter output = new StringWriter();
        PviEJBProtocolCompiler rmic = PvEJBProtocolCompilerFactory.getCompiler(m_compileCache, m_webbaseURL,
                                                                               m_desClassLoader,
                                                                               output);
        // The compiler takes its class path from the home generator of the last bean, so the loop
        // above must have run at least once.
        rmic.setClassPath(hGen.getClassPath());

        Vector filenames = new Vector();
        int status = rmic.compile(implFiles, false, filenames);
        System.out.println("RMIC status "+status);

        if (status != 0 ) {
            warnings.add(output.toString());
            rmic.removeTempFiles();
            return null; 
        }

        if (modifiedSince > 0) {
    	      rmic.setModifiedSinceTime(modifiedSince);
        }

        String[] stuff = null;

        if(stuff != null) {
                rmic.setExcludedPackages(stuff);
        }

        Vector filesToUploadForServer = null;
        Vector filesToUploadForRemote = null;
        MetaData remoteJarMeta = null;
        HashMap excludedClassNames = null;

        if (status == 0) { // all was well
            
            // The names of excluded classes build up in order: the manifest closure, then the
            // remote classes, then the server list is worked out against both. Changing this order
            // changes which jar a class ends up in.
            excludedClassNames = new HashMap();
            // create a remote jarmeta
            remoteJarMeta = createRemoteJarMeta(m_ejbJarDesc, m_ejbJarName, stubJar, m_webbaseURL);

            MultiSrcResourceRetriever remClosureRet = PvResourceRetrieverCache.getMultiSrcResourceRetriever();

            DeplHelper.addManifestClosure(remoteJarMeta, null, m_webbaseURL, remClosureRet);
    		Misc.addNamesToMap(excludedClassNames, remClosureRet.getClassNames());
            // classes for the remote jar, leaving out those already in the manifest closure
            filesToUploadForRemote = rmic.getRemoteClassNames(ifaceFiles,
                                            DeplHelper.getUsesJarsRetriever(m_runMeta, null, m_webbaseURL), excludedClassNames);

            Misc.addNamesToMap(excludedClassNames, filesToUploadForRemote);
            // then the classes for the server
            filesToUploadForServer = rmic.getServerClassNames(implFiles, excludedClassNames);

        }

        rmic.removeTempFiles();

        // save() reads this array by position: 0 server files, 1 remote files, 2 compiler, 3
        // excluded class names, 4 remote jar meta.
        Object[] obj = {filesToUploadForServer, filesToUploadForRemote, rmic, 
            excludedClassNames, remoteJarMeta};     

        return obj;

    }


  /**
Create the files needed for the generated objects.
@param warnings warning to propagate
@param validationErrors as reported by validator
@return server files, remote files, the rmic compiler, excluded class names
and the remote jar meta data, or null on failure
 */

  public Object [] createRelatedEJBFiles( Vector   warnings,  Vector         validationErrors) throws Exception {

    // A jar descriptor with no beans yields a warning and null instead of an empty result.
    EJBBeans beanses = m_ejbJarDesc.getEJBBeans();

    if(beanses == null) {
      System.out.println("No beans found in JAR.");
      warnings.add("No beans found in JAR.");
      return null;
    }

    return createRelatedEJBFiles(beanses.getEJBBeans(), 0, warnings, validationErrors);
  }

  /**
   * Builds the meta data of the remote jar, with a manifest naming the jars it uses.
   */
  public static  MetaData createRemoteJarMeta(EJBJarDesc desc, String ejbJarName, String remoteJarName, URL webbaseURL) throws Exception {

    MetaData remoteJarMeta = new MetaData();

    remoteJarMeta.setType("Jar");
    remoteJarMeta.setValue("Name", remoteJarName);

    // get UsesJars from XML

    MetaData ejbJarMeta = desc.getMetaData();
    MetaData ejbRunMeta = DeplHelper.getRuntimeMetaData(ejbJarMeta);

    String [] jarNames = ejbRunMeta.getStringArrayValue("UsesJars");

    // get rid of the name of the deployed jar this descriptor refers to
    if (!Misc.isEmpty(jarNames)) {
      // The deployed jar's own base name is removed, so the remote jar never lists it in UsesJars.
      jarNames = (String []) Misc.removeArrayElement(jarNames, PathHelper.getBaseFileName(ejbJarName, false));
    }

    // Manifest and UsesJars are set only when some jar remains. The names are joined with spaces
    // into MANIFEST_TEMPLATE.
    if (!Misc.isEmpty(jarNames)) {

      String args[] = { Misc.arrayToString(jarNames, ' ') };
      String manifestStr = DeplHelper.MANIFEST_TEMPLATE.format(args);

      remoteJarMeta.setValue("Manifest", manifestStr);
      remoteJarMeta.setValue("UsesJars", jarNames);
    }

    return remoteJarMeta;
  }


      /**
       * for beanRunMeta
       */
  private void createRuntimeAclNode(String aclMeth, int[] roles, MetaData aclMeta, String[] methods) {

    MetaData aclEntryMeta = aclMeta.addChild();
    aclEntryMeta.setType("EJBAccessControlEntry");
    // This index comes from the pair layout of methods. It is -1 when the method is not on the
    // home or remote interface.
    int idx = getMethodIndex(aclMeth, methods);
    aclEntryMeta.setValue("EJBMethodIndex", new Integer(idx));
    aclEntryMeta.setValue("EJBIdentities", roles);

  }

  /**
   * get list of methods and attributes
   */
  private void createTransactionList() {
		
    // Rebuilt on every call. A jar without an assembly descriptor or transactions leaves it empty.
    m_transactionList = new HashMap();   
    
	EJBAssemblyDesc desc = m_ejbJarDesc.getAssemblyDesc();
	if(desc == null) return;

	EJBTransactions transactions = desc.getTransactionList();
	if(transactions == null) return;
	
	// Enumeration of EJBTransaction
	
	Enumeration transactions1 = transactions.getTransactions();

	while(transactions1.hasMoreElements()) { // get more EJBTransaction objects
		
		EJBTransaction trans = (EJBTransaction)transactions1.nextElement();
		Integer transactionAtt = new Integer(trans.getTransactionAttribute());
		EJBMethodRefs meths = trans.getMethodRefList();
		Enumeration methEnum = meths.getMethodRefs();
		
		while(methEnum.hasMoreElements()) {
			EJBMethodRef meth = (EJBMethodRef)methEnum.nextElement();
			String methSigs[] = meth.getMangledMethodNames();
			String beanName = meth.getMethodBeanName();

			HashMap methodsMap = (HashMap)m_transactionList.get(beanName);

			if(methodsMap == null) {
				methodsMap = new HashMap();
				m_transactionList.put(beanName, methodsMap);
			}
			
			if(methSigs != null) {
				int count = methSigs.length;
				for(int i = 0; i < count; i++) {
					// When one method is listed under several transactions, the last attribute
					// seen wins.
					methodsMap.put(methSigs[i], transactionAtt);
				}
			}
		}
	}
  }

  /**
Replace each signature whose method name is unique with the bare name;
methods sharing a name keep their full signature.
@param methsEnum enumeration of methods
@param mangledNames  map signature or name > mangled name
@return sorted list of signatures and names
*/

  public static ArrayList disambiguateMethodList(Enumeration methsEnum, HashMap mangledNames) {

    ArrayList methSigs = new ArrayList();

    while (methsEnum.hasMoreElements()) {  // for all methods

      EJBMethod meth = (EJBMethod)methsEnum.nextElement();
      String sig = meth.getMinSignature(false);
      methSigs.add(sig);  // add to array list
      mangledNames.put(sig, meth.getMangledName()); // add entry  sig > mangled name

    }

    int count = methSigs.size();

    // An empty list returns at once, because the code below reads element 0.
    if (count == 0) return methSigs;

    // The sort places signatures with the same method name next to each other. The single pass
    // below relies on this, because it only compares each signature with its neighbour.
    Collections.sort(methSigs);  // standard library sort 


    // skip records whether the current name has appeared more than once. sig and name stay on the
    // first signature of a run; they only move on when the name changes. A signature is shortened
    // to its bare name only when its run had length one. Example: "findA(int)", "findB(String)",
    // "findB(int)" become "findA", "findB(String)", "findB(int)", and mangledNames is rekeyed to
    // match.
    boolean skip = false;
    String sig = (String)methSigs.get(0); 
    String name = getNameFromSig(sig);  

    // for each method
    for (int i = 1; i < count; i++) {

	      String nextSig = (String)methSigs.get(i);
	      String nextName = getNameFromSig(nextSig);


    	  if (name.equals(nextName)) {
		            skip = true;
    	  } else {
		            if (!skip) {

		              String mangledName = (String)mangledNames.get(sig);
		              mangledNames.remove(sig);  // swap entries over
		              mangledNames.put(name, mangledName);
		              methSigs.set(i - 1, name);

		            }
		            skip = false;
		            name = nextName;
		            sig = nextSig;
    	  }
    }

    // if skip not set then adjust map entries.
    if (!skip) {

    	String mangledName = (String)mangledNames.get(sig);
    	mangledNames.remove(sig);
    	mangledNames.put(name, mangledName);
    	methSigs.set(count - 1, name);

    }

    return methSigs;
  }


/**
Extract the current meta data into a hashmap
@param meta parent meta data
@param list resulting list to be extracted
@param requiredType the type required e.g. "bean"
@param prop
*/

  static void extractList(MetaData meta, HashMap list, String requiredType, String prop) {
    extractList(meta, list, requiredType, prop, null, false);
  }


/**
Extract the current meta data into a hashmap
@param meta parent meta data
@param list resulting list to be extracted
@param requiredType the type required e.g. "bean"
@param prop
@param subType the subtype of the type
@param mangle whether to key by the mangled name
*/

  static void extractList(MetaData meta, HashMap list, 
			  String requiredType, String prop, 
			  String subType, boolean mangle) {

    for (MetaData child = meta.getFirstChild(); child != null;
	 child = child.getNextMetaData()) {

         String type = child.getType();
         if (type != null && type.equals(requiredType)) {

             MetaData useChild = child;
             if (subType != null) {
                 useChild = child.findChild(subType, null, null);
             }

             // With subType, the key comes from that child, but the value stored is the outer
             // node. removeNodes then deletes the whole entity or session node. When mangle is
             // set, the key is the mangled method name. A later node with the same key replaces an
             // earlier one in the map.
             list.put(mangle? mangleName(useChild, prop) :
                       useChild.getStringValue(prop),
                       child);
         }

	 }

  }



/**
Fill in bean refs in the ref hash map
@param beanToJNDIMap bean name > {jar name, jndi name}
@param beanRefToLinkMap map of refs to links
@param jndiToJarMap jndi name > jar name
@throws AgoException 
 */

  void fillInBeanRefs(HashMap beanToJNDIMap, HashMap beanRefToLinkMap, 
                      HashMap jndiToJarMap) throws AgoException {

    ArrayList beansAr = null;

    EJBBeans beanses = m_ejbJarDesc.getEJBBeans();

    if (beanses != null) {

      Enumeration beansEnum = beanses.getEJBBeans();

      beansAr = Misc.enumToArrayList(beansEnum);
    }

    MetaData beansDesMeta = getMetaData(m_xmlMeta, "beansList");
    setupBeanRefMetaMap("entity", beansDesMeta, beansAr, beanToJNDIMap, beanRefToLinkMap, jndiToJarMap);
    setupBeanRefMetaMap("session", beansDesMeta, beansAr, beanToJNDIMap, beanRefToLinkMap, jndiToJarMap);
  }


/**
Fill in the field mapping meta data for a field
@param mdField xml to be generated
@param fieldName name of new meta data node
@param f the field to be studied
@param addCodegenInfo whether to add code generation info
*/

  public void fillInField(MetaData mdField, String fieldName, EJBField f, boolean addCodegenInfo) {

    mdField.setType("fieldMapping");
    mdField.setProperty("name", fieldName);

    String typeName = f.getTypeName();

    if (addCodegenInfo) {
      mdField.setProperty("JavaClass", typeName);
    }

    EJBClass cl = f.getTypeClass();
  String typeStr = "";

   if (addCodegenInfo) {
    mdField.setValue("EJBSerializable", false);
   }

    boolean knownType = false;

    // goes through list of known types { "int", "short", "byte", "long", etc}
    for (int i = 0; i < KNOWN_TYPES.length; i++) {  
      
      // if field type is "int" etc 
      if (typeName.equals(KNOWN_TYPES[i])) {

        // Known types get Type 0 and a short TypeName. Example: "java.lang.String" is stored as
        // "String".
        knownType = true;

        if (addCodegenInfo) {

          mdField.setValue("Type", 0);


          // type name is fully qualified

          int pos = typeName.lastIndexOf('.');
          if (pos >= 0) {
            typeName = typeName.substring(pos + 1);
          }

          mdField.setValue("TypeName", typeName);
        }
        break;
      }
    }

    if (!knownType) { // not a base type

      boolean remote = false;
      // Only types outside KNOWN_TYPES are inspected. A Serializable type is stored as
      // "Serializable:" plus its class name.
      String xfacs[] = cl.getInterfaceNames();

      // if implementing one or more interfaces
      if (xfacs != null) {

      for (int k = 0; k < xfacs.length; k++) {

         if (xfacs[k].equals("java.io.Serializable")) {

          if (addCodegenInfo) {

            mdField.setValue("EJBSerializable", true);
            mdField.setValue("TypeName", "Serializable:" + cl.getName());

          }
         } 
         else if (xfacs[k].equals("javax.ejb.EJBObject"))
          remote = true;
      }
    }
    // a remote interface type is a reference to another bean
    if (cl.isInterface() && remote) {

      if (addCodegenInfo) {

      mdField.setValue("Type", 2);
      mdField.setValue("TypeName", "Bean reference: " + cl.getName());

      }

      boolean ok = false;
      // foreignBeanName is read from this same node, so a bean-reference field only gets child
      // fields after a foreign bean has been assigned in the design data.
      String foreignBeanName = mdField.getStringValue("foreignBeanName", null);

      if (foreignBeanName != null) {

    	  EJBBeans beanses = m_ejbJarDesc.getEJBBeans();
        EJBBean foreignBean = beanses.findEJBBean(foreignBeanName);
    	if (foreignBean != null && foreignBean instanceof EJBEntityBean) {

            EJBEntityBean ent = (EJBEntityBean)foreignBean;
    	    EJBClass pkClass = ent.getPrimaryKeyClass();
    	    mdField.setValue("primaryKeyClass", pkClass.getName());

          EJBClass hiClass = ent.getHomeInterface();
          mdField.setValue("homeInterfaceClass", hiClass.getName());

    	    String pkName = ent.getPrimaryKeyField();

    	    if (pkName == null) {

    		    mdField.setValue("primaryKeyClassSimple", false);
    		    Enumeration fields = pkClass.getFields();

    		    while (fields.hasMoreElements()) {

    		      EJBField fld = (EJBField)fields.nextElement();
    		      int modifiers = fld.getModifiers();

    		      if (Modifier.isPublic(modifiers)) {

    			         MetaData childField = mdField.findChild("fieldMapping", 
    								                               "name", fld.getName());

    			        if (childField == null) childField = mdField.addChild();
    			        fillInField(childField, fld.getName(), fld, addCodegenInfo);
    			        ok = true;

    		      }

    		    }

    	    } else {

              mdField.setValue("primaryKeyClassSimple", true);
              EJBClass fbcl = ent.getImplObject();

              EJBField fld = fbcl.findField(pkName);

              if (fld != null) {

            	  MetaData childField = mdField.findChild("fieldMapping", "name", fld.getName());

            	  if (childField == null) childField = mdField.addChild();
            	  fillInField(childField, fld.getName(), fld, addCodegenInfo);
                  ok = true;
              }
    	    }
    	  }
       }

       // If no key fields could be filled in, all children are removed so that stale key fields do
       // not remain.
       if (!ok) {
          MetaData ch = null;
          while ((ch = mdField.getFirstChild()) != null) {
            ch.remove();
          }
          return;
       }

      } 
      else {

       // add in children here.
        Enumeration fields = cl.getFields();

        while(fields.hasMoreElements()) { // for each field


        EJBField fld = (EJBField)fields.nextElement();
        int modifiers = fld.getModifiers();

        if(Modifier.isPublic(modifiers) ) { // public fields only

          if(addCodegenInfo) {

    		    mdField.setValue("Type", 1);
    		    mdField.setValue("TypeName", "Compound: " + cl.getName());

          }

        // Compound types recurse once per public field. The child nodes are reused by name across
        // runs.
        MetaData childField = mdField.findChild("fieldMapping", "name", fld.getName());

        if(childField == null) childField = mdField.addChild();
        fillInField(childField, fld.getName(), fld, addCodegenInfo);


      }
    }
  }
  }

  }

/**
Finds a bean in the list of beans
@param beansAr the beans
@param beanName name to look for
@return found bean or null if not found
*/

  private EJBBean findBeanByName(ArrayList beansAr, String beanName) {

    int count = beansAr.size();
    for (int i = 0; i < count; i++) {
      EJBBean bean = (EJBBean)beansAr.get(i);
      if (beanName.equals(bean.getName())) {
        return bean;
      }
    }
    return null;
  }

/**
Find bean reference by name. Looks at a list and finds
matching entry
@param beanRefAr array of entries to look in
@param beanRefName
@return found entry or null
*/

  private MetaData findBeanRefByName(ArrayList beanRefAr, String beanRefName) {
    
    int count = beanRefAr.size();
    for (int i = 0; i < count; i++) {
      MetaData beanRefMeta = (MetaData)beanRefAr.get(i); 
      if (beanRefName.equals(beanRefMeta.getStringValue("name"))) {
        return beanRefMeta;
      }
    }
    return null;
  }


/**
Moves the name and parameters of a finder without a "method" child
into a new "method" child
@param finder
 */

  private void fixupFinderMethod(MetaData finder) {

    if (finder == null) return;

    MetaData methodNode = finder.findChild("method", null, null);
    // A node that already has a "method" child is left unchanged, so calling this more than once
    // is harmless.
    if (methodNode != null) return;

    methodNode = finder.getTypedMetaData("method", true);

    methodNode.setValue("name", finder.getStringValue("name"));
    finder.deleteProperty("name");
    // The params are read before the property is deleted.
    String[] params = finder.getStringArrayValue("methodParams");

    finder.deleteProperty("methodParams");

    if (params != null) {
      methodNode.setValue("methodParams", params);
    }

    // The old FinderSig property is dropped together with the moved name and params.
    finder.deleteProperty("FinderSig");

  }

/**
Given a generator and the recipe, generate and compile
the source for the related object (remote, home).
@param gen The generator to use
@param ourInterface  interface being generated
@param beanImplObject name of java bean
@param bean the enterprise java bean
@param transactionList
@param beanDesMeta des meta data for bean
@param methodList list of methods for beans
@param otherInfo
@return {class file, class name}, or null if code generation failed
 */

  private  Object [] generateClass( EJBGeneratorBase gen, EJBClass ourInterface,
                                                                  EJBImplObject beanImplObject, EJBBean bean,
                                                                  HashMap transactionList, MetaData beanDesMeta,
                                                                  String methodList[], String otherInfo) throws Exception {



        boolean saveOK = false;

        int mode = 1;

        Exception compilerException = null;
        File classFile = null;
        String className = null;
        int deployHelp = 0;

        try {

        if (m_oldWay) {

            Vector jars = new Vector();
            if (m_ejbJarIsOnDisk) {
                jars.addElement(new ReferencedFile(4, null, m_ejbJarFileName));
            } else {
                jars.addElement(new ReferencedFile(2, m_webbaseURL, m_ejbJarName));
            }
            

            AgoCodeGenerator.addUsesJars(jars, m_runMeta,   m_webbaseURL, null);

            if (m_compileCache.useServer()) {
                gen.setJarFiles(m_compileCache.downloadReferencedFiles(jars, mode, true));
            }
        } else {

            gen.setClassPath(m_compileClassPath);

        }

        m_lastModTimes = m_compileCache.getLastModTimes();

        if (Misc.emptyString(m_deployedObjectName)) {
            m_deployedObjectName = m_xmlMeta.getStringValue("deployedObject");
        }

        String deployName = m_deployedObjectName;

        // The deployed object name becomes a package segment, so it is first made a legal
        // identifier and then cut at its last dot.
        deployName = PvIdentifierManager.fixJavaIdentifier(deployName, true, true);

        int pos = deployName.lastIndexOf('.');
        if (pos >= 0) {
            deployName = deployName.substring(0, pos);
        }

        AgoEditBuffer pkg = new AgoEditBuffer(EJBMisc.getEJBPackageName());// get package name

        String beanPkg = null;

        if (beanImplObject != null) {
            beanPkg = beanImplObject.getPackageName();
        }           // get package name

        // The path of the generated source can exceed MAX_PATH_LEN for long
        // names; if so, try to shorten the deployed object part of the package.

        boolean OK = true;
        boolean needToReduce = false;

        String beanName = bean.getName();
        int beanNameLength = beanName.length();

        // This is the estimated length of the generated source path: the source dir, the package,
        // the deployed name, the bean package, the bean name and fixed separators. Example: a
        // source dir of 100, pkg 20, deployName 60, beanPkg 40 and beanName 30 give 100 + 6 + 20 +
        // 60 + 1 + 41 + 30 + 1 = 259, which exceeds MAX_PATH_LEN.
        int totalLength = m_compileCache.getSourceDir().length() + 6 + pkg.length()
            + deployName.length() + 1 + (Misc.emptyString(beanPkg) ? 0 :
            beanPkg.length() + 1) + beanName.length() + 1;

        if (totalLength > MAX_PATH_LEN) {

        needToReduce = true;

        System.out.println("EJBDeplHelper thinks your fat path is "+totalLength+" characters long");

        // This is how much the deployed name can be shortened, measured against an 8-character
        // floor. In the example above, 60 - 8 = 52 brings 259 down to 207, which fits.
        deployHelp = deployName.length() - 8;
        if(deployHelp < 0)
        deployHelp = 0;

        if(deployHelp > 0)
        System.out.println("EJBDeplHelper can reduce the deployedObject part by "+deployHelp);

        if (totalLength - deployHelp > MAX_PATH_LEN) {

        // When shortening the deployed name alone is not enough, the bean name is only used to
        // decide whether to fail (OK = false). The bean name itself is never shortened here.
        pos = beanName.lastIndexOf(".");

        if(pos < 0) {

            if(deployHelp > 0)
            System.out.println("EJBDeplHelper can reduce your fat path by "+deployHelp+" but that's not enough - sorry!");
            else
            System.out.println("EJBDeplHelper can't reduce your fat path at all - sorry!");

            OK = false;
        }

        else {

            String newBeanName = beanName.substring(pos + 1);
            int newBeanNameLength = newBeanName.length();

            System.out.println("EJBDeplHelper can reduce the bean Name part by "+
                    (beanNameLength - newBeanNameLength - 9));

            if(totalLength - deployHelp - (beanNameLength - newBeanNameLength) > MAX_PATH_LEN) {

                System.out.println("EJBDeplHelper can reduce your fat path by "+
                            (deployHelp - (beanNameLength - newBeanNameLength - 9))+" but that's not enough - sorry!");
                OK = false;

            }
        }
        }
        }

        // The replacement is "p" followed by the hex form of String.hashCode, so at most 9
        // characters. The hash is the same for the same deployed name on every run, so repeated
        // deployments land in the same package.
        if(needToReduce && OK && deployHelp > 0)
        deployName = "p"+Integer.toHexString(deployName.hashCode());

        pkg.append('.');
        pkg.append(deployName);
        if (!Misc.emptyString(beanPkg)) {
            pkg.append('.');
            pkg.append(beanPkg);
        }

        // The exception is thrown only after pkg has been built, so the message can show the full
        // offending name.
        if (!OK)
        throw new AgoException("Path too long for generated object: offending name is:\n"+pkg.toString()+"."+beanName);

        String res[] = gen.generateObject(ourInterface, beanImplObject, bean,
                                          transactionList, beanDesMeta, methodList, otherInfo, pkg.toString());

        if (res == null) {
            System.out.println("\n*******generateObject returned null: codegen failed ");
            return null;
        }


        File javaFile = new File(res[0]);


        className = res[1];

        try {

            classFile = gen.compileJavaFile(javaFile,  className, mode, null, null);
            saveOK = true;

        } catch(Exception e) {

            compilerException = e;

        }

        // When compilation throws, classFile is still null but className is returned. The caller
        // uses the null file to report "Unable to build object", and the finally block shows the
        // compiler error.
        Object [] ret = { classFile,  className };

        return ret;

    }
    finally {

        // Only compiler failures are displayed here. Other exceptions, such as the path-length
        // one, pass on to the caller without being shown.
        if (!saveOK && compilerException != null) {

        m_messageDisplay.displayError(compilerException,
                                      m_ic.buildMessage(59, className, (Object[]) null));
        }

    }
}


/**
Given some saved metadata and the recipe in memory update the metadata
@param bean
@param beanMeta metadata to update
*/

  private void generateDesignBeanRefEntries(EJBBean bean,
					    MetaData beanMeta, boolean addCodegenInfo) {

    MetaData beansMeta = beanMeta.findChild("beanReferenceList", null, null);

    ArrayList beansMetaAr = null;

    if (beansMeta != null) {

      Enumeration beansMetaEnum = new MetaDataTypeEnumeration(beansMeta, 
							      "beanReference",
							      false,
							      false,
							      true);

      beansMetaAr = Misc.enumToArrayList(beansMetaEnum);

    }


    EJBRefs beanRefs = bean.getEJBRefs();
    ArrayList beansAr = null;

    if (beanRefs != null) {

      Enumeration ejbRefs = beanRefs.getEJBRefs();

       if (ejbRefs.hasMoreElements()) {
          beansAr = Misc.enumToArrayList(ejbRefs);

       }

    }

    if (beansAr == null) {

      // A bean with no ejb-refs loses its whole reference list.
      if (beansMeta != null) { beansMeta.remove(); }

      return;

    }

    if (beansMetaAr != null) {
      
      int count = beansMetaAr.size();

      // go backwards since we might delete
      for (int i = count - 1; i >= 0; i--) {

	MetaData beanMetaEntry = (MetaData)beansMetaAr.get(i);
	String name = beanMetaEntry.getStringValue("name");
	boolean wanted = false;
	int beansCount = beansAr.size();

	for (int j = 0; j < beansCount; j++) {

	  EJBRef beanEntry = (EJBRef)beansAr.get(j);

	  if (name.equals(beanEntry.getName())) {

	    String link = beanEntry.getReferencedBeanLink();
	    
	    // A linked reference is kept only when linked references are not being stripped.
	    if (Misc.emptyString(link) || !m_stripLinkedEjbRefs) {
	      wanted = true;
	    }

	    break;
	    
	  }
	}
	  
	if (!wanted) {
	  beansMetaAr.remove(i);
	  beanMetaEntry.remove();
	}

      }

    }


    int count = beansAr.size();

    for (int i = 0; i < count; i++) {

      EJBRef beanEntry = (EJBRef)beansAr.get(i);
      String link = beanEntry.getReferencedBeanLink();
	 
      // New design entries are created only for unlinked references.
      if (Misc.emptyString(link)) {


	if (beansMeta == null) {
  	  beansMeta = getMetaData(beanMeta, "beanReferenceList");
	}

	MetaData beanEntryMeta = beansMeta.findChild("beanReference", "name",
						     beanEntry.getName());

	if (beanEntryMeta == null) {

	  beanEntryMeta = beansMeta.addChild();
	  beanEntryMeta.setType("beanReference");
	  beanEntryMeta.setValue("name", beanEntry.getName());

          if(addCodegenInfo) {

	  int type = beanEntry.getReferencedBeanType();
	  String typeStr = type == 1 ?
	    "Entity" : "Session";

	  beanEntryMeta.setValue("referencedBeanType", typeStr);

	  beanEntryMeta.setValue("homeInterfaceClass",
				 beanEntry.getReferencedBeanHomeClassName());

	  beanEntryMeta.setValue("remoteInterfaceClass",
				 beanEntry.getReferencedBeanRemoteClassName());

          }

	}
      }
    }

  }


/**
Given some meta data and the recipe in memory update the metadata
@param bean
@param beanMeta metadata to update
*/

  private void generateDesignEnvEntries(EJBBean bean,
					MetaData   beanMeta, boolean addCodegenInfo) {

    generateDesignResRefEntries(bean, beanMeta, addCodegenInfo);
    generateDesignEnvironmentEntries(bean, beanMeta, addCodegenInfo);
    generateDesignBeanRefEntries(bean, beanMeta, addCodegenInfo);

  }


/**
Given some meta data and the recipe in memory update the metadata
@param bean
@param beanMeta metadata to update
*/

  private void generateDesignEnvironmentEntries(EJBBean bean,
						MetaData beanMeta, boolean addCodegenInfo) {

    MetaData envMeta = beanMeta.findChild("environmentList", null, null);

    ArrayList envMetaAr = null;

    if (envMeta != null) {

      Enumeration envMetaEnum = new MetaDataTypeEnumeration(envMeta,
							    "environmentEntry",
							    false,
							    false,
							    true);

      envMetaAr = Misc.enumToArrayList(envMetaEnum);

    }

    EJBEnvironment envEntries = bean.getEnvironment();
    ArrayList envAr = null;

    if (envEntries != null) {

      Enumeration ejbProperties = envEntries.getEJBProperties();

       if (ejbProperties.hasMoreElements()) {

          envAr = Misc.enumToArrayList(ejbProperties);

       }
    }


    if (envAr == null) {

      // A bean with no environment entries loses its whole list.
      if (envMeta != null) envMeta.remove();
      
      return;
    }

    if (envMetaAr != null) {

      int count = envMetaAr.size();

      // go backwards since we are deleting stuff
      for (int i = count - 1; i >= 0; i--) {

        MetaData envMetaEntry = (MetaData)envMetaAr.get(i);
        String name = envMetaEntry.getStringValue("name");

        boolean wanted = false;

        int envCount = envAr.size();

        for (int j = 0; j < envCount; j++) {

          EJBEnvProperty envEntry = (EJBEnvProperty)envAr.get(j);

          if (name.equals(envEntry.getName())) {

            wanted = true;
            break;

          }
        }

        if (!wanted) {

          envMetaAr.remove(i);
          envMetaEntry.remove();

        }

      }
    }

    int count = envAr.size();

    for (int i = 0; i < count; i++) {


      EJBEnvProperty envEntry = (EJBEnvProperty)envAr.get(i);

      if (envMeta == null) {
	envMeta = getMetaData(beanMeta, "environmentList");
      }

      MetaData envEntryMeta = envMeta.findChild("environmentEntry", "name",
						envEntry.getName());

      if (envEntryMeta == null) {

	envEntryMeta = envMeta.addChild();
	envEntryMeta.setType("environmentEntry");
	envEntryMeta.setValue("name", envEntry.getName());
	envEntryMeta.setValue("value", envEntry.getValue());

      }

      // if there is a non null value that matches the raw one in the recipe
      // overwrite with the new value. Otherwise leave as is.

      else {

      	Object oldDescVal = envEntryMeta.getObjectValue("valueInDeploymentDesc");
      	Object oldDeplVal = envEntryMeta.getObjectValue("value");

      	// The stored value is overwritten only when it still equals the descriptor value.
      	if (oldDescVal != null && oldDescVal.equals(oldDeplVal)) {
      	  envEntryMeta.setValue("value", envEntry.getValue());
      	}

      }

      if(addCodegenInfo) {

      envEntryMeta.setValue("valueInDeploymentDesc",
			   envEntry.getValue());

      envEntryMeta.setValue("type", envEntry.getTypeStr());

      }

    }
  }

/**
Update any resource refs for the bean.
@param bean
@param beanMeta
@param addCodegenInfo
*/

  private void generateDesignResRefEntries(EJBBean bean,
                                           MetaData beanMeta, boolean addCodegenInfo) {

    MetaData resMeta = beanMeta.findChild("resourceReferenceList", null, null);
    ArrayList resMetaAr = null;

    if (resMeta != null) {

      Enumeration resMetaEnum = new MetaDataTypeEnumeration(resMeta,
                                                            "resourceReference",
                                                            false,
                                                            false,
                                                            true);

      resMetaAr = Misc.enumToArrayList(resMetaEnum);

    }

    EJBResourceRefs resRefs = bean.getResourceRefs();
    ArrayList resAr = null;

    if (resRefs != null) {

      Enumeration ejbResourceRefs = resRefs.getEJBResourceRefs();

       if (ejbResourceRefs.hasMoreElements()) {

          resAr = Misc.enumToArrayList(ejbResourceRefs);

       }
    }

    if (resAr == null) {

      // remove empty stuff
      if (resMeta != null) resMeta.remove();
      
      // A bean with no resource refs loses its whole list.
      return;

    }

    if (resMetaAr != null) {

      int count = resMetaAr.size();

      // go backwards since we are deleting stuff
      for (int i = count - 1; i >= 0; i--) {

        MetaData resMetaEntry = (MetaData)resMetaAr.get(i);
        String name = resMetaEntry.getStringValue("name");

        boolean wanted = false;

        int resCount = resAr.size();

        for (int j = 0; j < resCount; j++) {

          EJBResourceRef resEntry = (EJBResourceRef)resAr.get(j);

          if (name.equals(resEntry.getFactoryReferenceName())) {

            wanted = true;
            break;

          }
        }

        if (!wanted) {

          resMetaAr.remove(i);
          resMetaEntry.remove();

        }

      }

    }

    int count = resAr.size();

    for (int j = 0; j < count; j++) {

      EJBResourceRef resEntry = (EJBResourceRef)resAr.get(j);

      if (resMeta == null) {
        resMeta = getMetaData(beanMeta, "resourceReferenceList");
      }

      MetaData resEntryMeta = resMeta.findChild("resourceReference", "name",
                                                resEntry.getFactoryReferenceName());

      if (resEntryMeta == null) {

        resEntryMeta = resMeta.addChild();
        resEntryMeta.setType("resourceReference");
        resEntryMeta.setValue("name", resEntry.getFactoryReferenceName());
      }

        if(addCodegenInfo) {
        	resEntryMeta.setValue("type", resEntry.getFactoryTypeName());
        }

    }

  }

/**
Given a bean metadata and info about methods make sure runtime data is
right
@param bean
@param beanMeta bean meta data
@param beanMethodsMap map of meta data for methods
@param methods list of mangled method names and ordinals
 */

  private void generateRuntimeAccessEntries(EJBBean bean, MetaData beanMeta,                                                HashMap beanMethodsMap, String methods[]) {

    String beanName = bean.getName();
    // get the beans methods sigs
    HashMap methodsMap = (HashMap)beanMethodsMap.get(beanName);
    Iterator methIter = methodsMap.keySet().iterator();
    MetaData aclMeta = beanMeta.addChild();
    aclMeta.setType("EJBAccessControlList");

    while (methIter.hasNext()) {

      String mangledMethName = (String)methIter.next();
      ArrayList rolesAr = (ArrayList)methodsMap.get(mangledMethName);

      // Only methods that have a permission get an access control entry. Methods still holding the
      // null placeholder from addMethodsToMap are left out.
      if (rolesAr != null) {

      	int[] roles = toIntArray(rolesAr);
      	createRuntimeAclNode(mangledMethName,  roles, aclMeta, methods);

      	}

    }


  }


/**
Extract cipher suites from the bean design metadata
@param beanMeta the runtime meta data to add the cipher suites to
@param subBeanDesMeta the "bean" design meta data
*/

  private void generateRuntimeCipherSuite(MetaData beanMeta,
					  MetaData subBeanDesMeta) {

    if (subBeanDesMeta.getBooleanValue("usesSSL", false)) {
      String cipherSuites[] = subBeanDesMeta.getStringArrayValue("cipherSuites");
      int count = cipherSuites.length;
      int numbers[] = new int[count / 2];

      // cipherSuites must hold pairs. Only the second entry of each pair is parsed as an int.
      // Example: ["x", "5", "y", "7"] gives [5, 7]. An odd count fails on the last index.
      for (int i = 0; i < count; i += 2) {
        numbers[i / 2] = Integer.parseInt(cipherSuites[i + 1]);
      }
      beanMeta.setValue("EJBCipherSuites", numbers);
    }

  }


/**
Given a bean and design and run-time meta data make sure runtime data is
in sync with design data and recipe.
@param bean
@param beanRunMeta meta data bean
@param beanDesMeta recipe
@throws AgoException
 */

  private void generateRuntimeEnvEntries(EJBBean bean,
					 MetaData beanRunMeta,
					 MetaData beanDesMeta) throws  AgoException {

    MetaData envMeta = getMetaData(beanRunMeta, "EJBEnvironment");
        
    EJBEnvironment env = bean.getEnvironment();

    if (env != null) {

        MetaData envDesMeta = beanDesMeta.findChild("environmentList", null, null, true);
        ArrayList envMetaAr = null;

        if (envDesMeta != null) {

          Enumeration envMetaEnum = new MetaDataTypeEnumeration(envDesMeta, 
					  "environmentEntry",
					  false,
					  false,
					  true);

          envMetaAr = Misc.enumToArrayList(envMetaEnum);
        }
                
        Enumeration ejbProperties = env.getEJBProperties();
    	            
        while (ejbProperties.hasMoreElements()) {

            EJBEnvProperty envEntry = (EJBEnvProperty)ejbProperties.nextElement();
            MetaData envEntryMeta = envMeta.addChild();
            envEntryMeta.setType("EJBEnvEntry");
            envEntryMeta.setProperty("Name", envEntry.getName());
                    Object o = envEntry.getValue();
                    // prefer the value from the design meta data
		    if (envMetaAr != null) {

		      int count = envMetaAr.size();
		      // When a design entry has the same name, its value takes precedence over the
		      // descriptor value.
		      for (int i = count - 1; i >= 0; i--) {
                        MetaData envMetaEntry = (MetaData)envMetaAr.get(i);
                        String name = envMetaEntry.getStringValue("name");

			if (name.equals(envEntry.getName())) {
			  o = envMetaEntry.getObjectValue("value");
			  if (o == null) {

			    // A design entry with no value of its own falls back to the descriptor value
			    // recorded by updateEnvEntries.
			    o = envMetaEntry.getObjectValue("valueInDeploymentDesc");

                         }
			  break;

			}
		      }
	            }

		    // An environment entry must have a value from the design data or the descriptor. If it
		    // has neither, deployment fails.
		    if(o == null) {

		      throw  new AgoException(null, 
					      EJBIntrospectRSrc.getIC(),
					      EJBIntrospectRSrc.ERR_ENV_NULL_VALUE,
					      envEntry.getName(), bean.getName());

		    }

		    envEntryMeta.setProperty("Value", o == null ? "" : o.toString());
            // envEntryTypes is indexed by the type returned by EJBEnvProperty, so the order of
            // that array must match those type numbers.
            envEntryMeta.setProperty("Type", envEntryTypes[envEntry.getType()]);

        }

    }

    MetaData resMeta = getMetaData(beanRunMeta, "J2EEResRefs");

    EJBResourceRefs resRefs = bean.getResourceRefs();
    if (resRefs != null) {
    	
    	String resRefType = null;
    	MetaData desResMeta = null;
    	
    	if (beanDesMeta != null)
    		desResMeta = beanDesMeta.findChild("resourceReferenceList", null, null, true);
    	
    	Enumeration ejbResourceRefs = resRefs.getEJBResourceRefs();
	    	while (ejbResourceRefs.hasMoreElements()) {
	    		
		        EJBResourceRef resEntry = (EJBResourceRef) ejbResourceRefs.nextElement();
		        MetaData resEntryMeta = resMeta.addChild();
		        resEntryMeta.setType("J2EEResRef");
		        resEntryMeta.setValue("Name", resEntry.getFactoryReferenceName());
		        
		        resRefType = resEntry.getFactoryTypeName();
		        resEntryMeta.setValue("Type", resRefType);		        

		        int authType = resEntry.getResourceAuthType();
		        
		        // descriptor auth type to runtime auth type
		        if (authType == 0)
		        	authType = 1;
		        else if (authType == 1)
		        	authType = 0;
		        else
		        	authType = -1;
		        // Only 0 and 1 are exchanged. Every other value is stored as -1.
		        resEntryMeta.setValue("J2EEResAuth", authType);
		        
		        // Mail Props and jndi name for queues and topics
		        if (desResMeta != null) {
		        
			        MetaData desResEntryMeta = desResMeta.findChild("resourceReference",
			        												"name",
			        												resEntry.getFactoryReferenceName());
			        
			        if (desResEntryMeta != null) {
				        if ("javax.mail.Session".equals(resRefType)) {
				        	String[] mailProps = desResEntryMeta.getStringArrayValue("mailRefProperties");
				        	resEntryMeta.setValue("J2EEResMailProps", mailProps);
				        } else if ("javax.sql.DataSource".equals(resRefType)) {
				        	String dataSource = desResEntryMeta.getStringValue("dataSource");
				        	resEntryMeta.setValue("DataSource", dataSource);
				        } else if ("javax.jms.QueueConnectionFactory".equals(resRefType)
				        		   || "javax.jms.TopicConnectionFactory".equals(resRefType)) {
				        	String jndiName = desResEntryMeta.getStringValue("resourceJNDIName");
				        	resEntryMeta.setValue("jndi-name", jndiName);
				        } else if ("java.net.URL".equals(resRefType)) {
				        	// "resourceURL" is read first. "URL" is the fallback name for the same
				        	// setting.
				        	String url = desResEntryMeta.getStringValue("resourceURL");
				        	
				        	if (url == null) {
				        		url = desResEntryMeta.getStringValue("URL");
                            }
                            
				        	resEntryMeta.setValue("URL", url);
                        }

			        }
		        }
	    	}

    }
        

	MetaData roleMeta = getMetaData(beanRunMeta, "EJBRoleRefs");
    EJBRoleRefs roleRefs = bean.getRoleRefs();

    if (roleRefs != null) {

        Enumeration ejbRoleRefs = roleRefs.getEJBRoleRefs();
        while (ejbRoleRefs.hasMoreElements()) {
            EJBRoleRef roleEntry = (EJBRoleRef)ejbRoleRefs.nextElement();
            MetaData roleEntryMeta = roleMeta.addChild();
            roleEntryMeta.setType("EJBRoleRef");
            roleEntryMeta.setValue("Name", roleEntry.getRoleName());
            roleEntryMeta.setValue("EJBLink", roleEntry.getRoleLink());
        }
    }

    MetaData ejbMeta = getMetaData(beanRunMeta, "EJBRefs");
    EJBRefs ejbRefs = bean.getEJBRefs();

    if (ejbRefs != null) {

      MetaData ejbrefDesMeta = beanDesMeta.findChild("beanReferenceList", null, null, true);
      ArrayList ejbrefMetaAr = null;

      if (ejbrefDesMeta != null) {
	
	Enumeration ejbrefMetaEnum = new MetaDataTypeEnumeration(ejbrefDesMeta, 
								 "beanReference",
								 false,
								 false,
								 true);

	ejbrefMetaAr = Misc.enumToArrayList(ejbrefMetaEnum);
      }

      Enumeration ejbRefs1 = ejbRefs.getEJBRefs();

      while (ejbRefs1.hasMoreElements()) {

      	EJBRef ejbRefEntry = (EJBRef)ejbRefs1.nextElement();
          MetaData ejbEntry = ejbMeta.addChild();
          ejbEntry.setType("EJBRef");
          ejbEntry.setValue("Name", ejbRefEntry.getName());
          ejbEntry.setValue("Type", ejbRefEntry.getReferencedBeanType());
          ejbEntry.setValue("EJBHomeInterfaceClass", ejbRefEntry.getReferencedBeanHomeClassName());
          ejbEntry.setValue("EJBRemoteInterfaceClass", ejbRefEntry.getReferencedBeanRemoteClassName());

          String link = ejbRefEntry.getReferencedBeanLink();
          String deplLink = null;
          if (ejbrefMetaAr != null) {
              int count = ejbrefMetaAr.size();
              for (int i = count - 1; i >= 0; i--) {

                  MetaData ejbrefMetaEntry = (MetaData)ejbrefMetaAr.get(i);
                  String name = ejbrefMetaEntry.getStringValue("name");

                  if (name.equals(ejbRefEntry.getName())) {
                      deplLink = ejbrefMetaEntry.getStringValue("beanLink");
                      break;
                  }
              }
          }

          // A beanLink from the design meta wins. Otherwise the descriptor's ejb-link is turned
          // into the linked bean's JNDI name. When both are empty, an exception is thrown.
          if(Misc.emptyString(deplLink)) {

            if(Misc.emptyString(link)) {

              throw  new AgoException(null, 
                                      EJBIntrospectRSrc.getIC(),
                                      EJBIntrospectRSrc.ERR_BEAN_REF_NULL_VALUE,
                                      ejbRefEntry.getName(), bean.getName());

            }

            ejbEntry.setValue("EJBLink",
                              getJndiNameFromBeanName(bean.getName(), link, m_beansDesMetaMap));
          } else

            ejbEntry.setValue("EJBLink", deplLink);

      }
    }
  }

/**
Get a map of bean names to maps of their mangled method names.
Also fills in m_desMethodsMap.
@return bean>methodsmap
*/

  HashMap getAllEJBMethods()  throws AgoException {

    HashMap beansMap = new HashMap();
    // Reset on every call, so beans dropped from the jar do not keep method lists.
    m_desMethodsMap = new HashMap();
              
    EJBBeans beanses = m_ejbJarDesc.getEJBBeans();

    if(beanses != null) {

        Enumeration beansEnum = beanses.getEJBBeans();

        while(beansEnum.hasMoreElements()) {

          EJBBean bean = (EJBBean)beansEnum.nextElement();
          String beanName = bean.getName();
          HashMap methodsMap = new HashMap();// create methodsmap - hashmap
          beansMap.put(beanName, methodsMap); // add to beans map
          // get home and remote
          EJBClass hClass = bean.getHomeInterface();
          EJBClass rClass = bean.getRemoteInterface();

          // Both interfaces are required. The missing one is named in the message.
          if (hClass == null || rClass == null) {

            String msg = EJBDeployerRSrc.getIC().getString(hClass == null ? 
                                        5 :
                                        4);

            throw new AgoException(null, 
                                   EJBDeployerRSrc.getIC(),
                                   EJBDeployerRSrc.ERROR_INVALID_INTERFACE,
                                   beanName, msg);

          }

          addMethodsToMap(hClass, methodsMap);
          addMethodsToMap(rClass, methodsMap);
          addDesMethodsList(beanName, methodsMap);
        }
    }

    return beansMap;
  }


/**
Returns the types (session,entity) of bean
@param bean
@return bean type
 */

  private String getBeanType(EJBBean bean) {
    if (bean instanceof EJBEntityBean) {
      return "entity";
    } else {
      return "session";
    }
  }

/**
Constructs the content type for the deployed object
@return contentType
*/
private String getContentTypeFromType() {

        String contentType = "application/x-silver-jar";
        contentType = ContentType.setSubtype(contentType, "EJBDeployedObject");

        String type = AGC.getStringFromIni("com.syrorio.srv.ambry.ResourceClass.EJBCustomization");

        if (type != null) {
            // The ini value is added as a parameter, giving "...;resource-class=" followed by that
            // value.
            contentType += ";" + "resource-class" + "=" + type;
        }

        return contentType;

}

/**
Constructs the content type for the deployed object
@return contentType
*/
public static String getContentTypeFromType(boolean isDeployed) {

  String contentType = "application/x-silver-jar";

  if (isDeployed) {

        contentType = ContentType.setSubtype(contentType, "EJBDeployedObject");

        String type = AGC.getStringFromIni("com.syrorio.srv.ambry.ResourceClass.EJBCustomization");

        if (type != null) {
            contentType += ";" + "resource-class" + "=" + type;
        }

  }

  return contentType;

}

/**
Return a bean des method list
@param beanName
@return list of mangled methods
*/

  String[] getDesMethodsList(String beanName) {
    return (String[])m_desMethodsMap.get(beanName);
  }

    // returns the beans of the jar
    public EJBBeans getEJBBeans() {
          return m_ejbJarDesc.getEJBBeans();
    }


    public String getEJBClientJar() {
          return m_ejbClientJar;
    }

/**
Find the child of the given type whose mangled method name matches
@param listMeta meta data holding the list, e.g. "finderMethodsList"
@param requiredType e.g. "finderMethod"
@param nameProp e.g. "name"
@param mangledName the name to look for
@return metadata of the entry you found
*/

  public static MetaData getFinderMethodMeta(MetaData listMeta,
					     String requiredType,
					     String nameProp,
					     String mangledName) {

    if (listMeta == null) 

      return null;

    for (MetaData child = listMeta.getFirstChild(); child != null; // loop over children
	 child = child.getNextMetaData()) {

      String type = child.getType();

      if (type != null && type.equals(requiredType)) {

        if (mangledName.equals(mangleName(child, nameProp)))

          return child;

      }
    }

    return null;
  }

    // Given des meta this finds a finder node with name mangledName, creating it if
    // needed, otherwise fixing up an old style node.
    MetaData getFinderNode(MetaData desMeta, String mangledName,
                String finderSig,
                boolean create) {

        MetaData ret = getFinderMethodMeta(desMeta, "finderMethod", "name", mangledName);

        // New finder nodes get a "method" child built from the mangled name and default to the
        // Expression type.
        if (ret == null && create) {
                ret = desMeta.addChild();
                ret.setType("finderMethod");
                MetaData methodNode = ret.getTypedMetaData("method", true);
                convertMangledNameToMethod(mangledName, methodNode);
                ret.setValue("finderMethodType", "Expression");

                return ret;

        }

        // Existing nodes are moved to the "method" child layout. A null result passes through,
        // which makes a null list safe when create is false.
        fixupFinderMethod(ret);

        return ret;

  }


/**
Given a jar find all the resource names except the descriptor.
@param newList into which to store names
@param retriever to pull resources from any jar
@param descResName name of descriptor
@throws each subordinate exception
 */

  public static void getJarResourceNamesMinusDescriptor( List newList, 
							  AgiResourceRetriever retriever,
							  String descResName) throws MalformedMetaDataException,
                                                                                     com.syrorio.rt.util.AgoException,
                                                                                     IOException {

    String[] resNames = retriever.getResourceNames();
    
    for (int ndx = 0; ndx < resNames.length; ndx++) {

      if (!resNames[ndx].equalsIgnoreCase(descResName)) {
        newList.add(resNames[ndx]);
      }
    }
  }

/**
Looks up the jndi name of a bean from its design meta data
@param callingBeanName needed for error info
@param beanName bean to find name for
@return the bean's jndi name
 */

  private String getJndiNameFromBeanName(String callingBeanName,
					 String beanName, HashMap beansDesMetaMap) throws AgoException {


    MetaData beanRunMeta = (MetaData)beansDesMetaMap.get(beanName);

    // A bean not in this jar is reported and gives a null JNDI name. A design entry without a
    // "bean" child throws instead.
    if (beanRunMeta == null) {
      m_messageDisplay.displayError((Throwable) null, 
				    DeployerRSrc.getIC().buildMessage(DeployerRSrc.ERROR_BEAN_NOT_FOUND,
								      callingBeanName,
								      beanName));
      return null;
    }

    MetaData bean = beanRunMeta.findChild("bean", null, null);

    if (bean == null) {
      throw new AgoException(null, DeployerRSrc.getIC(),
			     DeployerRSrc.ERROR_BEAN_NOT_FOUND,
			     callingBeanName, beanName);
    }

    return bean.getStringValue("beanJNDIName");
  }

/**
Given a metadata node find the child with the name type
@param parentMeta parent
@param type child wanted
@return the metadata child (or a fresh one) if not found
 */

  public static MetaData getMetaData(MetaData parentMeta, String type) {
    MetaData childMeta = parentMeta.findChild(type, null, null);
    if (childMeta == null) {
      childMeta = parentMeta.addChild();
      childMeta.setType(type);
    }
    return childMeta;
  }

    private int getMethodIndex (String methodName, String[] methodNames) {
        int count = methodNames.length;
        // This steps over the ordinal slots, so i / 2 is the ordinal that addDesMethodsList stored
        // next to the name. For example, a match at i = 4 returns 2. It returns -1 when the name
        // is absent, for instance a method that appears only in a method permission and on neither
        // interface.
        for (int i = 0; i < count; i+= 2) {
            if (methodName.equals(methodNames[i])) {
                return i/2;
            }
        }
        return -1;
    }


/**
If meth sig contains a ( return name else entire string
@param sig
@return name bit part
 */

  public static String getNameFromSig(String sig) {

    int pos = sig.indexOf('(');

    // A signature without "(" is already a bare name. Example: "find(int)" gives "find".
    if (pos < 0) return sig;

    return sig.substring(0, pos);
  }


/**
No named variable is provided here.
@param arg
@return null
 */

  public NamedVariable getNamedVar(GetNamedVarUIArg arg)  {
    return null;
  }

/**
Helper to retrieve named var.
@param name name of things to look for
@param arg
@return nvar
 */

  public NamedVariable getNamedVar(String name, Object arg)  {
    // arg must be a GetNamedVarUIArg, otherwise the cast throws.
    return GetNamedVarUIHelper.getNamedVar(this, name, (GetNamedVarUIArg)arg);
  }

/**
Return ui for named val children
@param arg
@return nvar gui
 */

  public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg) {

    if (arg instanceof PvEJBNamedVarUIArg) {

      PvEJBNamedVarUIArg parg = (PvEJBNamedVarUIArg)arg;
      EJBMethod method = parg.getMethod();
      MetaData  beanDesMeta = parg.getBeanDesMeta();
      
      String pinfo[] = method.getParametersInfo();

      // Slot 0 is reserved for the table variable. Slot i holds parameter i - 1, read from pinfo
      // pairs as [type, name], with ordinal i. Example: two parameters give pinfo.length 4 and 3
      // slots.
      GetNamedVarUI[] gnvs = new GetNamedVarUI[pinfo.length / 2 + 1];
      
      for (int i = 1; i < gnvs.length; i++) {

	          gnvs[i] = new NamedVarUI(NamedVariable.fromData(pinfo[(i-1)*2 + 1],
							  convertType(pinfo[(i-1)*2]),
							  i, null, null,
							  2, null),
				 this, DesImplResources.getImage(DesImplResources.ValueName), null);
      }
            
      try {

	           String tabName = beanDesMeta.getStringValue("dataSrcTable", null);
               Table tab = WebBase.getTable(m_webbaseURL, tabName);
	           gnvs[0] = new TableVarUI(tab, TableVarUI.INCLUDE_TABLEVAR);

      } catch(Exception ex) {
    	            // If the table cannot be found, slot 0 stays null and the parameter slots are
    	            // still returned.
    	            Assert.exception(ex, "Couldn't create table variable");
      }

      return gnvs;
    }

    return null;
  }

/**
No icon
@return null
*/

  public Image getNamedVarIcon() {
    return null;
  }

/**
Helper to get name.
@param arg
@return name
 */

  public String getNamedVarName(GetNamedVarUIArg arg) {
    return null; // we are "default"
  }

/**
No further containment for this tree
@return null
 */

  public GetNamedVarUI getNamedVarParent()  {
    return null; // "default" as above
  }

  public String getNamedVarPath(GetNamedVarUIArg arg) {
    return GetNamedVarUIHelper.getNamedVarPath(this, arg);
  }


/**
Returns a jar resource retriever for the vendor jar mentioned in compiler's meta data.
@param rmic the protocol compiler
@return retriever, or null if none is named
*/

  public static AgiResourceRetriever getOrbVendorJarRetriever(PviEJBProtocolCompiler rmic)
                                                              throws FileNotFoundException, IOException, com.syrorio.rt.util.AgoException {

    MetaData rmicMeta = rmic.getMetaData();
    URL orbsDirURL = AGC.getRsrcUrlFromIni("Explorer.Orbs");

    // get stubs file name
    String stubsFileName = rmicMeta.getStringValue("RemoteServerFilesJar", null);

    // null when the compiler meta names no RemoteServerFilesJar.
    if (stubsFileName != null) {

      URL stubsURL = AGC.buildRelativeUrl(orbsDirURL, stubsFileName);
      return PvResourceRetrieverCache.getJarResourceRetriever(stubsURL);
    }

    return null;
  }

/**
Helper to get ordinal.
@param var
@return -1
 */

  public int getOrdinal(NamedVariable var) {
    return -1;
  }

  private int getRuntimeBeanType(EJBBean bean) {

    if (bean instanceof EJBEntityBean) {

      return 1;
    }

    return 0;

  }


/**
Find unique object names for the deployed jar and possibly the remote jar (EAR)
@param baseJarName the actual filename of ejb jar
@param setTwoNames true when called from ear machinery
@param webbaseURL
@param deployedStr name to append with suffix
@param remoteStr name to append remote
@param untitledStr name to use if unknown
@return an array of String - index 0 = the deployed jar's unique name,
index 1 = the remote jar's unique name
*/

    public static String []  getUniqueNames(String baseJarName, boolean setTwoNames, URL webbaseURL, 
                                                                   String deployedStr, 
                                                                   String remoteStr, String untitledStr) {

      String names[] = new String[2];
      String jarName = null, remoteJarName = null;
      // In single-name mode the base is untitledStr; in two-name mode it is the jar name plus
      // deployedStr.
      String baseName = setTwoNames ? (baseJarName + deployedStr) : untitledStr;
        
      try {

            WebBase webbase = WebBase.fromURL(webbaseURL);

             // In single-name mode only index 0 is filled, and it ends in ".jar".
             if (!setTwoNames) {
                jarName = DesURLHelper.getUniqueURLName(webbase, AGC.getJarObjectsPath(),
                                                             baseName, ".jar", new Vector());
                names[0] = jarName+".jar";
                return names;
             }

            // The name is cut at its first dot. Example: "orders.v2.jar" gives "orders".
            int pos = baseJarName.indexOf('.');
            if (pos >= 0) {
                baseJarName = baseJarName.substring(0, pos);
            }
            baseName = baseJarName;

            String suffix1 = deployedStr, suffix2 = remoteStr+".jar";
            baseName =  DesURLHelper.getUniqueURLName(webbase, AGC.getJarObjectsPath(),
                                                        baseName,
                                                        suffix1, suffix2);

            jarName = baseName + suffix1;
            remoteJarName = baseName + suffix2;

      } catch(Exception e) {
            // On failure, index 0 falls back to the unchecked base name plus ".jar", and index 1
            // stays null.
            jarName = baseName + ".jar";
      }

      names[0] = jarName;
      names[1] = remoteJarName;

      return names;
  }

/**
Initialise deployment with a deployment XML plan.
@param ejbJar the EJB jar
@param deplPlanMeta The meta data with the deployment plan
@param errorDuringInit for errors that occur during install.
@param compileCache the compiling cache
@param webbaseURL the webbase url
@param desClassLoader for the des
@param showPrompts whether to alert or not
@param messageDisplay message display
@param frame parent frame to work with
@throws Exception something went wrong
 */

 public void init(Jar ejbJar, MetaData deplPlanMeta, AgoEditBuffer errorDuringInit, CompileCache compileCache,
                                                        URL webbaseURL, PvClassLoader desClassLoader, boolean showPrompts,
		      						 AgiMessageDisplay messageDisplay, Frame frame) throws Exception {

        init(ejbJar, deplPlanMeta, null, errorDuringInit, compileCache, webbaseURL, desClassLoader, showPrompts,
        										true, messageDisplay, frame); 

 }


/**
Initialise deployment with a deployment XML plan.
@param ejbJar the EJB jar
@param deplPlanMeta The meta data with the deployment plan
@param altDDFile alternative deployment descriptor, or null
@param errorDuringInit for errors that occur during install.
@param compileCache the compiling cache
@param webbaseURL the webbase url
@param desClassLoader for the des
@param showPrompts whether to alert or not
@param stripLinkedEjbRefs
@param messageDisplay message display
@param frame parent frame to work with
@throws Exception something went wrong
 */

 public void init(Jar ejbJar, MetaData deplPlanMeta, File altDDFile,  AgoEditBuffer errorDuringInit, CompileCache compileCache,
                                                        URL webbaseURL, PvClassLoader desClassLoader, boolean showPrompts,
		      						 boolean stripLinkedEjbRefs,
				                 AgiMessageDisplay messageDisplay, Frame frame) throws Exception {
        init( ejbJar, deplPlanMeta, altDDFile, errorDuringInit,  compileCache, webbaseURL,  desClassLoader,  showPrompts,
                                                   stripLinkedEjbRefs, messageDisplay, frame,null);
 }

/**
Initialise deployment, optionally from an alternative deployment descriptor
and with a preprocessor for the plan.
@param ejbJar the EJB jar
@param deplPlanMeta The meta data with the deployment plan
@param altDDFile alternative deployment descriptor, or null
@param errorDuringInit for errors that occur during install.
@param compileCache the compiling cache
@param webbaseURL the webbase url
@param desClassLoader for the des
@param showPrompts whether to alert or not
@param stripLinkedEjbRefs
@param messageDisplay message display
@param frame parent frame to work with
@param preprocessor do additional changes to metadata object
@throws Exception something went wrong
 */

 public void init(Jar ejbJar, MetaData deplPlanMeta, File altDDFile,  
		  AgoEditBuffer errorDuringInit, CompileCache compileCache,
                                                        URL webbaseURL, PvClassLoader desClassLoader, boolean showPrompts,
				                                        boolean stripLinkedEjbRefs,
				                                        AgiMessageDisplay messageDisplay, Frame frame,
				                                        PreProcessor  preprocessor) throws Exception {

	m_timeStart = m_timeLast = System.currentTimeMillis();

    m_ejbJar = ejbJar;
    m_ejbDeplDesc = m_ejbJar.getDeploymentDesc();
    // The alternative descriptor must be loaded before getJarDesc below reads it.
    if (altDDFile != null) {

      m_ejbDeplDesc.setXML(altDDFile, new Vector());

    }

    m_stripLinkedEjbRefs = stripLinkedEjbRefs;

    // m_ic is created before the null check, because that check uses it for its message.
    m_ic = new AgoRsrcMgr("com/syrorio/des/impl/ejbintrospect/", "EJBDeployerRSrc%1.123");

    if(m_ejbDeplDesc == null) throw new Exception(m_ic.getString(12));

    m_ejbJarDesc = m_ejbDeplDesc.getJarDesc();

    // remember any ejb-client-jar named in the descriptor
    try {
     String ejbClientJar = m_ejbJarDesc.getStringValue("ejb-client-jar", null);
     if(ejbClientJar != null) {
        m_ejbClientJar = ejbClientJar;
     }
    }
    catch(Exception e) {
    	
    	// A failed read leaves m_ejbClientJar as it was and does not stop initialisation.
    	e.printStackTrace();
    }

    m_ejbJar.setStage(Jar.DEPLOY_STAGE);

    m_ejbJarMeta = m_ejbJar.getMetaData();

    m_errorDuringInit  = errorDuringInit;
                
    m_compileCache = compileCache;

    m_webbaseURL = webbaseURL;                     
    m_desClassLoader = desClassLoader;

    m_showPrompts = showPrompts;

    m_messageDisplay = messageDisplay;

    m_frame = frame;    


    m_jarHelper = new JarHelper(AgoURLHelper.getServerURL(m_webbaseURL), 
        									             m_webbaseURL,
										                 m_messageDisplay);

    m_ejbJarName = m_ejbJarMeta.getStringValue("Name", "Untitled"); // the "Name" of the jar meta data

    MetaData infoMeta = getMetaData(m_ejbJarMeta, "EJBInfo");

    infoMeta.setValue("EJBImplementationInfoOnly", false);

    m_runMeta = getMetaData(infoMeta, "EJBRuntimeInfo");
    // The version is stamped only on a new runtime node. An existing version is kept.
    if(MDHelper.getMetaDataVersion(m_runMeta) == 0) { // only set up once
      MDHelper.setMetaDataVersion(m_runMeta, JarConverter.CURRENT_VERSION);
    }
 
    DeploymentVersion.setDeploymentVersion(m_ejbJarMeta, "40EJB11");

    m_desMeta = getMetaData(infoMeta, "EJBDesignInfo");

    // The plan is loaded before the preprocessor may change it, and both happen before the design
    // meta is built from it.
    setDeplPlanMeta(deplPlanMeta);

    if(preprocessor != null) {
      preprocessor.processDeplPlan(deplPlanMeta, m_ejbJarDesc);
    }

    setupDeploymentMeta();

}

/**
Tells whether the named table supports full text search.
@param tableName
@return always true
 */

  public boolean isFullTextSearchTable(String tableName)  {
	// Every table counts as full-text searchable.
	return true;
  }

/**
helper to return a mangledname from meta data for a method.
@param meta meta data holding the method, or its parent
@param prop name property
@return mangledname from subproperties of method meta
 */

  public static String mangleName(MetaData meta, String prop) {
    // Old-style nodes have no "method" child, so the name and params are read from the node
    // itself.
    MetaData methodMeta = meta.findChild("method", null, null);
    if (methodMeta == null) {
      methodMeta = meta;
    }
    String name         = methodMeta.getStringValue(prop); // getmeta data "name"
    String []   params       = methodMeta.getStringArrayValue("methodParams"); // get mangled meth params
                
    return EJBMethod.getMangledName(name, params);
  }

/**
Mark the primary key
@param bean
@param fieldsMeta to be updated
@param addCodegenInfo add codegen info to the meta
@throws AgoException
 */

  private void markPrimaryKey(EJBEntityBean bean, MetaData fieldsMeta, boolean addCodegenInfo) throws AgoException {

    // Every old mark is cleared first, so fields that are no longer part of the key lose the flag.
    Enumeration unmark = fieldsMeta.depthFirstElements();
    while (unmark.hasMoreElements()) {

      MetaData m = (MetaData) unmark.nextElement();
      m.deleteProperty("partOfPrimaryKey");

    }

    EJBClass pk = bean.getPrimaryKeyClass();

    if (pk == null) {

      m_errorDuringInit.append(EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERROR_PK_MISSING_FROM_JAR, bean.getName() ,(Object[]) null));
      return;

    }

    String pkFieldName = bean.getPrimaryKeyField();

    if (pkFieldName == null) {

      // Without a single key field, each public field of the key class must have a fieldMapping of
      // the same name.
      Enumeration pkf = pk.getFields(Modifier.PUBLIC);

      while (pkf.hasMoreElements()) {

        EJBField f = (EJBField) pkf.nextElement();
        MetaData fld = fieldsMeta.findChild("fieldMapping", "name", f.getName());

        if (fld == null) {

          m_errorDuringInit.append(EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERROR_PK_FIELD_NOT_IN_BEAN, f.getName(), bean.getName()));

          // The first missing field ends the check. Fields after it are neither checked nor
          // marked.
          return;

        }

        // Marks are only written in the codegen pass. The addFields pass only checks that the
        // fields exist.
        if(addCodegenInfo) {

        Enumeration e = fld.depthFirstElements();
        while (e.hasMoreElements()) {
          MetaData n = (MetaData) e.nextElement();
          n.setValue("partOfPrimaryKey", true);
        }

        }
      }

      return;

    }

    MetaData fld = fieldsMeta.findChild("fieldMapping", "name", pkFieldName);

    if (fld == null) {

      m_errorDuringInit.append(EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERROR_PK_FIELD_DOES_NOT_EXIST,
            pkFieldName, bean.getName()));

      return;

    }

    if(addCodegenInfo) {

    Enumeration e = fld.depthFirstElements();

    while (e.hasMoreElements()) {

      MetaData n = (MetaData) e.nextElement();
      n.setValue("partOfPrimaryKey", true);

    }
    
    }

  }


/**
Returns true or false for whether we should activate
@return true if the plan says active is true
*/

  private boolean  mustActivate() {
    return m_xmlMeta.getBooleanValue("isEnabled", false);

  }

/**
Given a set of files to be uploaded, upload them.
@param rmic compiler
@param filesToUploadForServer files to upload to server
@param filesToUploadForRemote files to upload to client
@param excludedClasses classes left out of the deployed object
@param remoteJarMeta meta data for remote jar
@param ejbJarURL url for the artifact
@param mustActivate whether to activate
@return true if upload worked
@throws Exception
 */

  public boolean reSaveAsActive(PviEJBProtocolCompiler rmic, Vector filesToUploadForServer,

                                Vector filesToUploadForRemote,
				Map excludedClasses,


			        MetaData remoteJarMeta, 	URL ejbJarURL, boolean mustActivate  ) throws Exception {

    timeUpdate(">>> Start of reSaveAsActive() ");   

    MultiSrcResourceRetriever retriever = null;

    boolean savedSomething = false;

    String remoteJarName = m_xmlMeta.getStringValue("remoteAccessJar", null);
    
    try {

    	m_xmlMeta.getStringValue("deployedObject", null);

    	// Add the jars closure

    	JarResourceRetriever jarRetriever = PvResourceRetrieverCache.getJarResourceRetriever(ejbJarURL);

    	retriever = PvResourceRetrieverCache.getMultiSrcResourceRetriever();

    	retriever.addRetriever(jarRetriever.getClosureRetriever(null, m_webbaseURL));

    	// add orb vendor jar

    	AgiResourceRetriever vendorRetriever = getOrbVendorJarRetriever(rmic);

    	if (vendorRetriever != null) {

    		retriever.addRetriever(vendorRetriever);

    	}

    	// add classes dir
    	File classesDir = new File(m_compileCache.getClassesDir());
    	retriever.addRetriever(PvResourceRetrieverCache.getDirResourceRetriever(classesDir, null, true));

    	String mimeType = "application/x-silver-imported-jar";
    	mimeType = ContentType.setSubtype(mimeType, "EJBRemoteJar");

    	ArrayList newList = new ArrayList();

    	PvResourceRetriever.classNamesToResourceNames(filesToUploadForRemote, newList);

    	// The remote jar is uploaded first, because the deployed jar's UsesJars must name it
    	// before the deployed object is saved.
    	m_jarHelper.createJAR(remoteJarName, remoteJarMeta, newList, retriever, mimeType);

      timeUpdate(">>> Remote jar upload complete in resaveAsActive ");   

    	// now we can set up the dependencies on the remote jar
    	DeplHelper.updateDeployedUsesJars(m_runMeta, remoteJarMeta, remoteJarName);

    	savedSomething = true;

        // Active is set before the deployed object is uploaded, so the saved meta records it.
        if(mustActivate)
          m_ejbJarMeta.setValue("Active", Boolean.TRUE);

        // set last deployed time 

        DeplHelper.setLastDeployTime(m_desMeta);

        // create the new Deployed object 

        mimeType = "application/x-silver-jar";
        mimeType = ContentType.setSubtype(mimeType, "EJBDeployedObject");

        newList.clear();

        PvResourceRetriever.classNamesToResourceNames(filesToUploadForServer, newList);

        if (m_ejbJarIsOnDisk) {
      	  // On-disk jars are copied resource by resource, leaving out the descriptor (matched
      	  // case-insensitively).
      	  getJarResourceNamesMinusDescriptor( newList, jarRetriever,
                                              "META-INF/ejb-jar.xml");
        }

        m_jarHelper.createJAR(m_deployedObjectName,  m_ejbJarMeta,
  		      				          newList, excludedClasses, false,
				                      mimeType, m_ejbJarFileName, retriever, !m_ejbJarIsOnDisk);

        timeUpdate(">>> Re-upload of active deployed object complete in reSaveAsActive() ");   

        return true;

	  } catch(Exception ex) {

	  	System.out.println("AgsJarDes.reSaveAsActive got exception");
	  	ex.printStackTrace();

	  	// Once the remote jar has been saved, a failure is rethrown. Before that point, false is
	  	// returned.
	  	if (savedSomething) {

	  		try {
	  			String names[]= {remoteJarName, m_deployedObjectName};
	  		} catch(Exception ex2) {}

	  		throw ex;

	  	}

	  	return false;
	  }

  }


/**
Make sure there is a beans node with no children
@return reference to new beans node
 */

  private MetaData recreateRuntimeBeansNode() {

    MetaData beansMeta = getMetaData(m_runMeta, "EJBBeans");
    // Find-or-create followed by remove guarantees a new, empty EJBBeans node at the end of the
    // children.
    beansMeta.remove();
    beansMeta = m_runMeta.addChild();
    beansMeta.setType("EJBBeans");
    return beansMeta;
  }

/**
Remove the meta data of each entry of oldItems whose name is not in newItems.
@param itemsMeta meta data that contains the list
@param newItems names to keep
@param oldItems map of name to meta data of the old entries
@param type the list entry type
@param nameProp the name of the property used by the list
 */

  private void removeNodes(MetaData itemsMeta, ArrayList newItems,
			   HashMap oldItems, String type, String nameProp) {

    Iterator itemIter = oldItems.keySet().iterator();

    // for all the entries in map

    while (itemIter.hasNext()) {

      String itemName = (String)itemIter.next();

      // Only entries that existed before and are absent now are removed. Nodes created in this
      // pass are not in oldItems and are never touched.
      if (!newItems.contains(itemName)) {

        MetaData itemMeta = (MetaData)oldItems.get(itemName); // get meta data for entry of type
        itemMeta.remove();
        
      }

    }

  }



/**
Deploy with the bean name and the deployment plan in memory.
@param jarName the name of the new jar.
@return false if deployment failed
 */

  public boolean save(String jarName)  {

    Exception buildEx = null;
    Vector warnings = null;
    Vector validationErrors = new Vector();
    boolean activated = false;
    boolean compiled = false;
    boolean saved = false;

    m_deployedObjectName = jarName;
    m_messageDisplay.displayMessage(DeployerRSrc.getIC().buildMessage(DeployerRSrc.STR_UPLOADING_DEPLOYED_OBJ, m_deployedObjectName, (Object[]) null));

    timeUpdate(">>> EJB Deployment: start of save() "+m_deployedObjectName);   

    try {

           updateMetaData();

           // The existence check decides what createJAR is told about whether the deployed object
           // is new.
           URL deployedObjectURL = new URL(m_webbaseURL, AGC.getJarObjectsPath() + m_deployedObjectName);
           boolean deployedObjectExists = AgoURLHelper.exists(deployedObjectURL);

           if (m_ejbJarIsOnDisk) {

                JarResourceRetriever jarRetriever = PvResourceRetrieverCache.getJarResourceRetriever(new File(m_ejbJarFileName));
                ArrayList newList = new ArrayList();
                        getJarResourceNamesMinusDescriptor( newList, jarRetriever,
                                              "META-INF/ejb-jar.xml");

                m_jarHelper.createJAR(m_deployedObjectName,  m_ejbJarMeta,
                                      newList, null, !deployedObjectExists,
                                      getContentTypeFromType(), m_ejbJarFileName, jarRetriever, !m_ejbJarIsOnDisk);
           } else {

           m_jarHelper.createJAR(m_deployedObjectName,  m_ejbJarMeta,
                                 !deployedObjectExists, getContentTypeFromType());

           }

           warnings = m_jarHelper.getWarnings();

           // The client jar is uploaded after the deployed object and before the support classes
           // are generated.
           uploadEJBClientJar();

           saved = true;

           timeUpdate(">>> Deployed object and possibly client jar upload done ");   

           Object filenames[] = createRelatedEJBFiles( warnings, validationErrors);    

           timeUpdate(">>> createRelatedEJBFiles completed ");   

             if (filenames != null) {

    	    				compiled = true;

    	            Vector filesToUploadForServer = (Vector)filenames[0];
    	            Vector filesToUploadForRemote = (Vector)filenames[1];
    	            PviEJBProtocolCompiler rmic = (PviEJBProtocolCompiler)(filenames[2]);
                    Map excludedClasses = (Map)(filenames[3]);
    	            MetaData remoteJarMeta = (MetaData)(filenames[4]);

                    // Activation happens only when the plan's isEnabled is true. Otherwise the
                    // compiled classes are not uploaded.
                    if(mustActivate()) {

                        URL ejbJarURL = null;

                        if(m_ejbJarIsOnDisk)
                                ejbJarURL = AGC.buildUrlFromFile(new File(m_ejbJarFileName));
                        else
                                ejbJarURL = AgoURLHelper.getJarURL(m_webbaseURL, m_ejbJarName, false);


                        if ((m_excludedBeanRefClasses!=null) && (m_excludedBeanRefClasses.size()>0))
                                ((PvEJBProtocolCompiler)rmic).addTransClosure(m_excludedBeanRefClasses, excludedClasses);

                            activated = reSaveAsActive(rmic, filesToUploadForServer,
                                            	   filesToUploadForRemote,	excludedClasses, remoteJarMeta, ejbJarURL, true);

                     }
             }

         } catch (Exception ex) {

               ex.printStackTrace();
               buildEx = ex;
               // Any exception gives false. Every other path returns true, including failed
               // compilation, which is reported through the status message only.
               return false;

       } finally {

       		if (buildEx != null) {

                  m_messageDisplay.displayError(buildEx);

                  if (saved) {
       		        m_messageDisplay.displayStatus(m_ic.getString(62));
       		    } else {
       		      m_messageDisplay.displayStatus(m_ic.getString(63));
       		    }
       	   } else {
               if (warnings != null && warnings.size() > 0) {

                  StringBuffer warningText = new StringBuffer();
                  Enumeration warningEnum = warnings.elements();
                  while (warningEnum.hasMoreElements()) {
                    warningText.append(warningEnum.nextElement());
                    warningText.append('\n');
                  }

                  m_messageDisplay.displayMessage(warningText.toString());
                }

                int msgId;
                  // Status: activated, compiled but not meant to be activated, or anything else.
                  if(activated) {

                      msgId = 61;

                  } else if(compiled && !mustActivate()) {

                      msgId = 60;

                  } else {

                     msgId = 62;

                 }

                 m_messageDisplay.displayStatus(m_ic.getString(msgId));

        }
    }

    return true;

  }
/**
Save the remote jar contents to a path
@param jar the deployed jar
@param path for the saved file
@param remoteJarName the name of the resource holding the jar's contents
*/

  public static void saveRemoteJar(AgiMessageDisplay display, URL webbaseURL, Jar jar, String path, String remoteJarName) throws Exception {

    MetaData jarMeta = jar.getMetaData();

    // Only active jars have a remote jar to copy.
    if(!jarMeta.getBooleanValue("Active", false)) {

                display.displayError(EJBDeployerRSrc.getIC().getString(EJBDeployerRSrc.ERR_REMOTE_JAR_SAVE_JAR_NOT_ACTIVE));
                return;

    }

    if (!path.endsWith(File.separator))
        path += File.separator;

    File file = new File(path + remoteJarName);

    URL remoteJar = AgoURLHelper.getJarURL(webbaseURL, remoteJarName, false);

    AgoURLHelper.copyToFile(remoteJar, file);
    
  }

/**
Set meta data for the descriptor.
@param deplPlanMeta deplPlanMeta to merge into.
 */

  public void setDeplPlanMeta(MetaData deplPlanMeta) {

        m_meta = deplPlanMeta;

        m_xmlMeta = getMetaData(m_meta, "ejbJar");
        m_ejbJarName = m_xmlMeta.getStringValue("ejbJarName");

        File jarFile = new File(m_ejbJarName);
        // A plan name that is an existing local file counts as on disk. Any other name is resolved
        // under the webbase jars path.
        m_ejbJarIsOnDisk =  jarFile.isFile();

        URL ejbJarURL = null;

        try {

    	    if(m_ejbJarIsOnDisk) {

    	      m_ejbJarFileName =  m_xmlMeta.getStringValue("ejbJarName");
    	      // m_ejbJarFileName keeps the full path for reading. m_ejbJarName is reduced to the
    	      // base name used on the server.
    	      m_ejbJarName = PathHelper.getBaseFileName(m_ejbJarFileName, false);

          	ejbJarURL = AGC.buildUrlFromFile(jarFile);

    	    } else {

          	// This needs m_webbaseURL, so init assigns it before calling this method.
          	ejbJarURL = new URL(m_webbaseURL, AGC.getJarsPath() + m_ejbJarName);

    	    }

    	    // If the archive cannot be opened, the error is swallowed and m_archive keeps its
    	    // previous value.
    	    m_archive = new Archive(ejbJarURL);

        } catch(Exception e) {
                
        }
        
  }

public void setExcludedItems(ArrayList excludedBeanRefClasses,  ArrayList excludedJars, boolean isFromEAR) {

    // Jars from an EAR do not upload their client jar themselves.
    if (isFromEAR)
        m_mustUploadClientJar = false;

    m_excludedBeanRefClasses = excludedBeanRefClasses;
    m_excludedJars=excludedJars;

}

public void setParentName(String parentName) {

    m_parentName = parentName;

}

/**
Set the bean runtime meta data from the bean and its design meta data.
@param bean
@param beanMeta the outgoing meta data
@param beanDesMeta the incoming meta data
 */

  private void setRuntimeBeanMeta(EJBBean bean, MetaData beanMeta, MetaData beanDesMeta) throws AgoException {


    String beanName = bean.getName();

    beanMeta.setValue("Name", beanName);
    beanMeta.setValue("EJBBeanType", getRuntimeBeanType(bean));

    String homeName = null;
    EJBHomeInterface homeI = bean.getHomeInterface();

    if(homeI != null)
        homeName = homeI.getName();

    beanMeta.setValue("EJBHomeInterfaceClass", homeName);

    String remoteName = null;
    EJBRemoteInterface remoteI = bean.getRemoteInterface();

    if(remoteI != null) 
      remoteName = remoteI.getName();

    beanMeta.setValue("EJBRemoteInterfaceClass", remoteName);

    String beanClassName = null;
    EJBClass beanClass = bean.getImplObject();

    if(beanClass != null) 
             beanClassName = beanClass.getName();
        

    beanMeta.setValue("EJBImplementationClass", beanClassName);

    // The design meta must have a "bean" child. Both the cipher suites and the JNDI name are read
    // from it.
    MetaData subBeanDesMeta = beanDesMeta.findChild("bean", null, null);

    generateRuntimeCipherSuite(beanMeta, subBeanDesMeta);

    if (bean instanceof EJBEntityBean) {

      EJBEntityBean entityBean = (EJBEntityBean)bean;
      EJBClass pkClass = entityBean.getPrimaryKeyClass();

      // An entity bean without a primary key class stops deployment.
      if(pkClass == null)
        throw new AgoException(DeployerRSrc.getIC().buildMessage(DeployerRSrc.ERROR_PK_CLASS_NOT_SPECIFIED,
                                                                 m_ejbJarName, (Object[]) null));
         
      beanMeta.setValue("EJBPrimaryKeyClass", pkClass.getName());
      beanMeta.setValue("EJBStateManagementType", entityBean.getPersistenceType());
     
      beanMeta.setValue("ContainerManaged",
				    entityBean.getPersistenceType());
      
      beanMeta.setValue("EJBReentrant", entityBean.isReentrant());

    } else {

      EJBSessionBean sessionBean = (EJBSessionBean)bean;
      int sessionType = sessionBean.getSessionType();
      beanMeta.setValue("EJBSessionType", sessionType);

      beanMeta.setValue("EJBTransactionType", sessionBean.getTransactionType());

      if(sessionType == 0) {

        // -1 means no pool size is set, so any old EJBMaxPoolSize is removed.
        int maxPoolSize = beanDesMeta.getIntValue("maxSessionPoolSize", -1);

        if (maxPoolSize == -1) {
        	beanMeta.deleteProperty("EJBMaxPoolSize");
        }else {
        	beanMeta.setValue("EJBMaxPoolSize", maxPoolSize);
        }
      }

    }

    MetaData subBeanMeta = beanDesMeta.findChild("bean", null, null);

    beanMeta.setValue("EJBJndiName", subBeanMeta.getStringValue("beanJNDIName"));
    beanMeta.setValue("EJBLazyBeanLoad", beanDesMeta.getBooleanValue("delayInstantiation", false));

    String meths[] = (String [])m_desMethodsMap.get(beanName); // get methods for bean from current methods
    // Each method takes two slots in the list, so the count is half its length.
    beanMeta.setValue("EJBMethodCount", meths == null ? 0 : meths.length / 2);

  }

/**
Record the jndi name and jar of each bean of the given type, and add
its bean references to the link map.
@param type line (session or entity)
@param beansDesMeta meta data for designer info
@param beansAr ArrayList of beans
@param beanToJNDIMap bean name > {jar name, jndi name}
@param beanRefToLinkMap
@param jndiToJarMap jndi name > jar name
*/

  private void setupBeanRefMetaMap(String type, MetaData beansDesMeta, 
                   ArrayList beansAr, HashMap beanToJNDIMap, 
                   HashMap beanRefToLinkMap, 
                   HashMap jndiToJarMap) throws AgoException {

    Enumeration beansEnum = new MetaDataTypeEnumeration(beansDesMeta, type, false, false, true);
    while (beansEnum.hasMoreElements()) {

      MetaData beanDesMeta = (MetaData)beansEnum.nextElement();
      MetaData subBeanMeta = beanDesMeta.findChild("bean", null, null);
      String beanName = subBeanMeta.getStringValue("beanName");
      String beanJndiName = subBeanMeta.getStringValue("beanJNDIName");

      String beanInfo[] = (String [])beanToJNDIMap.get(beanName);

      // The maps are shared across jars, so the same bean name in two jars stops deployment.
      if (beanInfo != null) {
	 throw new AgoException("ERROR: duplicate bean name '" + beanName + 
				"'exists in jar '" + 
				beanInfo[0] + " as well as in jar '" + 
				m_ejbJarName + "'.");
      }

      String newBeanInfo[] = {m_ejbJarName, beanJndiName};
      beanToJNDIMap.put(beanName, newBeanInfo);
      // Duplicate JNDI names are not checked; a later jar overwrites the earlier entry.
      jndiToJarMap.put(beanJndiName, m_ejbJarName);

      EJBBean bean = findBeanByName(beansAr, beanName);

      if (bean != null) {
	addBeanRefToMap(bean, beanDesMeta, beansAr, beanToJNDIMap, beanRefToLinkMap);
      }

    }
  }

  /**
   * Maps each bean name to its design meta data.
   */
  private void setupBeansDesMetaMap() {

    m_beansDesMetaMap = new HashMap();
    MetaData beansDesMeta = getMetaData(m_desMeta, "beansList");
    setupBeansDesMetaMap("entity", beansDesMeta);
    setupBeansDesMetaMap("session", beansDesMeta);

  }

  /**
   * Maps each bean name of the given type to its design meta data.
   */
  private void setupBeansDesMetaMap(String type, MetaData beansDesMeta) {

    Enumeration beansEnum = new MetaDataTypeEnumeration(beansDesMeta, type, false, false, true);

    while (beansEnum.hasMoreElements()) {

      MetaData beanDesMeta = (MetaData)beansEnum.nextElement();
      MetaData subBeanMeta = beanDesMeta.findChild("bean", null, null);
      String beanName = subBeanMeta.getStringValue("beanName");
      m_beansDesMetaMap.put(beanName, beanDesMeta);

    }

  }
/**
Once we have established enough of our meta data 
we can set the compile class path.
*/

  private void setupCompileClassPath() throws Exception {

    Vector jars = new Vector();
    if (m_ejbJarIsOnDisk) {
    	jars.addElement(new ReferencedFile(4, null, m_ejbJarFileName));
    } else {
    	jars.addElement(new ReferencedFile(2, m_webbaseURL, m_ejbJarName));
    }

    AgoCodeGenerator.addUsesJars(jars, m_runMeta, m_webbaseURL, null);

    if (m_compileCache.useServer()) {
    	jars = m_compileCache.downloadReferencedFiles(jars, 1, true);
    }

    m_compileClassPath = AgoClassGenerator.getClassPath(m_compileCache, jars);

  }

/**
Set up the design meta data based on the
meta data in a deployment plan.
@throws Exception
*/

  private void setupDeploymentMeta() throws Exception {

    // create beans list
    addBeans();

    addRoles(m_xmlMeta, m_ejbJarDesc.getAssemblyDesc());


  }

    /**
    Optional display diagnostics info
    */

    private void timeUpdate(String msg) {

        if (!m_debug) return;

    // Prints time since init and since the previous call, only when m_debug is set.
    m_timeCurr = System.currentTimeMillis();


    System.out.println(msg+" elapsed time "+(m_timeCurr - m_timeStart)+
                   " interval time "+(m_timeCurr - m_timeLast));

    m_timeLast = m_timeCurr;

   }




/**
Utility to translate an ArrayList of Integers into an int array
@param ar ArrayList of Integers
@return intarray
 */

  private int[] toIntArray(ArrayList ar) {
    int count = ar.size();
    int[] ints = new int[count];
    for (int i = 0; i < count; i++) {
      // Every element must be a non-null Integer.
      ints[i] = ((Integer)ar.get(i)).intValue();
    }
    return ints;
  }

/**
Make sure the bean dataset is correct
@param ds the dataset
@param desMeta bean design meta data
@return true if we added anything
 */

  private boolean updateBeanDataset(MetaData ds, MetaData desMeta) throws AgoException {

    MetaData fldMeta = desMeta.findChild("fieldMap", null, null);
    return addFieldsToDataset(ds, fldMeta, false);

  }

  /**
   * Updates the field meta data of all entity beans.
   */
  private void updateBeanFields()  throws AgoException {

      HashMap oldBeans = new HashMap();
      MetaData beansMeta = getMetaData(m_desMeta, "beansList");
      extractList(beansMeta, oldBeans, "entity", "beanName", "bean", false);

      EJBBeans beanses = m_ejbJarDesc.getEJBBeans();

      if(beanses == null) return;

      Enumeration beansEnum = beanses.getEJBBeans();

      while(beansEnum.hasMoreElements()) {

          Object o = beansEnum.nextElement();

          if (o instanceof EJBEntityBean) {

              EJBEntityBean bean = (EJBEntityBean)o;
              String beanName = bean.getName();

              MetaData beanMeta = (MetaData)oldBeans.get(beanName);
              if (beanMeta == null) {
                  // Every entity bean must already have design meta, which updateMetaData ensures
                  // before calling this.
                  throw new AgoException("Unable to find metadata for bean "+beanName);
              }

              updateFields(bean, beanMeta);
          }
      }
  }

    public boolean updateDataSet(MetaData ds, EJBBean bean, MetaData desMeta) throws AgoException {

        boolean b = false;
        String dsName = ds.getStringValue("Name", null);

        // The two fixed names select the bean and key datasets. Any other name is treated as a
        // finder's mangled name.
        if ("EJBBeanDataset".equals(dsName)) {
            if (updateBeanDataset(ds, desMeta)) b = true;       
                    
        } else if("EJBPKeyDataset".equals(dsName)) {
            if (updatePKDataset(ds, desMeta)) b = true;
        } else {
            if (updateFinderDataset(ds, dsName, bean, desMeta)) b = true;
        }

        return b;

    }

  /**
   * Regenerates the design environment entries with codegen info.
   */
   private void updateEnvEntries(EJBBean bean, MetaData beanMeta) {

       generateDesignEnvEntries(bean, beanMeta, true);

    }

/**
Update fields for the bean.
@param bean
@param beanMeta
 */

  private void updateFields(EJBEntityBean bean, MetaData beanMeta) throws AgoException {

      HashMap oldFields = new HashMap(); // get old fields
      MetaData fieldsMeta = getMetaData(beanMeta, "fieldMap");
      extractList(fieldsMeta, oldFields, "fieldMapping", "name");

      EJBFieldRefs fieldses = bean.getFieldRefList();

      if(fieldses == null) return;

      Enumeration fieldRefs = fieldses.getFieldRefs();

      while(fieldRefs.hasMoreElements()) {

          EJBFieldRef field = (EJBFieldRef)fieldRefs.nextElement();
          String fieldName = field.getName();
          MetaData fieldMeta = (MetaData)oldFields.get(fieldName);
          // Field meta is looked up from the existing map only. This pass adds codegen data to
          // nodes that addFields created.
          fillInField(fieldMeta, fieldName, field.getField(), true);
      }

      if (bean.getPersistenceType() == 1) {

        markPrimaryKey(bean, fieldsMeta, true);

      }
      
    }


/**
Update the finder dataset
@param ds dataset for the finder
@param dsName name of the find
@param bean owning bean
@param desMeta metadata
@return true if the dataset is needed
@throws AgoException
*/

    boolean updateFinderDataset(MetaData ds, String dsName,  EJBBean bean, MetaData desMeta) throws AgoException {

        if (dsName == null) return false;

        MetaData finderListMeta = desMeta.findChild("finderMethodsList", null, null);

        MetaData node = getFinderNode(finderListMeta, dsName, null, false);
        if (node == null) return false;

        // Only expression finders that have a where clause get a dataset.
        String type = node.getStringValue("finderMethodType", "Expression");
        if (!type.equals("Expression")) return false;

        String expr = node.getStringValue("whereClause", null);
        if (expr == null) return false;

        try {

            EJBMethod mdMethod = null;
            EJBClass home = bean.getHomeInterface();
            Enumeration e = home.getMethods("find*");

            while (e.hasMoreElements()) {

                mdMethod = (EJBMethod)e.nextElement();
                String mangledName =  mdMethod.getMangledName();
                
                if (mangledName.equals(dsName)) {
                    break;
                }

            }

            // The argument carries the matched finder so that its parameters can be resolved as
            // named variables while parsing.
            GetNamedVarUIArg expArg = new PvEJBNamedVarUIArg(7, null, this, mdMethod, desMeta);

            TreeExpression exp = ExpressionParser.fromString(expr, this, 0, expArg);

            ExprName names[] = exp.getExpressionNameRefs();
           
            if (names != null) {
                String replacement[] = new String[names.length];
                boolean replaced = false;
        		for (int i = 0; i < names.length; i++) {

        		    replacement[i] = names[i].getName();
        			int colid = names[i].getColid();
                    
                    if (colid < 0) {
                    	
                              // An unresolved name is added as a dataset field after the text up
                              // to its first dot is dropped. Example: "Bean.price" adds "price".
                              String fld = names[i].getName();
                              int idx = fld.indexOf('.');                            
                              if (idx != -1) fld = fld.substring(idx+1);
                              
                              AgoDesigner.addFieldToDataSet(ds, fld, (MetaData[]) null, false);
        			  
        			} else {
        				
        				// Resolved names become column placeholders. Example: colid 3 becomes
        				// "%3%".
        				replacement[i] = "%" + colid + "%";
        				replaced = true;
        			}
        		}

        	    // With placeholders, the dataset's Expression refers to the finder node and the
        	    // substituted tree is kept in LinkClause. Without them, the plain expression is
        	    // stored and LinkClause is cleared.
        	    if (replaced) {
        			exp.substituteExpressionNames(names, replacement);
        				node.setValue("LinkClause", exp);
        				ds.setValue("Expression", node);
                        return true;
        		}
    				
        	    ds.setValue("Expression", exp);
        	    node.deleteProperty("LinkClause");
        }

            // Once parsing succeeds, the dataset counts as needed even when the expression
            // references no names.
            return true;

        } catch(Exception ex) {
            // Any failure, including a parse error, is wrapped with the expression text.
            throw new AgoException(ex, EJBDeployerRSrc.getIC(), EJBDeployerRSrc.ERROR_PARSING_FINDER, expr, (String) null);
        }
    }



/**
Find all the referenced foreign beans and set up the EJBReferencedBeans and
EJBReferencedBeanJNDIs array props for the bean.
@param beanDesMeta bean design meta data
@param beanRunMeta bean run meta data
@param allBeansMeta all beans in the jar
*/

  private void updateForeignBeanRefs(MetaData beanDesMeta,
				     MetaData beanRunMeta, MetaData allBeansMeta) throws AgoException {

    HashMap     foreignBeans = new HashMap();

    MetaData    fieldsMeta = getMetaData(beanDesMeta, "fieldMap");

    // look at all fields describing a bean reference

    Enumeration fe = fieldsMeta.depthFirstElements();

    while (fe.hasMoreElements()) {

      MetaData    f = (MetaData) fe.nextElement();

      // Type 2 marks bean-reference fields (set in fillInField). Each of them must name a foreign
      // bean that has design meta.
      if ("fieldMapping".equals(f.getType()) &&
	  	  f.getIntValue("Type", -1) == 2) {

	     String fBeanName = f.getStringValue("foreignBeanName", null);

	     if (fBeanName == null) {
	       throw new AgoException(null, EJBDeployerRSrc.getIC(), EJBDeployerRSrc.ERROR_FOREIGN_BEAN_UNMAPPED,
			   f.getStringValue("name", ""),
			   beanDesMeta.getStringValue("Name", ""));
	     }

	      MetaData    fb = (MetaData) m_beansDesMetaMap.get(fBeanName);

	      if (fb == null) {

            throw new AgoException(null, EJBDeployerRSrc.getIC(), EJBDeployerRSrc.ERROR_FOREIGN_BEAN_NOT_FOUND,
			     beanDesMeta.getStringValue("Name", ""),
			     fBeanName);

	      }

	      MetaData  subBeanMeta = fb.findChild("bean", null, null);
	      foreignBeans.put(fBeanName, subBeanMeta.getStringValue("beanJNDIName", null));

      }

    }

    int n = foreignBeans.size();

    if (n > 0) {

      String beanNames[] = new String[n];
      String beanJNDI[] = new String[n];
      // Both arrays are filled in one pass, so EJBReferencedBeans and EJBReferencedBeanJNDIs line
      // up by index.
      Iterator keys = foreignBeans.keySet().iterator();
      int i = 0;

      while (keys.hasNext()) {

    	  beanNames[i] = (String)keys.next();
	      beanJNDI[i] = (String) foreignBeans.get(beanNames[i]);
	      i++;

        
      }

      beanRunMeta.setValue("EJBReferencedBeans", beanNames);
      beanRunMeta.setValue("EJBReferencedBeanJNDIs", beanJNDI);

    } else {
        
        // The properties are removed when there are no references, so stale ones do not survive a
        // redeploy.
        beanRunMeta.deleteProperty("EJBReferencedBeans");
        beanRunMeta.deleteProperty("EJBReferencedBeanJNDIs");
    }

  }

/**
Once the bean and deployment plan are loaded, this updates
the metadata.
@throws AgoException 
*/

  public void updateMetaData() throws AgoException {

    // The plan's ejbJar node becomes the design meta. Everything below builds on this copy.
    m_xmlMeta.copyInto(m_desMeta);
    m_desMeta.setType("EJBDesignInfo");

    // now get rid of last deployed time
    DeplHelper.clearLastDeployTime(m_desMeta);

    if (!m_usingAltDD) {
      m_ejbDeplDesc = m_ejbJar.getDeploymentDesc();
      m_ejbJarDesc  = m_ejbDeplDesc.getJarDesc();
    }

    // inactive until reSaveAsActive succeeds
    m_ejbJarMeta.setValue("Active", Boolean.FALSE);

    String ejbJarName = PathHelper.getBaseFileName(m_ejbJarName, false);
    m_ejbJarMeta.setValue("EJBJarName", ejbJarName); // get bare formatted jar name

    if (m_parentName != null) {

      m_ejbJarMeta.setValue("J2EEParentName",  m_parentName);

    }

    ArrayList    additionalJars = new ArrayList();
    ArrayList    excludedJars = new ArrayList();

    // The original jar is both added and excluded, as is the remote jar. The local path is used
    // when the jar is on disk.
    String origJarName = m_ejbJarIsOnDisk ? m_ejbJarFileName : m_ejbJarName;
    additionalJars.add(origJarName);
    excludedJars.add(origJarName);
        
    String remoteJarName = m_xmlMeta.getStringValue("remoteAccessJar", null);
    excludedJars.add(remoteJarName);

    if (m_excludedJars != null)
        excludedJars.addAll(m_excludedJars);

    String ejbClientJar = m_ejbJarDesc.getStringValue("ejb-client-jar", null);
    if(ejbClientJar != null) {
        Misc.addElementToList(additionalJars, ejbClientJar, true);
    }

    Misc.addArrayElementsToList(additionalJars, m_ejbJarMeta.getStringArrayValue("DeplPlanUsesJars"), true);


    try {

       DeplHelper.updateUsesJars(m_ejbJarMeta,  DeplHelper.getRuntimeMetaData(m_ejbJarMeta),
				 null, m_webbaseURL,  
				 additionalJars, excludedJars, 
				 DeplHelper.getManifestClassPathList(m_archive));
                                     
    } catch(Exception e) {
      throw new AgoException(e, null);
    }


    // All runtime bean entries are rebuilt from scratch on each update, so none can be left over
    // from beans that were removed.
    MetaData beansRunMeta = recreateRuntimeBeansNode();


    boolean lenientSecurity = m_xmlMeta.getBooleanValue("lenientSecurity", false);
    // Stored as a Boolean object.
    m_runMeta.setValue("EJBLenientSecurity", lenientSecurity ? Boolean.TRUE : Boolean.FALSE);

    HashMap rolesMap = new HashMap();
    MetaData rolesMeta = getMetaData(m_xmlMeta, "roleMap");

    EJBAssemblyDesc desc = m_ejbJarDesc.getAssemblyDesc();

    if(desc != null) {

        EJBRoles roleList = desc.getRoleList();

        if(roleList != null) {

            String[] roles = roleList.getRoleNames();
            m_runMeta.setValue("EJBRolesArray", roles);

            int count = roles.length;

            // identities lines up index by index with roles and EJBRolesArray. An unmapped role
            // gets "Unassigned".
            String identities[] = new String[count];

            for (int i = 0; i < count; i++) {

                rolesMap.put(roles[i], new Integer(i));

                MetaData roleMeta = rolesMeta.findChild("roleMapping", "name", roles[i]);

                if (roleMeta != null) {
                    identities[i] = roleMeta.getStringValue("userOrGroupName");
                } else {
                    identities[i] = "Unassigned";
                }
            }

            m_desMeta.setValue("EJBIdMapping", identities);
            m_runMeta.setValue("EJBIdMapping", identities);

        }
    }

    // The design map and the method maps must exist before permissions are merged in and beans are
    // processed below.
    setupBeansDesMetaMap();
    HashMap beanMethodsMap = getAllEJBMethods();

    if(desc != null) { // set up the method permissions

      EJBMethodPermissions perms = desc.getMethodPermissionList();

      if(perms != null) {

          Enumeration permEnum = perms.getMethodPermissions();

          while(permEnum.hasMoreElements()) {

              EJBMethodPermission perm = (EJBMethodPermission)permEnum.nextElement();
              String[] permRoles = perm.getRoleNames();
              // Each role becomes its position in EJBRolesArray. A role missing from rolesMap
              // gives a null entry, which toIntArray cannot unbox.
              ArrayList newRoleIDs = convertRolesToIndices(permRoles, rolesMap);
              EJBMethodRefs meths = perm.getMethodRefList();

              if(meths != null) {

                  Enumeration methEnum = meths.getMethodRefs();

                  while(methEnum.hasMoreElements()) {

                      EJBMethodRef meth = (EJBMethodRef)methEnum.nextElement();
                      String methSigs[] = meth.getMangledMethodNames();
                      String beanName = meth.getMethodBeanName();

                      HashMap methodsMap = (HashMap)beanMethodsMap.get(beanName);

                      if(methSigs != null) {

                          int count = methSigs.length;

                          for(int i = 0; i < count; i++) {

                              ArrayList roleIDs = (ArrayList)methodsMap.get(methSigs[i]);

                              if(roleIDs == null) {

                                  // The list is cloned because addRoles adds to the stored list in
                                  // place. Without the clone, every method that shares this
                                  // permission would share one list.
                                  methodsMap.put(methSigs[i], newRoleIDs.clone());

                              } else {

                                  methodsMap.put(methSigs[i], addRoles(newRoleIDs, roleIDs));

                              }
                          }
                      }
                  }
              }
          }

      }

    }

    MetaData beansDesMeta = getMetaData(m_desMeta, "beansList");

    // regenerate the runtime meta data of each bean

    EJBBeans beanses = m_ejbJarDesc.getEJBBeans();

    if(beanses != null) {

      Enumeration beansEnum = beanses.getEJBBeans();

      while(beansEnum.hasMoreElements()) {

        EJBBean bean = (EJBBean)beansEnum.nextElement();
        String beanName = bean.getName();

        MetaData beanRunMeta = beansRunMeta.addChild(); 
        beanRunMeta.setType("EJBBean");

    	MetaData beanDesMeta = (MetaData)m_beansDesMetaMap.get(beanName);
    	MetaData subBeanDesMeta = null;

    	// A bean with no design data gets a fresh entity or session node, so later steps can
    	// always find a "bean" child.
    	if (beanDesMeta == null) {

          beanDesMeta = beansDesMeta.addChild();
          m_beansDesMetaMap.put(beanName, beanDesMeta);

          String type = (bean instanceof EJBEntityBean) ? "entity" : "session";
          beanDesMeta.setType(type);

          subBeanDesMeta = beanDesMeta.addChild();
          subBeanDesMeta.setType("bean");
          subBeanDesMeta.setValue("Name", beanName);

        } else {

          subBeanDesMeta = beanDesMeta.findChild("bean", null, null);

        } 

        // Runtime bean meta is set first. The steps after it add environment, access, reference
        // and dataset data to the same node.
        setRuntimeBeanMeta(bean, beanRunMeta, beanDesMeta);

        updateBeanFields();
        updateEnvEntries(bean, subBeanDesMeta);

        updateForeignBeanRefs(beanDesMeta, beanRunMeta, beansDesMeta);

        generateRuntimeAccessEntries(bean, beanRunMeta, beanMethodsMap, getDesMethodsList(beanName));
        generateRuntimeEnvEntries(bean, beanRunMeta, beanDesMeta);
        addBeanDatasets(bean, beanRunMeta, beanDesMeta);
      }
    }
  }

    private boolean updatePKDataset(MetaData ds, MetaData desMeta) throws AgoException {

       boolean needed = false;

       MetaData fldMeta = desMeta.findChild("fieldMap", null, null);

       // Only fields flagged by markPrimaryKey go into the key dataset.
       for (MetaData ch = fldMeta.getFirstChild(); ch != null; ch = ch.getNextMetaData()) {

          if (ch.getBooleanValue("partOfPrimaryKey", false)) {

            if (addFieldsToDataset(ds, ch, true)) needed = true;

          }

        }

        return needed;

    }

	/**
	Upload the client jar named by the descriptor's ejb-client-jar element,
	when the ejb jar is on local disk and the upload has not been turned off.
	*/

	private void uploadEJBClientJar() throws Exception {
	
		String ejbClientJarName;
		
		// Jars imported from an EAR skip this upload. Server-side jars are not uploaded here
		// either.
		if (!m_mustUploadClientJar) return;			//	may be uploaded from ear import (when multiple beans use it)
		if (!m_ejbJarIsOnDisk) return;

		ejbClientJarName = m_ejbJarDesc.getStringValue("ejb-client-jar", null);
		if (ejbClientJarName == null) return;
		
		File ejbJarFile 		= new File(m_ejbJarFileName);
		File ejbJarDir		= ejbJarFile.getParentFile();
		// The client jar is looked up next to the ejb jar file.
		File ejbClientJarFile = new File(ejbJarDir, ejbClientJarName);

		new Archive(ejbClientJarFile);

		String jarDest = AGC.getJarObjectsPath() + ejbClientJarName;
		URL jarDestURL = new URL( m_compileCache.getWebbaseURL() + jarDest );
		
		MetaData clientJarMeta = new MetaData();
		clientJarMeta.setType("Jar");
		clientJarMeta.setValue("Name", ejbClientJarName);
		
		m_messageDisplay.displayMessage(DeployerRSrc.getIC().buildMessage(DeployerRSrc.STR_UPLOADING_CLIENT_JAR, ejbClientJarName, (Object[]) null));
    	
		BeanImporter.importJar(ejbClientJarFile.getAbsolutePath(),
							   jarDestURL,
							   clientJarMeta,
							   true,
							   AgoURLHelper.existsNE(jarDestURL),
							   false, 
							   m_messageDisplay);
    }
    
    
    /**
       Given an enumeration of validation errors, return true if any of the errors are fatal for
       deployment phase
    */
  private boolean validationErrorsAreFatal(Enumeration errEnum) {
      while (errEnum.hasMoreElements()) {
          ErrorDesc err = (ErrorDesc)errEnum.nextElement();
          if (err.getLevel() >= 2) {
              return true;
          }
      }
      return false;
    }
    
    /**
    This is used to tailor the meta data during its creation
    */
    
    public static interface PreProcessor {
    
      void processDeplPlan(MetaData metaData, EJBJarDesc desc);

    }

}
