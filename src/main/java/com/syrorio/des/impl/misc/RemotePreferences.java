/*
 * Reads RMIC and IDL2JAVA tool settings from a preferences metadata file, using the Protocol entry
 * whose Name matches the ORB key a server reports. getRemoteAccessSettings loads the file into
 * static fields and caches the last matching entry with its key. The path getters walk from
 * Protocol to the tool, then to Path or Classpath, then to PathInfo, and evaluate its Path value,
 * falling back to the caller's default. The classpath getters set CLASSPATH to the given value
 * while resolving and restore it afterwards. All state is static and shared by every caller.
 */
package com.syrorio.des.impl.misc;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.shr.util.EnvVarHelper;

import java.io.File;
import java.net.URL;

/**
 * 
 * This class handles reading from the RemoteProtocols.Meta file.
 * 
 */
public class RemotePreferences {

    public final static String METATYPE_REMOTE_SETTING          = "Protocol";

    public final static String META_NAME                        = "Name";
    public final static String META_DISPLAY_NAME                = "DisplayName";
    public final static String META_COMPILER_EXECUTABLE         = "CompilerExecutable";
    public final static String META_COMPILER_RDQ_FLAGS          = "CompilerRequiredFlags";
    public final static String META_COMPILER_ADDITIONAL_FLAGS   = "CompilerAdditionalFlags";
    public final static String META_CLASSDIR_FLAG               = "ClassDirFlag";
    public final static String META_CLASSPATH_FLAG              = "ClassPathFlag";
    public final static String META_GENERATEIDL_FLAG            = "GenerateIDLFlag";
    public final static String META_S3COMPILES_FLAG             = "S3Compiles";
    public final static String META_PROTOCOL_COMPILER_CLASS     = "ProtocolCompilerClass";
    public final static String META_CLIENT_FILES_TEMPLATE       = "ClientFilesTemplate";
    public final static String META_SERVER_FILES_TEMPLATE       = "ServerFilesTemplate";
    public final static String META_REMOTE_SERVER_FILES_JAR     = "RemoteServerFilesJar";
    public final static String META_COMPILER_MSG_FORMAT         = "CompilerMsgFormat";
    public final static String META_COMPILER_ERR_STREAM         = "CompilerErrStream";

    public final static String METATYPE_RMIC                    = "RMIC";

    public final static String METATYPE_PATH_INFO               = "PathInfo";
    public final static String METATYPE_PATH                    = "Path";
    public final static String METATYPE_CLASSPATH               = "Classpath";
    public final static String META_PATH_INFO_CHECK_ENV         = "CheckEnvironmentVariables";
    public final static String META_PATH_INFO_CHECKED_VARS      = "CheckedEnvironmentVariables";
    public final static String META_PATH_INFO_PATH              = "Path";
    public final static String META_PATH_INFO_NON_EXIST_VARS    = "NonExistentVars";

    public final static String METATYPE_IDL2JAVA                = "IDL2JAVA";
    public final static String META_I2J_COMPILER_EXECUTABLE     = "I2JCompilerExecutable";
    public final static String META_I2J_OPTIONS_PRECEDE_FILENAMES = "I2JOptionsPrecedeFilenames";
    public final static String META_I2J_GEN_INCLUDED            = "I2JGenIncluded";
    public final static String META_I2J_COMPILE_SOURCE          = "I2JCompileSource";
    public final static String META_I2J_JAVA_DIR_FLAG           = "I2JJavaDirFlag";
    public final static String META_I2J_VERBOSE                 = "I2JVerbose";

    /**
     * The whole parsed file. Once it is non-null it is never reset, so the file is searched for at
     * most until a load or fallback stores a value.
     */
    private static MetaData m_remoteAccessSettings = null;
    /**
     * Last Protocol entry that matched, paired with m_orbKey.
     */
    private static MetaData m_remoteAccessSetting = null;
    private static URL m_prefFileURL = null;
    /**
     * ORB key of the cached entry; compared case-insensitively for the fast path.
     */
    private static String m_orbKey = null;

    /**
     * Saves CLASSPATH, sets it to classPath, and then does the lookup and env-variable evaluation
     * of the Path value. The finally block restores the old value even when the lookup throws.
     * classPath is also the result when no PathInfo or Path is configured.
     */
    public static String getIDL2JavaClasspath (URL webbaseURL, String classPath) throws Exception
    {
        String pathString = null;
        MetaData pathInfoMeta;
        String oldCP = null;
        StringBuffer oldCPRef = new StringBuffer ();
        AgToolkit toolkit = AgToolkit.getToolkit ();

        toolkit.getEnvironmentVariable ("CLASSPATH", oldCPRef, 4096);
        oldCP = oldCPRef.toString ();
        try {
            toolkit.setEnvironmentVariable ("CLASSPATH", classPath);
            pathInfoMeta = getPathInfoMeta (webbaseURL, METATYPE_IDL2JAVA, METATYPE_CLASSPATH);
            pathString = getPathInfoPath (pathInfoMeta, classPath);
        }
        finally {
            toolkit.setEnvironmentVariable ("CLASSPATH", oldCP);
        }

        return pathString;
    }

    public static String getIDL2JavaPath (URL webbaseURL, String defaultStr) throws Exception
    {
        MetaData pathInfoMeta = getPathInfoMeta (webbaseURL, METATYPE_IDL2JAVA, METATYPE_PATH);

        return getPathInfoPath (pathInfoMeta, defaultStr);
    }

    /**
     *
     * @param webbaseURL
     * @param toolType -- METATYPE_RMIC or METATYPE_IDL2JAVA
     * @param pathType -- METATYPE_PATH or METATYPE_CLASSPATH
     */
    private static MetaData getPathInfoMeta (URL webbaseURL, String toolType, String pathType) throws Exception
    {
        MetaData pathInfoMeta = null;
        MetaData orbPrefs = getRemoteAccessSettings (webbaseURL);

        if (orbPrefs != null) {
            MetaData toolMeta = orbPrefs.findChild (toolType, null, null);
            if (toolMeta != null) {
                MetaData pathTypeMeta = toolMeta.findChild (pathType, null, null);
                if (pathTypeMeta != null)
                    pathInfoMeta = pathTypeMeta.findChild (RemotePreferences.METATYPE_PATH_INFO, null, null);
            }
        }
        return pathInfoMeta;
    }

    /**
     * When CheckEnvironmentVariables is true and any listed variable is unset, throws an Exception
     * naming them, comma-separated. Otherwise returns the evaluated Path, or defaultStr when
     * PathInfo or Path is missing.
     */
    private static String getPathInfoPath (MetaData pathInfoMeta, String defaultStr) throws Exception
    {
        String result = null;

        if (pathInfoMeta != null) {
            if (pathInfoNeedToCheckEnvVars(pathInfoMeta)) {
                String nonExistVars = pathInfoNonExistentEnvVars(pathInfoMeta);
                if (!StringMisc.isEmpty(nonExistVars))
                    throw new Exception(Resources.getIC().buildMessage(Resources.ERR_ENV_VAR_NOT_SET, nonExistVars, null));
            }
            result = getPathInfoPathString(pathInfoMeta);
        }
        if (result == null) {
            result = defaultStr;
        }
        return result;
    }

    private static String getPathInfoPathString (MetaData pathInfoMeta)
    {
        // An absent Path returns null so the caller uses its default; a present one has its
        // environment references evaluated.
        String pathStr = pathInfoMeta.getStringValue(META_PATH_INFO_PATH, null);
        if (pathStr == null)
            return null;

        return EnvVarHelper.getEvaluatedEnvString(pathStr);
    }

    /**
     * Same save, set and restore of CLASSPATH as getIDL2JavaClasspath, but for the RMIC entry.
     */
    public static String getRMICClasspath (URL webbaseURL, String classPath) throws Exception
    {
        String pathString = null;
        MetaData pathInfoMeta;
        String oldCP = null;
        StringBuffer oldCPRef = new StringBuffer ();
        AgToolkit toolkit = AgToolkit.getToolkit ();

        toolkit.getEnvironmentVariable ("CLASSPATH", oldCPRef, 4096);
        oldCP = oldCPRef.toString ();
        try {
            toolkit.setEnvironmentVariable ("CLASSPATH", classPath);
            pathInfoMeta = getPathInfoMeta (webbaseURL, METATYPE_RMIC, METATYPE_CLASSPATH);
            pathString = getPathInfoPath (pathInfoMeta, classPath);
        }
        finally {
            toolkit.setEnvironmentVariable ("CLASSPATH", oldCP);
        }

        return pathString;
    }

    /**
     * Null when no Protocol entry matches the server's ORB key or that entry has no RMIC child.
     */
    public static MetaData getRMICMeta (URL webbaseURL) throws Exception
    {
        MetaData orbPrefs = getRemoteAccessSettings (webbaseURL);
        if (orbPrefs != null)
            return orbPrefs.findChild (RemotePreferences.METATYPE_RMIC, null, null);

        return null;
    }

    public static String getRMICPath (URL webbaseURL, String defaultStr) throws Exception
    {
        MetaData pathInfoMeta = getPathInfoMeta (webbaseURL, METATYPE_RMIC, METATYPE_PATH);

        return getPathInfoPath (pathInfoMeta, defaultStr);
    }

    /**
     * Reads S3Compiles from the RMIC entry; defaultValue is used when there is no RMIC entry and
     * is also passed as the default for the value.
     */
    public static boolean getRMICS3ShouldCompile (URL webbaseURL, boolean defaultValue) throws Exception
    {
        MetaData rmicMeta = getRMICMeta (webbaseURL);
        if (rmicMeta != null)
            return rmicMeta.getBooleanValue (META_S3COMPILES_FLAG, defaultValue);

        return defaultValue;
    }

    /*
     * Returns the remote access settings for the ORB used by the given server,
     * loading the preferences file on first use.
     */

    public static MetaData getRemoteAccessSettings (URL webbaseURL)
    {
        String orbKey = null;

        try {
            orbKey = getServerOrbKey (webbaseURL);

            if (m_orbKey != null && m_orbKey.equalsIgnoreCase (orbKey)) {
                return m_remoteAccessSetting;
            } else {
                // The file is read only while no settings are held; a server with a different key
                // reuses the parsed file and only searches it again.
                if (m_remoteAccessSettings == null) {
                    // Get Preference file path from  Preferences directory + Meta FileName
                    URL prefDirURL = AGC.getRsrcUrlFromIni("Explorer.Preferences");
                    String filename = AGC.getStringFromIni("Explorer.RemoteProtocols.Meta");
                    m_prefFileURL = AGC.buildRelativeUrl(prefDirURL, filename);
                    String prefFileName = m_prefFileURL.getFile();
                    File f = new File(prefFileName);
                    // When the file is absent the field stays null and is replaced by an empty
                    // MetaData below. Later calls then never look for the file again, and every
                    // search returns null.
                    if (f.exists() ) 
                        m_remoteAccessSettings = MetaDataCache.getMetaData(m_prefFileURL);
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        if (m_remoteAccessSettings == null)
            m_remoteAccessSettings = new MetaData();

        // When no Protocol entry matches, null is returned.
        MetaData setting = m_remoteAccessSettings.findChildIgnoreCase (METATYPE_REMOTE_SETTING, META_NAME, orbKey);
        // The cache changes only on a match, so a miss keeps the earlier key and entry for later
        // fast-path hits.
        if (setting != null) {
            m_orbKey = orbKey;
            m_remoteAccessSetting = setting;
        }

        return setting;
    }


    /**
     * Asks the admin server at the URL's protocol, host and port for its "com.syrorio.orb.orbkey"
     * property. A null URL or a missing property gives "Sun_RMI", which is the key main's null URL
     * produces.
     */
    private static String getServerOrbKey (URL webbaseURL) throws Exception
    {
    	String orbKey = null;
    	
        if ( webbaseURL != null ) {
        	AgiAdmServer admSrv = AgAdmin.getServer(webbaseURL.getProtocol(), 
                                                    webbaseURL.getHost(), 
                                                    webbaseURL.getPort());
        	orbKey  = (String) admSrv.getProperty("com.syrorio.orb.orbkey");
        }

        if (orbKey == null)
            orbKey = "Sun_RMI";

        return orbKey;
    }

    /*************************************************************************************
     * Prints the configured RMIC and IDL2JAVA paths for a manual check.
     * @param args is the list of command line arguments passed to the runtime.
     */
    public static void main (String[] args)
    {
        // The runtime is initialised before any getter reads ini settings through AGC.
        AgRuntime.init (null, args, null);

        try {
            System.out.println ("getRMICPath=" + getRMICPath (null, null));
            System.out.println ("getRMICClasspath=" + getRMICClasspath (null, null));
            System.out.println ("getIDL2JAVAPath=" + getIDL2JavaPath (null, null));
            System.out.println ("getIDL2JAVAClasspath=" + getIDL2JavaClasspath (null, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing CheckEnvironmentVariables counts as false, so no variables are checked.
     */
    private static boolean pathInfoNeedToCheckEnvVars(MetaData pathInfoMeta)
    {
        return pathInfoMeta.getBooleanValue(META_PATH_INFO_CHECK_ENV, false);
    }

    /**
     * Lists the unset variables and memoises the list in the PathInfo entry under NonExistentVars,
     * so the environment is checked once per entry. An empty string means all are set and is
     * cached too. Null is returned, uncached, when no CheckedEnvironmentVariables list exists.
     */
    private static String pathInfoNonExistentEnvVars(MetaData pathInfoMeta)
    {
        // return variable already computed
        String resultStr = pathInfoMeta.getStringValue(META_PATH_INFO_NON_EXIST_VARS, null);
        if (resultStr != null) {
            return resultStr;
        }

        // this is the first time we're testing this, compute result
        String[] vars = pathInfoMeta.getStringArrayValue(META_PATH_INFO_CHECKED_VARS);

        if (vars == null)
            return null;

        StringBuffer result = new StringBuffer();

        for (int ndx = 0; ndx < vars.length; ++ndx) {
            String value = EnvVarHelper.getEnvVar(vars[ndx]);

            if (value == null) {
                result.append(',');
                result.append(vars[ndx]);
            }
        }
        // With variables A, B and C where B and C are unset, the buffer is ",B,C", and
        // substring(1) drops the leading comma to give "B,C".
        if (result.length() > 0)
            resultStr = result.substring(1);
        else
            resultStr = "";
        pathInfoMeta.setValue(META_PATH_INFO_NON_EXIST_VARS, resultStr);
        return resultStr;
    }

}
