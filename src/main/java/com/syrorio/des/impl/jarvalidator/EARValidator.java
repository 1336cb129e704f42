/*
 * Validates an EAR archive by reading its application.xml, opening each listed module archive and
 * parsing that module's descriptor, then cross-checking EJB references across all modules.
 * validate(File) resets the two maps, and checkModules fills them one module at a time. For each
 * module the parsed descriptor is stored in m_descMeta, which checkEnvEntries, getBeans and
 * getBeanRefLinks then read. Only after every module has been read does checkEJBRefLinks compare
 * each collected ejb-link against the collected bean names. Every problem is reported at
 * catastrophic level through m_errMgr, which the inherited five-argument validate creates before
 * it calls validate(File).
 */
package com.syrorio.des.impl.jarvalidator;

import com.syrorio.des.impl.dom.XMLToMetaDataParser;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.Archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * EARValidator is a class to validate EAR files
 * 
 */
public class EARValidator extends ArchiveValidator
{
  /**
   * Opened in validate(File) and read by checkModules to pull each module archive out of the EAR.
   */
  private Archive m_earArchive;
  //meta-data of the descriptor xml file application.xml, ejb-jar.xml etc
  private MetaData m_descMeta;
  //key = ejb-link value = archive name
  private HashMap m_ejbRefLinks = new HashMap();
  //key = bean name, value = archive name
  private HashMap m_ejbBeans    = new HashMap();
  /**
   * One-slot array reused for every error report; its single entry is overwritten right before
   * each m_errMgr.err call, so it only holds the latest offender text.
   */
  private String[] m_offender   = new String[1];
  
  // --------------------------------------------------------
  /**
   * Default constructor
   */
  public EARValidator()
  {
  }

  // --------------------------------------------------------
  /**
   * Constructor with display listener for display output
   */
  public EARValidator(AgiMessageDisplay disp)
  {
    super(disp);
  }
  
  // --------------------------------------------------------
  /**
   * Check if all the ejb-ref links are valid.
   */
  private void checkEJBRefLinks()
  {
    // Each link maps to the first archive that used it. A link counts as resolved if any module
    // declared a bean of that name, so a reference in one module can be satisfied by a bean in
    // another.
    Iterator ejbRefLinksIter = m_ejbRefLinks.keySet().iterator();
    
    while (ejbRefLinksIter.hasNext())
    {
      String ejbRefLinkName = (String)ejbRefLinksIter.next();
      String archiveName    = (String)m_ejbRefLinks.get(ejbRefLinkName);
      if (m_ejbBeans.get(ejbRefLinkName) == null)
      {
        m_offender[0] = m_ic.getString(383) + ": " + archiveName;
        m_errMgr.err(ED_LEVEL_CATASTROPHIC, 387, ejbRefLinkName, null, null, m_offender);
      }
    }
  }
  
  // --------------------------------------------------------
  /**
   * Check if all the env entry value types are of the correct type. 
   * e.g value of "java.lang.Integer" is actually a Integer type
   * @throws AgoException
   */
  private void checkEnvEntries(String archiveName) throws AgoException
  {
    ArrayList list = null;
    // Searches the current module's descriptor in m_descMeta recursively, so env-entry elements at
    // any depth are found; with none, list stays null and the method returns.
    MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "env-entry");
    if (enumeration.hasMoreElements())
      list = Misc.enumToArrayList(enumeration);
    
    if (list == null)
      return;
    
    int count = list.size();
    for (int i=0; i < count; i++)
    {
      MetaData envEntry = (MetaData)list.get(i);
      String   type      = getValue(envEntry, "env-entry-type");
      String   value     = getValue(envEntry, "env-entry-value");
      String   name      = getValue(envEntry, "env-entry-name");
      
      // Empty values are skipped. Otherwise the value is converted to an instance of the declared
      // class, e.g. type java.lang.Integer with value 12. A class that cannot be loaded is
      // reported with the entry name and type, while any other failure gets a separate, more
      // general report.
      if (!StringMisc.isEmpty(value))
      {
        try
        {
          AgConvert.toClassInstance(value, Class.forName(type));
        }
        catch (ClassNotFoundException ex)
        {
          m_offender[0] = m_ic.getString(382);
          m_errMgr.err(ED_LEVEL_CATASTROPHIC, 384, name, type, null, m_offender);
        }
        catch (Exception ex)
        {
          m_offender[0] = m_ic.getString(382);
          m_errMgr.err(ED_LEVEL_CATASTROPHIC, 385, null, m_offender);
        }
      }
    }
  }
  
  // --------------------------------------------------------
  /**
   * Check module descriptors
   * 
   * @param meta
   */
  private void checkModules(MetaData meta)
  {
    // Declared outside the loop so the catch block can name the archive in its report.
    String archiveName = null;
    
    //get the module tags child nodes
    MetaDataTypeEnumeration enumeration = new MetaDataTypeEnumeration(meta, 
        "module", true, false, true);
    while (enumeration.hasMoreElements())
    {
      MetaData element = (MetaData)enumeration.nextElement();
      
      MetaData child   = element.getFirstChild();
      String typeName  = child.getType();
      // A web module holds its archive name one level deeper than other module kinds, so the value
      // is read from the first child of the web element.
      if (typeName.equalsIgnoreCase("web"))
      {
        MetaData webChild = child.getFirstChild();
        archiveName = webChild.getStringValue("AgXMLValue");
      }
      else
        archiveName = child.getStringValue("AgXMLValue");
      
      try
      {
        Archive arc = new Archive();
        // Each module archive is read as a stream from the EAR and loaded into a fresh Archive, so
        // that its own descriptor can be extracted.
        InputStream istream = m_earArchive.getResourceAsInputStream(archiveName);
        arc.add(istream, false);
        
        //use the alt-dd descriptor name if given, else the default for the module type
        MetaData altdd  = element.findChild("alt-dd", null, null);
        String descriptorName;
        if (altdd != null)
          descriptorName = altdd.getStringValue("AgXMLValue");
        else
          descriptorName = getDescriptorName(child.getStringValue("AgXMLName"));
        
        String descriptor = arc.getDescriptorAsStr(descriptorName);
        if (StringMisc.isEmpty(descriptor))
        {
          m_offender[0] = m_ic.getString(381) + ": " + archiveName;
          m_errMgr.err(ED_LEVEL_CATASTROPHIC, 389, null, m_offender);
        }
        else
        {
          // m_descMeta must be set before the three calls below, since each of them reads the
          // descriptor from that field rather than from a parameter.
          m_descMeta = XMLToMetaDataParser.parse(descriptor, false, true);
          checkEnvEntries(archiveName);
          getBeans(archiveName);
          getBeanRefLinks(archiveName);
        }
      }
      catch(Exception ex)
      {
        // Any failure while opening or parsing a module is reported, and the loop goes on with the
        // next module.
        m_offender[0] = m_ic.getString(381) + ": " + archiveName;
        m_errMgr.err(ED_LEVEL_CATASTROPHIC, 269, null, m_offender);
      }
    }
  }
  
  // --------------------------------------------------------
  /**
   * Save all the ejb-ref-links for later processing.
   * Used by checkEJBRefLinks().
   * 
   * @throws AgoException
   */
  private void getBeanRefLinks(String archiveName) throws AgoException
  {
    ArrayList beanRefAr = null;
    MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "ejb-ref");
    if (enumeration.hasMoreElements())
      beanRefAr = Misc.enumToArrayList(enumeration);
    
    if (beanRefAr == null)
      return;
    
    int count = beanRefAr.size();
    for (int i=0; i < count; i++)
    {
      MetaData beanRef = (MetaData)beanRefAr.get(i);
      String refName = getValue(beanRef, "ejb-ref-name");
      String refLink = getValue(beanRef, "ejb-link");
      
      if (!StringMisc.isEmpty(refLink))
      {
        // Only the first archive using a given ejb-link is recorded; a second ejb-ref with the
        // same link, in the same or another module, is reported instead, with both the link and
        // the ref name.
        if (m_ejbRefLinks.get(refLink) == null)
          m_ejbRefLinks.put(refLink, archiveName);
        else
        {
          m_offender[0] = m_ic.getString(383) + ": " + archiveName;
          m_errMgr.err(ED_LEVEL_CATASTROPHIC, 386, refLink, refName, null, m_offender);
        }
      }
    }
  }
  
  // --------------------------------------------------------
  /**
   * get all the beans defined in a EJB jar
   * 
   * @param archiveName
   */
  private void getBeans(String archiveName) throws AgoException
  {
    ArrayList beans = null;
    // Every ejb-name element at any depth counts as a bean name, mapped to the archive being read;
    // a name seen again in a later module replaces the earlier archive.
    MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "ejb-name");
    if (enumeration.hasMoreElements())
      beans = Misc.enumToArrayList(enumeration);
    
    if (beans == null)
      return;
    
    int count = beans.size();
    for (int i=0; i < count; i++)
    {
      MetaData bean   = (MetaData)beans.get(i);
      String   beanName = bean.getStringValue("AgXMLValue");
      m_ejbBeans.put(beanName, archiveName);
    }
  }
  
  // --------------------------------------------------------
  /**
   * Get the descriptor name from the module type
   * 
   * @param moduleType
   * @return
   */
  private String getDescriptorName(String moduleType)
  {
    // Returns null for an empty type or for any type other than ejb, java or web; for example
    // "web" gives web-inf/web.xml.
    if (StringMisc.isEmpty(moduleType))
      return null;
    
    String name  = null;
    
    if (moduleType.equals("ejb"))
      name = "meta-inf/ejb-jar.xml";
    else if (moduleType.equals("java"))
      name = "meta-inf/application-client.xml";
    else if (moduleType.equals("web"))
      name = "web-inf/web.xml";
    
    return name;
  }
  
  private MetaDataTypeEnumeration getEnum(MetaData meta, String typeProp)
  {
    // All searches in this class go through this form, so every one of them recurses.
    return getEnum(meta, typeProp, true);
  }
  
  // --------------------------------------------------------
  /**
   * get a MetaDataTypeEnumeration for the passed meta-data
   * 
   * @param meta
   * @param typeProp
   * @return
   */
  private MetaDataTypeEnumeration getEnum(MetaData meta, String typeProp, boolean recurse)
  {
    return new MetaDataTypeEnumeration(meta, typeProp, recurse, false, true);
  }
  
  // --------------------------------------------------------
  /**
   * get the AgXMLValue from the screcified propName
   *  
   * @param meta
   * @param propName
   * @return
   */
  private String getValue(MetaData meta, String propName)
  {
    // Returns null when no child of that name exists.
    MetaData propMeta = meta.findChild(propName, null, null);
    if (propMeta != null)
      return propMeta.getStringValue("AgXMLValue");
    return null;
  }

  // --------------------------------------------------------
  /**
   * Validate the specified EAR file.
   */
  void validate(File earJarFile) throws Exception
  {
    try
    {
      // Both maps are cleared first so that a validator reused for another EAR does not carry
      // beans or links over from an earlier run.
      m_ejbRefLinks.clear();
      m_ejbBeans.clear();
      m_earArchive = new Archive(earJarFile);
      
      // A missing or empty application.xml is reported, and then no module is examined.
      String descriptor = m_earArchive.getDescriptorAsStr("meta-inf/application.xml");
      if (StringMisc.isEmpty(descriptor))
      {
        m_offender[0] = m_ic.getString(380);
        m_errMgr.err(ED_LEVEL_CATASTROPHIC, 379, null, m_offender);
      }
      else
      {
        MetaData meta = XMLToMetaDataParser.parse(descriptor, false, true);
        
          checkModules(meta);
          // Runs after checkModules so that beans from every module are known before any link is
          // checked.
          checkEJBRefLinks();
      }
    }
    catch (FileNotFoundException ex)
    {
      m_offender[0] = m_ic.getString(381);
      // A file that cannot be found is reported with its name, and any other failure gets a
      // general report. Neither is rethrown, so the caller still receives the collected errors.
      m_errMgr.err(ED_LEVEL_CATASTROPHIC, 308, earJarFile.getName(), null, null, m_offender);
    }
    catch (Exception ex)
    {
      m_offender[0] = m_ic.getString(381);
      m_errMgr.err(ED_LEVEL_CATASTROPHIC, 269, null, m_offender);
    }
  }
}
