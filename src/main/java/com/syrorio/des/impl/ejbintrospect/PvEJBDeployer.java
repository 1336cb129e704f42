/*
 * Deploys an EJB jar into a database on a server from command-line arguments. go reads the
 * arguments and writes the command-line values into the deployment plan's ejbJar element: deployed
 * object name, source jar name and remote access jar. It then builds the server and database URLs
 * and decides whether the source jar is a local file or a jar already in the database. init
 * creates the compile cache and checks that the source jar exists. deploy then calls
 * createNewDeployed to load, validate and save the jar, and, if a local path was given, writes the
 * remote jar there. Calls to setExcludedItems and setParentName take effect only if made before
 * go, since createNewDeployed passes those fields to the helper.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.deploy.DeplPlanValidatorEJB;
import com.syrorio.des.impl.deploy.EJBDeplHelper;
import com.syrorio.des.impl.misc.CmdHelper;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.PathHelper;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

/**
 * PvEJBDeployer Encapsulates backend processing for deployment and
 * redeployment operations.
 */
class PvEJBDeployer extends AgoProcessor {

   /**
    * Set by setExcludedItems and passed to the helper together with the exclusion lists.
    */
   private boolean m_isFromEAR = false;
   private final static int FINDER_METHOD_TYPE_METHOD = 0;
   private final static int FINDER_METHOD_TYPE_EXPRESSION = 1;

   private AgoRsrcMgr m_strMgr = EJBDeployerRSrc.getIC();

   /**
    * Taken in go from -d, then position 3, then the plan's deployedObject; createNewDeployed
    * replaces an empty value with the first generated unique name.
    */
   private String m_deployedJarName;
   /**
    * The command-line name with the jar extension added, or else the plan's remoteAccessJar value,
    * which may be null.
    */
   private String m_remoteJarName;
   /**
    * Path from -R; when null, deploy writes no remote jar.
    */
   private String m_localRemoteJarPath;

   private int m_verboseLevel = 0;

   private String m_database;
   /**
    * Server URL with the database name and a trailing slash appended, so that jar and object paths
    * resolve inside the database.
    */
   private URL m_webbaseURL;
   private URL m_serverURL;
   /**
    * When the source is a local file, this holds only its base name and m_sourceJarFileName holds
    * the path as given.
    */
   private String m_sourceJarName;
   private String m_sourceJarFileName;
   private URL m_sourceJarURL;
   private boolean m_overwrite;
   /**
    * Chooses between loading the jar from disk and loading it from its metadata in the database.
    */
   private boolean m_sourceJarIsOnDisk;
   /**
    * The -f plan; go writes the resolved names back into its ejbJar child before the helper reads
    * it.
    */
   private MetaData m_deplPlanMeta;
   private CompileCache m_compileCache;
   private File m_altDDFile;

   private ArrayList m_excludedBeanRefClasses;
   private ArrayList m_excludedJars;
   private String m_parentName;

   // --- Load the source jar and save it as a new deployed object.
   private Jar createNewDeployed(MetaData options, Vector errors)
      throws Exception
   {
      Jar jar = null;
      MetaData xmlMeta =
         m_deplPlanMeta.findChild("ejbJar", null, null);
      // Jars listed as usesJars in the plan are loaded along with the source jar.
      String additionalJarNames[] = xmlMeta.getStringArrayValue("usesJars");
      if (m_sourceJarIsOnDisk)
      {
         jar = Jar.fromFile(m_sourceJarFileName, m_webbaseURL, additionalJarNames, errors);
      }
	  else if (m_sourceJarURL != null)
      {
         // The jar is already stored in the database, so it is rebuilt from its metadata URL
         // there.
         URL jarMetaURL = AgoURLHelper.getJarURL(m_webbaseURL, m_sourceJarName, true);
         jar = Jar.fromMetaData(jarMetaURL, additionalJarNames, true, errors);
      }
      MetaData jarMeta = jar.getMetaData();
      // Recording these in the jar metadata stores them with the deployed object that the helper
      // saves.
      jarMeta.setValue("EJBRemoteJarName", m_remoteJarName);
      jarMeta.setValue("DeplPlanUsesJars", additionalJarNames);

      AgoEditBuffer errBuf = new AgoEditBuffer();
      EJBDeplHelper helper = new EJBDeplHelper();
      // Copied into a final local so that the anonymous pre-processor can capture it.
      final AgiMessageDisplay messageDisplay = m_display;
      EJBDeplHelper.PreProcessor dpValidator = new EJBDeplHelper.PreProcessor()
      {
         // Validation problems are only shown on the display, not thrown, so the deployment goes
         // on even when the plan does not match the jar descriptor.
         public void processDeplPlan(MetaData deplPlan, EJBJarDesc ejbJarDesc)
         {
            MetaData dp = EJBDeplHelper.getMetaData(deplPlan, "ejbJar");
            DeplPlanValidatorEJB validator = new DeplPlanValidatorEJB(dp);
            AgoEditBuffer errorBuffer = new AgoEditBuffer();
            validator.validate(ejbJarDesc, errorBuffer);
            if (errorBuffer.length() > 0 && messageDisplay != null)
            {
               messageDisplay.displayError(null, errorBuffer.toString());
            }
         }
      };

      // The helper gets the jar's own class loader and the compile cache built in init; its errors
      // collect in errBuf.
      helper.init(jar, m_deplPlanMeta, m_altDDFile, errBuf, m_compileCache,
                  m_webbaseURL, jar.getClassCache().getClassLoader(), false, false,
                  m_display, null, dpValidator);

      EJBDeplHelper.addJarToMeta(jarMeta, m_sourceJarURL, m_sourceJarName);

      //--- Find a uniq name for our new Jar object.

      String[] uniqueNames = EJBDeplHelper.getUniqueNames(m_sourceJarName, true, m_webbaseURL,
                                                          m_strMgr.getString(EJBDeployerRSrc.STR_DEPLOYED),
                                                          m_strMgr.getString(EJBDeployerRSrc.STR_REMOTE), null);


      // The unique names are computed every time, but only the first one is used, and only when no
      // name came from the command line or the plan.
      if (Misc.emptyString(m_deployedJarName))
      {
         m_deployedJarName = uniqueNames[0];
      }

      URL deployedJarURL =
        new URL(m_webbaseURL, (new StringBuffer()).append(AGC.getJarObjectsPath())
                                                  .append(m_deployedJarName)
                                                  .toString());
      // An existing deployed object is replaced only when -o was given; otherwise deployment stops
      // with a usage error before anything is saved.
      boolean jarExists = AgoURLHelper.existsNE(deployedJarURL);
      if (!m_overwrite && jarExists)
      {
         throw new AgoUsageException(m_strMgr, EJBDeployerRSrc.ERR_JAR_EXISTS);
      }
      // Exclusions and parent name have to reach the helper before save, which writes the deployed
      // object.
      helper.setExcludedItems(m_excludedBeanRefClasses, m_excludedJars, m_isFromEAR);
      helper.setParentName(m_parentName);
      helper.save(m_deployedJarName);
      
      return jar;
   }

   /**
    * Deploys the source jar and, if a local path was given, saves the
    * remote access jar.
    */
   private boolean deploy(MetaData options, Vector errors)
      throws AgoUsageException
   {
      try
      {
         Jar jar = createNewDeployed(options, errors);
         // The remote access jar is written only when -R supplied a local path.
         if (m_localRemoteJarPath != null)
         {
            EJBDeplHelper.saveRemoteJar(m_display, m_webbaseURL, jar,
                                        m_localRemoteJarPath, m_remoteJarName);
         }
      }
      catch (AgoUsageException ue)
      {
         // Usage errors are rethrown so that the caller reports them; any other failure is printed
         // and displayed, and deploy returns false.
         throw ue;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         m_display.displayError(e);
         return false;
      }
      return true;
   }

   /**
    * Returns the arguments accepted by this command.
    */
   public AgoArgument[] getArguments()
   {
      // Positions 0 to 3 are server, database, source jar and deployed object name; -f is needed
      // to supply the plan.
      AgoArgument args[] = {
         new AgoArgument(0, AgoArgument.TYPE_SERVER),
         new AgoArgument(1, AgoArgument.TYPE_STRING),
         new AgoArgument(2, AgoArgument.TYPE_STRING),
         new AgoArgument(3, AgoArgument.TYPE_STRING),
         new AgoArgument("f", AgoArgument.TYPE_METADATA),     // Deployment Plan
         new AgoArgument("a", AgoArgument.TYPE_FILE),     // Alternate deployment descriptior
         new AgoArgument("R", AgoArgument.TYPE_STRING),     // Local Remote Jar Path
         new AgoArgument("r", AgoArgument.TYPE_STRING),     // Remote jar name
         new AgoArgument("d", AgoArgument.TYPE_STRING),     // Deployed object name
         new AgoArgument("o"),        // overwrite
         new AgoArgument("v", AgoArgument.TYPE_INTEGER),     // verbose level
         new AgoArgument("h"),        // Help.
         new AgoArgument("?")
      };
      return args;
   }

   /**
    * Tells which cmd description message to be displayed when using the -h option
    */
   public String getCommandDescription()
   {
         return m_strMgr.getString(EJBDeployerRSrc.EJB_DEPLOYER_DESCRIPTION);
   }

   /**
    * go - set up and call implementation command
    *
    * @param args argument list
    *
    * @root.interactive
    */
   public int go(AgoArgument args[]) throws AgoUsageException, Exception
   {
      // Arguments have to be stored before any getArgumentData or hasSwitch call can read them.
      super.setArguments(args);

      Integer verboseLevel = (Integer)getArgumentData("v");
      if (verboseLevel != null)
      {
         m_verboseLevel = verboseLevel.intValue();
      }

      String server = (String)getArgumentData(0);
      m_database =  (String)getArgumentData(1);
      m_sourceJarName = (String)getArgumentData(2);
      m_deployedJarName = (String)getArgumentData("d");
      // The -d switch wins over the fourth positional argument.
      if (m_deployedJarName == null) m_deployedJarName = (String)getArgumentData(3);

      MetaData options = (MetaData) getArgumentData("f");
      // Server, database and plan are required; the source jar name can come from the plan
      // instead.
      if (server == null || m_database == null || options == null)
      {
         throw new AgoUsageException(m_strMgr, EJBDeployerRSrc.ERR_ARGS);
      }

      m_deplPlanMeta = options;

      MetaData jarDeplPlanMeta =
         m_deplPlanMeta.findChild("ejbJar", null, null);
      if (jarDeplPlanMeta == null)
      {
         throw new AgoUsageException(m_strMgr, EJBDeployerRSrc.ERR_NO_EJBJAR_ELEMENT);
      }

      // A deployed name given on the command line is written into the plan; otherwise the plan's
      // own name is used. The remote jar name is read from the command line either way.
      if (m_deployedJarName != null)
      {
         // A name given on the command line overrides deployedObject in the plan that is later
         // saved.
         jarDeplPlanMeta.setValue("deployedObject", m_deployedJarName);
      }
      else
      {
         m_deployedJarName = jarDeplPlanMeta.getStringValue("deployedObject");
      }
      String jarName = (String)getArgumentData("r");
      if (jarName == null) jarName = (String)getArgumentData(4);
      m_remoteJarName = EJBDeplHelper.addJarExtension(jarName);

      // Fails if the plan leaves the name null, and stops names that contain a space.
      if (m_deployedJarName.indexOf(" ") != -1)
      {
         throw new IllegalStateException("Deployed object shouldn't " +
              "contain white space, please either specify deployedObject in " +
              "Deployment Plan or modify your archive file name to meet this requirement.");
      }

      //--- Tack on that divider chap.
      try
      {
         // The trailing slash makes the relative database name append to the server path; without
         // it, the URL resolution would replace the last path segment of the server.
         m_serverURL = new URL(new StringBuffer().append(server)
                                                 .append("/").toString());
         m_webbaseURL = new URL(m_serverURL,
                                    new StringBuffer().append(m_database)
                                                      .append("/").toString());
      }
      catch (Exception e)
      {
         throw new AgoUsageException(e, m_strMgr, EJBDeployerRSrc.ERR_ARGS);
      }

      // Make sure the database exists on the server.
      if (!AgoURLHelper.existsNE(m_webbaseURL))
      {
         throw new AgoUsageException( (Exception) null, m_strMgr,
                                      EJBDeployerRSrc.ERR_DB_NOT_FOUND,
                                      m_database, server);
      }

      // With no positional source jar, the plan's ejbJarName is used.
      if (Misc.emptyString(m_sourceJarName))
      {
         m_sourceJarName = jarDeplPlanMeta.getStringValue("ejbJarName");
      }

      if (Misc.emptyString(m_sourceJarName))
      {
         // Dumps the plan element for diagnosis before reporting that no source jar is known.
         jarDeplPlanMeta.DEBUGDump();
         throw new AgoUsageException(m_strMgr, EJBDeployerRSrc.ERR_NO_SOURCE_JAR);
      }

      m_altDDFile = (File)getArgumentData("a");

      // The resolved name is written back so that the plan matches what is deployed.
      jarDeplPlanMeta.setValue("ejbJarName", m_sourceJarName);

      File file = new File(m_sourceJarName);
      // A name that is an existing file is deployed from disk; any other name is looked up as a
      // jar in the database.
      if (file.isFile())
      {
         m_sourceJarIsOnDisk = true;
         m_sourceJarFileName = m_sourceJarName;
         m_sourceJarName = PathHelper.getBaseFileName(m_sourceJarFileName,
                                                      false);
         m_sourceJarURL = AGC.buildUrlFromFile(file);
      }
      else
      {
         m_sourceJarURL = AgoURLHelper.getJarURL(m_webbaseURL, m_sourceJarName, false);
      }

      // A remote jar name from the command line is written into the plan; otherwise the plan's own
      // value is used.
      if (Misc.emptyString(m_remoteJarName))
      {
         m_remoteJarName = jarDeplPlanMeta.getStringValue("remoteAccessJar", null);
      }
      else
      {
         jarDeplPlanMeta.setValue("remoteAccessJar", m_remoteJarName);
      }

      m_localRemoteJarPath = (String)getArgumentData("R");

      m_overwrite = hasSwitch("o");

      Vector errors = new Vector();
      // init either returns true or throws; the result of deploy is not checked, and only the
      // collected errors are shown.
      if (init(options))
      {
         deploy(options, errors);
      }

      if (errors.size() > 0)
      {
         CmdHelper.displayErrorDescriptions(errors, m_display);
      }

      // Returns 0 whenever no exception escapes, even if deploy failed.
      return 0;
   }


   /**
    * init
    *
    * Creates the compile cache and checks that the source jar exists.
    *
    * @param options All connection options.
    *
    * @return boolean Returns true if successful
    */
   private boolean init(MetaData options) throws Exception
   {
      // The compile cache is created here because createNewDeployed hands it to the helper.
      m_compileCache = new CompileCache(m_webbaseURL, null);
      // Checking this early reports a missing source jar before any jar loading or deployment
      // starts.
      if (!AgoURLHelper.existsNE(m_sourceJarURL))
      {
         throw new AgoUsageException(m_strMgr.buildMessage(EJBDeployerRSrc.ERR_JAR_FILE_NOT_FOUND,
                                                   m_sourceJarURL.toString(),
                                                   null));
      }

      return true;
   }


   /**
    * Prints usage stuff to output stream
    */
   public void printUsage(PrintStream out)
   {
      // The usage text is built with the command name filled in.
      out.println(m_strMgr.buildMessage(EJBDeployerRSrc.STR_USAGE,
                                        "DeployEJB11",
                                        null));
   }

   /**
    * Exclusion lists and the EAR flag stay in fields until createNewDeployed passes them to the
    * helper.
    */
   void setExcludedItems(ArrayList excludedBeanRefClasses, ArrayList excludedJars,
		                  boolean isFromEAR)
   {
      m_excludedBeanRefClasses = excludedBeanRefClasses;
      m_excludedJars = excludedJars;
      m_isFromEAR = isFromEAR;
   }
   /**
    * Stored until createNewDeployed hands it to the helper before saving.
    */
   void setParentName(String parentName)
   {
      m_parentName = parentName;
   }
}
