package com.syrorio.des.impl.misc;

import com.syrorio.des.impl.agentcodegen.AgentGenerator;
import com.syrorio.des.impl.agentcodegen.CgAgent;
import com.syrorio.des.impl.agentcodegen.PvAgentConstants;
import com.syrorio.des.impl.codegen.AgoCodeGen;
import com.syrorio.des.impl.desutil.DesURLHelper;
import com.syrorio.des.impl.jp.ParseTreeHelper;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.WebBase;

import java.net.URL;
import java.util.Vector;

/**
 * Class to collect a bunch of helper functions together for creating a
 * business object via command-line processors. Run-of-the-mill business
 * object creation routines creep in here.
 */
public class BusobjHelper {

/**
 * Flag for checking whether the class for an object exists.
 */
  public static int CLASS_EXISTS = 1;

/**
 * Flag for checking whether an object exists.
 */
  public static int OBJECT_EXISTS = 2;

  private CgAgent m_codegen;
  private URL m_webbaseURL;
  private MetaData m_meta;
  private ParseTreeHelper m_ptHelp;
  private boolean m_isInterface;

  public BusobjHelper(CgAgent cg, URL webbaseURL, MetaData meta) {
    m_webbaseURL = webbaseURL;
    // Null arguments are replaced by fresh instances, so later methods can use m_meta and
    // m_codegen without null checks.
    if (meta == null) meta = new MetaData();
    m_meta = meta;
    if (cg == null) cg = new CgAgent();
    m_codegen = cg;
    ((AgoCodeGen)m_codegen).setWebbaseURL(webbaseURL);
  }

  public BusobjHelper(URL webbaseURL) {
    this(null,webbaseURL,null);
  }

/**
 * Add code to an event's meta data.  This is used after the
 * meta data tree has been parsed.
 *
 * @param trigger integer for the trigger id
 * @param eventName String event that was parsed
 * @param code String of java code for the event
 */
  public void addCodeToEvent(int trigger, String eventName, String code)
                 throws Exception {
    MetaData triggerMeta=null;
    // Nothing happens if code is null or the trigger is absent. Once the trigger is found, its
    // CODE tag, the named event and that event's Code child must all exist.
    if (code!=null && (triggerMeta=getTriggerFromMetaData(trigger))!=null) {
      MetaData codeMeta=triggerMeta.findChild("CODE",null,null, false);
      MetaData eventMeta=codeMeta.findChild(null,"Name",eventName, false);
      MetaData eventCodeMeta=eventMeta.findChild(null,"Code",null, false);
      eventCodeMeta.setValue("Code",code);
    }
  }

/**
 * Add a data set to this busobj's meta data. The data set is
 * populated from the table sourceName.
 */
  public void addDataSet(String name, boolean fromTable, String sourceName) {
    // A single top-level DATASET tag with an empty name is created on first use. Each dataset is
    // added as a child of it.
    MetaData topDsMeta=m_meta.findChild("DATASET",null,null, false);
    if (topDsMeta==null) {
      topDsMeta=m_meta.addChild();
      topDsMeta.setType ("DATASET");
      topDsMeta.setValue("Name","");
    }
    MetaData dsMeta=topDsMeta.addChild();

    //Assemble the MetaData
    dsMeta.setType ("DATASET");
    dsMeta.setValue("Name",name);

    //Add the _Table meta data tag giving the information needed to populate
    //the dataset from a table at runtime.
    dsMeta.setValue("_Table",sourceName);
  }

/**
 * Find out whether the class for a business object has already been compiled or not.
 *
 * @param name String name of business object
 * @param pkg String containing package of business object
 * @return boolean
 * @throws Exception
 */
  public boolean classExists(String name, String pkg) throws Exception {
    // Package "a.b" becomes "a/b/", and the empty package adds no prefix. pkg must not be null
    // here; exists substitutes "" first.
    String path = pkg.replace('.','/');  //convert . to /
    if (path.length() != 0) path = path + '/';

    //find out if webbase/<class path>/path/name.class already exists
    URL url = new URL(String.valueOf(m_webbaseURL)+AGC.getClassPath()+"/"+path+name+".class");

    return (AgoURLHelper.exists(url));
  }

/**
 * Create a new business object meta data object given a business
 * object name and the package that it will reside in.
 */
  public MetaData createObject(String name, String pkg) throws Exception {

    // Create the package hierarchy.
    URL curURL = DesURLHelper.getDirectoryURL(3, 
                                              m_webbaseURL);
    // Runs before the name check below, so the package folders are created even when the name is
    // then rejected.
    createPackageHierarchy(pkg, curURL);

    // Create the meta data.
    if (m_meta == null) m_meta = new MetaData();

    if (StringMisc.isEmpty(name))
      throw new IllegalArgumentException(
              "Business object's name must be specified.");

    // A null package is treated as the default package.
    if (pkg == null) pkg = "";

    m_meta.setValue("Name", name);
    String fullyQualName = null;
    if (pkg != null && !"".equals(pkg)) {
      fullyQualName = pkg + "." + name;
    }
    else {
      fullyQualName = name;
    }

    // For "a.b" and "Foo" the class name is "a.b.Foo". In the default package it is just "Foo".
    m_meta.setValue("ClassName",fullyQualName);
    m_meta.setValue("PackageName",pkg);
    m_meta.setValue("MajorVersion",1);
    m_meta.setValue("MinorVersion",3);
    m_meta.setValue("Visibility","public");
    return m_meta;
  }

/**
* Method creates package hierarchy from a fully qualified package name.
*/
  public static void createPackageHierarchy(String packageName,
                                          URL parentURL) throws Exception {
    // A null or empty package is the default package, which needs no folders.
    if (Misc.emptyString(packageName)) return;

    DesHelper.validatePackage(packageName, parentURL);
    DesHelper.createPackage(packageName, parentURL);
  }

/**
 * Create a ParseTreeHelper on wholeFileBuf. wholeFileBuf must
 * contain the whole Java-like source file to parse. controls
 * is a list of the business object's controls.
 *
 */
  public static ParseTreeHelper createParseTreeHelper(AgoEditBuffer wholeFileBuf,
                                                      Vector controls) {
    // Never throws. Any failure is printed and null returned, including when the event lists fail
    // after the tree is built.
    ParseTreeHelper ptHelp=null;
    try {
      ptHelp=ParseTreeHelper.createParseTreeHelper(wholeFileBuf);
      if (ptHelp==null)
        throw (new AgoException("Unable to create parse tree"));

      ptHelp.createEventToControlList(controls);
      ptHelp.createControlToEventData(controls);

    } catch (Exception ex) {
      System.out.println("!!!!!!!!!!!!AgsDesigner.doparse exception during parse");
      ex.printStackTrace();
      ptHelp=null;
    }

    return(ptHelp);
  }

/**
 * Checks the items requested in which. If which contains CLASS_EXISTS, the
 * result contains CLASS_EXISTS when the class for the business object
 * exists. If which contains OBJECT_EXISTS, the result contains OBJECT_EXISTS
 * when the business object by that name and package exists. Items that
 * don't exist are left out of the result.
 *
 */
  public int exists(String name, String pkg, int which)
                 throws Exception {
    int retn;

    // Defaults match getUniqueName: a null name becomes "Untitled" and a null package becomes the
    // default package.
    if (name == null)
      name = "Untitled";

    if (pkg == null)
      pkg = "";

    retn = 0;
    // The result keeps only requested items that exist. For example, which = 3 with only the class
    // present gives 1.
    if ((which & CLASS_EXISTS) != 0)
      if (classExists(name,pkg)) retn+=CLASS_EXISTS;

    if ((which & OBJECT_EXISTS) != 0)
      if (objectExists(name, pkg)) retn+=OBJECT_EXISTS;

    return retn;
  }

/**
 * Returns a pointer to the meta data tag that contains the trigger meta data at
 * index idx. If there is no meta data tag that contains trigger meta data then null
 * is returned.
 *
 */
  public MetaData getTriggerFromMetaData(int idx)
  {
    // idx indexes m_interfaceNames, so it must be a valid index into that array. The trigger tag
    // is the one whose Name equals that interface name.
    MetaData meta = m_meta.findChild("TRIGGER","Name",
                                   PvAgentConstants.
                                     m_interfaceNames[idx]);
    return(meta);
  }

  public int getTriggers() {
    return(m_meta.getIntValue("TriggersUsed",0));
  }

/**
 * Given a normal name to start with, combine it with pkg to find a
 * unique name for a new business object in that package
 */
  public String getUniqueName(String name, String pkg) {
    String newname = null;
    if (name == null)
      name = "Untitled";

    if (pkg == null)
      pkg = "";

    try
    {
      WebBase webbase = WebBase.fromURL(m_webbaseURL);
      String path = pkg.replace('.','/');  //convert . to /
      if (path.length() != 0) path = path + '/';
      // Any failure falls back to "Untitled", which is not checked for uniqueness.
      newname = DesURLHelper.getUniqueURLName(webbase, AGC.getInvokedAgentsPath()+path, name, "", new Vector());
    }
    catch (Exception e) {
      newname = "Untitled";
    }
    return newname;
  }

/**
 * Return true if c is an instance of classname, false otherwise.
 * This function is paranoid. Designed to be called with the
 * interface classes:
 *
 *  com.syrorio.srv.busobj.AgiScheduledListener
 *  com.syrorio.srv.busobj.AgiMailListener
 *  com.syrorio.srv.busobj.AgiTableListener
 *  com.syrorio.srv.busobj.AgiServerListener
 *  com.syrorio.srv.busobj.AgiInvokedListener
 *  com.syrorio.srv.busobj.AgiDataSourceListener
 *  javax.servlet.Servlet
 *  com.syrorio.srv.busobj.AgiClusterListener
 */
  private boolean isAssignableFrom(Class c, String classname) {
    try {
      Class c2 = null;
      // Uses this class's loader when there is one. A null loader falls back to Class.forName.
      ClassLoader cl = getClass().getClassLoader();
      if (cl != null)
        c2=cl.loadClass(classname);
      else
        c2=Class.forName(classname);

      return(c2.isAssignableFrom(c));
    } catch (Exception e) {
      // Any failure, including an interface that cannot be loaded, counts as not implemented, so
      // that trigger bit stays clear.
      return(false);
    }
  }

  public static String mapColumnType(char type) {
    int pos;
    // Returns the code itself as a one-character string when it appears in DATATYPE_STRING,
    // otherwise null.
    pos=PvAgentConstants.DATATYPE_STRING.indexOf(type);
    if (pos<0) return null;
    return(PvAgentConstants.DATATYPE_STRING.substring(pos,pos+1));
  }

  public boolean objectExists(String name, String pkg) throws Exception {
    String path = pkg.replace('.','/');  //convert . to /
    if (path.length() != 0) path = path + '/';

    // find out if webbase/<invoked agents path>/path/name already exists
    URL url = new URL(String.valueOf(m_webbaseURL)+AGC.getInvokedAgentsPath()+path+name);

    return (AgoURLHelper.exists(url));
  }

/**
 * Set the Active flag in the meta data of this business object.
 */
  public void setActive(boolean state) {
    m_meta.setValue("Active",state);
  }

  public void setDataSourceColumns(MetaData meta,
                                   String[] columns, char[] columnTypes)
                 throws Exception {
    // Null or empty arrays clear the column spec. Without a data source trigger, the columns are
    // dropped without error.
    Vector colspec=null;
    MetaData triggerMeta;

    if (columns==null || columnTypes==null ||
        columns.length==0 || columnTypes.length==0)
      colspec=null;
    else {
      if (columns.length!=columnTypes.length)
        throw(new Exception("Column names and types must have the same number of elements"));

      colspec=new Vector();
      int count=columns.length;
      for (int i=0; i<count; i++) {
        String colType=mapColumnType(columnTypes[i]);
        if (colType==null)
         throw(new Exception("Invalid column type '"+columnTypes[i]+"' at index "+
                             i+": must be a DatatypeCodes item"));
        // The spec is a flat list of name and type pairs. Columns {"A","B"} with types x and y
        // give [A, x, B, y].
        colspec.addElement(columns[i]);
        colspec.addElement(colType);
      }
    }
    // 5 is the data source trigger
    if ((triggerMeta=getTriggerFromMetaData(5))!=null)
      writeColumnsToMeta(colspec);
  }

  public void setIsInterface(boolean state) {
    m_meta.setValue("IsInterface",state);
  }

  public void setPersistent(boolean persist) {
    m_meta.setValue("Persistent",persist);
  }

  /**
   * Sets the 'Uses' entry for the busobj MetaData, given an array of String
   * versions of JarInfoTypes.
   * @param jars String[] elements corresponding to JarInfoTypes
   * @exception Exception If the jars can't be set.
   */
  public void setRequiredJars(String[] jars) throws Exception {
     CmdHelper.setUsesJars(m_webbaseURL, jars, m_meta, m_meta);
  }

  public void setRunOnly(boolean rtonly) {
    m_meta.setValue("RunOnly",rtonly);
  }

  public void setServletURLs(String[] urls) {
    MetaData triggerMeta;
    // 6 is the servlet trigger
    if ((triggerMeta=getTriggerFromMetaData(6))!=null)
      triggerMeta.setValue("URL",urls);
  }

  private int setTrigger(int triggers, Class tclass,
                         String classname, int triggerBit)
                 throws AgoException {
    // Sets bit triggerBit. For example, bit 5 adds 32.
    if (isAssignableFrom(tclass, classname))
      return(triggers|(1<<triggerBit));
    return(triggers);
  }

/**
 * Set the trigger meta data from the listener interfaces that
 * tclass implements.
 */
  public void setTriggers(Class tclass) throws AgoException {
    int triggers=0;

    // These bit positions are the trigger indexes used elsewhere: 5 is the data source trigger and
    // 6 the servlet trigger.
    triggers=setTrigger(triggers, tclass,
                        "com.syrorio.srv.busobj.AgiScheduledListener",
                        0);
    triggers=setTrigger(triggers, tclass,
                        "com.syrorio.srv.busobj.AgiMailListener",
                        1);
    triggers=setTrigger(triggers, tclass,
                        "com.syrorio.srv.busobj.AgiTableListener",
                        2);
    triggers=setTrigger(triggers, tclass,
                        "com.syrorio.srv.busobj.AgiServerListener",
                        3);
    triggers=setTrigger(triggers, tclass,
                        "com.syrorio.srv.busobj.AgiInvokedListener",
                        4);
    triggers=setTrigger(triggers, tclass,
                    "com.syrorio.srv.busobj.AgiDataSourceListener",
                    5);
    triggers=setTrigger(triggers, tclass,
                        "javax.servlet.Servlet",6);
    triggers=setTrigger(triggers, tclass,
                        "com.syrorio.srv.busobj.AgiClusterListener",
                        7);
    setTriggers(triggers);
  }

/**
 * Sets the 'TriggersUsed' entry for the busobj MetaData. And, for each
 * enabled trigger, creates the trigger's meta data.
 *
 */
  public void setTriggers(int trigs) throws AgoException {
    // Stored before the loop, because the loop shifts trigs down to zero.
    m_meta.setValue("TriggersUsed",trigs);
    // Only the low 8 bits create trigger meta data. Higher bits are kept in TriggersUsed but get
    // none.
    for (int i=0; i<8; ++i) {
      boolean used=(trigs&1)==1;
      trigs>>=1;

      if (used) {
        // code generator meta data ids for the triggers start at 28
        int id = 28+i;
        // Bit 5, for example, uses code generator meta data id 33.
        AgentGenerator.createTriggerMetaData(m_meta, m_codegen.getMetaData(id), i);
      }
    }
  }

  public void setTriggers(int[] trigs) throws Exception {
    int triggers=0;
    int count=0;

    if (trigs!=null) {
      count=trigs.length;
      // Entries are bit indexes, so {0,5} gives 33 and duplicates are harmless. Java shifts use
      // only the low 5 bits, so an entry of 32 sets bit 0.
      for (int i=0; i<count; i++)
        triggers|=(1<<trigs[i]);
    }
    setTriggers(triggers);
  }

  public void writeColumnsToMeta(Vector colSpec) throws Exception {
    MetaData triggerMeta;
    // Unlike setDataSourceColumns, this throws when there is no data source trigger.
    if ((triggerMeta=getTriggerFromMetaData(5))==null)
      throw new Exception("You can't add columns unless there is a data source trigger");

    MetaData colMeta=triggerMeta.findChild("ColumnSpec",null,null, false);
    // Any existing spec is always removed first, so each call replaces it. A null or empty list
    // leaves none.
    if (colMeta!=null) colMeta.remove();
    if (colSpec==null || colSpec.size()==0)
      return;

    colMeta=triggerMeta.addChild();
    colMeta.setType ("ColumnSpec");

    // Pairs are stored as Name0/Type0, Name1/Type1, and so on. A trailing odd element is ignored.
    int count=colSpec.size()/2;
    for (int i=0; i<count; i++) {
      String idxString=new Integer(i).toString();
      String nameString=new StringBuffer().append("Name").append(idxString).toString();
      String typeString=new StringBuffer().append("Type").append(idxString).toString();

      colMeta.setValue(nameString, (String)colSpec.elementAt(i*2));
      colMeta.setValue(typeString, (String)colSpec.elementAt((i*2)+1));
    }
  }
}
