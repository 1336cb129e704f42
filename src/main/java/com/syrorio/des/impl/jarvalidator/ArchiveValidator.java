package com.syrorio.des.impl.jarvalidator;

import com.syrorio.des.impl.ejbvalidator.PvErrorMgr;
import com.syrorio.des.impl.ejbvalidator.Resources;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;

import java.io.File;
import java.util.Enumeration;

/**
 * ArchiveValidator is a base class for validating E/J/WARs
 * 
 */

public abstract class ArchiveValidator
{

  /**
   * Sentinels for the per-level limits of validate: -1 takes the default limit and -2 removes the
   * limit.
   */
  public static final int ERROR_MAX_USE_DEFAULT = -1;
  public static final int ERROR_MAX_UNLIMITED = -2;

  protected AgoRsrcMgr m_ic;
  protected AgiMessageDisplay m_display;
  public PvErrorMgr m_errMgr;
  
  /**
   * Each severity level is its own bit, ordered from least to most severe.
   */
  protected static final int ED_LEVEL_WARNING       = 1;
  protected static final int ED_LEVEL_NON_FATAL     = 2;
  protected static final int ED_LEVEL_FATAL         = 4;
  protected static final int ED_LEVEL_CATASTROPHIC  = 8;
  
  // --------------------------------------------------------
  /**
   * Default constructor
   */
  public ArchiveValidator()
  {
    // Resource manager for all message texts, set here so the display constructor gets it too.
    m_ic = Resources.getIC();
  }
  
  // --------------------------------------------------------
  /**
   * Constructor with display listener for display output
   */
  public ArchiveValidator(AgiMessageDisplay disp)
  {
    // Chains to the default constructor so m_ic is set along with the display.
    this();
    m_display = disp;
  }
  
  
  // --------------------------------------------------------
  /**
   * checks if an Object can be converted to an Integer and has a non-negative value
   */
  protected boolean checkForPositiveInteger(Object val)
  {
    Integer intVal = AgConvert.toInteger(val);
    // Zero passes; a value that converts to null fails.
    return (intVal != null) && (intVal.intValue() >= 0);
  }
  
  // --------------------------------------------------------
  /**
   * 
   * get the AgXMLValue of a meta-data
   */
  protected static Object getNodeValue(MetaData md)
  {
    return md.getProperty("AgXMLValue");
  }
  
  // --------------------------------------------------------
  /**
   * get the AgXMLValue of a meta-data if it is a String
   */
  protected static String getNodeValueString(MetaData md)
  {
    Object obj = md.getProperty("AgXMLValue");
    // Non-string values, including null, give null rather than a string form.
    if (obj instanceof String)
    {
      return (String)obj;
    }
    return null;
  }
  
  // --------------------------------------------------------
  /**
   * Check for a null metadata and if its type the same as param if so
   * return true other wise false
   */
  protected static boolean matchNode(MetaData mdNode, String nodeName)
  {
    // The null check comes first, so a missing node gives false instead of throwing.
    return mdNode != null && mdNode.getType().equals(nodeName);
  }

  // --------------------------------------------------------
  /**
   * this method expects a list of siblings at the same level, it will skip all
   * consecutive sibling meta-datas of the given type and return the first one
   * that does not match.
   */
  protected MetaData skipNodesByName(MetaData mdNode, String nodeName)
  {
    // Returns null when given null or when every remaining sibling matches.
    while (mdNode != null && mdNode.getType().equals(nodeName))
      mdNode = mdNode.getNextMetaData();
    return mdNode;
  }
  
  // --------------------------------------------------------
  /**
   * abstract method for a sub class to validate a archive.
   * 
   * @param archiveFile
   * @throws Exception
   */
  abstract void validate(File archiveFile) throws Exception;
  
  /**
   * Validate the passed file
   * 
   * @param archiveFile   the file to validate
   * @param nMaxCatastrophicErrors
   *                      catastrophic errors allowed during validation, -1 means use
   *                      default, -2 means unlimited.
   * @param nMaxFatalErrors
   *                      fatal errors allowed during validation, -1 means use
   *                      default, -2 means unlimited.
   * @param nMaxNonFatalErrors
   *                      non-fatal errors allowed during validation, -1 means use
   *                      default, -2 means unlimited.
   * @param nMaxWarnings   
   *                      warnings allowed during validation, -1 means use
   *                      default, -2 means unlimited.
   * 
   * @return list of errors found during validation.
   */
  public Enumeration validate (File archiveFile, 
                              int nMaxCatastrophicErrors,
                              int nMaxFatalErrors,
                              int nMaxNonFatalErrors,
                              int nMaxWarnings
                             ) throws Exception
  {
    // A fresh error manager per call, so errors and limits never carry over between runs.
    // Subclasses report through m_errMgr, so it must exist before validate(File) runs.
    m_errMgr = new PvErrorMgr(m_ic, nMaxCatastrophicErrors,
        nMaxFatalErrors, nMaxNonFatalErrors, nMaxWarnings);
    
    validate(archiveFile);
    return m_errMgr.getErrors();
  }
}
