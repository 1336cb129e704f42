/*
 * Deploys a web archive into a database on a server, either as a standalone command or as a
 * delegate that the EAR deployer configures through setExcludedItems and setParentName before
 * calling go(). go() validates the server, database and options, requires a warJar node, checks
 * that the database exists, applies an optional deployed-object name, has the helper resolve
 * names, and checks that the source exists. init() then refuses an existing target unless -o is
 * given. deploy() extracts the archive, applies the exclusions, and compiles the JSP files. It
 * fails when compilation returns a non-zero count without -i; otherwise it uploads the server jars
 * and the deployed object.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.misc.CmdHelper;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.CompileCache;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

class PvWARDeployer extends AgoProcessor
{
  private AgoRsrcMgr    m_ic = DeployerRSrc.getIC();
  /**
   * Created in go(), so deploy() must not run before it.
   */
  private WARDeplHelper m_helper;

  private AgoEditBuffer m_errorDuringInit = new AgoEditBuffer();

  // Name of the metadata for 'parsed to' source file
  private String        m_sourceWARName;
  // Name of the metadata for 'parsed from' source file
  private String        m_sourceWARFileName;
  // True if the source WAR Jar file is on disk and false if it is in the db
  private boolean       m_sourceWARIsOnDisk;
  
  private URL           m_sourceWARURL;
  private URL           m_deployedObjectURL;
    
  private URL           m_webbaseURL;
  
  private CompileCache  m_compileCache;
   
  private boolean       m_overwrite;
  private boolean       m_overwriteTempDir;
    
  private MetaData      m_descMeta;
  private MetaData      m_deplPlanMeta;
  /**
   * Alternate deployment descriptor from -a, passed to readWARJar.
   */
  private File          m_altDDFile;
  
  /**
   * Both lists are set only through setExcludedItems, so they stay null when the command runs on
   * its own; they reach the helper as given.
   */
  private ArrayList     m_excludedBeanRefClasses;
  private ArrayList     m_excludedJars; 
  
  /**
   * Set through setParentName and handed to the helper before the archive is read.
   */
  private String        m_parentName;
  
  /**
   * Returns true when the deployed object is uploaded, and false on a compile problem or any
   * non-usage exception. Usage exceptions are rethrown.
   */
  private boolean deploy(MetaData options, boolean bForceCompile, Vector errors) 
    throws AgoUsageException
  {
    try 
    {      
      m_helper.init(
        m_errorDuringInit, 
        m_compileCache, 
        false,
        m_display, 
        m_ic,
        null);              // String pkgName
        
      // Set before readWARJar so the helper has the parent name while reading the archive.
      m_helper.setParentName(m_parentName);
 
      File tempDir = m_helper.readWARJar(m_altDDFile);
      
      m_helper.setExcludedItems(m_excludedBeanRefClasses, m_excludedJars);
      
      ArrayList jspFiles = m_helper.getJSPFiles(tempDir);
      
      // remove the ignored jsps from the list
      m_helper.removeExcludedJsps(jspFiles);
            
      int numJspFilesCompiled = 
        m_helper.compileJspResources(
          tempDir, 
          jspFiles,
          m_helper.getJarRetriever(), 
          m_webbaseURL, 
          bForceCompile);
        
      // A non-zero count without -i prints the hint to use -i and fails before the deployed object
      // is created. With -i, deployment continues past this point.
      if (numJspFilesCompiled != 0 && !bForceCompile)
      {                            
        if (!bForceCompile)
          m_helper.outputMessage(m_ic.getString(DeployerRSrc.ERROR_USE_I_SWITCH), DeplHelper.VERBOSE_REGARDLESS);
        // compiling the jsps failed so return false here                         
        return false;
      }  
  
      m_helper.createDeployedObject();
  
      // upload the server jars
      m_helper.uploadServerJars(tempDir);
      
      Exception[] exceptions = new Exception[1];
      
      // An upload failure arrives through the exceptions array and is rethrown so the catch below
      // reports it.
      m_helper.uploadDeployedObject(
        tempDir, 
        "com.syrorio.srv.resources.AgWarResource",
        true,
        false,                              // bIgnoreErrors
        69,
        exceptions);
        
      if (exceptions[0] != null)
        throw exceptions[0];
          
      m_helper.outputMessage(m_ic.getString(DeployerRSrc.STR_TASK_COMPLETE), DeplHelper.VERBOSE_LOW);  
          
      return true;
    }     

    catch (AgoUsageException ue)
    {
      // Usage errors reach go()'s caller unchanged.
      throw ue;    
    }

    catch(Exception e)
    {
      e.printStackTrace();
      m_display.displayError(e);

      return false;
    }
  }
    
  /**
   * Positional 0 is the server, 1 the database and 2 the source WAR name.
   */
  public  AgoArgument[] getArguments()
  {
    AgoArgument args[] =
        {
          new AgoArgument(0, AgoArgument.TYPE_SERVER),
          new AgoArgument(1, AgoArgument.TYPE_STRING),
          new AgoArgument(2, AgoArgument.TYPE_STRING),
          new AgoArgument("f",  AgoArgument.TYPE_METADATA),
          new AgoArgument("a",  AgoArgument.TYPE_FILE),
          new AgoArgument("d", AgoArgument.TYPE_STRING),
          new AgoArgument("o"),
          new AgoArgument("i"),
          new AgoArgument("v",  AgoArgument.TYPE_INTEGER),
          new AgoArgument("t"),
          new AgoArgument("h"),
          new AgoArgument("?")
        };
    return args;
  }

  public String getCommandDescription()
  {
    return m_ic.getString(DeployerRSrc.WAR_DEPLOYER_DESCRIPTION);
  }

  public int go(AgoArgument[] args) throws AgoUsageException, Exception
  {
    super.setArguments(args);
    
    String server  = (String)getArgumentData(0);
    String database  = (String)getArgumentData(1);
    MetaData options = (MetaData)getArgumentData("f");

    // Server, database and the -f options tree are all required.
    if (server == null || database == null || options == null)
      throw new AgoUsageException(m_ic, DeployerRSrc.ERR_WAR_DEPLOY_ARGS);

    // The options must contain a warJar node; otherwise they are dumped for diagnosis before
    // failing.
    m_deplPlanMeta = options.findChild("warJar", null, null);

    if (m_deplPlanMeta == null)
    {
      options.DEBUGDump();
      throw new AgoException(m_ic, DeployerRSrc.ERR_NO_WARJAR_NODE_IN_JAR);
    }

    m_sourceWARName = (String)getArgumentData(2);
    
    URL serverURL = null;
    try
    {
      serverURL = new URL(server + "/");
      m_webbaseURL = new URL(serverURL, database + "/");
    }
    
    catch (Exception e)
    {
      e.printStackTrace();
      throw new AgoUsageException(e, m_ic, DeployerRSrc.ERR_WAR_DEPLOY_ARGS);
    }
    
    AgRuntime.connect(serverURL);
    
    try
    {
      // Uses exists rather than existsNE, so a failed check surfaces as an exception, which is
      // passed on.
      if (!AgoURLHelper.exists(m_webbaseURL))
      {
        throw new AgoUsageException(null, m_ic, DeployerRSrc.ERR_DB_NOT_FOUND,
          database, server);
      }
    }
    
    catch (Exception e)
    {
      throw e;
    }
  
    m_altDDFile = (File)getArgumentData("a");    
    
    String deployedJarName = (String)getArgumentData("d");
    
    // Written into the warJar node of options, which the helper receives when it is built below.
    if (deployedJarName != null)  
      m_deplPlanMeta.setValue("deployedObject", deployedJarName);

    Integer verboseLevel = (Integer)getArgumentData("v");
     
    boolean bSaveJavaSource = hasSwitch("t");

    m_helper = new WARDeplHelper(m_sourceWARName, options, m_webbaseURL);
    m_helper.setMessageDisplay(m_display);
    if (verboseLevel != null)
      m_helper.setVerboseLevel(verboseLevel.intValue());
    m_helper.setSaveJavaSource(bSaveJavaSource);
    
    ArrayList names = new ArrayList();
    // On success, names holds the source file name, WAR name, source URL, deployed URL and on-disk
    // flag at indices 0 to 4.
    boolean bFoundName = m_helper.setupWARJarNames(names);
    
    if (!bFoundName)
      throw new AgoUsageException(m_ic, DeployerRSrc.ERR_NO_WAR_FILE_NAME_IN_JAR);
    
    m_sourceWARFileName  = (String)names.get(0);
    m_sourceWARName      = (String)names.get(1);
    m_sourceWARURL       = (URL)names.get(2);
    m_deployedObjectURL  = (URL)names.get(3);
    m_sourceWARIsOnDisk = ((Boolean)names.get(4)).booleanValue();
        
    // The source check happens here, before init(), and reports the resolved WAR name.
    if (!AgoURLHelper.existsNE(m_sourceWARURL))
    {
      throw new AgoUsageException(null, m_ic,
                                    DeployerRSrc.ERR_WAR_FILE_NOT_FOUND, 
                                    m_sourceWARName,
                                    null);
    }
    
    m_overwrite = hasSwitch("o");
    m_overwriteTempDir = true;

    Vector errors = new Vector();

    boolean bDeployed = false;
    if (init(options))
      bDeployed = deploy(options, hasSwitch("i"), errors);
      
    // if there are any errors (and only errors), display them
    if (errors.size() > 0)
      CmdHelper.displayErrorDescriptions(errors, m_display);
      
    return bDeployed ? 0 : 1;
  }  
  
  /**
   * Creates the compile cache and, without -o, refuses a deployed object that already exists. It
   * throws rather than returning false.
   */
  private boolean init(MetaData options) throws Exception
  {
    m_compileCache  = new CompileCache(m_webbaseURL, null);
    
    boolean jarExists = AgoURLHelper.existsNE(m_deployedObjectURL);
      
    if (!m_overwrite && jarExists)
      throw new AgoUsageException(m_ic, DeployerRSrc.ERR_WAR_EXISTS);
    
    return (true);
  }
  
  /**
    This method prints out the usage format of the command.
  */
  
  public void printUsage(PrintStream out)
  {
    out.println(m_ic.buildMessage(DeployerRSrc.STR_WAR_DEPLOY_USAGE,
                                  "DeployWAR",
                                  null));
  }
  
  /**
   * Set a list of excluded items
   * @param excludedBeanRefClasses A list of Strings of the bean classes
   * to exclude
   * @param excludedJars A list of the jars to exclude
   */

  void setExcludedItems(ArrayList excludedBeanRefClasses, ArrayList excludedJars)
  {
    // The lists are stored as given, so the caller's list objects are the ones later handed to the
    // helper.
    m_excludedBeanRefClasses = excludedBeanRefClasses;
    m_excludedJars = excludedJars;
  }

  /**
   * The EAR deployer passes its resolved source EAR name here.
   */
  void setParentName(String parentName)
  {
    m_parentName = parentName;
  } 
}
