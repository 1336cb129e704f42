/*
 * Deploys an enterprise archive into a database on a server by driving an EARDeplHelper and
 * handing each contained module to a per-type module deployer. go() reads the server, database and
 * options arguments, checks that the database exists, and has the helper resolve the source and
 * target names. init() then confirms the source archive exists and that the target is absent
 * unless -o is given, and deploy() runs. deploy() extracts the archive to a temporary directory,
 * uploads utility jars, deploys modules in reverse dependency order, then deploys any modules left
 * over, and finally uploads the EAR object itself. Downloaded remote jars and the helper's
 * temporary files are deleted whether deploy() succeeds or fails.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.ejbintrospect.AgEJBDeplPlanDeployer;
import com.syrorio.des.impl.misc.CmdHelper;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.CompileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

class PvEARDeployer extends AgoProcessor
{
  /**
   * Message source for usage errors, help text and progress messages.
   */
  private AgoRsrcMgr    m_ic = DeployerRSrc.getIC();
  /**
   * Created in go(), so deploy() and deployModule() must only run after go() has built it.
   */
  private EARDeplHelper m_helper;

  /**
   * Handed to the helper's init to collect problems found during initialisation.
   */
  private AgoEditBuffer m_errorDuringInit = new AgoEditBuffer();

  // Name of the metadata for 'parsed to' source file
  private String        m_sourceEARName;
  // Name of the metadata for 'parsed from' source file
  private String        m_sourceEARFileName;
  // True if the source EAR Jar file is on disk and false if it is in the db
  private boolean       m_sourceEARIsOnDisk;
  
  /**
   * Both URLs come from the names list the helper fills in go(); init() checks that the first
   * exists and that the second does not.
   */
  private URL           m_sourceEARURL;
  private URL           m_deployedObjectURL;
  private String        m_server;
  private String        m_database;
  /**
   * Built in go() as server + "/" resolved against database + "/", and used for the existence
   * checks and the compile cache.
   */
  private URL           m_webbaseURL;
  
  /**
   * Created in init() and passed to the helper's init in deploy().
   */
  private CompileCache  m_compileCache;
  
  private JarResourceRetriever    m_jarRetriever;
   
  /**
   * Set by -o. When set, init() skips the check for an existing target and every module deployer
   * also receives -o.
   */
  private boolean       m_overwrite;
  private boolean       m_overwriteTempDir;
  /**
   * Set by -i and forwarded only to WAR module deployers.
   */
  private boolean       m_ignoreErrors;
  /**
   * From -R. Passed to each module deployer as -R while it is non-null.
   */
  private String        m_remoteJarLocation;
  /**
   * Files deleted in deploy()'s finally block, together with the helper's files-to-remove.
   */
  private ArrayList     m_downloadedRemoteJars = new ArrayList();

  private MetaData      m_descMeta;
  private MetaData      m_deplPlanMeta;
  
  /**
   * Module names already deployed, stored as both key and value. deployModule() skips
   * circular-reference jars found here.
   */
  private HashMap       m_deployedModules = new HashMap();
  
  private long          m_timeStart, m_timeLast, m_timeCurr;

  /**
   * Returns true when every step completes. Any other exception is printed, shown and turned into
   * false, while AgoUsageException reaches the caller.
   */
  private boolean deploy(MetaData options, Vector errors) 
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
        null);                      // String pkgName
        
      // The extracted archive directory; deployModule() finds each module at tempDir/name.
      File tempDir = m_helper.readEARJar();      
      
      m_helper.createDeployedObject();
  
      // upload all the jars
      m_helper.outputMessage(m_ic.getString(DeployerRSrc.STR_UPLOADING_SERVER_FILES), DeplHelper.VERBOSE_LOW);
      m_helper.uploadUtilityJars();
      
      // correctly set the 'usedjars' metadata
      m_helper.updateUsedJarNames();
      
      // build the modules list
      MetaDataTypeEnumeration modules = m_helper.getModules();
      // Copied into a list so findModule() can null out claimed entries. moduleCount is the full
      // size, taken before any entry is nulled.
      ArrayList modules1 = Misc.enumToArrayList(modules);
      int moduleCount = modules1.size();

      // create the deployment order for the modules
      ArrayList dependencies = m_helper.getDeploymentOrder();
      ArrayList circularRefs = m_helper.getCircularReferences();
      
      int count = 0;
      // With no dependency list, count stays 0, the reverse loop is skipped, and every module goes
      // through the second loop.
      if (dependencies != null)
        count = dependencies.size();
        
      // deploy one by one in inverse order
      for (int i = count - 1; i >= 0; i--)
      {
          // Walks the order from the end. For [A, B, C], C is deployed first, then B, then A.
          String currentModuleName = (String)dependencies.get(i);
          
          // find in modules if it has circular references
          ArrayList circularRefInfo = null;
          // Circular-reference details are fetched only for names the helper listed as circular.
          if (circularRefs != null && circularRefs.contains(currentModuleName))
          {
            circularRefInfo = m_helper.getCircularRefInfo(currentModuleName);
          }
          // A match is nulled in modules1, so the second loop will not deploy it again.
          MetaData moduleMeta = findModule(currentModuleName, modules1);
          if (moduleMeta == null)
          {
            // A name in the order with no matching module is reported on the console and skipped,
            // not treated as an error.
            System.out.println("AgEARDeployer could not find module " + currentModuleName);
          }
      
          else
          {
            // deploy 
            deployModule(currentModuleName, moduleMeta, tempDir, circularRefInfo);
            
            // add the module to the deployed list
            m_deployedModules.put(currentModuleName, currentModuleName);
          }
      }
      
      // deploy all the modules that still had not been deployed in list order
      if (moduleCount > count)
      {
        // Runs only when the list holds more modules than the order names. For example, with 4
        // modules and 3 ordered names all found, one non-null entry is left and deployed here.
        for (int i = 0; i < moduleCount; i++)
        {
          MetaData moduleMeta = (MetaData)modules1.get(i);
          if (moduleMeta == null)
          
            continue;
            
          // A null name is acceptable here because deployModule() uses it only in the
          // circular-reference message, which does not run when circularRefInfo is null.
          deployModule(null, moduleMeta, tempDir, null);
        }
      }
      // upload ear metadata
      Exception[] exceptions = new Exception[1];
      // The helper reports an upload failure through the exceptions array rather than by throwing.
      m_helper.uploadDeployedObject(tempDir, 
        "com.syrorio.srv.resources.AgEarResource",
        false,                              // bIgnoreErrors
        69,
        exceptions);
      
      // Rethrown so the catch below reports it and deploy() returns false.
      if (exceptions[0] != null)
        throw exceptions[0];
      
      m_helper.outputMessage(
        m_ic.buildMessage(
          DeployerRSrc.STR_DEPLOYMENT_COMPLETED,
          "EAR",                              // strDeployedItemType
          null), 
        DeplHelper.VERBOSE_REGARDLESS);  
      return true;
    }     

    catch (AgoUsageException ue)
    {
      // Usage errors go to go()'s caller unchanged instead of being folded into a false result.
      throw ue;    
    }

    catch(Exception e)
    {
      e.printStackTrace();
      m_display.displayError(e);

      return false;
    }

    finally
    {
      // clean up the downloaded jars and temporary files
      m_helper.addList(m_downloadedRemoteJars, m_helper.getFilesToRemove(), true);
      int count = m_downloadedRemoteJars.size();
      for (int i = 0; i < count; i++)
      {
        File remote = (File)m_downloadedRemoteJars.get(i);
        // The result of delete() is ignored, so a file that cannot be removed stays on disk
        // without an error.
        remote.delete();
      }
    }
  }
    
  /**
   * circularRefInfo, when not null, holds the module's deployment-plan MetaData at index 0 and EJB
   * jar names from index 1 on. Exceptions from the module deployer, and its failure, propagate to deploy().
   */
  private void deployModule(
    String currentModuleName, 
    MetaData moduleMeta,
    File tempDir, 
    ArrayList circularRefInfo) throws Exception
  {
      // Guards queuing the remote jar file for deletion after the module has deployed.
      boolean addedDownloadFlag = false;
      String remoteJarName = null;    
      // Collects circular-reference jars that the helper newly added to the module's plan; it is
      // handed to the module deployer through setExcludedItems.
      ArrayList excludedJarsList = new ArrayList();
      
      String type = m_helper.getModuleType(moduleMeta);
      String name = m_helper.getModuleName(moduleMeta);
      
      System.out.println("\n====================================\nAgEARDepl deploying " + name);
      timeUpdate("deployModule started ");

      // handle circular references with this module      
      if (circularRefInfo != null)
      {
        int count = circularRefInfo.size();
        MetaData dpMeta = (MetaData)circularRefInfo.get(0);
        // Starts at 1 because index 0 holds the plan MetaData. Jars already in m_deployedModules
        // are skipped.
        for (int i = 1; i < count; i++)
        {
          String ejbJarName = (String)circularRefInfo.get(i);
          if (m_deployedModules.get(ejbJarName) != null)
            continue;
          // Only jars the helper reports as newly added are excluded from the module deployer's
          // own processing.
          if (m_helper.addJarIfNotPresent(ejbJarName, dpMeta))
          {
            // add the name of the jar to an excluded jar list
            excludedJarsList.add(ejbJarName);
          }
          
          System.out.println("AgEARDeployer.deployModule added circular ref from " +
            currentModuleName + " to " + ejbJarName);
        }
      }
      
      // get the mangled name from the module's deployment plan
      String mangledName = m_helper.getMangledName(
        m_helper.getDeplPlanMetaFromType(type, name), 
        name);
      
      // When non-null, it is passed to the module deployer as -a.
      File altDeplDesc = m_helper.getModuleAltDeplDesc(moduleMeta);
    
      // deploy the module
      File archive = new File(tempDir, name);
      PvResourceRetrieverCache.setSkipTimeCheck();
      // Refreshes the cached jar retrievers for this module's archive URL, with the time check
      // skipped, before its deployer runs.
      PvResourceRetrieverCache.updateJarRetrievers(AGC.buildUrlFromFile(archive));
      
      // The array size must equal the number of slots filled below. For an EJB module with -o and
      // no -a or -R, the size is 5 + 1 (o) + 1 (r) + 1 (v) = 8, filled as 0, 1, 2, d, v, r, f, o.
      int argSize = 5;
      if (m_overwrite)
        ++argSize;
      if (altDeplDesc != null)
        ++argSize;
      if (m_remoteJarLocation != null)
        ++argSize;
      
      if ("EarEJBJar".equals(type))
      {
        ++argSize;    // add remote access jar name
      }
      
      if (m_ignoreErrors && "EarWARJar".equals(type))
        ++argSize;
        
      ++argSize;    // add in the -v switch
        
      // A size that disagrees with the slots filled below would overflow the array or leave null
      // entries at its end.
      AgoArgument[] args = new AgoArgument[argSize];

      int argCnt = 0;

      args[argCnt++] = new  AgoArgument(0, AgoArgument.TYPE_SERVER,                m_server);
      args[argCnt++] = new  AgoArgument(1, AgoArgument.TYPE_STRING,                m_database);
      args[argCnt++] = new  AgoArgument(2, AgoArgument.TYPE_STRING,                archive.getAbsolutePath());
      args[argCnt++] = new  AgoArgument("d", AgoArgument.TYPE_STRING,              mangledName);

      // pass on verbosity to the delegating deployer
      args[argCnt++] = new  AgoArgument("v", AgoArgument.TYPE_INTEGER,                
        new Integer(m_helper.getVerboseLevel()));

      AgoCommandProcessorFactory ci;      
      // The CAR deployer gets its plan as a file path: the plan is written to XML, a DOCTYPE is
      // inserted, and the path is passed as -f.
      if ("EarCARJar".equals(type))
      {
        MetaData deplPlan = m_helper.getDeplPlanMeta("carJar", "carJarName", name);
        // Created inside tempDir and marked for deletion when the JVM exits.
        File tempFile = File.createTempFile("CARDeplMeta", ".xml", tempDir);
        tempFile.deleteOnExit();
        String tempFileName = tempFile.getAbsolutePath();
        MetaDataStreamer.toFile(deplPlan, tempFileName, null, 262144);
        
        // read the temp file back
        FileReader reader = new FileReader(tempFile);
        AgoEditBuffer buf =  new AgoEditBuffer();
	      buf.insertFromReader(reader, 0);
        reader.close();
	      // add the !doctype after the first line
	      buf.insert(buf.indexOf("\n", 0) + 1, 
	        "<!DOCTYPE carJarOptions PUBLIC '-//Syrorio//DTD J2EE CAR Deployment Plan//EN' 'deploy_car.dtd'>\n");
	        
	      // Overwrites the temp file with the edited text; getBytes() uses the platform's default
	      // charset.
	      FileOutputStream fos = new FileOutputStream(tempFile);
	      fos.write(buf.toString().getBytes());
	      fos.close();

        args[argCnt++] = new  AgoArgument("f", AgoArgument.TYPE_STRING, tempFileName);
        // The deployer is held as a factory, so casts are needed to configure it.
        ci = new AgCARDeployer();
        ((AgCARDeployer)ci).setExcludedItems(
          m_helper.getExcludedBeanRefClasses(name, deplPlan), excludedJarsList);
        ((AgCARDeployer)ci).setParentName(m_sourceEARName);
      } 
      
      else if ("EarEJBJar".equals(type))
      {
        MetaData deplPlanMeta = m_helper.getDeplPlanMeta("ejbJar", "ejbJarName", name);  
        // The plan's remoteAccessJar value wins. Without one, the name is derived from the mangled
        // name, and either way it is passed as -r.
        remoteJarName = deplPlanMeta.getStringValue("remoteAccessJar", null);
        if (remoteJarName == null)
          remoteJarName = EARDeplHelper.getRemoteName(mangledName);
          
        args[argCnt++] = new  AgoArgument("r", AgoArgument.TYPE_STRING, remoteJarName);

        // The module plan is wrapped under a new ejbJarOptions root and passed as in-memory
        // MetaData, not as a file.
        MetaData deplPlan = new MetaData("ejbJarOptions");
        deplPlan.addChild(deplPlanMeta);
        args[argCnt++] = new  AgoArgument("f", AgoArgument.TYPE_METADATA, deplPlan);

        ci = new AgEJBDeplPlanDeployer();
        ((AgEJBDeplPlanDeployer)ci).setExcludedItems(
          m_helper.getExcludedBeanRefClasses(name, deplPlanMeta), excludedJarsList, 
          true);
        ((AgEJBDeplPlanDeployer)ci).setParentName(m_sourceEARName);          
      } 
       
       else 
       {
        // Any type other than EarCARJar and EarEJBJar reaches this branch and is deployed as a
        // WAR. It is the only branch that forwards -i.
        MetaData deplPlan = new MetaData("warJarOptions");
        MetaData deplPlanMeta = m_helper.getDeplPlanMeta("warJar", "warJarName", name);  
        deplPlan.addChild(deplPlanMeta);
        
        if (m_ignoreErrors)
          args[argCnt++] = new  AgoArgument("i",   AgoArgument.TYPE_NONE, null);          

        args[argCnt++] = new  AgoArgument("f", AgoArgument.TYPE_METADATA, deplPlan);
        ci = new AgWARDeployer();
        ((AgWARDeployer)ci).setExcludedItems(
          m_helper.getExcludedBeanRefClasses(name, deplPlanMeta), excludedJarsList);                       
        ((AgWARDeployer)ci).setParentName(m_sourceEARName);
       
      }
      
      if (altDeplDesc != null)
        args[argCnt++] = new  AgoArgument("a", AgoArgument.TYPE_FILE, altDeplDesc);

      if (m_overwrite)
        args[argCnt++] = new  AgoArgument("o");

      if (m_remoteJarLocation != null)
      {
        args[argCnt++] = new  AgoArgument("R", AgoArgument.TYPE_STRING, m_remoteJarLocation);        
      }
            
      // A module deployer that fails shows its own errors and returns non-zero, which stops the EAR.
      AgiProcessor p = ci.getCommandProcessor();
      p.init(false, m_display);
      // A non-zero result becomes an exception; deploy() catches it and returns false, so no later
      // modules are deployed.
      if (p.go(args) != 0)
        throw new AgoException("AgEARDeployer could not deploy module " + name);
      
      // queue the downloaded remote jar for removal from disk
      if (addedDownloadFlag)
      {
        // Builds the jar path under the -R location, adding a separator when missing: "/tmp/jars"
        // with "x.jar" gives "/tmp/jars/x.jar" on Unix. Clearing the location afterwards means
        // later modules get no -R.
        String path = m_remoteJarLocation;
        
        if (!path.endsWith(File.separator))
          path += File.separator;
        File file = new File(path + remoteJarName);         
        m_downloadedRemoteJars.add(file);
        m_remoteJarLocation = null;
      }
      timeUpdate("deployModule ended ");
  }
  
  /**
   * Linear search by module name, skipping nulled slots. A match is nulled in the caller's list,
   * so it is never returned twice; null means no match. getModuleName must not return null for a
   * non-null entry, since equals is called on its result.
   */
  private MetaData findModule(String currentModuleName, ArrayList modules)
  {
    int count = modules.size();
    for (int i = 0; i < count; i++)
    {
      MetaData moduleMeta = (MetaData)modules.get(i);
      if (moduleMeta == null)
        continue;
      String name = m_helper.getModuleName(moduleMeta);
      if (name.equals(currentModuleName))
      {
        modules.set(i, null);
        return moduleMeta;
      }
    }
    return null;
  }  
  
  /**
    Returns an array of the command line options that are supported.

    @return    Array of AgoArgument objects that represent the
    supported command line options.
  **/
    
  public  AgoArgument[] getArguments()
  {
    // Positional 0 is the server, 1 the database and 2 the source EAR name. go() reads f, d, v, t,
    // o, i and R.
    AgoArgument args[] =
        {
          new AgoArgument(0, AgoArgument.TYPE_SERVER),
          new AgoArgument(1, AgoArgument.TYPE_STRING),
          new AgoArgument(2, AgoArgument.TYPE_STRING),
          new AgoArgument("d",  AgoArgument.TYPE_STRING),
          new AgoArgument("f",  AgoArgument.TYPE_METADATA),
          new AgoArgument("R",  AgoArgument.TYPE_STRING),

          new AgoArgument("o"),
          new AgoArgument("i"),
          new AgoArgument("t"),
          new AgoArgument("v",  AgoArgument.TYPE_INTEGER),
          new AgoArgument("h"),
          new AgoArgument("?")
        };
    return args;
  }

  /**
   * Returns a description of the processor. Will appear in help listings.
   */
   
  public String getCommandDescription()
  {
    return m_ic.getString(DeployerRSrc.EAR_DEPLOYER_DESCRIPTION);
  }

  /**
   * Returns 1 when errors is non-empty or the deployment failed, otherwise 0. The database must exist on the server before
   * the helper is built.
   */
  public int go(AgoArgument[] args) throws AgoUsageException, Exception
  {
    // Records the start time of the command.
    m_timeStart = m_timeLast = System.currentTimeMillis();
    // Must come before any getArgumentData or hasSwitch call, which read the arguments stored
    // here.
    super.setArguments(args);
    
    m_server  = (String)getArgumentData(0);
    m_database  = (String)getArgumentData(1);
    MetaData options = (MetaData)getArgumentData("f");

    // Server, database and the -f options tree are all required.
    if (m_server == null || m_database == null || options == null)
      throw new AgoUsageException(m_ic, DeployerRSrc.EAR_ERR_ARGS);

    // The options must contain an earJar node; otherwise they are dumped for diagnosis before
    // failing.
    m_deplPlanMeta = options.findChild("earJar", null, null);

    if (m_deplPlanMeta == null)
    {
      options.DEBUGDump();
      throw new AgoException(m_ic, DeployerRSrc.ERR_NO_EARJAR_NODE_IN_JAR);
    }

    // The initial source name, which is later replaced by the name the helper resolves.
    m_sourceEARName = (String)getArgumentData(2);
    
    URL serverURL = null;
    try
    {
      serverURL = new URL(m_server + "/");
      m_webbaseURL = new URL(serverURL, m_database + "/");
    }
    
    catch (Exception e)
    {
      e.printStackTrace();
      // A malformed server or database value is reported as a usage error.
      throw new AgoUsageException(e, m_ic, DeployerRSrc.EAR_ERR_ARGS);
    }
    
    // Connects before the database existence check, which needs the server.
    AgRuntime.connect(serverURL);

    if (!AgoURLHelper.existsNE(m_webbaseURL))
    {
      throw new AgoUsageException(null, m_ic, DeployerRSrc.ERR_DB_NOT_FOUND,
        m_database, m_server);
    }
    
    String deployedEARName = (String)getArgumentData("d");
    
    Integer verboseLevel = (Integer)getArgumentData("v");
    
    boolean bSaveJavaSource = hasSwitch("t");

    
    m_helper = new EARDeplHelper(m_sourceEARName, options, m_webbaseURL);
    m_helper.setMessageDisplay(m_display);
    if (verboseLevel != null)
      m_helper.setVerboseLevel(verboseLevel.intValue());
    m_helper.setSaveJavaSource(bSaveJavaSource);
    
    ArrayList names = new ArrayList();
    // On success, names holds the source file name, EAR name, source URL, deployed URL and on-disk
    // flag at indices 0 to 4.
    boolean bFoundName = m_helper.setupEARJarNames(names, deployedEARName);
    
    if (!bFoundName)
      throw new AgoUsageException(m_ic, DeployerRSrc.ERR_NO_EAR_FILE_NAME_IN_JAR);
    
    m_sourceEARFileName  = (String)names.get(0);
    m_sourceEARName      = (String)names.get(1);
    m_sourceEARURL       = (URL)names.get(2);
    m_deployedObjectURL  = (URL)names.get(3);
    m_sourceEARIsOnDisk = ((Boolean)names.get(4)).booleanValue();
    
    m_overwrite = hasSwitch("o");
    m_ignoreErrors = hasSwitch("i");
    m_overwriteTempDir = true;
    m_remoteJarLocation = (String)getArgumentData("R");

    Vector errors = new Vector();
    
    boolean bDeployed = false;
    // init() throws rather than returning false, so deploy() runs only after both existence checks
    // pass.
    if (init(options))
      bDeployed = deploy(options, errors);
    
    // if there are any errors (and only errors), display them
    if (errors.size() > 0)
    {
      CmdHelper.displayErrorDescriptions(errors, m_display);
      return 1;
    }
    
    return bDeployed ? 0 : 1;
  }  
  
  /**
   * Creates the compile cache, then requires the source EAR to exist and, without -o, the deployed
   * object to be absent. Failures throw; otherwise it returns true.
   */
  private boolean init(MetaData options) throws Exception
  {
    m_compileCache  = new CompileCache(m_webbaseURL, null);

    if (!AgoURLHelper.existsNE(m_sourceEARURL))
    {
      throw new AgoUsageException(null, m_ic,
                                    DeployerRSrc.ERR_EAR_FILE_NOT_FOUND, 
                                    m_sourceEARURL.toString(),
                                    null);
    }
      
    if (!m_overwrite)
    {
      boolean jarExists = AgoURLHelper.existsNE(m_deployedObjectURL);
      
      if (jarExists)
        throw new AgoUsageException(m_ic, DeployerRSrc.ERR_EAR_EXISTS);
    }
    
    return (true);
  }
  
  /**
    This method prints out the usage format of the command.
  */
  
  public void printUsage(PrintStream out)
  {
    // The message is built with "DeployEAR12" as its argument.
    out.println(m_ic.buildMessage(DeployerRSrc.STR_EAR_USAGE,
                                  "DeployEAR12",
                                  null));
  }

  private void timeUpdate(String msg)
  {
  }
}
