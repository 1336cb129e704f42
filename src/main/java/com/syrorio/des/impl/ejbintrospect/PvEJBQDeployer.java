package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.deploy.DeplHelper;
import com.syrorio.des.impl.deploy.EJBDeplHelper;
import com.syrorio.des.impl.deploy.ModifiedFileList;
import com.syrorio.des.impl.ejbpc.PviEJBProtocolCompiler;
import com.syrorio.des.impl.misc.CmdHelper;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoIteratorEnumeration;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.resourceloader.PvJarMDCache;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.JarSourceDesc;
import com.syrorio.shr.util.PathHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

class PvEJBQDeployer extends AgoProcessor {

  private static final int FINDER_METHOD_TYPE_METHOD = 0;
  private static final int FINDER_METHOD_TYPE_EXPRESSION = 1;

  private AgoRsrcMgr m_ic = EJBDeployerRSrc.getIC();

  /**
   * Set only when the deployed jar is rewritten; it controls whether go prints a final status.
   */
  private boolean m_neededUpdate;

  private boolean m_activated;

  private int m_verboseLevel = 0;

  /**
   * Throws ClassNotFoundException as soon as a modified class is not in the class cache, even if
   * an earlier bean already matched.
   */
  private List getAffectedBeans(Jar ejbJar, List modifiedClasses) throws ClassNotFoundException {
    ArrayList list = new ArrayList();

    EJBBeans beans = ejbJar.getDeploymentDesc().getJarDesc().getEJBBeans();
    Enumeration e = beans.getEJBBeans();

    EJBClassCache classCache = ejbJar.getClassCache();
    int count = modifiedClasses.size();
    while (e.hasMoreElements()) {
      EJBBean bean = (EJBBean) e.nextElement();

      EJBClass homeCl = bean.getHomeInterface();
      EJBClass remoteCl = bean.getRemoteInterface();

      for (int ndx = 0; ndx < count; ndx++) {
        String className = (String) modifiedClasses.get(ndx);
        EJBClass cl = classCache.getClass(className);
        if (cl == null) {
          throw new ClassNotFoundException(className);
        }

        // A bean is affected if a modified class is an instance of its remote or home interface
        if ((cl.instanceOf(remoteCl) || cl.instanceOf(homeCl)) && !list.contains(bean)) {
          list.add(bean);
        }
      }
    }
    return list;
  }

  public AgoArgument []
    getArguments() {

    final AgoArgument []args =
      { new AgoArgument(0, AgoArgument.TYPE_SERVER)
      , new AgoArgument(1, AgoArgument.TYPE_STRING)
      , new AgoArgument("f", AgoArgument.TYPE_STRING)
      , new AgoArgument("d", AgoArgument.TYPE_STRING)
      , new AgoArgument("j", AgoArgument.TYPE_STRING)
      , new AgoArgument("r", AgoArgument.TYPE_STRING)
      , new AgoArgument("R", AgoArgument.TYPE_STRING)
      , new AgoArgument("s", AgoArgument.TYPE_FILE)
      , new AgoArgument("v", AgoArgument.TYPE_INTEGER)
      , new AgoArgument("h")
      , new AgoArgument("?")
      };

    return args;
  }

  public String
    getCommandDescription() {
    return m_ic.getString(EJBDeployerRSrc.EJB_QDEPLOYER_DESCRIPTION);
  }

  // Returns the source jar. This is the jar with all the ejb classes.
  // If we specify a parameter for a source directory or file, then instead
  // of reading the classes from the jar we read them out of the specified
  // directory/file
  private Jar
    getEJBJar(URL webbaseURL, String sourceJarFileName, String[] additionalJars, File sourcesFile, Vector errors) throws FileNotFoundException, AgoUnrecoverableSystemException, AgoSecurityException, MalformedURLException, IOException, Exception {
    File file = new File(sourceJarFileName);
    String ejbJarName = sourceJarFileName; // in case the name is a full filename
    // A name that is an existing local file is read as a local jar and reduced to its base name
    // for messages.
    if (file.isFile()) {
      ejbJarName = PathHelper.getBaseFileName(sourceJarFileName, false);
      // a local source jar requires a sources file or directory
      if (sourcesFile == null) {
        throw new AgoUsageException(m_ic.buildMessage(EJBDeployerRSrc.ERR_NO_SOURCES, ejbJarName, null));
      } else if (!sourcesFile.exists()) {
        throw new AgoUsageException(m_ic.buildMessage(EJBDeployerRSrc.ERR_FILE_DIR_NOT_FOUND, sourcesFile.toString(), null));
      }
      return Jar.fromFile(sourceJarFileName, webbaseURL, additionalJars, errors);
    }

    URL ejbJarMetaURL = AgoURLHelper.getJarURL(webbaseURL, ejbJarName, true);
    if (sourcesFile == null) { // if sources are sought for in the remote jar...
      // check the content type of the remote jar
      String ejbJarContentType = AgoURLHelper.getContentType(ejbJarMetaURL);
      String baseType = ContentType.getBasicType(ejbJarContentType);
      // A remote source jar whose content type is a jar file needs an explicit sources argument.
      if (baseType.startsWith("application/x-jar-file")) {
        throw new AgoUsageException(m_ic.buildMessage(EJBDeployerRSrc.ERR_NO_SOURCES, ejbJarName, null));
      }
    } else if (!sourcesFile.exists()) { // check that given directory exists
      throw new AgoUsageException(m_ic.buildMessage(EJBDeployerRSrc.ERR_FILE_DIR_NOT_FOUND, sourcesFile.toString(), null));
    }
    return Jar.fromMetaData(ejbJarMetaURL, additionalJars, true, errors);
  }

  /**
   * An explicit argument wins over the plan; the plan value is read only when the argument is
   * null, and a usage error names the property if both are missing.
   */
  private String getNameFromPlan(MetaData planMeta, String name, String property) throws AgoUsageException {
    if (name == null) {
      name = planMeta.getStringValue(property, null);
    }
    if (name == null) {
      throw new AgoUsageException(m_ic.buildMessage(EJBDeployerRSrc.ERR_EJB_MISSING_ARG, property, null));
    }
    return name;
  }

  public int
    go(AgoArgument [] args)
    throws AgoUsageException
  , Exception {

    super.setArguments(args);

    // Verbosity stays 0 unless "v" is given.
    Integer verboseLevel = (Integer) getArgumentData("v");
    if (verboseLevel != null) {
      m_verboseLevel = verboseLevel.intValue();
    }

    String server = (String)getArgumentData(0);
    String database = (String)getArgumentData(1);
    String deploymentPlanName = (String)getArgumentData("f");
    String deployedObjectName = (String)getArgumentData("d");
    String ejbJarName = (String)getArgumentData("j");
    String remoteJarName = EJBDeplHelper.addJarExtension((String)getArgumentData("r"));
    File sourcesFile = (File)getArgumentData("s");

    // Server, database and plan are required; the deployed object, source jar and remote jar names
    // can come from the plan instead.
    if (server == null || database == null || deploymentPlanName == null) {
      throw new AgoUsageException(m_ic, EJBDeployerRSrc.ERR_QDEPLOY_ARGS);
    }

    // If a source folder or file is given, it must exist
    if (sourcesFile != null && !sourcesFile.exists()) {
      throw new AgoUsageException(m_ic.buildMessage(EJBDeployerRSrc.ERR_FILE_DIR_NOT_FOUND, sourcesFile.toString(), null));
    }

    // Build the url to the database and check that it exists
    URL webbaseURL = null;
    try {
      webbaseURL = new URL(server + '/' + database + '/');
    } catch (java.net.MalformedURLException mue) {
      throw new AgoUsageException(mue, m_ic, EJBDeployerRSrc.ERR_ARGS);
    }

    if (!AgoURLHelper.existsNE(webbaseURL)) {
      throw new AgoUsageException(null, m_ic, EJBDeployerRSrc.ERR_DB_NOT_FOUND, database, server);
    }


    String localRemoteJarPath = (String)getArgumentData("r");
    Vector errors = new Vector();
    Vector warnings = new Vector();

    Exception e = null;

    try {
      quickDeploy(webbaseURL, deploymentPlanName, deployedObjectName, ejbJarName, remoteJarName, sourcesFile, errors, warnings);
    } catch (Exception ex) {
      e = ex;
    } finally {
      // Exceptions are reported here instead of being rethrown, so go returns 0 on failure as
      // well.
      if (e != null) {
        m_display.displayError(e);
        m_display.displayStatus(m_ic.getString(EJBDeployerRSrc.STR_JAR_ERRORS_GENERATED));
      } else {
        if (errors.size() > 0) {
          CmdHelper.displayErrorDescriptions(errors.elements(), m_display);
        }

        if (warnings != null && warnings.size() > 0) {
          StringBuffer buf = new StringBuffer();
          for (Enumeration en = warnings.elements(); en.hasMoreElements();) {
            buf.append(en.nextElement()).append('\n');
          }
          m_display.displayMessage(buf.toString());
        }

        if (m_neededUpdate) { // if there was things to update
          int msgId;
          // Both flags are set in updateDeployedJars; the failure path above shows message 62 as
          // well.
          if (m_activated) {
            msgId = 61;
          } else {
            msgId = 62;
          }
          m_display.displayStatus(m_ic.getString(msgId));
        }
      }
    }
    return 0;
  }

  public void
    printUsage(PrintStream out) {
    out.println(m_ic.buildMessage(EJBDeployerRSrc.STR_QDEPLOY_USAGE, "QuickDeployEJB", null));
  }

  private void quickDeploy(URL webbaseURL, String deploymentPlanName, String deployedObjectName, String sourceJarName, String remoteJarName, File sourcesFile, Vector errors, Vector msgs) throws Exception {
    // 1. get relevant info in deployment plan namely name of deployed jar, source jar, remote jar, source dir/jar (if not given by user)
    MetaData planMeta = MetaDataParser.fromFile(deploymentPlanName);
    MetaData optionsMeta = planMeta.findChild("ejbJar", null, null);

    // TODO: should we still allow the end point to override the value in the deployment plan?
    deployedObjectName = getNameFromPlan(optionsMeta, deployedObjectName, "deployedObject");
    remoteJarName = getNameFromPlan(optionsMeta, remoteJarName, "remoteAccessJar");
    sourceJarName = getNameFromPlan(optionsMeta, sourceJarName, "ejbJarName");

    // 2. read the deployed jar, and get the last deployment time from it
    URL deployedMetaURL = AgoURLHelper.getJarURL(webbaseURL, deployedObjectName, true);
    MetaData deployedMeta = PvJarMDCache.getJarMeta(deployedMetaURL);

    MetaData deployedInfoMeta = deployedMeta.findChild("EJBInfo", null, null);
    if (deployedInfoMeta == null) {
      throw new AgoUsageException(m_ic.getString(EJBDeployerRSrc.ERR_NO_EJBINFO_IN_JAR));
    }
    MetaData deployedDesignMeta = deployedInfoMeta.findChild("EJBDesignInfo", null, null);
    if (deployedDesignMeta == null) {
      throw new AgoUsageException(m_ic.getString(EJBDeployerRSrc.ERR_NO_EJBDESIGNINFO_IN_JAR));
    }

    long lastDeployTime = DeplHelper.getLastDeployTime(deployedDesignMeta);
    // A zero time means the deployed design info records no deployment, so modified files cannot
    // be determined.
    if (lastDeployTime == 0) {
      throw new AgoUsageException(m_ic.getString(EJBDeployerRSrc.ERR_NO_DEPLOY_TIME_IN_JAR));
    }

    File deplPlanFile = new File(deploymentPlanName);
    // A deployment plan edited after the last deployment is rejected.
    if (deplPlanFile.lastModified() > lastDeployTime) {
      throw new AgoUsageException(m_ic.getString(EJBDeployerRSrc.ERR_QDEPLOY_PLAN_MODIFIED));
    }

    // 3. make sure cache directory exists
    CompileCache compileCache = new CompileCache(webbaseURL, null);

    // 4. read the source jar (to get information about the beans, their EJBJars, etc)
    Jar ejbJar = getEJBJar(webbaseURL, sourceJarName, optionsMeta.getStringArrayValue("usesJars"), sourcesFile, errors);

    ejbJar.getMetaData();

    // 5. get the list of modified files
    ModifiedFileList modified = null;
    // With no sources argument, modified files are found from the source jar's meta data on the
    // server. A file is read as a sources jar, and anything else as a directory.
    if (sourcesFile == null) {
      modified = new ModifiedFileList(ejbJar.getMetaData(), webbaseURL);
    } else if (sourcesFile.isFile()) { // if sources are specified via a jar... the timestamp of the jar must not come after the timestamp of the deployed object
      // A sources jar modified after the last deployment is rejected, just like the plan.
      if (sourcesFile.lastModified() > lastDeployTime) {
        throw new AgoUsageException(m_ic.getString(EJBDeployerRSrc.ERR_QDEPLOY_JSD_MODIFIED));
      }
      modified = new ModifiedFileList(new JarSourceDesc(sourcesFile));
    } else {
      modified = new ModifiedFileList(sourcesFile);
    }

    ArrayList modifiedUrls = modified.getModifiedFileUrls(lastDeployTime);
    // When nothing changed, the method returns before any upload, m_neededUpdate stays false and
    // no status line is shown.
    if (modifiedUrls == null || modifiedUrls.size() == 0) {
      m_display.displayMessage(m_ic.getString(EJBDeployerRSrc.ERR_QDEPLOY_NOTHING_TO_DO));
      return;
    }

    // turn urls into relative names
    URL modifiedRootUrl = modified.getRootUrl();
    // Names are made relative to the root of the modified file set, which is what the archive and
    // class name conversion expect.
    List modifiedRes = DeplHelper.getRelativeUrlNames(modifiedUrls, modifiedRootUrl);

    // 6. determine the beans directly affected by the change/new file
    PvClassLoader loader = ejbJar.getClassCache().getClassLoader();
    AgoEditBuffer errBuf = new AgoEditBuffer();

    // 7. initialize the EJBDeplHelper
    EJBDeplHelper helper = new EJBDeplHelper();
    helper.init(ejbJar, planMeta, errBuf, compileCache, webbaseURL, loader, false, m_display, null);

    // 8. add a new resource retriever that has the compileCache on it so that resolving references to changed classes is easier
    File classesDir = new File(compileCache.getClassesDir());
    AgiResourceRetriever compileCacheRetriever = PvResourceRetrieverCache.getDirResourceRetriever(classesDir, null, true);
    // Inserted at the front of the loader's search order, so classes already compiled into the
    // cache are found before the copies in the source jar.
    loader.addRetriever(compileCacheRetriever, 0);

    // 9. add a retriever to the set of modified files at the top (this is how we can resolve references to the modified classes)
    AgiResourceRetriever modRetriever = modified.getResourceRetriever();
    // Inserted at position 0 after the compile cache retriever, so the modified files end up ahead
    // of it and win over both the cache and the source jar.
    loader.addRetriever(modRetriever, 0);

    // The retrievers are removed in a finally so the loader belonging to the jar's class cache is
    // restored even when deployment throws.
    try {
      quickDeployModified(webbaseURL, deployedObjectName, deployedMetaURL, deployedMeta, ejbJar, remoteJarName, compileCache, loader, modifiedRes, lastDeployTime, helper, errors, msgs);
    } finally {
      loader.removeRetriever(compileCacheRetriever);
      loader.removeRetriever(modRetriever);
    }
  }

  private void quickDeployModified(URL webbaseURL, String deployedObjectName, URL deployedMetaURL, MetaData deployedMeta, Jar ejbJar, String remoteJarName, CompileCache compileCache, PvClassLoader loader, List modifiedFileRes, long modifiedTime, EJBDeplHelper helper, Vector errors, Vector msgs) throws IOException, Exception {
    ArrayList modifiedClasses = new ArrayList(modifiedFileRes.size());
    // Resource paths become class names so they can be looked up in the class cache.
    PvResourceRetriever.resourceNamesToClassNames(modifiedFileRes, modifiedClasses);
    List affectedBeans = getAffectedBeans(ejbJar, modifiedClasses);

    // for all the EJBBeans directly affected by the change/new classes...
    Vector filesToUploadForServer = null;
    Vector filesToUploadForRemote = null;
    PviEJBProtocolCompiler rmic = null;
    // With no affected beans the helper is not run, and the server list, remote list and compiler
    // all stay null.
    if (affectedBeans.size() > 0) { // try and deploy

      m_display.displayMessage(m_ic.getString(EJBDeployerRSrc.BUILDING_IMPL_CLASSES));

      helper.updateMetaData();

      // 10. create related files (stubs, skel, homes, implementations, etc)
      Object [] results = helper.createRelatedEJBFiles(new AgoIteratorEnumeration(affectedBeans.iterator()), modifiedTime, msgs, errors);
      // The result layout is fixed: index 0 holds the server class names, 1 the remote class names
      // and 2 the protocol compiler. A null result leaves all three null.
      if (results != null) {
        filesToUploadForServer = (Vector)results[0];
        filesToUploadForRemote = (Vector)results[1];
        rmic = (PviEJBProtocolCompiler)results[2];
      }
    }

    // Runs even when no bean is affected, so modified classes that are not bean interfaces are
    // still copied into the deployed jar.
    updateDeployedJars(webbaseURL, deployedObjectName, deployedMetaURL, deployedMeta, remoteJarName, rmic, filesToUploadForRemote, modifiedFileRes, filesToUploadForServer, loader);
  }

  private void updateDeployedJars(URL webbaseURL, String deployedObjectName, URL deployedMetaURL, MetaData deployedMeta, String remoteJarName, PviEJBProtocolCompiler rmic, List filesToUploadForRemote, List modifiedFileRes, List filesToUploadForServer, PvClassLoader loader) throws ClassNotFoundException, FileNotFoundException, IOException, MalformedURLException, AgoException, Exception {
    boolean writeJar = false;

    URL deployedJarURL = AgoURLHelper.getJarURL(webbaseURL, deployedObjectName, false);
    Archive archive = new Archive(deployedJarURL);

    // 11. upload the modified source files and related files in the deployed server jar
    if (!Misc.isEmpty(modifiedFileRes)) {
      // Resources are read through the loader, which now finds the modified files first.
      archive.add(loader.getRetriever(), modifiedFileRes, null, null, null, true);
      writeJar = true;
    }

    if (!Misc.isEmpty(filesToUploadForServer)) {
      // the archive takes resource names, so let's convert the class names to resource names
      ArrayList resNames = new ArrayList(filesToUploadForServer.size());
      // The server list holds class names, while the archive needs resource names.
      PvResourceRetriever.classNamesToResourceNames(filesToUploadForServer, resNames);
      archive.add(loader.getRetriever(), resNames, null, null, null, true);
      writeJar = true;
    }

    if (writeJar) {
      // Remove the meta data of the deployed jar before updating the jars;
      // it is written back once everything has been uploaded.
      m_neededUpdate = true;
      // Written back only after both jars have been written, so the deployed object's meta data is
      // rewritten only once every upload has completed.
      AgoURLHelper.deleteURL(deployedMetaURL);

      // 12. Update remote jar
      updateRemoteJar(webbaseURL, remoteJarName, rmic, filesToUploadForRemote, loader);

      // 13. Update jar
      archive.write(deployedJarURL, "application/x-silver-jar");

      // 14. Once everything is uploaded successfully, upload the meta data of the deployed jar
      String mimeType = "application/x-silver-jar";
      mimeType = ContentType.setSubtype(mimeType, "EJBDeployedObject");
      mimeType += ";" + "resource-class" + "=com.syrorio.srv.resources.AgEjbJarResource";
      MetaDataStreamer.toURL(deployedMeta, deployedMetaURL, null, 0, null, mimeType, null, false);
    }

    // Set even when nothing was written, but the status is shown only when m_neededUpdate is true.
    m_activated = true;
  }

  private void updateRemoteJar(URL webbaseURL, String remoteJarName, PviEJBProtocolCompiler rmic, List filesToUploadForRemote, PvClassLoader loader) throws IOException, ClassNotFoundException, AgoHTTPStatusException, Exception {
    // Null means no remote files were generated, and the remote jar is left untouched.
    if (filesToUploadForRemote == null) { // nothing to upload to the remote jar
      return;
    }

    // 12.a add the vendor's rmi library jar to the loader, if there is one
    AgiResourceRetriever vendorRetriever = EJBDeplHelper.getOrbVendorJarRetriever(rmic);
    if (vendorRetriever != null) {
      // Added so generated stubs that refer to the vendor's classes can be resolved while the
      // archive is built.
      loader.addRetriever(vendorRetriever);
    }

    try {
      URL remoteJarURL = AgoURLHelper.getJarURL(webbaseURL, remoteJarName, false);
      Archive archive = new Archive(remoteJarURL);

      // Count is used only to size the resource list.
      int count = filesToUploadForRemote.size();
      ArrayList resources = new ArrayList(count);
      PvResourceRetriever.classNamesToResourceNames(filesToUploadForRemote, resources);
      archive.add(loader.getRetriever(), resources, null, null, null, true);

      // 12.b update the remote jar
      archive.write(remoteJarURL, "application/x-silver-jar");
    } finally {
      if (vendorRetriever != null) { // i.e. something was added
        loader.removeRetriever(vendorRetriever);
      }
    }
  }
}
